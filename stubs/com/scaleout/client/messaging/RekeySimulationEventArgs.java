// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.messaging;

/** Arguments of a RekeySimulation signal (none). */
public class RekeySimulationEventArgs {
    /** Creates the arguments. */
    public RekeySimulationEventArgs() {
    }
}
