package com.gallenia.digitaltwin.core;

/**
 * Result of processing a twin.
 */
public enum ProcessingResult {
    /**
     * Every processor and timer handler returns one of these for the twin it was given.
     */
    UpdateDigitalTwin, NoUpdate
}
