/*
 * Builds a JSON snapshot of device status from the shared AndroidMetrics instance, under the keys
 * mem, cpu and battery.
 */
package com.pelrovo.agent.android.ruem.bean;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.metrics.AndroidMetrics;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus implements BeanWrapper {

    private static final String TAG = Constants.LOG_PREFIX + DeviceStatus.class.getSimpleName();

    @Override public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        // The singleton is read again for each field, so the three values are not taken at one
        // instant. A JSONException or OutOfMemoryError is logged and the partly filled object is
        // still returned.
        try {
            obj.put("mem", AndroidMetrics.getInstance().memoryUsage);
            obj.put("cpu", AndroidMetrics.getInstance().cpuUsage);
            obj.put("battery", AndroidMetrics.getInstance().batteryLevel);
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError o) {
            Utility.zlogE(TAG, o.getMessage());
        }
        return obj;
    }
}
