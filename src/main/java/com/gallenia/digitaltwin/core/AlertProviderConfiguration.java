package com.gallenia.digitaltwin.core;

/**
 * The configuration of an alert provider: its name and the HTTP endpoint that receives its alerts.
 */
public class AlertProviderConfiguration {
    private String _name;
    /**
     * Must parse as a URI, since AlertProvider builds every request from it with URI.create.
     */
    private String _url;

    /**
     * Creates an alert provider configuration.
     * @param name the name twin code uses to reach the provider.
     * @param url the endpoint alerts are posted to.
     */
    public AlertProviderConfiguration(String name, String url) {
        _name = name;
        _url = url;
    }

    public String getName() { return _name; }

    public String getUrl() { return _url; }

    @Override
    public String toString() {
        // Used in AlertProvider's error log when an alert can't be sent.
        return _name + " -> " + _url;
    }
}
