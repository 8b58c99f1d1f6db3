package com.pelrovo.agent.android.ruem.bean;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.Version;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "agent" part of a report: which agent sent it.
 */
public class AgentInfo implements BeanWrapper {
    private static final String TAG = Constants.LOG_PREFIX + AgentInfo.class.getSimpleName();
    private static final AgentInfo INSTANCE = new AgentInfo();

    private AgentInfo() {
    }

    public static AgentInfo getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", "android");
            json.put("version", Version.getVersion());
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        }
        return json;
    }
}
