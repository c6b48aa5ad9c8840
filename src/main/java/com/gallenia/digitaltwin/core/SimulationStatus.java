package com.gallenia.digitaltwin.core;

/**
 * Status of a running simulation.
 */
public enum SimulationStatus {
    /**
     * SimulationController.stopSimulation returns one of these.
     */
    Running, InstanceRequestedStop
}
