package com.pelrovo.agent.android.ruem.agent.crash;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thread of a crash report: its name, id and stack.
 */
public class CrashThread {
    private static final String TAG = Constants.LOG_PREFIX + CrashThread.class.getSimpleName();

    private final long id;
    private final String name;
    private final boolean crashed;
    private final String stack;

    public CrashThread(Thread thread, boolean crashed, String stack) {
        this.id = thread.getId();
        this.name = thread.getName();
        this.crashed = crashed;
        this.stack = stack;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("crashed", crashed);
            json.put("stack", stack);
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        }
        return json;
    }
}
