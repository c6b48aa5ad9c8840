package com.gallenia.digitaltwin.core;

/**
 * Handles the expiration of a twin's timer. Implementations need a public no-arg constructor.
 * @param <T> the twin type.
 */
public interface TimerHandler<T extends DigitalTwinBase> {
    /**
     * Called when the timer fires.
     * @param timerName the timer's name.
     * @param twin the twin instance.
     * @param context the processing context.
     * @return whether the twin was updated.
     * @throws Exception when the model's code fails.
     */
    ProcessingResult onTimedMessage(String timerName, T twin, ProcessingContext context) throws Exception;
}
