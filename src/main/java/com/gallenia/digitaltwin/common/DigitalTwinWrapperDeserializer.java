package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.scaleout.client.caching.CacheDeserializer;

import java.nio.charset.StandardCharsets;

/**
 * Reads a {@link DigitalTwinWrapper} stored by {@link DigitalTwinWrapperSerializer}; its twin is read as the model's twin class.
 */
public class DigitalTwinWrapperDeserializer implements CacheDeserializer<DigitalTwinWrapper> {
    private final Class<? extends DigitalTwinBase> _twinClass;

    /**
     * Creates the deserializer of a model's wrappers.
     * @param version the serialization version.
     * @param twinClass the model's twin class.
     * @param messageClass the model's message class.
     */
    public DigitalTwinWrapperDeserializer(int version, Class<? extends DigitalTwinBase> twinClass, Class<?> messageClass) {
        _twinClass = twinClass;
    }

    @Override
    public DigitalTwinWrapper deserialize(byte[] bytes) {
        // Expects the object DigitalTwinWrapperSerializer writes; if one of the id fields is
        // missing, json.get returns null and getAsInt throws.
        JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        DigitalTwinWrapper wrapper = new DigitalTwinWrapper(json.get("sourceAppId").getAsInt(), json.get("partitionId").getAsInt(),
                json.get("version").getAsInt(), json.get("twin").toString());
        wrapper.setTwinClass(_twinClass);
        return wrapper;
    }
}
