// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.messaging;

/** Thrown when a messaging operation fails. */
public class MessagingException extends Exception {
    /** Creates the exception with the given message. */
    public MessagingException(String message) {
        super(message);
    }
}
