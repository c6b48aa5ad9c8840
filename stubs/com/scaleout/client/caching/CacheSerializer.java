// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Turns values into the bytes stored in the cache. */
public interface CacheSerializer<V> {
    /** Serializes a value. */
    byte[] serialize(V value);
}
