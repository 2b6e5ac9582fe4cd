package com.oracle.kdp.io;

/**
 * The VM side of a KDP session can no longer be written to.
 */
public class ProxyConnectionException extends Exception {
}
