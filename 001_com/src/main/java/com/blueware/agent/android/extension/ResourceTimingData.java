package com.blueware.agent.android.extension;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The resource timing of one resource a WebView page loaded.
 */
public class ResourceTimingData {

    private final String name;

    private final String initiatorType;

    private final long startTime;

    private final long duration;

    public ResourceTimingData(String name, String initiatorType, long startTime, long duration) {
        this.name = name;
        this.initiatorType = initiatorType;
        this.startTime = startTime;
        this.duration = duration;
    }

    public JsonElement asJsonObject() {
        JsonObject object = new JsonObject();
        object.addProperty("name", name);
        object.addProperty("initiatorType", initiatorType);
        object.addProperty("startTime", startTime);
        object.addProperty("duration", duration);
        return object;
    }
}
