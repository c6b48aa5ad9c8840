/*
 * Checks the step loop for Walker twins: the start signal calling onInitSimulation, per-step
 * processing under delays, and the next time returned by each signal. It also covers the start
 * time seen by message processing, writes made at the stop, checkpoints with a rekey, and a model
 * that has no simulation processor. create posts one Setup message whose delayMs steers
 * WalkerSimulation. signal wraps signalSimulation with a 1000 ms step and returns the next
 * simulation time.
 */
package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.common.SimulationControl;
import com.gallenia.digitaltwin.common.SimulationMergeObject;
import com.gallenia.digitaltwin.common.util.Toolbox;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.InitSimulationContext;
import com.gallenia.digitaltwin.core.MessageFactory;
import com.gallenia.digitaltwin.core.MessageProcessor;
import com.gallenia.digitaltwin.core.ProcessingContext;
import com.gallenia.digitaltwin.core.ProcessingResult;
import com.gallenia.digitaltwin.core.SimulationProcessor;
import com.gallenia.digitaltwin.example.ExampleHost;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.ighosting.InvocationGridSignal;
import com.scaleout.client.ighosting.InvocationGridSignalHandler;
import com.scaleout.client.messaging.RekeySimulationEventArgs;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimulationTest {
    /**
     * delayMs steers stepping, initAt holds the start time given to onInitSimulation, startSeen
     * holds the start time seen by message processing during a run, and steps holds each step's
     * time.
     */
    public static class Walker extends DigitalTwinBase {
        public long delayMs;
        public long initAt;
        public long startSeen;
        public List<Long> steps = new ArrayList<>();
    }

    public static class Setup {
        public long delayMs;
    }

    public static class SetupProcessor implements MessageProcessor<Walker, Setup> {
        @Override
        public ProcessingResult processMessages(ProcessingContext context, Walker twin, MessageFactory<Setup> messages) {
            // Only the first message is read; each call of create posts exactly one.
            twin.delayMs = messages.getIncomingMessages().get(0).delayMs;
            // Guarded because the context may give no controller; during a run this records the
            // start time, which the second test expects to be 2000000.
            if (context.getSimulationController() != null) {
                twin.startSeen = context.getSimulationController().getSimulationStartTime().getTime();
            }
            return ProcessingResult.UpdateDigitalTwin;
        }
    }

    /** Records each step's time; delays by delayMs when positive, indefinitely when negative. */
    public static class WalkerSimulation implements SimulationProcessor<Walker> {
        @Override
        public ProcessingResult processModel(ProcessingContext context, Walker twin, Date currentTime) {
            twin.steps.add(currentTime.getTime());
            if (twin.delayMs > 0) {
                // The next step is put off by delayMs: with 2000, a twin that steps at 10000 skips
                // 11000 and runs again at 12000.
                context.getSimulationController().delay(Duration.ofMillis(twin.delayMs));
            } else if (twin.delayMs < 0) {
                // After a negative delay the twin gets no further step in the run.
                context.getSimulationController().delayIndefinitely();
            }
            return ProcessingResult.UpdateDigitalTwin;
        }

        @Override
        public ProcessingResult onInitSimulation(InitSimulationContext context, Walker twin, Date startTime) {
            twin.initAt = startTime.getTime();
            return ProcessingResult.UpdateDigitalTwin;
        }
    }

    private GridConnectionImpl _connection;
    private DigitalTwinExecutor _executor;
    private Cache<String, DigitalTwinWrapper> _twins;

    @BeforeEach
    void createExecutor() {
        _connection = new GridConnectionImpl();
        _executor = ExampleHost.createExecutor(_connection, "Walker", Walker.class, new SetupProcessor(), Setup.class, new WalkerSimulation(),
                null, null, new LinkedList<>(), false);
        _twins = ExampleHost.getTwinCache(_connection, "Walker", Walker.class);
    }

    private void create(String id, long delayMs) {
        // Source 3 and a one-element array; calling this again for an existing id sends the twin
        // another message.
        ExampleHost.postTelemetry(_connection, "Walker", id, 3, "[{\"delayMs\": " + delayMs + "}]");
    }

    private Walker walker(String id) throws Exception {
        return (Walker) _twins.read(id).getValue().getTwin();
    }

    private long signal(long time, long flags) throws Exception {
        // Every signal uses a 1000 ms step; the return is the time at which the next step is due.
        return ExampleHost.signalSimulation(_executor, time, 1000, flags).getNextSimulationTime();
    }

    @Test
    void twinsAreProcessedEachStepUntilTheirDelayAndLeftInTheGridAtTheStop() throws Exception {
        create("a", 0);
        create("b", 2000);
        create("c", -1);

        // Flags 1 starts the run and calls onInitSimulation without running a step, so initAt
        // becomes 10000.
        signal(10000, 1);
        assertEquals(10000, walker("a").initAt);
        // With a due every 1000 ms, each step returns the time one step later.
        assertEquals(11000, signal(10000, 0));
        assertEquals(12000, signal(11000, 0));
        assertEquals(13000, signal(12000, 0));
        signal(13000, 2);

        assertEquals(List.of(10000L, 11000L, 12000L), walker("a").steps);
        // b steps at 10000, then waits 2000 ms and skips 11000; c stops after its first step; the
        // stop at 13000 runs no step.
        assertEquals(List.of(10000L, 12000L), walker("b").steps);
        assertEquals(List.of(10000L), walker("c").steps);
    }

    @Test
    void messagesDuringASimulationSeeItsStartTimeAndTheStopIsMerged() throws Exception {
        create("a", 0);
        signal(2000000, 1);
        signal(2000000, 0);
        // Arrives during the run, so SetupProcessor gets a controller and records the start time
        // 2000000.
        create("a", 0);
        signal(2001000, 0);
        SimulationMergeObject stopped = ExampleHost.signalSimulation(_executor, 2002000, 1000, 2);
        assertEquals(2000000, walker("a").startSeen);
        // The merge object returned by the stop must report igDone=1 in its text.
        assertTrue(stopped.toString().contains("igDone=1"), stopped.toString());
    }

    @Test
    void aMessageDuringTheSimulationIsWrittenAtTheStop() throws Exception {
        GridConnectionImpl connection = new GridConnectionImpl();
        DigitalTwinExecutor executor = ExampleHost.createExecutor(connection, "Heater", ExampleHost.Heater.class, new ExampleHost.HeaterMessageProcessor(),
                ExampleHost.Reading.class, new ExampleHost.HeaterSimulationProcessor(), null, null, new LinkedList<>(), false);
        Cache<String, DigitalTwinWrapper> heaters = ExampleHost.getTwinCache(connection, "Heater", ExampleHost.Heater.class);
        ExampleHost.postTelemetry(connection, "Heater", "den", 5, "[{\"temperature\": 20.0}]");

        ExampleHost.signalSimulation(executor, 1000000, 1000, 1);
        ExampleHost.signalSimulation(executor, 1000000, 1000, 0);
        // Sent between the step and the stop; after the stop the cached twin shows this reading
        // and a count of 2.
        ExampleHost.postTelemetry(connection, "Heater", "den", 5, "[{\"temperature\": 25.0}]");
        ExampleHost.signalSimulation(executor, 1001000, 1000, 2);

        ExampleHost.Heater den = (ExampleHost.Heater) heaters.read("den").getValue().getTwin();
        assertEquals(25.0, den.temperature);
        assertEquals(2, den.readings);
    }

    @Test
    void checkpointsRepeatAndRekey() throws Exception {
        // Writing this control record before the start makes step results reach the cache only at
        // checkpoints, as traced below.
        ExampleHost.openCache(_connection, "__scaleout_simulation_control", new Toolbox.JsonCacheValueSerializer<>(SimulationControl.class),
                new Toolbox.JsonCacheValueDeserializer<SimulationControl>(SimulationControl.class)).addOrUpdate("DT_simulation", new SimulationControl(2));
        create("a", 0);
        signal(0, 1);
        signal(0, 0);
        signal(1000, 0);
        // After two steps the cache still holds the twin with no steps, since nothing has been
        // checkpointed yet.
        assertEquals(List.of(), walker("a").steps);

        // The checkpoint after the second step is written at the next signal, a repeated step here.
        signal(2000, 8);
        assertEquals(List.of(0L, 1000L), walker("a").steps);

        // A rekey flushes the twins and reloads them, at their next times, on the next signal.
        for (InvocationGridSignalHandler handler : _executor.getSimulationHandlers()) {
            // Each simulation handler gets the rekey signal directly, with empty arguments.
            handler.onSignal(InvocationGridSignal.RekeySimulation, new RekeySimulationEventArgs());
        }
        // The flush includes the step at 2000 that the flags-8 signal ran.
        assertEquals(List.of(0L, 1000L, 2000L), walker("a").steps);
        signal(3000, 0);
        signal(4000, 2);
        // After the reload the twin steps at 3000 with no repeat of 2000, and the stop writes it.
        assertEquals(List.of(0L, 1000L, 2000L, 3000L), walker("a").steps);
    }

    @Test
    void modelWithoutSimulationKeepsItsTwinsInTheProxyCacheUntilTheStop() throws Exception {
        GridConnectionImpl connection = new GridConnectionImpl();
        DigitalTwinExecutor executor = ExampleHost.createExecutor(connection, "Walker", Walker.class, new SetupProcessor(), Setup.class, null,
                null, null, new LinkedList<>(), false);
        // Points walker() at this connection's cache instead of the one built by createExecutor.
        _twins = ExampleHost.getTwinCache(connection, "Walker", Walker.class);
        ExampleHost.postTelemetry(connection, "Walker", "w", 3, "[{\"delayMs\": 1}]");

        // A stop that comes before any start leaves the twins as they are.
        ExampleHost.signalSimulation(executor, 0, 1000, 2);
        assertEquals(1, walker("w").delayMs);
        ExampleHost.signalSimulation(executor, 0, 1000, 1);
        ExampleHost.signalSimulation(executor, 0, 1000, 0);
        ExampleHost.postTelemetry(connection, "Walker", "w", 3, "[{\"delayMs\": 2}]");
        // The cache still shows 1, because during the run the update is held until the stop.
        assertEquals(1, walker("w").delayMs);

        ExampleHost.signalSimulation(executor, 1000, 1000, 2);
        // The stop at 1000 writes the held twin, so delayMs now reads 2.
        assertEquals(2, walker("w").delayMs);
    }
}
