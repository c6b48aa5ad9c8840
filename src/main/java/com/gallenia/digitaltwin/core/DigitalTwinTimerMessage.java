package com.gallenia.digitaltwin.core;

/**
 * The message posted to a twin when one of its timers fires.
 */
public class DigitalTwinTimerMessage {
    /**
     * The constructor sets every field and nothing changes them afterwards. No value is checked,
     * so a null name or type is passed on as given.
     */
    private String _modelName;
    private String _twinId;
    private int _timerId;
    private String _timerName;
    private TimerType _timerType;

    /**
     * Creates a timer message.
     * @param modelName the twin's model name.
     * @param twinId the twin's identifier.
     * @param timerId the timer's index.
     * @param timerName the timer's name.
     * @param timerType the timer's type.
     */
    public DigitalTwinTimerMessage(String modelName, String twinId, int timerId, String timerName, TimerType timerType) {
        _modelName = modelName;
        _twinId = twinId;
        _timerId = timerId;
        _timerName = timerName;
        _timerType = timerType;
    }

    public String getModelName() { return _modelName; }

    public String getTwinId() { return _twinId; }

    public int getTimerId() { return _timerId; }

    public String getTimerName() { return _timerName; }

    public TimerType getTimerType() { return _timerType; }
}
