package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.PersistenceProvider;
import com.gallenia.digitaltwin.core.PersistenceProviderType;
import com.gallenia.digitaltwin.persistentstorage.AzureDigitalTwinsPersistenceProvider;
import com.gallenia.digitaltwin.persistentstorage.CosmosDbPersistenceProvider;
import com.gallenia.digitaltwin.persistentstorage.DynamoDbPersistenceProvider;
import com.gallenia.digitaltwin.persistentstorage.SqlPersistenceProvider;
import com.google.gson.Gson;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.ighosting.InvocationGridSignal;
import com.scaleout.client.ighosting.InvocationGridSignalHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a model's twins through from its persistence store and writes updated twins behind, in order,
 * on a thread of its own. Without a store, reads give null and writes do nothing.
 */
public class PersistentStorageHelper implements InvocationGridSignalHandler {
    private static final Logger _logger = LogManager.getLogger(PersistentStorageHelper.class);

    private final Gson _gson = new Gson();
    private final String _model;
    private final PersistenceProviderType _type;
    private final Class<? extends DigitalTwinBase> _twinClass;
    private final PersistenceProvider _provider;
    private final ExecutorService _writer;

    /**
     * Creates a helper that stores the model's twins in the store of the given type.
     * @param conn the grid connection.
     * @param model the model name.
     * @param type the persistence store's type.
     * @param configuration the store's configuration: a JDBC connection string for SQLite and SQLServer, JSON otherwise.
     * @param twinClass the model's twin class.
     */
    public PersistentStorageHelper(GridConnectionImpl conn, String model, PersistenceProviderType type, String configuration, Class<? extends DigitalTwinBase> twinClass) {
        _model = model;
        _type = type;
        _twinClass = twinClass;
        // The switch covers every store type. SQLite and SQLServer share the JDBC provider, and
        // the configuration is its connection string.
        _provider = switch (type) {
            case SQLite, SQLServer -> new SqlPersistenceProvider(configuration);
            case DynamoDb -> new DynamoDbPersistenceProvider(configuration);
            case CosmosDb -> new CosmosDbPersistenceProvider(configuration);
            case AzureDigitalTwinsService -> new AzureDigitalTwinsPersistenceProvider(conn, configuration);
        };
        // One thread runs the writes in the order they were queued, so an older state of a twin
        // never overwrites a newer one. As a daemon it does not keep the JVM alive; onSignal is
        // the way to wait for queued writes.
        _writer = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "write-behind-" + model);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Creates a helper without a store: reads give null, writes do nothing.
     * @param conn the grid connection.
     * @param model the model name.
     * @param twinClass the model's twin class.
     */
    public PersistentStorageHelper(GridConnectionImpl conn, String model, Class<? extends DigitalTwinBase> twinClass) {
        _model = model;
        _type = null;
        _twinClass = twinClass;
        _provider = null;
        // A null writer marks the no-store mode, which writeBehind and onSignal test for.
        _writer = null;
    }

    /**
     * Reads a twin from the store.
     * @param id the twin's identifier.
     * @return the stored twin, or null when it is not stored or there is no store.
     */
    public DigitalTwinBase readThrough(String id) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        String json = _provider == null ? null : _provider.getInstance(_model, id);
        return json == null ? null : _gson.fromJson(json, _twinClass);
    }

    /**
     * Stores the twin's current state off the caller's thread; writes are done in the order they are made.
     * @param twin the twin to store.
     */
    public void writeBehind(DigitalTwinBase twin) throws CacheException {
        if (_writer == null) {
            return;
        }
        // The id and JSON are taken on the caller's thread. Changes made to the twin after this
        // call are not part of this write.
        String id = twin.getId();
        String json = _gson.toJson(twin);
        _writer.execute(() -> {
            try {
                _provider.updateInstance(_model, id, json);
            } catch (RuntimeException e) {
                _logger.error("Could not store twin " + _model + "/" + id + " in " + _type + ".", e);
            }
        });
    }

    /**
     * Returns the store as the model's persistence provider for the user API.
     * @return the store, or null when there is none.
     */
    public PersistenceProvider getPersistenceProvider() {
        return _provider;
    }

    /**
     * Returns the handler the host signals: it waits until the pending writes are stored.
     * @return this helper.
     */
    public InvocationGridSignalHandler getPersistentStorage() {
        return this;
    }

    /**
     * Waits until the writes made before the signal are stored.
     * @param signal the signal.
     * @param arguments the signal's arguments.
     */
    @Override
    public void onSignal(InvocationGridSignal signal, Object arguments) {
        if (_writer == null) {
            return;
        }
        try {
            // The empty task is queued behind every earlier write, and on one thread it runs only
            // after they finish. Writes queued after the signal are not waited for.
            _writer.submit(() -> { }).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the method returns without waiting for the
            // writes.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            _logger.error("Waiting for pending writes failed.", e);
        }
    }

    @Override
    public String toString() {
        return "PersistentStorageHelper[model=" + _model + ", type=" + _type + "]";
    }
}
