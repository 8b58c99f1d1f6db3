package com.pelrovo.agent.android.ruem.agent.crash;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The breadcrumbs as they stood when a crash report was built: the report's "uiTrace".
 */
public class CrashReportSnapshot {
    private static final String TAG = Constants.LOG_PREFIX + CrashReportSnapshot.class.getSimpleName();

    public final List<CrashBreadcrumb> breadcrumbs;

    public CrashReportSnapshot(List<CrashBreadcrumb> breadcrumbs) {
        this.breadcrumbs = breadcrumbs == null
                ? new ArrayList<CrashBreadcrumb>() : new ArrayList<CrashBreadcrumb>(breadcrumbs);
    }

    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (CrashBreadcrumb crumb : breadcrumbs) {
            try {
                array.put(new JSONObject().put("timestamp", crumb.timestamp).put("name", crumb.name));
            } catch (JSONException e) {
                Utility.zlogD(TAG, e.getMessage());
            }
        }
        return array;
    }
}
