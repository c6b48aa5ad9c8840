// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** An event posted to a grid id. */
public class EventPayload {
    private final String _eventInfo;
    private final byte[] _payload;

    /** Creates an event. */
    public EventPayload(String eventInfo, byte[] payload) {
        _eventInfo = eventInfo;
        _payload = payload;
    }

    /** Free-form description of the event. */
    public String getEventInfo() {
        return _eventInfo;
    }

    /** The event's bytes. */
    public byte[] getPayload() {
        return _payload;
    }
}
