/*
 * Tests events posted straight to the Heater model's grid, each with an EventInfo JSON header and
 * a UTF-8 body, and reads the resulting twins back from the model's twin cache. createExecutor
 * builds a fresh connection and executor before each test. post waits on the posting future with
 * join, and each assertion reads the cache right after it. The tests cover client-API verbs that
 * create, feed and remove twins, how those verbs act on twins a simulation processor also holds,
 * replies sent back to a source's registered handler, and the rules for plain telemetry.
 */
package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.common.EventInfo;
import com.gallenia.digitaltwin.example.ExampleHost;
import com.gallenia.digitaltwin.example.ExampleHost.Heater;
import com.google.gson.Gson;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.util.AppNameFactory;
import com.gallenia.digitaltwin.common.Constants;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PostedEventTest {
    /**
     * Source id sent with client-API verbs; after a plain message sent with it, the wrapper's
     * stored source id reads -1 rather than this value.
     */
    private static final int CLIENT_API = -1114130;
    private GridConnectionImpl _connection;
    private Cache<String, DigitalTwinWrapper> _twins;

    @BeforeEach
    void createExecutor() {
        _connection = new GridConnectionImpl();
        // The first null sits where the simulation processor goes, so this executor has none; the
        // second test builds its own executor with one.
        ExampleHost.createExecutor(_connection, "Heater", Heater.class, new ExampleHost.HeaterMessageProcessor(),
                ExampleHost.Reading.class, null, null, null, new LinkedList<>(), false);
        _twins = ExampleHost.getTwinCache(_connection, "Heater", Heater.class);
    }

    private void post(String id, int source, String verb, String payload) {
        String eventInfo = new Gson().toJson(new EventInfo("Heater", id, verb, source, System.currentTimeMillis()));
        // The event is addressed by the id derived from the Heater grid name and keyed by twin id.
        _connection.postEvent(AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName("Heater")), id,
                new EventPayload(eventInfo, payload.getBytes(StandardCharsets.UTF_8))).join();
    }

    private Heater twin(String id) throws Exception {
        return (Heater) _twins.read(id).getValue().getTwin();
    }

    @Test
    void clientApiVerbsCreateProcessAndRemoveTwins() throws Exception {
        post("hall", CLIENT_API, "createEnforce", "{\"temperature\": 18.5}");
        assertEquals(18.5, twin("hall").temperature);
        assertEquals("hall", twin("hall").getId());

        // A null verb from the client-API source is processed as telemetry: its one reading brings
        // readings to 1.
        post("hall", CLIENT_API, null, "[{\"temperature\": 19.0}]");
        assertEquals(1, twin("hall").readings);
        assertEquals(-1, _twins.read("hall").getValue().getSourceAppId());

        post("hall", CLIENT_API, "remove", "");
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("hall").getStatus());
    }

    @Test
    void clientApiVerbsReplaceTheSimulationSchedulersCopyOfATwin() throws Exception {
        _connection = new GridConnectionImpl();
        ExampleHost.createExecutor(_connection, "Heater", Heater.class, new ExampleHost.HeaterMessageProcessor(),
                ExampleHost.Reading.class, new ExampleHost.HeaterSimulationProcessor(), null, null, new LinkedList<>(), false);
        _twins = ExampleHost.getTwinCache(_connection, "Heater", Heater.class);

        // Two readings, then remove, then one reading leaves readings at 1, so the removed twin
        // does not come back with its old count of 2.
        post("hall", 5, null, "[{\"temperature\": 10.0}, {\"temperature\": 11.0}]");
        post("hall", CLIENT_API, "remove", "");
        post("hall", 5, null, "[{\"temperature\": 12.0}]");
        assertEquals(1, twin("hall").readings);

        post("porch", 5, null, "[{\"temperature\": 10.0}, {\"temperature\": 11.0}, {\"temperature\": 12.0}]");
        // createEnforce replaces the porch twin's count of three readings with 100, and the next
        // reading counts on from there to 101.
        post("porch", CLIENT_API, "createEnforce", "{\"temperature\": 50.0, \"readings\": 100}");
        post("porch", 5, null, "[{\"temperature\": 13.0}]");
        assertEquals(101, twin("porch").readings);
    }

    @Test
    void repliesToTheDataSourceArriveAsPostedEventsForTheTwin() throws Exception {
        List<EventPayload> replies = new CopyOnWriteArrayList<>();
        // Registered under 77, the same source the posts below use, so replies to that source land
        // in this list; the list is thread-safe because the handler may run while the loop below
        // polls it.
        _connection.registerPostedEventHandler(77, (key, payload) -> replies.add(payload));

        post("attic", 77, null, "[{\"temperature\": 35.0}]");
        post("attic", 77, null, "[{\"temperature\": 36.0}]");

        // Polls every 20 ms for up to 5 s; if fewer than two replies arrive, the assert below
        // reports the actual count.
        long deadline = System.currentTimeMillis() + 5000;
        while (replies.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(2, replies.size());
        EventInfo info = new Gson().fromJson(replies.get(1).getEventInfo(), EventInfo.class);
        assertEquals("Heater", info.getModel());
        assertEquals("attic", info.getId());
        assertEquals("[\"switch off attic\"]", new String(replies.get(1).getPayload(), StandardCharsets.UTF_8));
    }

    @Test
    void telemetryRules() throws Exception {
        // A single message without brackets is wrapped and processed.
        post("cellar", 5, null, "{\"temperature\": 12.0}");
        assertEquals(1, twin("cellar").readings);
        // The first message fixes the twin's source at 5, and the next message, from source 6, is
        // checked against it.
        assertEquals(5, _twins.read("cellar").getValue().getSourceAppId());

        // A message from another source than the twin's is refused.
        post("cellar", 6, null, "[{\"temperature\": 40.0}]");
        assertEquals(12.0, twin("cellar").temperature);

        // A malformed array is dropped.
        post("cellar", 5, null, "[{\"temperature\": 13.0}, {\"temperature\": ]");
        // The whole array is refused, so not even its well-formed first element is counted.
        assertEquals(1, twin("cellar").readings);

        post("cellar", 5, null, "[{\"temperature\": 14.0}, {\"temperature\": 15.0}]");
        assertEquals(3, twin("cellar").readings);
    }
}
