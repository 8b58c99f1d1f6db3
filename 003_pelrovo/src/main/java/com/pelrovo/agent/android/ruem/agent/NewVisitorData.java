package com.pelrovo.agent.android.ruem.agent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first report of a new visitor: the visit report marked "newVisitor".
 */
public final class NewVisitorData {

    private NewVisitorData() {
    }

    /** The report marked as the new visitor's, or null when it is not a visit report. */
    public static String build(String reportJson) {
        try {
            JSONObject report = new JSONObject(reportJson);
            if (!report.has("visitID")) {
                return null;
            }
            return report.put("newVisitor", true).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
