package com.gallenia.digitaltwin.common;

/**
 * The status a message recording connector stores in the grid.
 */
public class ConnectorStatusMessageRecording {
    /**
     * The connector's identifier, set once at construction and never changed.
     */
    private String _id;

    /**
     * Creates a connector status.
     * @param id the connector's identifier.
     */
    public ConnectorStatusMessageRecording(String id) {
        _id = id;
    }

    public String getId() { return _id; }
}
