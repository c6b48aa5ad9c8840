package com.gallenia.digitaltwin.core;

import java.util.Date;

/**
 * Runs a digital twin in simulated time.
 * @param <T> the twin type.
 */
public interface SimulationProcessor<T extends DigitalTwinBase> {
    /**
     * Processes a twin at a simulation step.
     * @param context the processing context; its simulation controller steers the simulation.
     * @param twin the twin instance.
     * @param currentTime the current simulation time.
     * @return whether the twin was updated.
     * @throws Exception when the model's code fails.
     */
    ProcessingResult processModel(ProcessingContext context, T twin, Date currentTime) throws Exception;

    /**
     * Prepares a twin when a simulation starts.
     * @param context gives access to shared data.
     * @param twin the twin instance.
     * @param startTime the simulation's start time.
     * @return whether the twin was updated.
     */
    ProcessingResult onInitSimulation(InitSimulationContext context, T twin, Date startTime);
}
