// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Records the connection and namespace whose keys are strings. */
public class StringKeyCache<K> {
    private final GridConnectionImpl _connection;
    private final String _namespace;

    /** Creates the key cache of a namespace. */
    public StringKeyCache(GridConnectionImpl connection, String namespace, boolean useLocalCache) {
        this(connection, namespace, 0, useLocalCache);
    }

    /** Creates the key cache of a namespace; the size and flag are ignored. */
    public StringKeyCache(GridConnectionImpl connection, String namespace, int maxCacheSize, boolean useLocalCache) {
        _connection = connection;
        _namespace = namespace;
    }
}
