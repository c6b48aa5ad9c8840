package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.common.util.Toolbox;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.LegacyStringKeyEncoder;
import com.scaleout.client.caching.StringKeyCache;

import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Publishes the {@link ProcessorStats} counters of a model to the grid, once a second, while the processor runs.
 */
public class StatisticsService {
    /** The namespace the statistics are stored in, under the model name. */
    public static final String STATISTICS_NAMESPACE = "__dt_statistics";

    private final Logger _logger = LogManager.getLogger(StatisticsService.class);
    private final String _name;
    private final String _status;
    private final boolean _verbose;
    private final Cache<String, LinkedHashMap<String, Object>> _cache;

    /**
     * Starts publishing the statistics of a model.
     * @param name the model name.
     * @param status the processor's status, published with the counters.
     * @param verbose whether each publication is also logged.
     * @param connection the grid connection.
     */
    public StatisticsService(String name, String status, boolean verbose, GridConnectionImpl connection) {
        _name = name;
        _status = status;
        _verbose = verbose;
        _cache = new CacheBuilder<String, LinkedHashMap<String, Object>>(connection, STATISTICS_NAMESPACE,
                new LegacyStringKeyEncoder<>(new StringKeyCache<>(connection, STATISTICS_NAMESPACE, true)), String.class)
                .customSerialization(new Toolbox.JsonCacheValueSerializer<>(LinkedHashMap.class), new Toolbox.JsonCacheValueDeserializer<>(LinkedHashMap.class))
                .build();
        // A daemon thread, so publishing never keeps the JVM alive; it runs until the process
        // exits.
        ScheduledExecutorService publisher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StatisticsService-" + name);
            t.setDaemon(true);
            return t;
        });
        // Runs once at once, then every second. If publish ever throws, the executor stops
        // scheduling it without a word.
        publisher.scheduleAtFixedRate(this::publish, 0, 1, TimeUnit.SECONDS);
    }

    private void publish() {
        LinkedHashMap<String, Object> stats = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the stored JSON lists the fields in this order.
        stats.put("status", _status);
        stats.put("totalDts", ProcessorStats.totalDts.get());
        stats.put("messageCount", ProcessorStats.messageCount.get());
        stats.put("totalMessageSize", ProcessorStats.totalMessageSize.get());
        // Only the set's size is read under its lock. The counters are read separately, so the
        // snapshot is not one consistent moment.
        synchronized (ProcessorStats.STATS_LOCK) {
            stats.put("activeDts", ProcessorStats.totalActiveDts.size());
        }
        try {
            // One entry per model name, overwritten on each publication.
            _cache.addOrUpdate(_name, stats);
            if (_verbose) {
                _logger.info("Published statistics of " + _name + ": " + stats);
            }
        } catch (CacheException e) {
            _logger.error("Couldn't publish statistics of " + _name, e);
        }
    }
}
