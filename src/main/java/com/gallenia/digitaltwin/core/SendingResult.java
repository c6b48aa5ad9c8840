package com.gallenia.digitaltwin.core;

/**
 * Result of sending a message or request.
 */
public enum SendingResult {
    /**
     * sendAlert returns NotHandled when the alert provider name is unknown.
     */
    Handled, Enqueued, NotHandled
}
