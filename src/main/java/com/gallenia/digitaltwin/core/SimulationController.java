package com.gallenia.digitaltwin.core;

import java.time.Duration;
import java.util.Date;

/**
 * Steers the running simulation from a model's code.
 */
public interface SimulationController {
    /**
     * Returns the simulation's step.
     * @return the simulation time increment.
     */
    Duration getSimulationTimeIncrement();

    /**
     * Returns the simulation's start time.
     * @return the start time.
     */
    Date getSimulationStartTime();

    /**
     * Runs this twin again after the given delay instead of at the next step.
     * @param duration the delay.
     * @return the sending result.
     */
    SendingResult delay(Duration duration);

    /**
     * Stops running this twin in the simulation.
     * @return the sending result.
     */
    SendingResult delayIndefinitely();

    /**
     * Sends a telemetry message to a model, for the current twin's id.
     * @param modelName the target model.
     * @param message the message bytes (JSON).
     * @return the sending result.
     */
    SendingResult emitTelemetry(String modelName, byte[] message);

    /**
     * Sends a telemetry message, serialized as JSON, to a model, for the current twin's id.
     * @param modelName the target model.
     * @param jsonSerializableMessage the message.
     * @return the sending result.
     */
    SendingResult emitTelemetry(String modelName, Object jsonSerializableMessage);

    /**
     * Creates a twin instance that joins the simulation.
     * @param model the model name.
     * @param id the twin's identifier.
     * @param base the initial state.
     * @param <T> the twin type.
     * @return the sending result.
     */
    <T extends DigitalTwinBase> SendingResult createInstance(String model, String id, T base);

    /**
     * Creates a twin instance from the persistence store only.
     * @param model the model name.
     * @param id the twin's identifier.
     * @return the sending result.
     */
    SendingResult createInstanceFromPersistenceStore(String model, String id);

    /**
     * Creates a twin instance from the persistence store, or from the given state when it is not stored.
     * @param model the model name.
     * @param id the twin's identifier.
     * @param base the state used when the store does not hold the twin.
     * @param <T> the twin type.
     * @return the sending result.
     */
    <T extends DigitalTwinBase> SendingResult createInstanceFromPersistenceStore(String model, String id, T base);

    /**
     * Deletes a twin instance.
     * @param model the model name.
     * @param id the twin's identifier.
     * @return the sending result.
     */
    SendingResult deleteInstance(String model, String id);

    /**
     * Deletes the current twin instance.
     * @return the sending result.
     */
    SendingResult deleteThisInstance();

    /**
     * Runs the current twin's simulation processor at once, at the current simulation time.
     */
    void runThisInstance();

    /**
     * Asks the simulation to stop.
     * @return the simulation status.
     */
    SimulationStatus stopSimulation();
}
