package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.InitContext;
import com.gallenia.digitaltwin.core.TimerActionResult;
import com.gallenia.digitaltwin.core.TimerHandler;
import com.gallenia.digitaltwin.core.TimerType;
import com.scaleout.client.caching.GridConnectionImpl;

import java.time.Duration;

/**
 * The context of a twin being created.
 */
public class InitContextImpl implements InitContext {
    /**
     * The twin is kept so that timers started during creation are recorded in its TimerHandlers
     * table.
     */
    private final GridConnectionImpl _connection;
    private String _model;
    private String _id;
    private DigitalTwinBase _twin;
    private boolean _newTwin;

    public InitContextImpl(GridConnectionImpl connection) {
        _connection = connection;
    }

    /**
     * Sets the context up for a twin being created.
     * @param model the model name.
     * @param id the twin's identifier.
     * @param twin the new twin.
     */
    public void reset(String model, String id, DigitalTwinBase twin) {
        _model = model;
        _id = id;
        _twin = twin;
    }

    /**
     * Records that a new twin was created with this context.
     */
    public void createdNewTwin() {
        _newTwin = true;
    }

    public boolean isNewTwin() { return _newTwin; }

    @Override
    public String getId() { return _id; }

    @Override
    public String getModel() { return _model; }

    @Override
    public <T extends DigitalTwinBase> TimerActionResult startTimer(String timerName, Duration interval, TimerType timerType, TimerHandler<T> timerHandler) {
        // Uses the same slot rules as ProcessingContextImpl. Unlike that context, no force-save
        // flag is kept here.
        return ProcessingContextImpl.startTimer(_connection, _twin, _model, _id, timerName, interval, timerType, timerHandler);
    }
}
