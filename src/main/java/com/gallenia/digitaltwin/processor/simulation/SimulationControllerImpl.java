package com.gallenia.digitaltwin.processor.simulation;

import com.google.gson.Gson;
import com.scaleout.client.caching.util.AppNameFactory;
import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.common.OutboundMessagingMultiplexer;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.SendingResult;
import com.gallenia.digitaltwin.core.SimulationController;
import com.gallenia.digitaltwin.core.SimulationStatus;
import com.gallenia.digitaltwin.processor.DigitalTwinExecutor;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controls the state of the simulation for a single twin inside the simulationUpdate method.
 * Handles things like emitting events, creating and deleting instances, and whether or not a twin is re-queued.
 *
 */

public class SimulationControllerImpl implements SimulationController {

    private final Date _simStartTime;
    private final Logger _logger = LogManager.getLogger(SimulationController.class);
    private long _requestedDelay = Long.MIN_VALUE;
    private boolean _delayRequested = false;
    private boolean _enqueue = true;
    private String _model;
    private String _id;
    private int _source;
    private Duration _simulationTimeIncrement;
    private long _timestamp;
    private SimulationStatus _simulationStatus = SimulationStatus.Running;
    private Scheduler _simulationScheduler;
    private SimulationWorker _simulationWorker;
    private DigitalTwinExecutor _executor;
    private Gson _gson = new Gson();

    /**
     * Collects the signals of queued outbound work until getSignals drains them. Same-model
     * telemetry adds nothing here because it is handled directly.
     */
    LinkedList<OutboundMessagingMultiplexer.WorkItemSignal<SendingResult>> _signals = new LinkedList<>();

    /**
     * Creates a simulation controller with information regarding the state of the simulation.
     * @param source Internal ScaleOut GridID of the twin being simulated
     * @param scheduler Scheduler controlling the simulation for the twin being simulated
     * @param executor Executor containing the user's {@link DigitalTwinBase} implementation
     */
    public SimulationControllerImpl(int source, Scheduler scheduler, DigitalTwinExecutor executor) {
        // The start time is fixed once here; reset never changes it, so every step handled by this
        // controller reports the same start.
        _simStartTime = new Date(scheduler.getSimulationStartTimeMs());
        _source = source;
        _simulationScheduler = scheduler;
        _executor = executor;
    }

    /**
     * Creates a simulation controller with information regarding the state of the simulation.
     * @param source Internal ScaleOut GridID of the twin being simulated
     * @param worker Simulation worker controlling the simulation for the twin being simulated
     * @param executor Executor containing the user's {@link DigitalTwinBase} implementation
     */
    public SimulationControllerImpl(int source, SimulationWorker worker, DigitalTwinExecutor executor) {
        _simStartTime = new Date(worker.getSimulationStartTimeMs());
        _source = source;
        _simulationWorker = worker;
        _executor = executor;
    }

    public SimulationControllerImpl() {
        _simStartTime = null;
    }

    @Override
    public Duration getSimulationTimeIncrement() {
        return _simulationTimeIncrement;
    }

    @Override
    public Date getSimulationStartTime() { return _simStartTime; }

    @Override
    public SendingResult delay(Duration duration) {
        _delayRequested = true;
        // A later call in the same step overrides an earlier one. Sub-millisecond parts are
        // truncated, so 1.9 ms becomes 1.
        _requestedDelay = duration.toMillis();
        return SendingResult.Handled;
    }

    @Override
    public SendingResult delayIndefinitely() {
        _delayRequested = true;
        _requestedDelay = 253402300799999L; // the largest representable date accepted by .NET

        return SendingResult.Handled;
    }

    @Override
    public SendingResult emitTelemetry(String modelName, byte[] message) {

        // A single message is wrapped in a list because both delivery paths take a list.
        List<byte[]> messages = new LinkedList<>();
        messages.add(message);

        //Telemetry to the same model is delivered directly through the executor.
        if(modelName.compareTo(_model) == 0) {
            _executor.handleTelemetry(_model, _id, _source, messages, _timestamp);
        } else {
            int sourceAppId = AppNameFactory.appNameToId(_model);
            int appId = AppNameFactory.appNameToId(modelName);

            //notify the executor that telemetry is being sent to another model
            _executor.handleSimulationSendToSource(sourceAppId, appId, modelName);

            OutboundMessagingMultiplexer.WorkItemSignal<SendingResult> signal;
            // Resends the same message every 100 ms for as long as the returned signal reports
            // failure. This blocks the calling simulation thread until the queue accepts it, and
            // an interrupt ends the wait with an unchecked exception.
            for(signal = OutboundMessagingMultiplexer.send(_source, AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName(modelName)), modelName, _id, messages, _timestamp); signal.fail(); signal = OutboundMessagingMultiplexer.send(_source, AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName(modelName)), modelName, _id, messages, _timestamp)) {
                _logger.debug("Message queue is overloaded; applying backpressure. Waiting 100ms.");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            _signals.add(signal);
        }

        // Both telemetry paths are counted, including same-model delivery. OUT_PROC is only
        // changed while holding ATOMIC_MERGE_LOCK, so it moves in step with other code that holds
        // that lock.
        Scheduler.SENT.addAndGet(1);
        synchronized (Scheduler.ATOMIC_MERGE_LOCK) {
            Scheduler.OUT_PROC.incrementAndGet();
        }

        return SendingResult.Handled;
    }

    public SendingResult emitTelemetry(String model, Object jsonSerializableMessage) {
         // The object is serialized to UTF-8 JSON and then routed exactly like the byte overload.
         byte[] msg = _gson.toJson(jsonSerializableMessage).getBytes(StandardCharsets.UTF_8);
         return emitTelemetry(model, msg);
    }

    @Override
    public <T extends DigitalTwinBase> SendingResult createInstance(String model, String id, T base) {
        String json = _gson.toJson(base);
        byte[] serializedTwin = json.getBytes(StandardCharsets.UTF_8);

        OutboundMessagingMultiplexer.WorkItemSignal<SendingResult> signal;
        // Returns Enqueued rather than Handled: the create is only queued when this returns, and
        // its outcome arrives through the stored signal.
        for (signal = OutboundMessagingMultiplexer.command(-285217025, model, id, "createEnforce", serializedTwin, _timestamp); signal.fail(); signal = OutboundMessagingMultiplexer.command(-285217025, model, id, "createEnforce", serializedTwin, _timestamp)) {
            _logger.info("Message queue is overloaded; applying backpressure. Waiting 100ms.");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        _signals.add(signal);
        synchronized (Scheduler.ATOMIC_MERGE_LOCK) {
            Scheduler.OUT_PROC.incrementAndGet();
        }
        return SendingResult.Enqueued;
    }

    public SendingResult createInstanceFromPersistenceStore(String model, String id) {
        OutboundMessagingMultiplexer.WorkItemSignal<SendingResult> signal;
        // No payload is sent. The command name alone asks for creation from storage.
        for (signal = OutboundMessagingMultiplexer.command(-285217025, model, id, "createFromStorageOnly", null, _timestamp); signal.fail(); signal = OutboundMessagingMultiplexer.command(-285217025, model, id, "createFromStorageOnly", null, _timestamp)) {
            _logger.info("Message queue is overloaded; applying backpressure. Waiting 100ms.");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        _signals.add(signal);
        synchronized (Scheduler.ATOMIC_MERGE_LOCK) {
            Scheduler.OUT_PROC.incrementAndGet();
        }
        return SendingResult.Enqueued;
    }

    @Override
    public <T extends DigitalTwinBase> SendingResult createInstanceFromPersistenceStore(String model, String id, T base) {
        String json = _gson.toJson(base);
        byte[] serializedTwin = json.getBytes(StandardCharsets.UTF_8);

        OutboundMessagingMultiplexer.WorkItemSignal<SendingResult> signal;
        for (signal = OutboundMessagingMultiplexer.command(-285217025, model, id, "createPreferStorage", serializedTwin, _timestamp); signal.fail(); signal = OutboundMessagingMultiplexer.command(-285217025, model, id, "createPreferStorage", serializedTwin, _timestamp)) {
            _logger.info("Message queue is overloaded; applying backpressure. Waiting 100ms.");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        _signals.add(signal);
        synchronized (Scheduler.ATOMIC_MERGE_LOCK) {
            Scheduler.OUT_PROC.incrementAndGet();
        }
        return SendingResult.Enqueued;
    }

    @Override
    public SendingResult deleteInstance(String model, String id) {
        // Deleting this twin is handled locally. Another id of the same model is deleted through
        // the worker and is Handled at once. Everything else, including same-model deletes under a
        // scheduler, becomes a queued remove command.
        if(_model.compareTo(model) == 0 && _id.compareTo(id) == 0) {
            return deleteThisInstance();
        } else if(_model.compareTo(model) == 0 && _simulationWorker != null) {
            _simulationWorker.delete(id);
            return SendingResult.Handled;
        }
        OutboundMessagingMultiplexer.WorkItemSignal<SendingResult> signal;
        for (signal = OutboundMessagingMultiplexer.command(-285217025, model, id, "remove", null, _timestamp); signal.fail(); signal = OutboundMessagingMultiplexer.command(-285217025, model, id, "remove", null, _timestamp)) {
            _logger.info("Message queue is overloaded; applying backpressure. Waiting 100ms.");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        _signals.add(signal);
        synchronized (Scheduler.ATOMIC_MERGE_LOCK) {
            Scheduler.OUT_PROC.incrementAndGet();
        }
        return SendingResult.Enqueued;
    }

    @Override
    public SendingResult deleteThisInstance() {
        // With neither worker nor scheduler, nothing is deleted but Handled is still returned.
        if(_simulationWorker != null) {
            _simulationWorker.delete(_id);
        } else if(_simulationScheduler != null) {
            _simulationScheduler.delete(_id);
        }
        return SendingResult.Handled;
    }

    @Override
    public void runThisInstance() {
        if(_simulationWorker != null) {
            _simulationWorker.runThisInstance(_id);
        } else {
            _simulationScheduler.runThisInstance(_id);
        }
        // Stops the caller from re-queuing this twin, since the run has already been handed to the
        // worker or scheduler.
        _enqueue = false;
    }

    @Override
    public SimulationStatus stopSimulation() {
        // The stop status is sticky: reset does not set it back to Running.
        _simulationStatus = SimulationStatus.InstanceRequestedStop;
        return _simulationStatus;
    }

    /**
     * Returns the requested delay the digital twin requested. If the twin did not request a delay this will return the built-in simulation step duration.
     * @return  The duration of delay requested by the user
     */
    public long getRequestedDelay() {
        // An explicit delay wins over the step interval. For example, reset with an interval of
        // 1000 and no delay gives 1000, while delay(5 s) gives 5000.
        if(_delayRequested)
            return _requestedDelay;
        return _simulationTimeIncrement.toMillis();
    }

    /**
     * Returns whether the user requested a delay for the next simulation step.
     * @return  true if the delay or delayIndefinitely method was invoked, false if neither delay method was invoked
     */
    public boolean requestedDelay() {
        return _delayRequested;
    }

    /**
     * Returns whether or not the twin needs to be placed back into the simulation queue for the next simulation step.
     * @return  true if the digital twin should be re-queued for the next simulation step, false if not.
     */
    public boolean enqueue() { return _enqueue; }

    /**
     * Returns the current state of the simulation. A running simulation returns SimulationStatus.Running; after stopSimulation is called this returns SimulationStatus.InstanceRequestedStop.
     * @return  An enum (SimulationStatus) of the state of the simulation
     */
    public SimulationStatus getSimulationStatus() { return _simulationStatus; }

    /**
     * Sets the controller up for the given digital twin. Clears the requested delay and other internal state.
     * @param model Model name of the digital twin being updated
     * @param id Id of the digital twin being updated
     * @param interval Simulation interval
     * @param timestamp Current simulation epoch for the digital twin
     * @param source Source grid ID of the digital twin being updated
     */
    public void reset(String model, String id, long interval, long timestamp, int source) {
        _model = model;
        _id = id;
        _simulationTimeIncrement = Duration.ofMillis(interval);
        // Clears per-step state only. Pending signals and the simulation status survive a reset.
        _requestedDelay = Long.MIN_VALUE;
        _delayRequested = false;
        _enqueue = true;
        _timestamp = timestamp;
        _source = source;
    }

    /**
     * Drains the list: each signal is returned once, and a later call returns an empty list until
     * new work is queued.
     */
    public ArrayList<OutboundMessagingMultiplexer.WorkItemSignal<SendingResult>> getSignals(){
        ArrayList<OutboundMessagingMultiplexer.WorkItemSignal<SendingResult>> signals = new ArrayList<>(_signals.size());
        signals.addAll(_signals);

        _signals.clear();

        return signals;
    }
}
