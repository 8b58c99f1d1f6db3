package com.blueware.agent.android.crashes;

import android.content.Context;

import com.blueware.agent.android.harvest.Crash;
import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.utils.PreferenceStore;
import com.pelrovo.agent.android.module.health.HealthReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps crashes across restarts, in a preference file keyed by crash uuid, until they are sent.
 */
class CrashStore {

    private static final String FILE_NAME = "pelrovo_crash_store";

    void store(Crash crash) {
        Context context = PelroVoAgent.getContext();
        if (context != null) {
            PreferenceStore.putString(context, FILE_NAME, crash.getUuid().toString(), crash.toJsonString());
        }
    }

    List<Crash> fetchAll() {
        List<Crash> crashes = new ArrayList<Crash>();
        Context context = PelroVoAgent.getContext();
        if (context == null) {
            return crashes;
        }
        for (Map.Entry<String, ?> entry : PreferenceStore.getSharedPreference(context, FILE_NAME).getAll().entrySet()) {
            try {
                crashes.add(Crash.fromJsonString(String.valueOf(entry.getValue())));
            } catch (Exception e) {
                HealthReporter.error(e, "dropping unreadable crash " + entry.getKey());
                PreferenceStore.remove(context, FILE_NAME, entry.getKey());
            }
        }
        return crashes;
    }

    void delete(Crash crash) {
        Context context = PelroVoAgent.getContext();
        if (context != null) {
            PreferenceStore.remove(context, FILE_NAME, crash.getUuid().toString());
        }
    }
}
