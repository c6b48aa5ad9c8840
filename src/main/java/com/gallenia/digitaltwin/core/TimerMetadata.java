package com.gallenia.digitaltwin.core;

/**
 * What a twin records of one of its timers.
 */
public class TimerMetadata {
    /**
     * The handler is kept as a class name, not an instance, so every TimerHandler needs its public
     * no-arg constructor.
     */
    private String _timerHandlerClass;
    private TimerType _timerType;
    private long _timerIntervalMs;
    /**
     * The index runs from 0 to 4, one slot for each of the five timers a twin may hold.
     */
    private int _timerId;

    /**
     * Creates a timer record.
     * @param timerHandlerClass the class name of the timer's handler.
     * @param timerType the timer's type.
     * @param timerIntervalMs the timer's interval in milliseconds.
     * @param timerId the timer's index (0..4).
     */
    public TimerMetadata(String timerHandlerClass, TimerType timerType, long timerIntervalMs, int timerId) {
        _timerHandlerClass = timerHandlerClass;
        _timerType = timerType;
        _timerIntervalMs = timerIntervalMs;
        _timerId = timerId;
    }

    public String getTimerHandlerClass() { return _timerHandlerClass; }

    public int getTimerId() { return _timerId; }

    @Override
    public String toString() {
        return "TimerMetadata{" + _timerHandlerClass + ", " + _timerType + ", " + _timerIntervalMs + "ms, id " + _timerId + "}";
    }
}
