// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.ighosting;

/** Receives invocation grid signals. */
public interface InvocationGridSignalHandler {
    /** Called with the signal and its arguments object. */
    void onSignal(InvocationGridSignal signal, Object arguments);
}
