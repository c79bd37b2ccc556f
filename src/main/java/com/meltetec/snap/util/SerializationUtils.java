package com.meltetec.snap.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Saves an object as JSON text, for instance in SharedPreferences, and reads it back.
 */
public class SerializationUtils {

    private static final Gson gson = new Gson();

    public static String serialize(Object object) {
        return gson.toJson(object);
    }

    /**
     * Returns null for empty text and for text that cannot be read as c.
     */
    public static <T> T deserialize(String json, Class<T> c) {
        try {
            return gson.fromJson(json, c);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
