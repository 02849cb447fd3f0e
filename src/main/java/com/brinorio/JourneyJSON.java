package com.brinorio;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON text to and from plain Java values: maps, lists, strings, numbers, booleans and null.
 * Null values are written out and read back as null; objects keep their key order.
 */
public class JourneyJSON {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static String encode(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }

    public static Object decode(String json) throws IOException {
        return mapper.readValue(json, Object.class);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> mapFrom(String json) throws IOException {
        Object value = decode(json);
        if (value != null && !(value instanceof Map)) {
            throw new IOException("JSON object expected: " + json);
        }
        return (Map<String, Object>) value;
    }

    public static Map<String, Object> orderedMap() {
        return new LinkedHashMap<String, Object>();
    }
}
