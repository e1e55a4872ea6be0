/*
 * Wraps one shared Gson, and every method delegates to it, so all parsing and writing share the
 * lenient collection handling registered here.
 */
package com.syvinix.dataparser.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.stream.JsonReader;
import com.lanvifen.dataparser.json.gson.CollectionTypeAdapterFactory;

import java.lang.reflect.Type;
import java.util.Collections;

/**
 * The app's one Gson: collections are read leniently by CollectionTypeAdapterFactory (a list sent
 * as a string "[...]" is converted, any other non-list value reads as null).
 */
public class CommonJsonBuilder {
    /**
     * The factory receives a ConstructorConstructor with no custom instance creators and no
     * reflection filters. Gson instances are thread-safe, so this one is shared by all callers.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new CollectionTypeAdapterFactory(
                    new ConstructorConstructor(Collections.emptyMap(), true, Collections.emptyList())))
            .create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        // Gson returns null for null or empty input and throws JsonSyntaxException for malformed
        // JSON.
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(JsonReader reader, Class<T> clazz) {
        return GSON.fromJson(reader, clazz);
    }

    public static <T> T fromJson(JsonReader reader, Type type) {
        return GSON.fromJson(reader, type);
    }

    /**
     * Same as fromJson with a class.
     */
    public static <T> T toObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
