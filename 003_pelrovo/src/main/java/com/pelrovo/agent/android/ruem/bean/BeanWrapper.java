package com.pelrovo.agent.android.ruem.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of a report that turns itself into JSON.
 */
public interface BeanWrapper {

    JSONObject toJson();

    /**
     * Reads a stored segment JSON back into a wrapper (one parsed object, the same on every call,
     * so that changes made through {@code toJson()} are kept).
     */
    static class JsonBuilder {
        private final String json;

        public JsonBuilder(String json) {
            this.json = json;
        }

        /**
         * @return the wrapper, or null when the text is not a JSON object
         */
        public BeanWrapper toWrapper() {
            if (json == null) {
                return null;
            }
            try {
                final JSONObject obj = new JSONObject(json);
                return new BeanWrapper() {
                    @Override
                    public JSONObject toJson() {
                        return obj;
                    }
                };
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
