// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Turns stored bytes back into values. */
public interface CacheDeserializer<V> {
    /** Deserializes a value. */
    V deserialize(byte[] bytes);
}
