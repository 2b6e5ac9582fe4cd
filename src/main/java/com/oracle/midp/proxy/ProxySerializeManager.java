/*
 * Wraps the shared MeepSerializeManager for a given hash and config directory and turns
 * ProxyCommand objects into bytes and back. Neither direction throws: every failure is logged and
 * reported as a null result, which the caller must check.
 */
package com.oracle.midp.proxy;

import java.io.FileNotFoundException;
import java.nio.BufferUnderflowException;

import org.apache.log4j.Logger;

/**
 * The low level ProxyCommand de/serialization
 */
public class ProxySerializeManager {
    private MeepSerializeManager manager;
    private static final Logger LOGGER = Logger.getLogger(ProxySerializeManager.class);
    
    public ProxySerializeManager(long hash, String configDir) throws FileNotFoundException {
        // A FileNotFoundException from getInstance propagates, so no instance is built without a
        // manager.
        manager = MeepSerializeManager.getInstance(hash, configDir);
    }
    
    /**
     * Convert data to array of bytes
     * @param cmd command to serialize
     * @return serialized data
     */
    public byte[] serialize(ProxyCommand cmd) {
        byte[] data = null;
        
        // A null command yields null without calling the manager.
        if (cmd != null) {
            try {
                data = manager.serialize(cmd);
            } catch (Exception ex) {
                LOGGER.error("Host serialization failed: ", ex);
            }
        }
        
        return data;
    }
    
    /**
     * Convert array of bytes to the ProxyCommand
     * @param data data to de-serialize
     * @return de-serialized command
     */
    public ProxyCommand deserialize(byte[] data) {
        ProxyCommand cmd = null;
        
        // Null or zero-length input skips the manager and returns null.
        if ((data != null) && (data.length > 0)) {
            try {
                // A decoded object of any other type fails this cast and is caught as
                // ClassCastException below.
                cmd = (ProxyCommand) manager.deserialize(data);
            } catch (BufferUnderflowException ex) {
                LOGGER.error("Host de-serialization failed due to incomplete data,"
                            + " the data is too small: " + data.length + " bytes");
            } catch (ClassCastException ex) {
                LOGGER.error("Host de-serialization failed: the object is not a ProxyCommand");
            } catch (Exception ex) {
                LOGGER.error("Host de-serialization failed: ", ex);
            }
        }
        
        return cmd;
    }
}
