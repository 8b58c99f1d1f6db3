package com.blueware.agent.android.harvest;

import android.content.Context;
import android.util.Log;

import com.blueware.agent.android.tracing.TraceMachine;
import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.service.AgentInfoManager;
import com.pelrovo.agent.android.core.utils.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One uncaught exception with the app and device it happened on, in the JSON form sent to
 * /mobile/android_crash.
 */
public class Crash {

    private final UUID uuid;

    private final JSONObject json;

    private Crash(UUID uuid, JSONObject json) {
        this.uuid = uuid;
        this.json = json;
    }

    public Crash(Thread thread, Throwable throwable) {
        this(UUID.randomUUID(), new JSONObject());
        Context context = PelroVoAgent.getContext();
        try {
            json.put("uuid", uuid.toString());
            json.put("timestamp", System.currentTimeMillis());
            json.put("thread", thread == null ? "" : thread.getName());
            json.put("exception", throwable.getClass().getName());
            json.put("message", String.valueOf(throwable.getMessage()));
            json.put("stackTrace", Log.getStackTraceString(throwable));
            json.put("packageName", context == null ? "" : DeviceInfo.getPackageName(context));
            json.put("appVersion", AgentInfoManager.getInstance().applicationInformation.getAppVersion());
            json.put("os", DeviceInfo.collectOs());
            json.put("osVersion", DeviceInfo.collectVer());
            json.put("model", DeviceInfo.collectModel());
            json.put("manufacturer", DeviceInfo.collectManufacturer());
            json.put("activityHistory", new JSONArray(TraceMachine.getActivityHistory()));
        } catch (JSONException e) {
            // only for non-finite numbers, which are not put here
        }
    }

    /** A crash kept by the crash store. */
    public static Crash fromJsonString(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        return new Crash(UUID.fromString(json.getString("uuid")), json);
    }

    public UUID getUuid() {
        return uuid;
    }

    public String toJsonString() {
        return json.toString();
    }
}
