package com.blueware.agent.android.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Turns the app's context config into a JSON array of [key, value] pairs.
 */
class JsonArrayConverter {

    static JsonArray asJsonArray(Map<String, String> config) {
        JsonArray array = new JsonArray();
        for (Map.Entry<String, String> entry : config.entrySet()) {
            JsonArray pair = new JsonArray();
            pair.add(new JsonPrimitive(String.valueOf(entry.getKey())));
            pair.add(new JsonPrimitive(String.valueOf(entry.getValue())));
            array.add(pair);
        }
        return array;
    }
}
