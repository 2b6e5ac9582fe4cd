package com.oracle.midp.proxy;

import com.oracle.host.serializer.SerializeManager;
import com.oracle.vmagent.util.Configs;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class wraps SerializeManager class
 * from com.oracle.host
 */
public class MeepSerializeManager {
    private SerializeManager manager;

    private static final Logger LOGGER = Logger.getLogger(MeepSerializeManager.class);
    /**
     * One instance per serializer id, for the life of the JVM. The map is guarded only by
     * getInstance's lock.
     */
    private static Map<Long, MeepSerializeManager> managerMap = new HashMap<Long, MeepSerializeManager>();

    /**
     * Singleton implementation for warehouse of MeepSerializeManager objects
     *
     * @param hostSerializeID - is an id of host serializer config file (serializer_config_#.xml)
     * @param configPath - is path to the config directory
     * @return configured MeepSerializeManager
     * @throws FileNotFoundException if no configuration file were found
     */
    public static synchronized MeepSerializeManager getInstance(long hostSerializeID, String configPath)
        throws FileNotFoundException
    {

        // The configPath given on later calls with the same id is ignored.
        MeepSerializeManager wrap = managerMap.get(hostSerializeID);
        if (wrap == null) {
            wrap = new MeepSerializeManager(hostSerializeID, configPath);
            managerMap.put(hostSerializeID, wrap);
        }
        return wrap;
    }

    private MeepSerializeManager(long hostSerializeID, String configPath) throws FileNotFoundException {
        // The id is written in hex in the file name. For example, id 26 gives
        // serializer_config_1a.xml.
        final String configFile =
                "serializer_config_" + Long.toHexString(hostSerializeID) + ".xml";
        try (InputStream serializerConfig =
                     Configs.getConfigStream(configPath, configFile)) {
            manager = new SerializeManager(serializerConfig);
        } catch (FileNotFoundException e) {
            LOGGER.error("Failed to find or parse serializer configuration (" +
                    configFile + " in " + configPath + ")", e);
            // A missing file is passed on as is, while any other failure becomes an unchecked
            // exception. Either way nothing is cached, so the next call tries again.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Failed to find or parse serializer configuration (" +
                    configFile + " in " + configPath + ")", e);
            throw new RuntimeException("Failed to load serializer configuration", e);
        }
    }

    /**
     * Serialize method wrapper
     *
     * @param arg - object to be serialized
     * @return - serialized content represented by byte array
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    public synchronized byte[] serialize(Object arg) throws IllegalAccessException, NoSuchFieldException {
        return manager.serialize(arg);
    }

    /**
     * Unlike serialize, this is not synchronized.
     */
    public Object deserialize(byte[] serialized) throws IllegalAccessException, ClassNotFoundException, NoSuchFieldException {
        return manager.deserialize(serialized);
    }
}
