package com.pelrovo.agent.android.ruem.bean;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

import org.json.JSONObject;

/**
 * The "carrier" part of a report: operator and network type, read when the report is built.
 */
public class CarrierInfo implements BeanWrapper {
    private static final String TAG = Constants.LOG_PREFIX + CarrierInfo.class.getSimpleName();
    private static final CarrierInfo INSTANCE = new CarrierInfo();

    private CarrierInfo() {
    }

    public static CarrierInfo getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        Context context = AdkSettings.getInstance().getContext();
        try {
            int[] info = context == null ? new int[] {-1, -1, -1} : AgentUtils.getCarrierInfo(context);
            String name = "";
            if (context != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                name = tm == null ? "" : AgentUtils.nullToEmpty(tm.getNetworkOperatorName());
            }
            json.put("name", name);
            json.put("mcc", info[0]);
            json.put("mnc", info[1]);
            json.put("networkType", info[2]);
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        }
        return json;
    }
}
