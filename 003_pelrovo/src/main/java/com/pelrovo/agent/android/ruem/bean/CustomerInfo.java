package com.pelrovo.agent.android.ruem.bean;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.SharedPreferenceUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "customer" part of a report: the app user as PelroVoConfig / PelroVoRN set it (their "UserInfo").
 */
public class CustomerInfo implements BeanWrapper {
    private static final String TAG = Constants.LOG_PREFIX + CustomerInfo.class.getSimpleName();
    private static final CustomerInfo INSTANCE = new CustomerInfo();
    /** the pref PelroVoConfig.setLoginUserName writes (PelroVoConfig.KEY_PERSISTENT_USERNAME) */
    private static final String KEY_PERSISTENT_USERNAME = "key_persistent_username";

    public String userId;
    public String userName;
    public String searchKey;
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

    private CustomerInfo() {
    }

    public static CustomerInfo getInstance() {
        return INSTANCE;
    }

    public void addProperty(String key, String value) {
        if (key != null && value != null) {
            properties.put(key, value);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("userName", userName);
            json.put("searchKey", searchKey);
            json.put("loginName", SharedPreferenceUtil.getString(null, KEY_PERSISTENT_USERNAME, null));
            json.put("properties", new JSONObject(properties));
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        }
        return json;
    }
}
