package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.core.TimerType;

/**
 * A twin's timer as stored in its timer namespace, under the twin's id; the interval is the object's timeout.
 */
public class DigitalTwinTimer {
    private String _modelName;
    /**
     * The timer's index, which picks its namespace through Constants.getTimerNamespace; the twin's
     * id is the key it is stored under.
     */
    private int _id;
    private String _timerName;
    private TimerType _timerType;

    /**
     * Creates a timer.
     * @param modelName the twin's model name.
     * @param id the timer's index (0..4).
     * @param timerName the timer's name.
     * @param timerType the timer's type.
     */
    public DigitalTwinTimer(String modelName, int id, String timerName, TimerType timerType) {
        _modelName = modelName;
        _id = id;
        _timerName = timerName;
        _timerType = timerType;
    }

    public String getModelName() { return _modelName; }

    public int getId() { return _id; }

    public String getTimerName() { return _timerName; }

    public TimerType getTimerType() { return _timerType; }
}
