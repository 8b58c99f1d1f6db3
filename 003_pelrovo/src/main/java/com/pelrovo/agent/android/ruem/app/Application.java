/*
 * Application base class that boots the agent in onCreate before the framework's own handling. It
 * initializes shared preferences, reads the runtime properties, decides whether lifecycle
 * monitoring is on, builds the AgentRuntime, starts the startup action, and, for auto-instrumented
 * builds, hands control to Callback.onCreate.
 */
package com.pelrovo.agent.android.ruem.app;

import android.content.Context;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.Callback;
import com.pelrovo.agent.android.ruem.util.SharedPreferenceUtil;

import java.util.Properties;

public class Application extends android.app.Application {
    private static final String LOGTAG = Constants.LOG_PREFIX + Application.class.getSimpleName();
    private static Application  theInstance = null;

    /**
     * Only the first instance constructed is kept for getAppInstance.
     */
    public Application() {
        if (theInstance == null) {
            theInstance = this;
        }
    }

    public static final Application getAppInstance() {
        return theInstance;
    }

    @Override
    public void onCreate() {
        SharedPreferenceUtil.init(this);
        boolean needLifecycleCB = true;
        boolean isAutoInstr = false;
        Context context = getApplicationContext();
        if (context == null) {
            Utility.zlogW(LOGTAG, "Failed to initialize ... application context is required");
        } else {
            Properties rtProp = AgentRuntime.loadProperties(context);
            if (rtProp != null) {
                // A versionAPKit property marks an auto-instrumented build. Only then does
                // instrumentLifecycleMonitoring decide, and a missing value gives false through
                // Boolean.valueOf. Otherwise monitoring stays on.
                isAutoInstr = rtProp.getProperty("versionAPKit") != null;
                if (isAutoInstr) {
                    needLifecycleCB = Boolean.valueOf(rtProp.getProperty("instrumentLifecycleMonitoring"));
                }
            }

            // The constructor registers itself as the singleton, so the getInstance call below
            // returns this runtime and its monitor.
            new AgentRuntime(context, needLifecycleCB);
            if (needLifecycleCB) {
                AgentRuntime.getInstance().getLifecycleMonitor().beginStartup();
            }


            // Exceptions and OutOfMemoryError from the callback are logged, and startup continues
            // to super.onCreate.
            if (isAutoInstr) {
                try {
                    Callback.onCreate(this);
                } catch (Exception e) {
                    Utility.zlogE(LOGTAG, "Failed to initialize auto instrument's callback class", e);
                } catch (OutOfMemoryError o) {
                    Utility.zlogE(this.getClass().getSimpleName(), o.getMessage());
                }
            }
        }

        super.onCreate();
    }
}
