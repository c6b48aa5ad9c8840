/*
 * Runs a Heater executor backed by a SQLite file in a fresh temporary directory for each test. The
 * tests check that updated twins are written behind to the database and that client create
 * requests fall back to it. Requests are posted straight to the model's grid as events whose
 * EventInfo names the verb, and join() makes a failed request surface as a CompletionException.
 */
package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.common.EventInfo;
import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.core.PersistenceProviderType;
import com.gallenia.digitaltwin.example.ExampleHost;
import com.gallenia.digitaltwin.example.ExampleHost.Heater;
import com.gallenia.digitaltwin.persistentstorage.SqlPersistenceProvider;
import com.google.gson.Gson;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.util.AppNameFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceTest {
    @TempDir
    Path _directory;
    private String _database;
    private GridConnectionImpl _connection;
    private Cache<String, DigitalTwinWrapper> _twins;

    @BeforeEach
    void createExecutor() {
        _database = "jdbc:sqlite:" + _directory.resolve("twins.db");
        _connection = new GridConnectionImpl();
        ExampleHost.createExecutor(_connection, "Heater", Heater.class, new ExampleHost.HeaterMessageProcessor(), ExampleHost.Reading.class,
                null, PersistenceProviderType.SQLite, _database, new LinkedList<>(), false);
        _twins = ExampleHost.getTwinCache(_connection, "Heater", Heater.class);
    }

    private void postClientRequest(String id, String verb, String json) {
        String eventInfo = new Gson().toJson(new EventInfo("Heater", id, verb, -1114130, System.currentTimeMillis()));
        _connection.postEvent(AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName("Heater")), id,
                new EventPayload(eventInfo, json.getBytes(StandardCharsets.UTF_8))).join();
    }

    @Test
    void updatedTwinIsWrittenToTheDatabaseAndReadBackWhenTheGridForgotIt() throws Exception {
        ExampleHost.postTelemetry(_connection, "Heater", "kitchen", 3, "[{\"temperature\": 21.0}]");
        // A separate provider with its own connection reads the file; the write happens on the
        // helper's own thread, so the loop polls for up to 5 seconds.
        SqlPersistenceProvider database = new SqlPersistenceProvider(_database);
        long deadline = System.currentTimeMillis() + 5000;
        while (database.getInstance("Heater", "kitchen") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Gson writes JSON without spaces, hence the compact match.
        assertTrue(database.getInstance("Heater", "kitchen").contains("\"temperature\":21.0"));

        // Dropping the grid copy makes the create request look in the database.
        _twins.remove("kitchen");
        postClientRequest("kitchen", "createPreferStorage", "{\"temperature\": 0.0}");
        Heater twin = (Heater) _twins.read("kitchen").getValue().getTwin();
        // A temperature of 21.0 rather than the request's 0.0, together with one reading, shows
        // that the stored state was restored.
        assertEquals(21.0, twin.temperature);
        assertEquals(1, twin.readings);
    }

    @Test
    void createFromStorageOnlyRefusesATwinTheDatabaseLacks() throws Exception {
        // "ghost" was never stored, so the request fails and join() throws.
        assertThrows(CompletionException.class, () -> postClientRequest("ghost", "createFromStorageOnly", "{\"temperature\": 0.0}"));
        // The failed request put no twin in the grid either.
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("ghost").getStatus());
    }
}
