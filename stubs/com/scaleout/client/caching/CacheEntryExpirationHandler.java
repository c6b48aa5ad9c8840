// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Decides the fate of an object whose timeout elapsed. */
public interface CacheEntryExpirationHandler<K, V> {
    /** Called on the connection's scheduler thread when the object's timeout elapses. */
    CacheEntryDisposition handleExpirationEvent(Cache<K, V> cache, K key);
}
