/*
 * Event segment that carries a web page's url, body and type and serializes them as a JSON object
 * with url, body and type keys.
 */
package com.pelrovo.agent.android.ruem.agent.web;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.EventSegment;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import org.json.JSONObject;

public class WebAction extends EventSegment {
    private String url;
    private String body;
    private String jsType;

    public WebAction(String name, int eventType, String tagId, String url, String body, String jsType) {
        super(name, eventType, tagId);
        this.url = url;
        this.body = body;
        this.jsType = jsType;
    }

    private static final String TAG = Constants.LOG_PREFIX + WebAction.class.getSimpleName();

    /**
     * Builds a fresh object holding only these three fields and, as a side effect, sets the
     * inherited eventType to 60. org.json leaves out any key whose value is null. Errors are
     * logged and the possibly partial object is still returned.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            eventType = 60;

            jsonObject.put("url", url);
            jsonObject.put("body", body);
            jsonObject.put("type", jsType);
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError o) {
            Utility.zlogE(getClass().getSimpleName(), o.getMessage());
        }

        return jsonObject;
    }
}
