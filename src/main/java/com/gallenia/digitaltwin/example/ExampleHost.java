// Example host: does the part of the grid's host program, and no more. It opens the grid connection (the in-memory
// stand-in of stubs/), builds a DigitalTwinExecutor for a small sample model and registers it for its grid id, posts
// telemetry from a data source, drives a short simulation with the Scheduler's signals, and prints what comes out.
package com.gallenia.digitaltwin.example;

import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.common.DigitalTwinWrapperDeserializer;
import com.gallenia.digitaltwin.common.DigitalTwinWrapperSerializer;
import com.gallenia.digitaltwin.common.EventInfo;
import com.gallenia.digitaltwin.common.SimulationControl;
import com.gallenia.digitaltwin.common.SimulationMergeObject;
import com.gallenia.digitaltwin.common.SimulationMergeObjectDeserializer;
import com.gallenia.digitaltwin.common.SimulationMergeObjectSerializer;
import com.gallenia.digitaltwin.common.util.Toolbox;
import com.gallenia.digitaltwin.core.AlertProviderConfiguration;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.InitSimulationContext;
import com.gallenia.digitaltwin.core.MessageFactory;
import com.gallenia.digitaltwin.core.MessageProcessor;
import com.gallenia.digitaltwin.core.PersistenceProviderType;
import com.gallenia.digitaltwin.core.ProcessingContext;
import com.gallenia.digitaltwin.core.ProcessingResult;
import com.gallenia.digitaltwin.core.SimulationProcessor;
import com.gallenia.digitaltwin.core.TimerHandler;
import com.gallenia.digitaltwin.core.TimerType;
import com.gallenia.digitaltwin.processor.DigitalTwinExecutor;
import com.google.gson.Gson;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.CacheSerializer;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.LegacyStringKeyEncoder;
import com.scaleout.client.caching.StringKeyCache;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.ighosting.InvocationGridSignal;
import com.scaleout.client.ighosting.InvocationGridSignalHandler;
import com.scaleout.client.messaging.RunSimulationEventArgs;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Nested classes are the sample model's code, which createExecutor hands to a DigitalTwinExecutor;
 * main then uses the helper methods in order: build and register the executor, post telemetry,
 * wait for the timer, then send simulation signals.
 */
public class ExampleHost {
    /** The grid id the example's data source posts from and receives replies on. */
    public static final int DATA_SOURCE_ID = AppNameFactory.gridNameToId("ExampleDataSource");

    /** The sample twin: a room heater. */
    public static class Heater extends DigitalTwinBase {
        /**
         * Holds the last reading delivered; each simulation step lowers it by one.
         */
        public double temperature;
        /**
         * Counts every message across all deliveries, not the number of deliveries.
         */
        public int readings;
        /**
         * Counts the fires of the recurring "check" timer.
         */
        public int checks;
    }

    /** The sample telemetry message. */
    public static class Reading {
        /**
         * The JSON posted in main uses the key "temperature", matching this field.
         */
        public double temperature;
    }

    /** Records each reading; above 30 degrees it tells the data source to switch the heater off. */
    public static class HeaterMessageProcessor implements MessageProcessor<Heater, Reading> {
        @Override
        public ProcessingResult processMessages(ProcessingContext context, Heater twin, MessageFactory<Reading> messages) {
            // Messages come in arrival order, so after the loop temperature is the last one. For
            // kitchen, the first post [21.5, 22.0] leaves 22.0 with readings 2, and the later post
            // leaves 23.0 with readings 3.
            for (Reading reading : messages.getIncomingMessages()) {
                twin.temperature = reading.temperature;
                twin.readings++;
            }
            // Tested once per delivery, against the last reading only, and strictly above 30, so
            // exactly 30 sends nothing. Attic's 34.0 sends "switch off attic"; kitchen never
            // passes the test.
            if (twin.temperature > 30) {
                context.sendToDataSource("switch off " + twin.getId());
            }
            // startTimer restarts a named timer, so without this guard each delivery would reset
            // the 300 ms countdown. The twin's TimerHandlers map is checked by the timer's name.
            if (!twin.TimerHandlers.containsKey("check")) {
                // Recurring every 300 ms; the 700 ms sleep in main leaves room for it to fire a
                // couple of times per twin before the first printout.
                context.startTimer("check", Duration.ofMillis(300), TimerType.Recurring, new CheckTimerHandler());
            }
            // Always UpdateDigitalTwin, so every delivery writes the changed counters back.
            return ProcessingResult.UpdateDigitalTwin;
        }
    }

    /** Counts the checks of the recurring "check" timer. */
    public static class CheckTimerHandler implements TimerHandler<Heater> {
        @Override
        public ProcessingResult onTimedMessage(String timerName, Heater twin, ProcessingContext context) {
            // The timer name is not checked, so any timer using this handler adds to the same
            // counter.
            twin.checks++;
            return ProcessingResult.UpdateDigitalTwin;
        }
    }

    /** Each simulated step the room cools by one degree. */
    public static class HeaterSimulationProcessor implements SimulationProcessor<Heater> {
        @Override
        public ProcessingResult processModel(ProcessingContext context, Heater twin, Date currentTime) {
            // Ignores currentTime: each call lowers the temperature by exactly one degree, however
            // far apart the steps are.
            twin.temperature -= 1;
            return ProcessingResult.UpdateDigitalTwin;
        }

        /**
         * NoUpdate because nothing is changed when the simulation starts.
         */
        @Override
        public ProcessingResult onInitSimulation(InitSimulationContext context, Heater twin, Date startTime) {
            return ProcessingResult.NoUpdate;
        }
    }

    /**
     * Builds the executor of one model, as the host does, and registers it for the model's grid id.
     * @return the executor.
     */
    public static DigitalTwinExecutor createExecutor(GridConnectionImpl connection, String model, Class<? extends DigitalTwinBase> twinClass,
                                                     MessageProcessor messageProcessor, Class<?> messageClass, SimulationProcessor simulationProcessor,
                                                     PersistenceProviderType persistenceType, String persistenceConfiguration,
                                                     List<AlertProviderConfiguration> alertProviders, boolean messageRecording) {
        // One id from the model name keys every per-id map below, so the executor finds this
        // model's twin class, processors and message type under the same id.
        int appId = AppNameFactory.appNameToId(model);
        HashMap<Integer, String> models = new HashMap<>();
        models.put(appId, model);
        // The persistence maps are keyed by model name, not by id, and stay empty when
        // persistenceType is null, as in main.
        HashMap<String, Boolean> persistenceEnabled = new HashMap<>();
        HashMap<String, String> persistenceConfigurations = new HashMap<>();
        HashMap<String, PersistenceProviderType> persistenceTypes = new HashMap<>();
        if (persistenceType != null) {
            persistenceEnabled.put(model, true);
            persistenceConfigurations.put(model, persistenceConfiguration);
            persistenceTypes.put(model, persistenceType);
        }
        HashMap<Integer, Class<? extends DigitalTwinBase>> twins = new HashMap<>();
        twins.put(appId, twinClass);
        HashMap<Integer, MessageProcessor> messageProcessors = new HashMap<>();
        messageProcessors.put(appId, messageProcessor);
        HashMap<Integer, SimulationProcessor> simulationProcessors = new HashMap<>();
        HashMap<Integer, Boolean> simulationEnabled = new HashMap<>();
        // The simulation maps get an entry only when a processor is given; main passes one.
        if (simulationProcessor != null) {
            simulationProcessors.put(appId, simulationProcessor);
            simulationEnabled.put(appId, true);
        }
        HashMap<Integer, Class<?>> messageTypes = new HashMap<>();
        messageTypes.put(appId, messageClass);
        HashMap<Integer, Boolean> recording = new HashMap<>();
        recording.put(appId, messageRecording);

        // Arguments are positional: the maps must follow the constructor's order, since several
        // have the same key and value types.
        DigitalTwinExecutor executor = new DigitalTwinExecutor(model, connection, models, persistenceEnabled, persistenceConfigurations,
                persistenceTypes, twins, messageProcessors, simulationProcessors, simulationEnabled, messageTypes, alertProviders, recording);
        // Registers the executor for the grid id of the model's twin grid name, the same id
        // postTelemetry posts to. This must happen before any telemetry is posted.
        connection.registerPostedEventHandler(AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName(model)), executor);
        return executor;
    }

    /**
     * Posts messages (a JSON array) from a data source to a twin, as the grid delivers telemetry.
     */
    public static void postTelemetry(GridConnectionImpl connection, String model, String id, int source, String json) {
        // The source field carries the sender's grid id. main passes DATA_SOURCE_ID, where it
        // registers a handler that prints what arrives.
        String eventInfo = new Gson().toJson(new EventInfo(model, id, null, source, System.currentTimeMillis()));
        // join blocks until the post completes, so main's posts are sent one after another.
        connection.postEvent(AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName(model)), id,
                new EventPayload(eventInfo, json.getBytes(StandardCharsets.UTF_8))).join();
    }

    /**
     * Opens a grid namespace.
     */
    public static <V> Cache<String, V> openCache(GridConnectionImpl connection, String namespace, CacheSerializer<V> serializer, CacheDeserializer<V> deserializer) {
        // String keys go through a legacy string key encoder; the given serializer pair converts
        // the values.
        return new CacheBuilder<String, V>(connection, namespace, new LegacyStringKeyEncoder<>(new StringKeyCache<>(connection, namespace, true)), String.class)
                .customSerialization(serializer, deserializer)
                .build();
    }

    /**
     * Opens the grid namespace of a model's twins.
     */
    public static Cache<String, DigitalTwinWrapper> getTwinCache(GridConnectionImpl connection, String model, Class<? extends DigitalTwinBase> twinClass) {
        // Serializer and deserializer get the twin class, so reads return wrappers whose getTwin
        // yields that class, cast to Heater in printTwins.
        return openCache(connection, model, new DigitalTwinWrapperSerializer(0, twinClass, Object.class), new DigitalTwinWrapperDeserializer(0, twinClass, Object.class));
    }

    /**
     * Stores a new merge object, as the host does before each simulation signal, and sends the signal to every
     * simulation handler of the executor.
     * @return the merge object as the handlers left it.
     */
    public static SimulationMergeObject signalSimulation(DigitalTwinExecutor executor, long time, long interval, long flags) throws CacheException {
        // Reopened on every signal; the namespace and the key "DT_simulation" are shared with the
        // executor's simulation handlers.
        Cache<String, SimulationMergeObject> merge = openCache(executor.getGridConnection(), "__scaleout_simulation_merge",
                new SimulationMergeObjectSerializer(), new SimulationMergeObjectDeserializer());
        // Storing a fresh object first means each signal's handlers merge into an empty object,
        // and the value read back after the loop shows that signal alone.
        merge.addOrUpdate("DT_simulation", new SimulationMergeObject());
        // Every handler gets the same time, interval and flags for this signal.
        for (InvocationGridSignalHandler handler : executor.getSimulationHandlers()) {
            handler.onSignal(InvocationGridSignal.RunSimulation, new RunSimulationEventArgs(time, interval, flags));
        }
        return merge.read("DT_simulation").getValue();
    }

    /**
     * Reads back the two twins main posts telemetry to, as stored in the grid.
     */
    private static void printTwins(Cache<String, DigitalTwinWrapper> twins) throws CacheException {
        for (String id : new String[] {"kitchen", "attic"}) {
            Heater twin = (Heater) twins.read(id).getValue().getTwin();
            System.out.printf("  %s: temperature %.1f, readings %d, timer checks %d%n", id, twin.temperature, twin.readings, twin.checks);
        }
    }

    public static void main(String[] args) throws CacheException, InterruptedException {
        String model = "Heater";
        // One connection carries the twin namespace, the data source handler and the simulation
        // namespaces.
        GridConnectionImpl connection = new GridConnectionImpl();
        // No persistence (null type and configuration), no alert providers, and message recording
        // off.
        DigitalTwinExecutor executor = createExecutor(connection, model, Heater.class, new HeaterMessageProcessor(), Reading.class,
                new HeaterSimulationProcessor(), null, null, new LinkedList<>(), false);
        // Decodes the payload as UTF-8, so sendToDataSource messages print as text.
        connection.registerPostedEventHandler(DATA_SOURCE_ID, (id, payload) ->
                System.out.println("data source got for " + id + ": " + new String(payload.getPayload(), StandardCharsets.UTF_8)));
        Cache<String, DigitalTwinWrapper> twins = getTwinCache(connection, model, Heater.class);

        // One post holding a two-element array gives kitchen two messages in a single delivery.
        postTelemetry(connection, model, "kitchen", DATA_SOURCE_ID, "[{\"temperature\": 21.5}, {\"temperature\": 22.0}]");
        postTelemetry(connection, model, "attic", DATA_SOURCE_ID, "{\"temperature\": 34.0}");
        postTelemetry(connection, model, "kitchen", DATA_SOURCE_ID, "[{\"temperature\": 23.0}]");
        // Waits for the posts to be processed and for the check timer to fire.
        Thread.sleep(700);
        System.out.println("After telemetry and the check timer:");
        printTwins(twins);

        // Stores a SimulationControl under "DT_simulation" in the control namespace before any
        // simulation signal is sent.
        openCache(connection, "__scaleout_simulation_control", new Toolbox.JsonCacheValueSerializer<>(SimulationControl.class),
                new Toolbox.JsonCacheValueDeserializer<SimulationControl>(SimulationControl.class)).addOrUpdate("DT_simulation", new SimulationControl(1));
        long start = 1_000_000L;
        long interval = 1_000L;
        String[] steps = {"start", "step 1", "step 2", "step 3", "stop"};
        // Flags pair with the step names by index: 1 for start, 0 for each step, 2 for stop.
        long[] flags = {1, 0, 0, 0, 2};
        for (int i = 0; i < steps.length; i++) {
            // The start signal and step 1 share the start time, then each later signal adds one
            // interval: i=0 and i=1 give 1,000,000, i=2 gives 1,001,000, and stop (i=4) gives
            // 1,000,000 + 3 × 1,000 = 1,003,000.
            long time = start + Math.max(0, i - 1) * interval;
            SimulationMergeObject merged = signalSimulation(executor, time, interval, flags[i]);
            System.out.println("Simulation " + steps[i] + " at " + time + " (twins as checkpointed in the grid):");
            printTwins(twins);
            System.out.println("  " + merged);
        }
        // Ends the JVM, including any timer threads still running.
        System.exit(0);
    }
}
