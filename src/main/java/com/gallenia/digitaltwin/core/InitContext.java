package com.gallenia.digitaltwin.core;

import java.time.Duration;

/**
 * What a model's code can do while a new twin is initialized.
 */
public interface InitContext {
    /**
     * Returns the new twin's identifier.
     * @return the identifier.
     */
    String getId();

    /**
     * Returns the new twin's model name.
     * @return the model name.
     */
    String getModel();

    /**
     * Starts a named timer of the new twin.
     * @param timerName the timer's name.
     * @param interval the timer's interval.
     * @param timerType recurring or one-time.
     * @param timerHandler the handler run when the timer fires.
     * @param <T> the twin type.
     * @return the result.
     */
    <T extends DigitalTwinBase> TimerActionResult startTimer(String timerName, Duration interval, TimerType timerType, TimerHandler<T> timerHandler);
}
