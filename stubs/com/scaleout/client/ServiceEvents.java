// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client;

import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheEntryExpirationHandler;

/** Installs handlers for grid service events. */
public final class ServiceEvents {
    private ServiceEvents() {
    }

    /** Installs the expiration handler of the cache's namespace; the handler is called with this cache. */
    public static <K, V> void setExpirationHandler(Cache<K, V> cache, CacheEntryExpirationHandler<K, V> handler) throws ServiceEventsException {
        cache.getConnection().setExpirationHandler(cache, handler);
    }
}
