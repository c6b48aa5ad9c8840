package com.gallenia.digitaltwin.persistentstorage;

import com.gallenia.digitaltwin.core.PersistenceProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.GetItemResponse;

import java.util.Map;

/**
 * Stores twins in an Amazon DynamoDB table: one item per twin, with the string partition key "id"
 * (model + "/" + twin id) and the twin's JSON in the attribute "json".
 * Configured from JSON: region, accessKeyId, secretAccessKey, tableName.
 */
public class DynamoDbPersistenceProvider implements PersistenceProvider {
    private final DynamoDbClient _client;
    private final String _tableName;

    /**
     * Creates a provider; the service is first contacted by a read or write.
     * @param configuration JSON with region, accessKeyId, secretAccessKey and tableName.
     */
    public DynamoDbPersistenceProvider(String configuration) {
        JsonObject config = JsonParser.parseString(configuration).getAsJsonObject();
        // All four keys must be present. A missing key makes get return null and the chained
        // getAsString fail.
        _tableName = config.get("tableName").getAsString();
        _client = DynamoDbClient.builder()
                .region(Region.of(config.get("region").getAsString()))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(config.get("accessKeyId").getAsString(), config.get("secretAccessKey").getAsString())))
                .httpClientBuilder(UrlConnectionHttpClient.builder())
                .build();
    }

    @Override
    public String getInstance(String model, String id) {
        // The key is the model and the id joined by a slash: model Heater with id kitchen gives
        // Heater/kitchen. updateInstance must build it the same way.
        GetItemResponse response = _client.getItem(r -> r.tableName(_tableName).key(Map.of("id", AttributeValue.fromS(model + "/" + id))));
        // A missing item, or an item without a json attribute, reads as not stored.
        return response.hasItem() && response.item().containsKey("json") ? response.item().get("json").s() : null;
    }

    @Override
    public void updateInstance(String model, String id, String json) {
        // putItem replaces the whole item, so only the id and json attributes remain.
        _client.putItem(r -> r.tableName(_tableName).item(Map.of("id", AttributeValue.fromS(model + "/" + id), "json", AttributeValue.fromS(json))));
    }
}
