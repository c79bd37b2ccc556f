/*
 * Converts objects to and from JSON with one shared Gson instance. Unlike
 * SerializationUtils.deserialize, fromJson throws on malformed text.
 */
package com.meltetec.snap.data;

import com.google.gson.Gson;

/**
 * JSON for values kept in database columns.
 */
public class Serialization {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> c) {
        return gson.fromJson(json, c);
    }
}
