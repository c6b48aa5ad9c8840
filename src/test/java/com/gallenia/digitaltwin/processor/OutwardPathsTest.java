/*
 * Exercises the processor's outward paths against an in-process grid connection: message recording
 * switched on and off by signals, alerts posted to an HTTP endpoint, data shared between
 * simulation contexts, and the message and twin counters with their published statistics. The
 * Alarm processor sends two alerts per call and keeps each SendingResult name on the twin. It
 * returns UpdateDigitalTwin, which saves that list so a test can read it back from the twin cache.
 * The counters are static and shared across tests, so the tests compare differences rather than
 * absolute values.
 */
package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.common.ConnectionType;
import com.gallenia.digitaltwin.common.ConnectorStatusMessageRecording;
import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.common.ProcessorStats;
import com.gallenia.digitaltwin.common.StatisticsService;
import com.gallenia.digitaltwin.common.util.Toolbox;
import com.gallenia.digitaltwin.core.AlertMessage;
import com.gallenia.digitaltwin.core.AlertProviderConfiguration;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.MessageFactory;
import com.gallenia.digitaltwin.core.MessageProcessor;
import com.gallenia.digitaltwin.core.ProcessingContext;
import com.gallenia.digitaltwin.core.ProcessingResult;
import com.gallenia.digitaltwin.example.ExampleHost;
import com.gallenia.digitaltwin.processor.simulation.InitSimulationContextImpl;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.ighosting.InvocationGridSignal;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OutwardPathsTest {
    public static class Alarm extends DigitalTwinBase {
        public List<String> results = new ArrayList<>();
    }

    public static class AlarmProcessor implements MessageProcessor<Alarm, Object> {
        @Override
        public ProcessingResult processMessages(ProcessingContext context, Alarm twin, MessageFactory<Object> messages) {
            // Only the alert test configures a provider named "pager".
            twin.results.add(context.sendAlert("pager", new AlertMessage("Too hot", "35 degrees", "High")).name());
            // "nobody" is never configured, so the provider lookup fails and this gives
            // NotHandled.
            twin.results.add(context.sendAlert("nobody", new AlertMessage("Too hot", "35 degrees", "High")).name());
            return ProcessingResult.UpdateDigitalTwin;
        }
    }

    /**
     * Polls every 20 ms for up to 5 seconds and returns quietly on timeout, leaving the assertion
     * that follows to report the failure.
     */
    private static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    void recorderReceivesThePayloadsBetweenStartAndStopOnly() throws Exception {
        GridConnectionImpl connection = new GridConnectionImpl();
        DigitalTwinExecutor executor = ExampleHost.createExecutor(connection, "Alarm", Alarm.class, new AlarmProcessor(), Object.class,
                null, null, null, new LinkedList<>(), true);
        List<String> recorded = new CopyOnWriteArrayList<>();
        // Listens on the grid id of rec1's message-recording connector and keeps each posting as
        // "key payload", so the assertion sees the twin id next to the raw telemetry.
        connection.registerPostedEventHandler(AppNameFactory.gridNameToId(Constants.getConnectorGridName("rec1", ConnectionType.MessageRecording)),
                (key, payload) -> recorded.add(key + " " + new String(payload.getPayload(), StandardCharsets.UTF_8)));

        // Sent before any recording connector status exists; the final assertion expects the 1.0
        // reading not to be recorded, so this start must have no effect.
        executor.onSignal(InvocationGridSignal.StartMessageRecording, null);
        ExampleHost.postTelemetry(connection, "Alarm", "hall", 3, "[{\"temperature\": 1.0}]");
        // Registers rec1 as the message-recording connector in the connector metadata cache, which
        // the second start signal then picks up.
        ExampleHost.openCache(connection, "__Connector_Metadata", new Toolbox.JsonCacheValueSerializer<>(ConnectorStatusMessageRecording.class),
                new Toolbox.JsonCacheValueDeserializer<ConnectorStatusMessageRecording>(ConnectorStatusMessageRecording.class))
                .addOrUpdate("__MessageRecordingConnector", new ConnectorStatusMessageRecording("rec1"));
        executor.onSignal(InvocationGridSignal.StartMessageRecording, null);
        ExampleHost.postTelemetry(connection, "Alarm", "hall", 3, "[{\"temperature\": 2.0}]");
        // After the stop signal, the 3.0 reading must not reach the recorder.
        executor.onSignal(InvocationGridSignal.StopMessageRecording, null);
        ExampleHost.postTelemetry(connection, "Alarm", "hall", 3, "[{\"temperature\": 3.0}]");

        // Gives asynchronous deliveries time to arrive before the list is checked.
        Thread.sleep(300);
        assertEquals(List.of("hall [{\"temperature\": 2.0}]"), recorded);
    }

    @Test
    void alertIsPostedToTheNamedProvidersEndpoint() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port, which is read back below to build the provider's
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/alerts", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 answers without a body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            GridConnectionImpl connection = new GridConnectionImpl();
            List<AlertProviderConfiguration> providers = List.of(
                    new AlertProviderConfiguration("pager", "http://127.0.0.1:" + server.getAddress().getPort() + "/alerts"));
            // Only "pager" is configured, so the processor's two alerts give Handled and
            // NotHandled, and exactly one request reaches the server.
            ExampleHost.createExecutor(connection, "Alarm", Alarm.class, new AlarmProcessor(), Object.class, null, null, null, providers, false);
            ExampleHost.postTelemetry(connection, "Alarm", "boiler", 3, "[{}]");

            // Read with no wait after posting, so the test relies on the post, alert included,
            // having been processed by the time postTelemetry returns.
            Alarm twin = (Alarm) ExampleHost.getTwinCache(connection, "Alarm", Alarm.class).read("boiler").getValue().getTwin();
            assertEquals(List.of("Handled", "NotHandled"), twin.results);
            assertEquals(1, received.size());
            assertTrue(received.get(0).contains("\"id\":\"boiler\"") && received.get(0).contains("\"title\":\"Too hot\""), received.get(0));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void sharedDataPutByOneContextIsReadThroughAnother() {
        GridConnectionImpl connection = new GridConnectionImpl();
        // Every context is new, so the values must be kept through the shared connection: model
        // data is kept per model, and global data is seen by every model.
        new InitSimulationContextImpl("Heater", connection).getSharedModelData().put("setpoint", new byte[] {21});
        new InitSimulationContextImpl("Heater", connection).getSharedGlobalData().put("season", new byte[] {4});

        assertArrayEquals(new byte[] {21}, new InitSimulationContextImpl("Heater", connection).getSharedModelData().get("setpoint"));
        // Pump sees none of Heater's model data.
        assertNull(new InitSimulationContextImpl("Pump", connection).getSharedModelData().get("setpoint"));
        assertArrayEquals(new byte[] {4}, new InitSimulationContextImpl("Pump", connection).getSharedGlobalData().get("season"));
    }

    @Test
    void processorCountsTheMessagesAndPublishesTheCounters() throws Exception {
        GridConnectionImpl connection = new GridConnectionImpl();
        ExampleHost.createExecutor(connection, "Alarm", Alarm.class, new AlarmProcessor(), Object.class, null, null, null, new LinkedList<>(), false);
        // Baselines are taken before posting, since the static counters also include traffic from
        // other tests.
        long messages = ProcessorStats.messageCount.get();
        long created = ProcessorStats.totalDts.get();
        ExampleHost.postTelemetry(connection, "Alarm", "hall", 3, "[{\"temperature\": 1.0}, {\"temperature\": 2.0}]");
        ExampleHost.postTelemetry(connection, "Alarm", "cellar", 3, "[{\"temperature\": 3.0}]");
        Cache<String, LinkedHashMap> statistics = ExampleHost.openCache(connection, StatisticsService.STATISTICS_NAMESPACE,
                new Toolbox.JsonCacheValueSerializer<>(LinkedHashMap.class), new Toolbox.JsonCacheValueDeserializer<LinkedHashMap>(LinkedHashMap.class));

        // Three readings in all, two for hall and one for cellar, and the two ids create two
        // twins.
        long expected = messages + 3;
        assertEquals(expected, ProcessorStats.messageCount.get());
        assertEquals(created + 2, ProcessorStats.totalDts.get());
        assertTrue(ProcessorStats.totalActiveDts.contains("cellar"));
        // Publication is asynchronous, so this polls the statistics entry for Alarm until its
        // count catches up; read errors count as not yet.
        awaitTrue(() -> {
            try {
                LinkedHashMap published = statistics.read("Alarm").getValue();
                return published != null && ((Number) published.get("messageCount")).longValue() == expected;
            } catch (Exception e) {
                return false;
            }
        });
        LinkedHashMap published = statistics.read("Alarm").getValue();
        assertEquals(expected, ((Number) published.get("messageCount")).longValue());
        // At least the two twins created here are active.
        assertTrue(((Number) published.get("activeDts")).longValue() >= 2);
    }
}
