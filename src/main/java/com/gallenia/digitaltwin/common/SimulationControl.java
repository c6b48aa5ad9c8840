package com.gallenia.digitaltwin.common;

/**
 * Simulation settings the host stores in the grid before a simulation starts.
 */
public class SimulationControl {
    /**
     * Fixed at construction; this class sets no bound on it, so zero or negative values pass
     * through.
     */
    private int _checkpointInterval;

    /**
     * Creates simulation settings.
     * @param checkpointInterval the number of steps between checkpoints of updated twins.
     */
    public SimulationControl(int checkpointInterval) {
        _checkpointInterval = checkpointInterval;
    }

    public int getCheckpointInterval() { return _checkpointInterval; }
}
