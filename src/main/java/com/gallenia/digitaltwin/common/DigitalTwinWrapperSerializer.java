package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.scaleout.client.caching.CacheSerializer;

import java.nio.charset.StandardCharsets;

/**
 * Stores a {@link DigitalTwinWrapper} in the grid as JSON: its ids and its twin.
 */
public class DigitalTwinWrapperSerializer implements CacheSerializer<DigitalTwinWrapper> {
    private final Gson _gson = new Gson();

    /**
     * Creates the serializer of a model's wrappers.
     * @param version the serialization version.
     * @param twinClass the model's twin class.
     * @param messageClass the model's message class.
     */
    public DigitalTwinWrapperSerializer(int version, Class<? extends DigitalTwinBase> twinClass, Class<?> messageClass) {
    }

    @Override
    public byte[] serialize(DigitalTwinWrapper wrapper) {
        JsonObject json = new JsonObject();
        json.addProperty("sourceAppId", wrapper.getSourceAppId());
        // These getters are package-private, so this serializer must stay in this package.
        json.addProperty("partitionId", wrapper.getPartitionId());
        json.addProperty("version", wrapper.getVersion());
        // getTwin parses a wrapper built from JSON first, so its twin class must be set. The twin
        // is nested as a JSON object, which the deserializer reads back with toString.
        json.add("twin", _gson.toJsonTree(wrapper.getTwin()));
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
