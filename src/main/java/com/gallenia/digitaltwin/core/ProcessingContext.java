package com.gallenia.digitaltwin.core;

import java.time.Duration;
import java.util.Date;

/**
 * What a model's code can do while a twin is processed.
 */
public interface ProcessingContext {
    /**
     * Sends a message, serialized as JSON, to the data source of the message being processed.
     * @param message the message.
     * @return the sending result.
     */
    SendingResult sendToDataSource(Object message);

    /**
     * Sends an alert through a configured alert provider.
     * @param alertProviderName the provider's configuration name.
     * @param alert the alert.
     * @return the sending result; NotHandled for an unknown provider.
     */
    SendingResult sendAlert(String alertProviderName, AlertMessage alert);

    /**
     * Starts (or restarts) a named timer of the twin.
     * @param timerName the timer's name.
     * @param interval the timer's interval.
     * @param timerType recurring or one-time.
     * @param timerHandler the handler run when the timer fires.
     * @param <T> the twin type.
     * @return the result; FailedTooManyTimers when the twin already has five timers.
     */
    <T extends DigitalTwinBase> TimerActionResult startTimer(String timerName, Duration interval, TimerType timerType, TimerHandler<T> timerHandler);

    /**
     * Stops a named timer of the twin.
     * @param timerName the timer's name.
     * @return the result; FailedNoSuchTimer for an unknown name.
     */
    TimerActionResult stopTimer(String timerName);

    /**
     * Returns the model's persistence provider.
     * @return the provider, or null when the model has none.
     */
    PersistenceProvider getPersistenceProvider();

    /**
     * Returns the simulation controller.
     * @return the controller, or null when no simulation runs.
     */
    SimulationController getSimulationController();

    /**
     * Returns the current time: the simulation time while a simulation runs.
     * @return the current time.
     */
    Date getCurrentTime();
}
