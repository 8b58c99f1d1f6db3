/*
 * Carries an SDK's type and version and writes them as JSON under the keys type and ver.
 */
package com.pelrovo.agent.android.ruem.bean;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInfo implements BeanWrapper {

    private static final String TAG = Constants.LOG_PREFIX + SdkInfo.class.getSimpleName();

    public String type;
    public String version;

    public SdkInfo() {}

    public SdkInfo(String type, String ver) {
        this.type = type;
        this.version = ver;
    }

    @Override
    public JSONObject toJson() {
        // Fields left null by the no-argument constructor are left out of the JSON, since
        // org.json's put removes a key for a null value; errors are logged and the object is still
        // returned.
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", this.type);
            obj.put("ver", this.version);
        } catch (JSONException e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (java.lang.OutOfMemoryError o) {
            Utility.zlogE(getClass().getSimpleName(), o.getMessage());
        }
        return obj;
    }
}
