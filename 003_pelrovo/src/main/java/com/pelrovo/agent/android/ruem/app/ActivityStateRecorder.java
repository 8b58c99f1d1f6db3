package com.pelrovo.agent.android.ruem.app;

import android.app.Activity;
import android.content.Context;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.session.EventCodes.LifecycleEvent;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.AgentConstants;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the agent's runtime properties from the app's assets, and records the activities' lifecycle states as the
 * user steps a crash report carries.
 */
public class ActivityStateRecorder {
    private static final String LOGTAG = Constants.LOG_PREFIX + ActivityStateRecorder.class.getSimpleName();
    private static final ActivityStateRecorder INSTANCE = new ActivityStateRecorder();

    public static ActivityStateRecorder getInstance() {
        return INSTANCE;
    }

    public void recordActivityState(Activity activity, LifecycleEvent state) {
        WebRequestHooks.addCrashBreadcrumb(System.currentTimeMillis(),
                activity.getClass().getSimpleName() + " " + state.name());
    }

    /** The properties of assets/PelroVoAgent.properties, or null when there is no context or no such asset. */
    public static Properties loadRuntimeProperties(Context context) {
        if (context == null) {
            return null;
        }
        String path = AgentConstants.PROPERTIES_PATH;
        InputStream in = null;
        try {
            in = context.getAssets().open(path.substring(path.lastIndexOf('/') + 1));
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (Exception e) {
            Utility.zlogW(LOGTAG, "No runtime properties: " + e.getMessage());
            return null;
        } finally {
            Utility.close(in);
        }
    }
}
