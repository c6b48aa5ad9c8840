/*
 * Keeps a model's shared data as byte arrays under string keys in one grid namespace. The
 * constructor builds a cache with a legacy string key encoder and JSON value serialization, and
 * get and put wrap the cache's read and addOrUpdate calls.
 */
package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.common.util.Toolbox;
import com.gallenia.digitaltwin.core.SharedData;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.LegacyStringKeyEncoder;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.StringKeyCache;

/**
 * Shared data kept in a grid namespace.
 */
public class SharedDataImpl implements SharedData {
    private final Cache<String, byte[]> _cache;

    /**
     * Opens the shared data of a namespace.
     * @param connection the grid connection.
     * @param namespace the namespace.
     */
    public SharedDataImpl(GridConnectionImpl connection, String namespace) {
        // The JSON serializers are typed as byte[], so Gson stores each array as a JSON array of
        // numbers, not raw bytes.
        _cache = new CacheBuilder<String, byte[]>(connection, namespace, new LegacyStringKeyEncoder<>(new StringKeyCache<>(connection, namespace, true)), String.class)
                .customSerialization(new Toolbox.JsonCacheValueSerializer<>(byte[].class), new Toolbox.JsonCacheValueDeserializer<>(byte[].class))
                .build();
    }

    @Override
    public byte[] get(String key) {
        try {
            CacheResponse<String, byte[]> response = _cache.read(key);
            // Any status other than ObjectRetrieved returns null instead of throwing.
            return response.getStatus() == RequestStatus.ObjectRetrieved ? response.getValue() : null;
        } catch (CacheException e) {
            // CacheException is checked, so it is wrapped to fit the SharedData signatures,
            // keeping the grid error as the cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void put(String key, byte[] value) {
        try {
            // Creates the key or overwrites its earlier value.
            _cache.addOrUpdate(key, value);
        } catch (CacheException e) {
            throw new RuntimeException(e);
        }
    }
}
