package com.pelrovo.agent.android.ruem.bean;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the agent tells the collector about itself when it asks for settings; its carrier also goes into each report.
 */
public class DataBean implements BeanWrapper {
    private static final String TAG = Constants.LOG_PREFIX + DataBean.class.getSimpleName();
    private static final DataBean INSTANCE = new DataBean();

    public final CarrierInfo carrier = CarrierInfo.getInstance();

    private DataBean() {
    }

    public static DataBean getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("os", OsInfo.getInstance().toJson());
            json.put("device", DeviceInfo.getInstance().toJson());
            json.put("app", AppInfo.getInstance().toJson());
            json.put("carrier", carrier.toJson());
            json.put("agent", AgentInfo.getInstance().toJson());
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        }
        return json;
    }
}
