// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Builds a cache over a namespace of a connection. */
public class CacheBuilder<K, V> {
    private final GridConnectionImpl _connection;
    private final String _namespace;
    private final LegacyStringKeyEncoder<K> _encoder;
    private CacheSerializer<V> _serializer;
    private CacheDeserializer<V> _deserializer;

    /** Starts a builder; the key class is accepted and ignored. */
    public CacheBuilder(GridConnectionImpl connection, String namespace, LegacyStringKeyEncoder<K> encoder, Class<K> keyClass) {
        _connection = connection;
        _namespace = namespace;
        _encoder = encoder;
    }

    /** Sets how values are turned into bytes and back. */
    public CacheBuilder<K, V> customSerialization(CacheSerializer<V> serializer, CacheDeserializer<V> deserializer) {
        _serializer = serializer;
        _deserializer = deserializer;
        return this;
    }

    /** Builds the cache. */
    public Cache<K, V> build() {
        return new Cache<>(_connection, _namespace, _encoder, _serializer, _deserializer);
    }
}
