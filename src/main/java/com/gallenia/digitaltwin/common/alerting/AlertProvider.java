package com.gallenia.digitaltwin.common.alerting;

import com.gallenia.digitaltwin.core.AlertMessage;
import com.gallenia.digitaltwin.core.AlertProviderConfiguration;
import com.gallenia.digitaltwin.core.SendingResult;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends twins' alerts, as JSON, to the HTTP endpoint of a configured alert provider.
 */
public class AlertProvider {
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();
    private final Logger _logger = LogManager.getLogger(AlertProvider.class);
    private final AlertProviderConfiguration _configuration;

    private AlertProvider(AlertProviderConfiguration configuration) {
        _configuration = configuration;
    }

    /**
     * Builds one provider per configuration.
     * @param configurations the alert provider configurations.
     * @return the providers by configuration name.
     */
    public static ConcurrentHashMap<String, AlertProvider> generateFromConfiguration(List<AlertProviderConfiguration> configurations) {
        ConcurrentHashMap<String, AlertProvider> providers = new ConcurrentHashMap<>();
        for (AlertProviderConfiguration configuration : configurations) {
            // A repeated name replaces the earlier provider, so the last configuration with that
            // name wins.
            providers.put(configuration.getName(), new AlertProvider(configuration));
        }
        return providers;
    }

    /**
     * Posts an alert to the provider's endpoint.
     * @param model the twin's model name.
     * @param id the twin's identifier.
     * @param alert the alert.
     * @return Handled when the endpoint accepted it, NotHandled otherwise.
     */
    public SendingResult sendAlert(String model, String id, AlertMessage alert) {
        JsonObject json = new JsonObject();
        json.addProperty("model", model);
        json.addProperty("id", id);
        json.addProperty("title", alert.getTitle());
        json.addProperty("message", alert.getMessage());
        json.addProperty("severity", alert.getSeverity());
        // URI.create throws IllegalArgumentException for a malformed URL; this runs before the
        // try, so the exception reaches the caller.
        HttpRequest request = HttpRequest.newBuilder(URI.create(_configuration.getUrl()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                .build();
        try {
            // Blocks until the endpoint answers; the response body is discarded.
            int status = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Any 2xx status counts as handled, e.g. 204 / 100 == 2; 3xx, 4xx and 5xx do not.
            return status / 100 == 2 ? SendingResult.Handled : SendingResult.NotHandled;
        } catch (Exception e) {
            _logger.error("Couldn't send alert to " + _configuration, e);
            return SendingResult.NotHandled;
        }
    }
}
