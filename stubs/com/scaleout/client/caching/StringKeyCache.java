// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Marks a namespace whose keys are strings (the Cache is told its namespace directly). */
public class StringKeyCache<K> {
    /** Creates the key cache of a namespace. */
    public StringKeyCache(GridConnectionImpl connection, String namespace, boolean useLocalCache) {
        this(connection, namespace, 0, useLocalCache);
    }

    /** Creates the key cache of a namespace; its arguments are not needed in memory. */
    public StringKeyCache(GridConnectionImpl connection, String namespace, int maxCacheSize, boolean useLocalCache) {
    }
}
