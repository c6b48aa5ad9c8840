// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Thrown when a cache operation fails. */
public class CacheException extends Exception {
    /** Creates the exception with the given message. */
    public CacheException(String message) {
        super(message);
    }
}
