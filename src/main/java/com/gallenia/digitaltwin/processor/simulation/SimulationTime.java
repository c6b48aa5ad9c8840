package com.gallenia.digitaltwin.processor.simulation;

/**
 * The simulation time of a step and of the step after it.
 */
public class SimulationTime {
    /**
     * Both values are in milliseconds.
     */
    private final long _currentSimulationTime;
    private final long _interval;

    /**
     * Creates the time of a step.
     * @param currentSimulationTime the step's time in milliseconds.
     * @param interval the step's length in milliseconds.
     */
    public SimulationTime(long currentSimulationTime, long interval) {
        _currentSimulationTime = currentSimulationTime;
        _interval = interval;
    }

    public long getCurrentSimulationTime() { return _currentSimulationTime; }

    /**
     * For example, a step at 10000 with an interval of 500 gives 10500.
     */
    public long getNextSimulationTime() { return _currentSimulationTime + _interval; }
}
