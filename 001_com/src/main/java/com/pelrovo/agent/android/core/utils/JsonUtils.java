package com.pelrovo.agent.android.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the small JSON message that goes with a health report: {"flag":...,"message":...}.
 */
public class JsonUtils {

    public static String jsonToString(String flag, String message) {
        try {
            return new JSONObject().put("flag", flag).put("message", message).toString();
        } catch (JSONException e) {
            return String.valueOf(message);
        }
    }
}
