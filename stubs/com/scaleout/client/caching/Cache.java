// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

import java.time.Duration;

/** Thread-safe view of a namespace's objects; caches of one namespace on one connection share them. */
public class Cache<K, V> {
    private final GridConnectionImpl _connection;
    private final String _namespace;
    private final LegacyStringKeyEncoder<K> _encoder;
    private final CacheSerializer<V> _serializer;
    private final CacheDeserializer<V> _deserializer;
    private final NamespaceStore _store;

    Cache(GridConnectionImpl connection, String namespace, LegacyStringKeyEncoder<K> encoder,
          CacheSerializer<V> serializer, CacheDeserializer<V> deserializer) {
        _connection = connection;
        _namespace = namespace;
        _encoder = encoder;
        _serializer = serializer;
        _deserializer = deserializer;
        _store = connection.store(namespace);
    }

    /** The connection this cache was built on. */
    public GridConnectionImpl getConnection() {
        return _connection;
    }

    /** The namespace of this cache. */
    public String getNamespace() {
        return _namespace;
    }

    /** Reads an object, ignoring locks: ObjectRetrieved or ObjectNotFound. */
    public CacheResponse<K, V> read(K key) throws CacheException {
        byte[] bytes;
        synchronized (_store) {
            NamespaceStore.Entry entry = _store.get(_encoder.encode(key));
            bytes = entry == null ? null : entry.value;
        }
        if (bytes == null) {
            return new CacheResponse<>(key, RequestStatus.ObjectNotFound, null, null);
        }
        return new CacheResponse<>(key, RequestStatus.ObjectRetrieved, _deserializer.deserialize(bytes), null);
    }

    /** Stores an object, keeping its lock and timeout: ObjectPut. */
    public CacheResponse<K, V> addOrUpdate(K key, V value) throws CacheException {
        return put(key, value, null);
    }

    /** Stores an object and (re)arms its timeout: ObjectPut. */
    public CacheResponse<K, V> addOrUpdate(K key, V value, Duration timeout) throws CacheException {
        return put(key, value, timeout);
    }

    private CacheResponse<K, V> put(K key, V value, Duration timeout) {
        byte[] bytes = _serializer.serialize(value);
        String encoded = _encoder.encode(key);
        synchronized (_store) {
            NamespaceStore.Entry entry = _store.getOrCreate(encoded, key);
            entry.value = bytes;
            if (timeout != null) {
                _store.arm(encoded, entry, timeout);
            }
        }
        return new CacheResponse<>(key, RequestStatus.ObjectPut, null, null);
    }

    /** Removes an object and cancels its timeout: ObjectRemoved or ObjectNotFound. */
    public CacheResponse<K, V> remove(K key) throws CacheException {
        NamespaceStore.Entry entry;
        synchronized (_store) {
            entry = _store.remove(_encoder.encode(key));
        }
        return new CacheResponse<>(key, entry == null ? RequestStatus.ObjectNotFound : RequestStatus.ObjectRemoved, null, null);
    }

    /** Reads and locks an object: ObjectRetrievedAndLocked with a new token, ObjectLocked or ObjectNotFound. */
    public CacheResponse<K, V> readAndLock(K key) throws CacheException {
        byte[] bytes;
        LockToken token = new LockToken();
        synchronized (_store) {
            NamespaceStore.Entry entry = _store.get(_encoder.encode(key));
            if (entry == null) {
                return new CacheResponse<>(key, RequestStatus.ObjectNotFound, null, null);
            }
            if (entry.lock != null) {
                return new CacheResponse<>(key, RequestStatus.ObjectLocked, null, null);
            }
            entry.lock = token;
            bytes = entry.value;
        }
        return new CacheResponse<>(key, RequestStatus.ObjectRetrievedAndLocked, _deserializer.deserialize(bytes), token);
    }

    /** Stores and unlocks an object locked with the token: UpdatedAndUnlocked, ObjectLocked or ObjectNotFound. */
    public CacheResponse<K, V> updateAndUnlock(K key, V value, LockToken token) throws CacheException {
        byte[] bytes = _serializer.serialize(value);
        synchronized (_store) {
            NamespaceStore.Entry entry = _store.get(_encoder.encode(key));
            if (entry == null) {
                return new CacheResponse<>(key, RequestStatus.ObjectNotFound, null, null);
            }
            if (token == null || entry.lock != token) {
                return new CacheResponse<>(key, RequestStatus.ObjectLocked, null, null);
            }
            entry.value = bytes;
            entry.lock = null;
        }
        return new CacheResponse<>(key, RequestStatus.UpdatedAndUnlocked, null, null);
    }
}
