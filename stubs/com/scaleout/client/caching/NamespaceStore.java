// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The objects of one namespace; callers synchronize on the store around entry access. */
final class NamespaceStore {
    private static final Logger _logger = LogManager.getLogger(NamespaceStore.class);

    /** One stored object. */
    static final class Entry {
        final Object key;
        byte[] value;
        LockToken lock;
        Duration timeout;
        ScheduledFuture<?> timer;
        long generation;

        Entry(Object key) {
            this.key = key;
        }
    }

    private final String _namespace;
    private final ScheduledExecutorService _scheduler;
    private final Map<String, Entry> _entries = new HashMap<>();
    private Cache<?, ?> _handlerCache;
    private CacheEntryExpirationHandler<?, ?> _handler;

    NamespaceStore(String namespace, ScheduledExecutorService scheduler) {
        _namespace = namespace;
        _scheduler = scheduler;
    }

    String namespace() {
        return _namespace;
    }

    Entry get(String key) {
        return _entries.get(key);
    }

    Entry getOrCreate(String key, Object originalKey) {
        return _entries.computeIfAbsent(key, k -> new Entry(originalKey));
    }

    Entry remove(String key) {
        Entry entry = _entries.remove(key);
        if (entry != null && entry.timer != null) {
            entry.timer.cancel(false);
        }
        return entry;
    }

    synchronized List<String> keys() {
        return new ArrayList<>(_entries.keySet());
    }

    synchronized void setExpirationHandler(Cache<?, ?> cache, CacheEntryExpirationHandler<?, ?> handler) {
        _handlerCache = cache;
        _handler = handler;
    }

    /** (Re)arms the entry's timeout; the caller holds the store's lock. */
    void arm(String key, Entry entry, Duration timeout) {
        if (entry.timer != null) {
            entry.timer.cancel(false);
        }
        long generation = ++entry.generation;
        entry.timeout = timeout;
        entry.timer = _scheduler.schedule(() -> expire(key, entry, generation), timeout.toNanos(), TimeUnit.NANOSECONDS);
    }

    private boolean isCurrent(String key, Entry entry, long generation) {
        return _entries.get(key) == entry && entry.generation == generation;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void expire(String key, Entry entry, long generation) {
        Cache cache;
        CacheEntryExpirationHandler handler;
        synchronized (this) {
            if (!isCurrent(key, entry, generation)) {
                return;
            }
            if (_handler == null) {
                _entries.remove(key);
                return;
            }
            cache = _handlerCache;
            handler = _handler;
        }
        CacheEntryDisposition disposition;
        try {
            disposition = handler.handleExpirationEvent(cache, entry.key);
        } catch (Exception ex) {
            _logger.warn("Expiration handler of namespace " + _namespace + " failed for key " + key + "; keeping the object.", ex);
            disposition = CacheEntryDisposition.Save;
        }
        synchronized (this) {
            if (!isCurrent(key, entry, generation)) {
                return;
            }
            if (disposition == CacheEntryDisposition.Remove) {
                _entries.remove(key);
            } else {
                arm(key, entry, entry.timeout);
            }
        }
    }
}
