package com.gallenia.digitaltwin.core;

import java.util.HashMap;

/**
 * Base class of every digital twin. A twin class needs a public no-arg constructor;
 * its public fields are stored as JSON.
 */
public abstract class DigitalTwinBase {
    /** The twin's identifier. */
    public String Id;

    /** The twin's model name. */
    public String Model;

    /** The twin's timers, by timer name. */
    public HashMap<String, TimerMetadata> TimerHandlers = new HashMap<>();

    /** The next simulation time of this twin, in milliseconds. */
    public long NextSimulationTime;

    /**
     * Initializes a new twin. Models may override this to set up their state (and call super).
     * @param context the twin's identity, and a way to start timers.
     */
    public void init(InitContext context) {
        // An override that skips super leaves Id and Model null, and getId and getModel then
        // return null.
        Id = context.getId();
        Model = context.getModel();
    }

    /**
     * Returns the twin's identifier.
     * @return the twin's identifier.
     */
    public String getId() {
        return Id;
    }

    /**
     * Returns the twin's model name.
     * @return the twin's model name.
     */
    public String getModel() {
        return Model;
    }

    /**
     * Sets the next simulation time of this twin.
     * @param nextSimulationTime the next simulation time in milliseconds.
     */
    public void setNextSimulationTime(long nextSimulationTime) {
        // No check against the current simulation time; any long is stored.
        NextSimulationTime = nextSimulationTime;
    }
}
