/*
 * Shared configuration and state for the agent: a lazily created singleton plus static fields for
 * application identity, channel and version. setContext must run before any preference method,
 * because it opens the preference file that loadPrefValue, savePrefValue and setNewVisitorSent
 * use. setContext also starts a one-off location refresh, derives the application label, applies
 * runtime properties and restores the persisted new-visitor flag. ensureBasicInfo fills version,
 * app name, package and channel only where they are still empty.
 */
package com.pelrovo.agent.android.ruem.agent;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.comm.RequestExecutor;
import com.pelrovo.agent.android.ruem.agent.util.NamedThreadFactory;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.app.AgentRuntime;
import com.pelrovo.agent.android.ruem.bean.LocationInfo;
import com.pelrovo.agent.android.core.utils.DeviceInfo;
import com.pelrovo.agent.android.ruem.util.LocationUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Simple interface to ADK's settings Using this assumes that you have initialized and configured the agent in your own
 * code
 *
 */
public class AdkSettings {
    private static final String TAG = Constants.LOG_PREFIX + AdkSettings.class.getSimpleName();

    /**
     * Empty by default; VisitSegment.createVisit uses it as the name of each visit.
     */
    public static String applId = "";
    public static String applName = "";
    /**
     * Null until ensureBasicInfo or other code assigns them; ensureBasicInfo only fills them while
     * they are empty.
     */
    public static String versionCode;
    public static String versionName;
    public static String packageName = "";
    public static String appName = "";
    public static String channel;
    public static String channelKey;
    public String appKey;
    public String appGeoHost;
    public LocationInfo location;
    public String agentVersion;

    static final String SP_SERVER_ID = "ServerId";
    private static final String SP_NEW_VISITOR_SENT = "NewVisitorSent";
    private static final String THREAD_UPDATE_GEO_LOCATION = "thread_update_geo_location";
    private static final String ADK_NAME = "PelroVoAgent(Android)";

    /**
     * The protocol version in string form, "3".
     */
    static final String ONE_AGENT_PROTOCOL_VERSION = String.valueOf(3);
    /**
     * Maximum length used when trimming the application label in setContext.
     */
    static final int GLOBAL_CHAR_LIMIT = 250;

    int visitTimeout;

    private Context context;

    private SharedPreferences sharedPreferences;

    /**
     * newVisitorSent starts as true in the constructor and is then overwritten from preferences in
     * setContext.
     */
    public AtomicBoolean newVisitorSentPending;
    public AtomicBoolean newVisitorSent;

    private static AtomicBoolean isDaAgentPresent;
    private static AtomicBoolean isDaAgentRequestPending = new AtomicBoolean(false);

    public int serverId;

    /**
     * Static guard checked under the class lock, so the defaults below are applied only once even
     * if a second instance were created.
     */
    private static boolean initialized = false;

    private AdkSettings() {
        synchronized (AdkSettings.class) {
            if (!initialized) {
                initialized = !initialized;
                visitTimeout = 9;
                newVisitorSentPending = new AtomicBoolean(false);
                newVisitorSent = new AtomicBoolean(true);
                noSendInBg = true;
                // The send type starts as the visit type and is public, so other code can change
                // it.
                serverId = RequestExecutor.SEND_TYPE_VISIT;

                // Joins the version and build number with a dot; for example, version "1.2" and
                // build "7" give "1.2.7".
                agentVersion = Version.getVersion() + "." + Version.getBuildNumber();
            }
        }
    }

    private boolean noSendInBg;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    static class InstanceHolder {
        private static final AdkSettings INSTANCE = new AdkSettings();
    }

    public static AdkSettings getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static String getADKName() {
        return ADK_NAME;
    }

    /** Whether periodic sends wait while the app is in the background (property disableBackgroundModeSend). */
    public boolean isNoSendInBg() {
        return noSendInBg;
    }

    public Context getContext() {

        return context;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public void setContext(Context context) {

        // Passing the same context again does nothing, while a different context repeats the whole
        // setup, including another location refresh.
        if (context == null || this.context == context)
            return;

        ThreadFactory threadFactory = new NamedThreadFactory(THREAD_UPDATE_GEO_LOCATION);
        // A single-thread executor with a discard policy. shutdown right after execute still lets
        // the queued refresh run, and the thread then ends.
        ThreadPoolExecutor updateGeoLocationThread =
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                        threadFactory, new ThreadPoolExecutor.DiscardPolicy());
        updateGeoLocationThread.execute(new Runnable() {

            @Override
            public void run() {
                LocationUtil.refreshLocation(true);

            }
        });
        updateGeoLocationThread.shutdown();
        this.context = context;

        Properties p = AgentRuntime.loadProperties(this.context);
        applName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // The label equals the package name when the app defines no readable label; in that case
        // the applicationName property, resolved through Utility.getStrValue, is used unless it is
        // still an unresolved @string reference.
        if (applName.equals(context.getPackageName()) && p != null) {
            String pro = p.getProperty("applicationName");
            pro = Utility.getStrValue(this.context, pro, pro);
            if (pro != null && !pro.startsWith("@string")) {
                applName = pro;
            }
        }

        // The label is trimmed to GLOBAL_CHAR_LIMIT, which is 250.
        applName = Utility.trimEventName(applName, GLOBAL_CHAR_LIMIT);

        if (p != null) {
            String loglevel = p.getProperty("logLevel");
            if (loglevel != null) {
                // "debug" or "verbose", in any letter case, turns debug logging on. Any other
                // value turns it off, and a missing property leaves it unchanged.
                if ("debug".equalsIgnoreCase(loglevel) || "verbose".equalsIgnoreCase(loglevel)) {
                    Constants.DEBUG = true;
                } else {
                    Constants.DEBUG = false;
                }

            }

            // In debug mode, every property is logged in the form {key=value, key=value}.
            if (Constants.DEBUG) {

                Enumeration<String> keys = (Enumeration<String>) p.propertyNames();
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                boolean isFirstElem = true;
                while (keys.hasMoreElements()) {
                    if (isFirstElem) {
                        isFirstElem = false;
                    }

                    else {
                        sb.append(", ");
                    }
                    String key = keys.nextElement();
                    sb.append(key).append("=").append(p.getProperty(key));
                }
                sb.append("}");
                Utility.zlogD(TAG, "Runtime properties: " + sb.toString());

            }
            // The default is "true". Boolean.valueOf returns true only for "true" in any letter
            // case, so a value such as "yes" enables sending in the background.
            String disableBackgroundModeSend = p.getProperty("disableBackgroundModeSend", "true");
            this.noSendInBg = Boolean.valueOf(disableBackgroundModeSend);
        }

        // A private preference file read by the preference methods below.
        this.sharedPreferences = context.getSharedPreferences("com.pelrovo.agent.android.ruem.app.Pref", Context.MODE_PRIVATE);
        // If the stored value is not a boolean, getBoolean throws ClassCastException; the bad
        // entry is then removed and the flag falls back to true.
        try {
            this.newVisitorSent.set(this.sharedPreferences.getBoolean(SP_NEW_VISITOR_SENT, true));
        } catch (ClassCastException e) {
            savePrefValue(SP_NEW_VISITOR_SENT, null);
            this.newVisitorSent.set(true);
        }

    }

    public void ensureBasicInfo() {
        // 初始化 geo
        this.location = LocationUtil.loadLocation();

        Properties p = AgentRuntime.loadProperties(context);

        // Without runtime properties, no override is applied and only the values from Utility are
        // used.
        String codeForCP = p == null ? null : p.getProperty("versionCode");
        String nameForCP = p == null ? null : p.getProperty("versionName");

        // Index order as used below: 0 version name, 1 version code, 2 app name, 3 package name.
        String[] vals = Utility.getAppVersionCodeAndName();
        // Only an empty value is filled. A non-empty property value takes priority over the one
        // from Utility, and a value set earlier is never overwritten.
        if (TextUtils.isEmpty(versionName)) {
            versionName = vals[0];
            if (!TextUtils.isEmpty(nameForCP))
                versionName = nameForCP;
        }
        if (TextUtils.isEmpty(versionCode)) {
            versionCode = vals[1];
            if (!TextUtils.isEmpty(codeForCP))
                versionCode = codeForCP;
        }

        if (TextUtils.isEmpty(appName))
            appName = vals[2];
        if (TextUtils.isEmpty(packageName))
            packageName = vals[3];

        // An empty channel, whether never set or cleared through the config API, falls back to the
        // channel collected from the device.
        if (TextUtils.isEmpty(channel))
            channel = DeviceInfo.collectChannel(context);
    }

    public String loadPrefValue(String key, String defValue) {

        try {
            // A stored non-string value causes ClassCastException; the entry is then deleted and
            // the default is returned.
            return this.sharedPreferences.getString(key, defValue);
        } catch (ClassCastException e) {
            savePrefValue(key, null);
            return defValue;
        }

    }

    public void savePrefValue(String key, String value) {
        SharedPreferences.Editor ed = this.sharedPreferences.edit();

        // A null value means the key is removed rather than stored.
        if (value == null) {
            ed.remove(key);
        } else {
            ed.putString(key, value);
        }

        // commit writes to disk synchronously on the calling thread.
        ed.commit();
    }

    public void setNewVisitorSent(boolean sent) {
        // Updates the in-memory flag and the persisted copy, so setContext restores this value
        // after a restart.
        this.newVisitorSent.set(sent);

        SharedPreferences.Editor ed = this.sharedPreferences.edit();

        ed.putBoolean(SP_NEW_VISITOR_SENT, sent);
        ed.commit();
    }

    public File getCacheLocation() {
        File loc = null;

        // Returns null until setContext has supplied a context.
        if (context != null) {
            loc = context.getCacheDir();
        }

        return loc;
    }

}
