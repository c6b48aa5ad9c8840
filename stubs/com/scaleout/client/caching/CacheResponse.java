// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Result of a cache request. */
public class CacheResponse<K, V> {
    private final K _key;
    private final RequestStatus _status;
    private final V _value;
    private final LockToken _lockToken;

    /** Creates a response. */
    public CacheResponse(K key, RequestStatus status, V value, LockToken lockToken) {
        _key = key;
        _status = status;
        _value = value;
        _lockToken = lockToken;
    }

    /** The key of the request. */
    public K getKey() {
        return _key;
    }

    /** The outcome of the request. */
    public RequestStatus getStatus() {
        return _status;
    }

    /** The retrieved value, or null. */
    public V getValue() {
        return _value;
    }

    /** The token of the acquired lock, or null. */
    public LockToken getLockToken() {
        return _lockToken;
    }
}
