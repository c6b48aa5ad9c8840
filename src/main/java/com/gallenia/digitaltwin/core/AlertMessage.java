package com.gallenia.digitaltwin.core;

/**
 * An alert that twin code sends through an alert provider.
 */
public class AlertMessage {
    private String _title;
    private String _message;
    /**
     * Posted as given in the alert JSON's severity field; no set of values is enforced here.
     */
    private String _severity;

    /**
     * Creates an alert.
     * @param title the alert's title.
     * @param message the alert's text.
     * @param severity the alert's severity.
     */
    public AlertMessage(String title, String message, String severity) {
        _title = title;
        _message = message;
        _severity = severity;
    }

    public String getTitle() { return _title; }

    public String getMessage() { return _message; }

    public String getSeverity() { return _severity; }
}
