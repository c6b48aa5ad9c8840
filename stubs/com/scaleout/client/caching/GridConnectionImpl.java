// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.messaging.MessagingException;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** In-memory grid connection: namespace stores, object expiration and posted events. */
public class GridConnectionImpl {
    private static final Logger _logger = LogManager.getLogger(GridConnectionImpl.class);
    private static final int MAX_QUEUED_EVENTS = 10000;

    private final ConcurrentHashMap<String, NamespaceStore> _stores = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, PostedEventHandler<String>> _eventHandlers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, ExecutorService> _eventQueues = new ConcurrentHashMap<>();
    private final ScheduledThreadPoolExecutor _scheduler;

    /** Opens an in-memory connection. */
    public GridConnectionImpl() {
        _scheduler = new ScheduledThreadPoolExecutor(1, daemonThreads("grid-expiration"));
        _scheduler.setRemoveOnCancelPolicy(true);
    }

    NamespaceStore store(String namespace) {
        return _stores.computeIfAbsent(namespace, name -> new NamespaceStore(name, _scheduler));
    }

    /** Internal: installs the expiration handler of the cache's namespace (used by ServiceEvents). */
    public <K, V> void setExpirationHandler(Cache<K, V> cache, CacheEntryExpirationHandler<K, V> handler) {
        store(cache.getNamespace()).setExpirationHandler(cache, handler);
    }

    /** Snapshots the keys of every namespace whose app id is appId, one entry per namespace. */
    public HashMap<Integer, Iterable<String>> readLocalKeys(int appId, LegacyStringKeyEncoder encoder) throws MessagingException {
        HashMap<Integer, Iterable<String>> keyLists = new HashMap<>();
        for (NamespaceStore store : _stores.values()) {
            if (AppNameFactory.appNameToId(store.namespace()) == appId) {
                keyLists.put(keyLists.size(), store.keys());
            }
        }
        return keyLists;
    }

    /** Sets the handler of events posted to gridId, replacing a previous one. */
    public void registerPostedEventHandler(int gridId, PostedEventHandler<String> handler) {
        _eventHandlers.put(gridId, handler);
    }

    /**
     * Queues an event for the handler of gridId; delivered in posting order on that grid id's thread.
     * The future completes when the handler returned. Throws RejectedExecutionException if the queue is full.
     */
    public CompletableFuture<Void> postEvent(int gridId, String key, EventPayload payload) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        ExecutorService queue = _eventQueues.computeIfAbsent(gridId, id -> new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(MAX_QUEUED_EVENTS), daemonThreads("grid-events-" + id)));
        queue.execute(() -> deliver(gridId, key, payload, done));
        return done;
    }

    private void deliver(int gridId, String key, EventPayload payload, CompletableFuture<Void> done) {
        PostedEventHandler<String> handler = _eventHandlers.get(gridId);
        if (handler == null) {
            _logger.warn("No posted event handler registered for grid id " + gridId + "; dropping event for key " + key);
            done.completeExceptionally(new MessagingException("No posted event handler registered for grid id " + gridId));
            return;
        }
        try {
            handler.onMessage(key, payload);
            done.complete(null);
        } catch (Exception ex) {
            done.completeExceptionally(ex);
        }
    }

    private static ThreadFactory daemonThreads(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
