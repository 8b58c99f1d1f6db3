package com.pelrovo.agent.android.ruem;

import android.Manifest;

import com.pelrovo.agent.android.PelroVoConfig;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;
import com.pelrovo.agent.android.ruem.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.IOException;

import collector.Collector;

/**
 * The host's part in the tests: an app whose Application is the agent's, configured with its app key, holding the
 * permissions Android grants at install; and the collector stand-in where the test app's properties point.
 */
public class TestApp extends Application {
    public static final String APP_KEY = "test-app-key";
    public static final Collector collector = startCollector();

    @Override
    public void onCreate() {
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        PelroVoConfig.setAppKey(APP_KEY);
        super.onCreate();
    }

    private static Collector startCollector() {
        try {
            return Collector.start(18090, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Flushes the agent until a report arrives whose array {@code key} holds an object with {@code field}={@code value}. */
    public static JSONObject awaitReport(String key, String field, Object value) throws Exception {
        for (int i = 0; i < 60; i++) {
            PelroVoAgent.flushEvents();
            Thread.sleep(250);
            for (Collector.Received r : collector.received()) {
                if (r.path.equals("/mi/dc/v3/action/report")) {
                    JSONObject report = new JSONObject(r.body);
                    if (find(report, key, field, value) != null) {
                        return report;
                    }
                }
            }
        }
        throw new AssertionError("no report with " + key + "[" + field + "=" + value + "]");
    }

    /** Flushes the agent until a report holds the event of the array {@code key} with {@code field}={@code value}; returns it. */
    public static JSONObject awaitEvent(String key, String field, Object value) throws Exception {
        return find(awaitReport(key, field, value), key, field, value);
    }

    /** The object of the report's array {@code key} with {@code field}={@code value}, or null. */
    public static JSONObject find(JSONObject report, String key, String field, Object value) {
        JSONArray events = report.optJSONArray(key);
        for (int j = 0; events != null && j < events.length(); j++) {
            JSONObject event = events.optJSONObject(j);
            if (String.valueOf(value).equals(String.valueOf(event.opt(field)))) {
                return event;
            }
        }
        return null;
    }
}
