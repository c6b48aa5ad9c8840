// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.ighosting;

/** Signals sent to an invocation grid. */
public enum InvocationGridSignal {
    StartMessageRecording,
    StopMessageRecording,
    RunSimulation,
    RekeySimulation
}
