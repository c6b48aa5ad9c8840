package com.gallenia.digitaltwin.persistentstorage;

import com.azure.cosmos.CosmosClientBuilder;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosException;
import com.azure.cosmos.models.CosmosItemRequestOptions;
import com.azure.cosmos.models.PartitionKey;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gallenia.digitaltwin.core.PersistenceProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stores twins in an Azure Cosmos DB container (partition key path "/model"): one document
 * {id, model, json} per twin. Configured from JSON: endpoint, key, database, container.
 */
public class CosmosDbPersistenceProvider implements PersistenceProvider {
    private final CosmosContainer _container;

    /**
     * Creates a provider; the Cosmos client contacts the account when it is built.
     * @param configuration JSON with endpoint, key, database and container.
     */
    public CosmosDbPersistenceProvider(String configuration) {
        // All four keys must be present. A missing key makes get return null and the chained call
        // fail.
        JsonObject config = JsonParser.parseString(configuration).getAsJsonObject();
        _container = new CosmosClientBuilder()
                .endpoint(config.get("endpoint").getAsString())
                .key(config.get("key").getAsString())
                .buildClient()
                .getDatabase(config.get("database").getAsString())
                .getContainer(config.get("container").getAsString());
    }

    @Override
    public String getInstance(String model, String id) {
        try {
            // This is a point read by id within the model's partition, so one twin id under two
            // models is two separate documents.
            ObjectNode document = _container.readItem(id, new PartitionKey(model), ObjectNode.class).getItem();
            // A document whose json field is missing or null reads as not stored, the same as a
            // 404.
            return document.hasNonNull("json") ? document.get("json").asText() : null;
        } catch (CosmosException e) {
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    @Override
    public void updateInstance(String model, String id, String json) {
        ObjectNode document = JsonNodeFactory.instance.objectNode();
        document.put("id", id);
        document.put("model", model);
        document.put("json", json);
        // The partition key and the document's model field are both the model name, so the upsert
        // always targets the same document for a given model and id.
        _container.upsertItem(document, new PartitionKey(model), new CosmosItemRequestOptions());
    }
}
