// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.messaging;

/** Arguments of a RunSimulation signal. */
public class RunSimulationEventArgs {
    private final long _curSimulationTime;
    private final long _iterationSize;
    private final long _simulationFlags;

    /** Creates the arguments. */
    public RunSimulationEventArgs(long curSimulationTime, long iterationSize, long simulationFlags) {
        _curSimulationTime = curSimulationTime;
        _iterationSize = iterationSize;
        _simulationFlags = simulationFlags;
    }

    /** Current simulation time. */
    public long getCurSimulationTime() {
        return _curSimulationTime;
    }

    /** Size of one simulation step. */
    public long getIterationSize() {
        return _iterationSize;
    }

    /** Flags: 1 start, 2 stop, 8 repeat step. */
    public long getSimulationFlags() {
        return _simulationFlags;
    }
}
