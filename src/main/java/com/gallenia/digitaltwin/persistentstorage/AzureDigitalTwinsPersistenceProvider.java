package com.gallenia.digitaltwin.persistentstorage;

import com.azure.core.exception.HttpResponseException;
import com.azure.digitaltwins.core.DigitalTwinsClient;
import com.azure.digitaltwins.core.DigitalTwinsClientBuilder;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.gallenia.digitaltwin.core.PersistenceProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.scaleout.client.caching.GridConnectionImpl;

/**
 * Stores twins in an Azure Digital Twins instance, each under its twin id. A twin whose JSON has no
 * "$metadata" is stored with "$metadata": {"$model": model name}, so the model name must then be the DTMI.
 * Configured from JSON: endpoint, tenantId, clientId, clientSecret (a service principal's secret).
 */
public class AzureDigitalTwinsPersistenceProvider implements PersistenceProvider {
    private final DigitalTwinsClient _client;

    /**
     * Creates a provider; the service is first contacted by a read or write.
     * @param conn the grid connection.
     * @param configuration JSON with endpoint, tenantId, clientId and clientSecret.
     */
    public AzureDigitalTwinsPersistenceProvider(GridConnectionImpl conn, String configuration) {
        // All four keys must be present. JsonObject.get returns null for a missing key, so
        // getAsString fails before any client is built.
        JsonObject config = JsonParser.parseString(configuration).getAsJsonObject();
        _client = new DigitalTwinsClientBuilder()
                .endpoint(config.get("endpoint").getAsString())
                .credential(new ClientSecretCredentialBuilder()
                        .tenantId(config.get("tenantId").getAsString())
                        .clientId(config.get("clientId").getAsString())
                        .clientSecret(config.get("clientSecret").getAsString())
                        .build())
                .buildClient();
    }

    @Override
    public String getInstance(String model, String id) {
        try {
            // The read uses the twin id only, not the model name, so ids must be unique across
            // models within the instance.
            return _client.getDigitalTwin(id, String.class);
        } catch (HttpResponseException e) {
            // Only a 404 counts as not stored and returns null. Every other HTTP failure,
            // including one without a response, propagates.
            if (e.getResponse() != null && e.getResponse().getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    @Override
    public void updateInstance(String model, String id, String json) {
        JsonObject twin = JsonParser.parseString(json).getAsJsonObject();
        // An existing $metadata is kept as given, so its $model takes precedence over the model
        // name.
        if (!twin.has("$metadata")) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("$model", model);
            twin.add("$metadata", metadata);
        }
        // The stored twin is replaced as a whole, not patched.
        _client.createOrReplaceDigitalTwin(id, twin.toString(), String.class);
    }
}
