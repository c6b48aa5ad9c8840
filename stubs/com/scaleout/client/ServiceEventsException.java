// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client;

/** Thrown when a service event handler cannot be installed. */
public class ServiceEventsException extends Exception {
    /** Creates the exception with the given message. */
    public ServiceEventsException(String message) {
        super(message);
    }
}
