package com.gallenia.digitaltwin.common;

/**
 * The event info of a posted event: which twin it is for, the request verb, its source and time.
 */
public class EventInfo {
    private String _model;
    private String _id;
    /**
     * Null marks a plain message; a non-null verb marks a command sent through
     * OutboundMessagingMultiplexer.command.
     */
    private String _verb;
    /**
     * The id's kind depends on the caller: send passes the caller's grid id, sendToMessageRecorder
     * the model grid's id.
     */
    private int _source;
    private long _timestamp;

    /**
     * Creates an event info.
     * @param model the twin's model name.
     * @param id the twin's identifier.
     * @param verb the request verb, or null for a message.
     * @param source the grid id of the sender.
     * @param timestamp the time of the event in milliseconds.
     */
    public EventInfo(String model, String id, String verb, int source, long timestamp) {
        _model = model;
        _id = id;
        _verb = verb;
        _source = source;
        _timestamp = timestamp;
    }

    public String getModel() { return _model; }

    public String getId() { return _id; }

    public String getVerb() { return _verb; }

    public int getSource() { return _source; }

    public long getTimestamp() { return _timestamp; }
}
