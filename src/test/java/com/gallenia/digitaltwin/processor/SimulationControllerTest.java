/*
 * Drives Cell twins through simulation steps with ExampleHost.signalSimulation and checks what
 * SimulationController calls made inside twin code do: create, emit, delete, load from a
 * persistence store, delay, run again and stop. Twins are created by telemetry through
 * OrderProcessor, which sets their role. CellSimulation then picks an action from the role and
 * from the step count kept in steps. Each test starts the run with a flags-1 signal followed by a
 * flags-0 signal at the same time, and reads the twins back from the cache.
 */
package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.common.SimulationControl;
import com.gallenia.digitaltwin.common.util.Toolbox;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.InitSimulationContext;
import com.gallenia.digitaltwin.core.MessageFactory;
import com.gallenia.digitaltwin.core.MessageProcessor;
import com.gallenia.digitaltwin.core.ProcessingContext;
import com.gallenia.digitaltwin.core.ProcessingResult;
import com.gallenia.digitaltwin.core.SimulationController;
import com.gallenia.digitaltwin.core.SimulationProcessor;
import com.gallenia.digitaltwin.core.SimulationStatus;
import com.gallenia.digitaltwin.example.ExampleHost;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.util.AppNameFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SimulationControllerTest {
    /**
     * role picks what CellSimulation does, pings counts ping orders received, and steps records
     * the time in ms of each step the twin ran.
     */
    public static class Cell extends DigitalTwinBase {
        public String role;
        public int pings;
        public List<Long> steps = new ArrayList<>();
    }

    /**
     * A telemetry order: a non-null role sets the twin's role, ping adds one to pings, and run
     * asks the controller to run this twin again.
     */
    public static class Order {
        public String role;
        public boolean ping;
        public boolean run;
    }

    public static class OrderProcessor implements MessageProcessor<Cell, Order> {
        @Override
        public ProcessingResult processMessages(ProcessingContext context, Cell twin, MessageFactory<Order> messages) {
            for (Order order : messages.getIncomingMessages()) {
                // A ping-only order carries no role, so the twin keeps the role it had.
                twin.role = order.role != null ? order.role : twin.role;
                twin.pings += order.ping ? 1 : 0;
                if (order.run) {
                    // Called from message processing, this gives the twin an extra step at once;
                    // the last test traces it.
                    context.getSimulationController().runThisInstance();
                }
            }
            return ProcessingResult.UpdateDigitalTwin;
        }
    }

    /**
     * At its first step a "boss" creates "child", pings itself and the "Sink" model, deletes "victim" and asks for "ghost"
     * from a persistence store that does not hold it; a "stopper" stops the simulation. From their second step on, a
     * "killer" deletes "target" (which sleeps after its first step) and a "leaver" deletes itself. A "rerunner" runs
     * itself once more at its first step.
     */
    public static class CellSimulation implements SimulationProcessor<Cell> {
        @Override
        public ProcessingResult processModel(ProcessingContext context, Cell twin, Date currentTime) {
            // After this add, steps.size() is the number of the current step, so 1 means the
            // twin's first step.
            twin.steps.add(currentTime.getTime());
            SimulationController controller = context.getSimulationController();
            Order ping = new Order();
            ping.ping = true;
            if ("boss".equals(twin.role) && twin.steps.size() == 1) {
                // The child gets no step in the step that creates it; its first step is the next
                // one, as the first test asserts.
                controller.createInstance("Cell", "child", new Cell());
                // The emit to Cell reaches the twin with the same id, so the boss pings itself;
                // the emit to Sink reaches Sink's twin named boss.
                controller.emitTelemetry("Cell", ping);
                controller.emitTelemetry("Sink", ping);
                controller.deleteInstance("Cell", "victim");
                controller.createInstanceFromPersistenceStore("Cell", "ghost");
            } else if ("stopper".equals(twin.role)) {
                controller.stopSimulation();
            } else if ("killer".equals(twin.role) && twin.steps.size() > 1) {
                controller.deleteInstance("Cell", "target");
            } else if ("leaver".equals(twin.role) && twin.steps.size() > 1) {
                controller.deleteThisInstance();
            } else if ("target".equals(twin.role)) {
                // After its first step target never runs again, so only the killer's delete
                // removes it.
                controller.delayIndefinitely();
            } else if ("rerunner".equals(twin.role) && twin.steps.size() == 1) {
                controller.runThisInstance();
            }
            return ProcessingResult.UpdateDigitalTwin;
        }

        @Override
        public ProcessingResult onInitSimulation(InitSimulationContext context, Cell twin, Date startTime) {
            return ProcessingResult.NoUpdate;
        }
    }

    private GridConnectionImpl _connection;
    private DigitalTwinExecutor _executor;
    private Cache<String, DigitalTwinWrapper> _twins;

    @BeforeEach
    void createExecutor() {
        _connection = new GridConnectionImpl();
        _executor = ExampleHost.createExecutor(_connection, "Cell", Cell.class, new OrderProcessor(), Order.class, new CellSimulation(),
                null, null, new LinkedList<>(), false);
        _twins = ExampleHost.getTwinCache(_connection, "Cell", Cell.class);
    }

    private void post(String id, String order) {
        ExampleHost.postTelemetry(_connection, "Cell", id, 3, "[" + order + "]");
    }

    private Cell cell(String id) throws Exception {
        return (Cell) _twins.read(id).getValue().getTwin();
    }

    @Test
    void twinCodeCreatesEmitsAndDeletesDuringASimulation() throws Exception {
        // A second executor for Sink on the same connection receives the boss's emit to Sink.
        ExampleHost.createExecutor(_connection, "Sink", Cell.class, new OrderProcessor(), Order.class, null, null, null, new LinkedList<>(), false);
        post("boss", "{\"role\": \"boss\"}");
        post("victim", "{\"role\": \"victim\"}");
        for (int i = 0; i < 6; i++) {
            post("extra" + i, "{\"role\": \"extra\"}");
        }

        // Flags 1 starts the run at time 0 without a step; the flags-0 call at the same time runs
        // the first step.
        ExampleHost.signalSimulation(_executor, 0, 1000, 1);
        ExampleHost.signalSimulation(_executor, 0, 1000, 0);
        // Deletes made by twin code show in the cache right after the step, before any stop.
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("victim").getStatus());
        assertEquals(List.of(), cell("child").steps);
        assertEquals(1, ((Cell) ExampleHost.getTwinCache(_connection, "Sink", Cell.class).read("boss").getValue().getTwin()).pings);

        ExampleHost.signalSimulation(_executor, 1000, 1000, 0);
        ExampleHost.signalSimulation(_executor, 2000, 1000, 0);
        // Flags 2 stops the run without another step, so no twin has a step at 3000.
        ExampleHost.signalSimulation(_executor, 3000, 1000, 2);
        assertEquals(List.of(0L, 1000L, 2000L), cell("boss").steps);
        assertEquals(1, cell("boss").pings);
        // The child, created during the step at 0, first runs at 1000.
        assertEquals(List.of(1000L, 2000L), cell("child").steps);
        for (int i = 0; i < 6; i++) {
            assertEquals(List.of(0L, 1000L, 2000L), cell("extra" + i).steps);
        }
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("victim").getStatus());
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("ghost").getStatus());
    }

    @Test
    void telemetryToAModelThisExecutorTookOnIsStoredAndReadBack() throws Exception {
        // The boss's emit to "Sink" registers that model in this executor, which the host has also made Sink's handler.
        _connection.registerPostedEventHandler(AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName("Sink")), _executor);
        post("boss", "{\"role\": \"boss\"}");
        ExampleHost.signalSimulation(_executor, 0, 1000, 1);
        ExampleHost.signalSimulation(_executor, 0, 1000, 0);
        // Posted with Cell's grid id as its source, as the emit from Cell is; pings reaching 2
        // shows the first ping was stored by this executor and read back.
        ExampleHost.postTelemetry(_connection, "Sink", "boss", AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName("Cell")), "[{\"ping\": true}]");
        assertEquals(2, ((Cell) ExampleHost.getTwinCache(_connection, "Sink", Cell.class).read("boss").getValue().getTwin()).pings);
    }

    @Test
    void deletedTwinsStayDeletedThroughCheckpointsAndTheStop() throws Exception {
        // This control record is written before the start, so step results reach the cache only at
        // checkpoints; the deletes are the exception checked here.
        ExampleHost.openCache(_connection, "__scaleout_simulation_control", new Toolbox.JsonCacheValueSerializer<>(SimulationControl.class),
                new Toolbox.JsonCacheValueDeserializer<SimulationControl>(SimulationControl.class)).addOrUpdate("DT_simulation", new SimulationControl(2));
        post("killer", "{\"role\": \"killer\"}");
        post("target", "{\"role\": \"target\"}");
        post("leaver", "{\"role\": \"leaver\"}");
        ExampleHost.signalSimulation(_executor, 2000000, 1000, 1);
        ExampleHost.signalSimulation(_executor, 2000000, 1000, 0);
        // At 2001000 both killer and leaver are on their second step, so target and leaver are
        // deleted.
        ExampleHost.signalSimulation(_executor, 2001000, 1000, 0);
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("target").getStatus());
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("leaver").getStatus());

        // The checkpoint of the two steps is written at the next signal, then the stop flushes the rest.
        ExampleHost.signalSimulation(_executor, 2002000, 1000, 0);
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("target").getStatus());
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("leaver").getStatus());
        ExampleHost.signalSimulation(_executor, 2003000, 1000, 2);
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("target").getStatus());
        assertEquals(RequestStatus.ObjectNotFound, _twins.read("leaver").getStatus());
        // killer also ran at 2002000 and deleted the already-missing target again; the stop at
        // 2003000 adds no step.
        assertEquals(List.of(2000000L, 2001000L, 2002000L), cell("killer").steps);
    }

    @Test
    void runThisInstanceRunsTheTwinAtOnceAndStopSimulationStopsTheStep() throws Exception {
        post("runner", "{\"role\": \"runner\"}");
        post("rerunner", "{\"role\": \"rerunner\"}");
        // runner has no branch of its own in CellSimulation, so it steps once per signal unless an
        // order tells it to run.
        ExampleHost.signalSimulation(_executor, 0, 1000, 1);
        ExampleHost.signalSimulation(_executor, 0, 1000, 0);
        ExampleHost.signalSimulation(_executor, 1000, 1000, 0);
        // Posted between the 1000 and 2000 signals, this order gives runner an extra step stamped
        // 1000, the last step's time.
        post("runner", "{\"run\": true}");
        ExampleHost.signalSimulation(_executor, 2000, 1000, 0);
        // stopper is created only now, so its first step at 3000 calls stopSimulation and that
        // signal reports InstanceRequestedStop, while the other twins still get their step at
        // 3000.
        post("stopper", "{\"role\": \"stopper\"}");
        assertEquals(SimulationStatus.InstanceRequestedStop, ExampleHost.signalSimulation(_executor, 3000, 1000, 0).getStatus());
        ExampleHost.signalSimulation(_executor, 4000, 1000, 2);
        assertEquals(List.of(0L, 1000L, 1000L, 2000L, 3000L), cell("runner").steps);
        // rerunner's runThisInstance in its first step gives it a second step at 0.
        assertEquals(List.of(0L, 0L, 1000L, 2000L, 3000L), cell("rerunner").steps);
    }
}
