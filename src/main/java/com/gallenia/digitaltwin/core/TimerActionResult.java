package com.gallenia.digitaltwin.core;

/**
 * Result of starting or stopping a timer.
 */
public enum TimerActionResult {
    /**
     * Starting a sixth timer on a twin gives FailedTooManyTimers. Stopping an unknown name gives
     * FailedNoSuchTimer.
     */
    Success, FailedTooManyTimers, FailedNoSuchTimer
}
