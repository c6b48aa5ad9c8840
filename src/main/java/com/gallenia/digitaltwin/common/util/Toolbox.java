package com.gallenia.digitaltwin.common.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scaleout.client.caching.CacheDeserializer;
import com.scaleout.client.caching.CacheSerializer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Helpers shared by the processor's classes.
 */
public final class Toolbox {
    private Toolbox() {}

    /**
     * Stores grid values as JSON.
     * @param <T> the value type.
     */
    public static class JsonCacheValueSerializer<T> implements CacheSerializer<T> {
        private final Gson _gson = new Gson();
        private final Type _type;

        public JsonCacheValueSerializer(Type type) {
            _type = type;
        }

        @Override
        public byte[] serialize(T value) {
            // Gson is given the full type, so a generic type such as List<Message> keeps its
            // element type.
            return _gson.toJson(value, _type).getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads grid values stored as JSON.
     * @param <T> the value type.
     */
    public static class JsonCacheValueDeserializer<T> implements CacheDeserializer<T> {
        private final Gson _gson = new Gson();
        private final Type _type;

        public JsonCacheValueDeserializer(Type type) {
            _type = type;
        }

        @Override
        public T deserialize(byte[] bytes) {
            return _gson.fromJson(new String(bytes, StandardCharsets.UTF_8), _type);
        }
    }

    /**
     * Returns the type raw&lt;arg&gt;, e.g. List&lt;Message&gt;.
     * @param raw the generic class.
     * @param arg its type argument.
     * @return the parameterized type.
     */
    public static Type getParameterizedType(Class raw, Class arg) {
        // Example: raw List.class and arg String.class give List<String>.
        return TypeToken.getParameterized(raw, arg).getType();
    }

    /**
     * Joins JSON messages into one JSON array.
     * @param messages the messages, each a JSON value.
     * @return the array's bytes.
     */
    public static byte[] getSerializedJsonArray(List<byte[]> messages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Messages are copied byte for byte with no escaping, so each must be valid JSON; an empty
        // list gives [].
        out.write('[');
        for (int i = 0; i < messages.size(); i++) {
            if (i > 0) {
                out.write(',');
            }
            out.writeBytes(messages.get(i));
        }
        out.write(']');
        return out.toByteArray();
    }

    /**
     * Returns the source app id of a twin that has no message source yet.
     * @return -1.
     */
    public static int createUnknownSourceAppId() {
        // Matches the -1 that the wrapper's constructors document as an unknown source.
        return -1;
    }
}
