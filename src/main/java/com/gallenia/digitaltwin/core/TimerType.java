package com.gallenia.digitaltwin.core;

/**
 * Kinds of twin timer.
 */
public enum TimerType {
    /**
     * TimerMetadata and every DigitalTwinTimerMessage carry this type.
     */
    Recurring, OneTime
}
