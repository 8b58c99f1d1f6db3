/*
 * Starts the monitoring agent from a properties file and records HTTP client requests,
 * URLConnections, raw sockets and user touches as timed entries tied to user actions. initialize
 * must run first: it loads the properties that getProperty and the flags here depend on, then
 * starts the agent and registers LeaveActionListener. Interceptors call
 * trackRequest/updateRequest, trackConnection/updateConnection and updateSocketState. Each of
 * these keeps one WebRequestCallback per request object in a weak-keyed map until a finished event
 * removes it and calls finishRequest. onUserAction opens and closes ActionTracker instances for
 * touches, while request paths join ActionTracker.getCurrent() or enter a new action; crash
 * breadcrumbs sit in a bounded list.
 */
package com.pelrovo.agent.android.ruem.callback;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrovo.agent.android.ruem.agent.BaseAction;
import com.pelrovo.agent.android.ruem.agent.ActionListenerRegistry;
import com.pelrovo.agent.android.ruem.agent.ActionTracker;
import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;
import com.pelrovo.agent.android.ruem.agent.RequestTag;
import com.pelrovo.agent.android.ruem.agent.TimingInfo;
import com.pelrovo.agent.android.ruem.agent.Version;
import com.pelrovo.agent.android.ruem.agent.anr.AnrLogic;
import com.pelrovo.agent.android.ruem.agent.crash.CrashBreadcrumb;
import com.pelrovo.agent.android.ruem.agent.crash.CrashReportSnapshot;
import com.pelrovo.agent.android.ruem.agent.intf.ActionListener;
import com.pelrovo.agent.android.ruem.agent.intf.AppStateMonitor;
import com.pelrovo.agent.android.ruem.agent.ui.ActivityTracker;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.app.AgentRuntime;
import com.pelrovo.agent.android.ruem.app.Application;
import com.pelrovo.agent.android.ruem.util.AgentUtils;
import com.pelrovo.agent.android.ruem.util.MyJNIHelper;
import com.pelrovo.agent.android.ruem.util.PropertyCrypto;
import com.pelrovo.agent.android.ruem.util.SharedPreferenceUtil;
import com.pelrovo.agent.android.ruem.util.TransactionGuidFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ResponseHandler;

import static com.pelrovo.agent.android.ruem.agent.util.Utility.zlogD;
import static com.pelrovo.agent.android.ruem.agent.util.Utility.zlogE;
import static com.pelrovo.agent.android.ruem.agent.util.Utility.zlogI;
import static com.pelrovo.agent.android.ruem.agent.util.Utility.zlogW;

/**
 * Static hooks that initialize the agent and track web requests, sockets and user actions.
 */
public final class WebRequestHooks {

    private static final String LOG_TAG = Constants.LOG_PREFIX + WebRequestHooks.class.getSimpleName();
    private static final int FLAG_ACTION = 0x01;
    private static final String TOUCH_PREFIX = "Touch on ";
    private static final String INITIATE_PREFIX = "Initiate ";
    /**
     * Set at the start of initialize and reset only when no context can be found; every other
     * early return keeps it true, so later calls return at once.
     */
    public static AtomicBoolean initialized = new AtomicBoolean(false);
    static boolean verboseLogging = false;
    static boolean instrumentWebActions = true;
    static boolean showFullWebRequestUrl = false;
    public static List<String> socketIncludePackages = new ArrayList<>();
    /**
     * Weak keys let an abandoned request and its state be collected without an explicit remove;
     * the synchronized wrapper guards single calls, while copying or iterating is done inside
     * synchronized(httpRequestStates), as LeaveActionListener does.
     */
    static Map<HttpRequest, WebRequestCallback> httpRequestStates = Collections.synchronizedMap(new WeakHashMap<HttpRequest, WebRequestCallback>());
    /**
     * One WebRequestCallback per socket, created on the first event in updateSocketState and
     * dropped when the socket finishes or flushSocketRequests runs.
     */
    public static Map<Socket, WebRequestCallback> socketStates = Collections.synchronizedMap(new WeakHashMap<Socket, WebRequestCallback>());
    /**
     * Created lazily in updateRequest under the class lock, on the first PRE_EXEC event that
     * carries a response handler; volatile so other threads see the assigned map. Maps a handler
     * to the request state it was registered with.
     */
    static volatile Map<ResponseHandler<?>, HttpRequestState> responseHandlerRequests;
    /**
     * Holds the latest event of each unfinished socket request; flushSocketRequests finishes
     * whatever is still here.
     */
    public static Map<WebRequestCallback, SocketRequestState> pendingSocketEvents = Collections.synchronizedMap(new WeakHashMap<WebRequestCallback, SocketRequestState>());
    public static Map<HttpRequest, ?> pendingRequests = HttpRequestState.pendingRequests;
    public static String appKey;
    public static String locationUrl = "";
    public static Context appContext;
    public static String disableGzip;
    public static volatile ActionTracker currentTracker;
    /**
     * Trackers opened by the timestamped onUserAction, keyed by view name; a later enter with the
     * same name replaces the entry, and the exit event finishes the stored one.
     */
    public static HashMap<String, ActionTracker> viewActions = new HashMap<>();
    /**
     * Type of the action currentTracker was opened for; an enter of another type ends that
     * tracker, and an exit only counts when the type matches.
     */
    private static volatile ActionType currentActionType;
    /**
     * Copy-on-write so getCrashReportSnapshot can read while addCrashBreadcrumb appends;
     * addCrashBreadcrumb keeps it at no more than 21 entries.
     */
    private static final List<CrashBreadcrumb> crashBreadcrumbs;
    private static Properties properties;
    private static boolean instrumentLifecycle = true;
    /**
     * Bit flags from the appType property; the FLAG_ACTION bit enables action wrapping together
     * with nameValueOf.
     */
    private static int appType = 0;
    /**
     * Property name that the wrapped-action path reads from the request body to name a finished
     * request; an empty property value is stored as null.
     */
    private static String nameValueOf;
    /**
     * Created on first use by getConnectionStates, so reads and writes go through that
     * synchronized accessor.
     */
    private static Map<URLConnection, WebRequestCallback> connectionStates;

    static {
        crashBreadcrumbs = new CopyOnWriteArrayList<>();
    }

    static void initialize(Context context) {

        // getAndSet makes the check and the marking one atomic step, so two threads calling at
        // once cannot both go on.
        if (initialized.getAndSet(true)) {
            // Already been initialized.
            return;
        }

        // Permission check
        if (!Utility.hasPermissions(context)) {
            return; // No permissions, no agent operations
        }

        // Load and validate properties
        properties = AgentRuntime.loadProperties(context);
        // properties stays null when loading fails; getProperty would then return only defaults,
        // but initialize stops here anyway.
        if (properties == null) {

            // No properties file, remain disabled
            return;
        }

        // Check whether report enable or not
        if (!AgentUtils.reportEnabled) {

            return; // No need to report data, no collect operations
        }

        // Gate collection on main process only
        if (!AgentUtils.isMainProcess(context)) {
            if (Constants.DEBUG) {
                zlogD(LOG_TAG, "process Name is Wrong...");
            }
            return;
        }

        // Validate application context
        boolean appCreated = Application.getAppInstance() != null;
        // Falls back to the application instance's context only when the caller passed none.
        if (context == null && appCreated) {
            context = Application.getAppInstance().getApplicationContext();
        }

        if (context == null) {
            zlogW(LOG_TAG, "Failed to initialize ... application context is required");
            initialized.set(false);
            return;
        }

        // Apply config options
        applyConfigProperties();

        // Prepare AdkSettings context
        AdkSettings.getInstance().setContext(context);

        // A stored preference, false by default, decides whether the native helper gets its
        // callback; any Throwable, including a failed native load, is only logged so startup
        // continues.
        boolean dnsSwitch = SharedPreferenceUtil.getBoolean("file_sp_switch", "key_sp_switch_dns", false);
        if (dnsSwitch) {
            try {
                MyJNIHelper myJNIHelper = new MyJNIHelper();
                myJNIHelper.setCallback("callback");
            } catch (Throwable e) {
                zlogD(LOG_TAG, "loading hook file failed...dns function is not running...");
            }
        } else {
            zlogD(LOG_TAG, "callbackCore dns switch off");
        }

        // Start app state monitor
        AppStateMonitor.getInstance();
        appContext = context;

        // Initialize the Agent runtime
        if (!appCreated && instrumentLifecycle) {
            // A new runtime and startup lifecycle tracking are created only when no application
            // instance existed at entry and instrumentLifecycleMonitoring (default true) allows
            // it; that flag is read by applyConfigProperties above, which is why that call comes
            // first.
            new AgentRuntime(context, true);

            // Start App Lifecycle State Tracker
            AgentRuntime.getInstance().getLifecycleMonitor().beginStartup();
        }

        // Apply cookie configuration properties
        applyCookieConfig();


        // Determine whether the agent needs to be started
        int state = PelroVoAgent.getCaptureStatus();
        // Any capture status other than 2 starts the agent; with 2 the startup block is skipped,
        // but crash reporting, ANR collection and the leave listener below are still set up.
        if (state != 2) { // Agent capture status disabled
            // Configure and start the agent
            zlogI(LOG_TAG, "Acme Agent starts successfully with Version " + Version.getVersion());
            // The startup path falls back to a fixed default when the property is absent and is
            // trimmed, so surrounding spaces in the file are ignored.
            String strStartPath = getProperty("agentStartupPath", null);
            if (strStartPath == null) {
                strStartPath = "https://collector.example";
            }
            strStartPath = strStartPath.trim();
            KeyStore keyStore = loadKeyStore(context);
            // Boolean.valueOf(null) is false, so certificates are checked normally unless
            // allowAnyCert equals true ignoring case.
            Boolean useAnyCert = Boolean.valueOf(getProperty("allowAnyCert", null));
            final String applicationId = resolveApplicationId(context);

            // Written back so AdkSettings holds the resolved id; when no applicationID is
            // configured, resolveApplicationId returned this same field, which leaves it
            // unchanged.
            AdkSettings.applName = applicationId;

            try {
                // A failure here is only logged so the agent still starts.
                AdkSettings.getInstance().ensureBasicInfo();
            } catch (Exception e) {
                zlogD(LOG_TAG, e.getMessage());
            }

            // Boolean.valueOf treats only true in any case as true, so the default here is true
            // and any other configured text turns it off.
            Boolean defaultStartUp = Boolean.valueOf(getProperty("defaultStartUp", "true"));
            PelroVoAgent.startup(context, applicationId, strStartPath, defaultStartUp, useAnyCert, keyStore);
        }

        // Both crash flags default to true; sendCrashReports is read only when crash reporting is
        // enabled.
        Boolean enableCR = Boolean.valueOf(getProperty("crashReportingEnabled", Boolean.toString(true)));
        if (enableCR) {
            Boolean reportCrashes = Boolean.valueOf(getProperty("sendCrashReports", Boolean.toString(true)));
            PelroVoAgent.enableCrashReporting(reportCrashes);
        }

        // ANR
        AnrLogic anr = new AnrLogic();
        anr.collect();

        // Close pending HTTP client requests of an action when the action is left
        LeaveActionListener listener = new LeaveActionListener();
        // The listener is registered only after every gate has passed, and initialized blocks
        // repeat calls, so at most one is registered per process.
        ActionListenerRegistry.register(listener);

    }

    /**
     * Finishes all pending socket requests and clears the socket tracking state.
     */
    public static void flushSocketRequests() {
        // Checked without the lock as a cheap exit; the loop then runs under the map's own lock,
        // because iterating a synchronized map needs it.
        if (pendingSocketEvents.size() <= 0) {
            return;
        }
        synchronized (pendingSocketEvents) {
            for (Map.Entry<WebRequestCallback, SocketRequestState> entry : pendingSocketEvents.entrySet()) {
                WebRequestCallback cbWebRequestTracker = entry.getKey();
                SocketRequestState param = entry.getValue();

                // Drops timing samples that lack a positive start, end or byte count, so only
                // complete reads reach finishRequest; for example a read with start 100 and end 0
                // is removed.
                for (Iterator<TimingInfo> it = cbWebRequestTracker.readTimings.iterator(); it.hasNext(); ) {
                    TimingInfo read = it.next();
                    if (read.getStartTime() <= 0 || read.getEndTime() <= 0 || read.getBytesReceived() <= 0) {
                        it.remove();
                    }
                }

                for (Iterator<TimingInfo> it = cbWebRequestTracker.writeTimings.iterator(); it.hasNext(); ) {
                    TimingInfo write = it.next();
                    if (write.getStartTime() <= 0 || write.getEndTime() <= 0 || write.getBytesSent() <= 0) {
                        it.remove();
                    }
                }
                // Each pending request is finished with its last recorded event, even if that
                // event was not marked final.
                cbWebRequestTracker.finishRequest(param);

            }
        }
        // Both maps are emptied after the loop, so a socket seen again later starts a new
        // WebRequestCallback.
        socketStates.clear();
        pendingSocketEvents.clear();
    }

    /**
     * Apply Cookies configurations.
     */
    private static void applyCookieConfig() {
        // The monitorCookie value is passed on as written, without trimming.
        String propStr = getProperty("monitorCookie", null);
        if (propStr != null) {
            PelroVoAgent.setMonitorCookie(propStr);
        }

        propStr = getProperty("setCookiesForDomain", null);
        if (propStr != null) {
            // Comma-separated list; for "a.com, ,b.com" the entries are trimmed and the blank one
            // is skipped, so two domains are registered.
            String[] domains = propStr.split(",");
            for (String domainCon : domains) {
                if (domainCon != null) {
                    domainCon = domainCon.trim();
                    if (domainCon.length() > 0) {
                        PelroVoAgent.setCookiesForDomain(domainCon);
                    }
                }
            }
        }

    }

    /**
     * Uses the applicationID property when it has non-blank text, passing the trimmed value as
     * both key and fallback to Utility.getStrValue; otherwise returns AdkSettings.applName.
     */
    private static String resolveApplicationId(Context context) {
        String applicationIdProp = getProperty("applicationID", null);
        if (applicationIdProp == null) {
            return AdkSettings.applName;
        } else {
            applicationIdProp = applicationIdProp.trim();
            if (applicationIdProp.length() < 1) {
                return AdkSettings.applName;
            } else {
                return Utility.getStrValue(context, applicationIdProp, applicationIdProp);
            }
        }
    }

    public static List<String> getSocketIncludePackages() {
        String socketIncludePackages = getProperty("socketIncludePackages", null);
        // Fills the shared list from the comma-separated property only while the list is empty and
        // the value has more than one character, so repeat calls return the same list; entries are
        // not trimmed, so "a, b" yields "a" and " b".
        if (socketIncludePackages != null && socketIncludePackages.length() > 1 && WebRequestHooks.socketIncludePackages.isEmpty()) {
            WebRequestHooks.socketIncludePackages.addAll(Arrays.asList(socketIncludePackages.split(",")));
        }
        return WebRequestHooks.socketIncludePackages;
    }

    private static KeyStore loadKeyStore(Context context) {
        KeyStore keystore = null;
        String bksFile = getProperty("bKSFileName", null);
        if (bksFile != null) {
            InputStream in = null;
            try {
                // The raw resource is looked up by name in this package; getIdentifier returns 0
                // when it is absent, openRawResource then throws, and the catch logs it and
                // returns null.
                int id = context.getResources().getIdentifier(context.getPackageName() + ":raw/" + bksFile, null, null);
                in = context.getResources().openRawResource(id);
                // The file must be a BKS keystore, opened with the password from
                // getKeyStorePassword.
                keystore = KeyStore.getInstance("BKS");
                keystore.load(in, getKeyStorePassword());
            } catch (Exception e) {
                zlogE(LOG_TAG, "Failed to load keystore " + bksFile, e);
                keystore = null;
            } catch (OutOfMemoryError o) {
                zlogE(LOG_TAG, o.getMessage());
            } finally {
                // The stream is closed in every case, including after a failed load.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }

        return keystore;
    }

    private static char[] getKeyStorePassword() {
        // Reads the password from a static field of a class looked up by name at runtime; any
        // failure, such as the class or field not existing, is logged and yields a null password.
        String keystorePw = null;
        try {
            Class<?> c = Class.forName("com.pelrovo.agent.android.ruem.app.callback.CallbackData");
            Field passwordField = c.getDeclaredField("STARTUP_KEYSTORE_PW");
            keystorePw = (String) passwordField.get(null);
        } catch (Exception e) {
            zlogE(LOG_TAG, "Failed to retrieve credential", e);
        }
        return keystorePw != null ? keystorePw.toCharArray() : null;
    }

    /**
     * Apply configuration settings from the <code>properties</code> set
     */
    private static void applyConfigProperties() {
        // Returns when no properties are loaded, leaving every flag at its field default.
        if (properties == null) {
            return;
        }

        String propStr = getProperty("logLevel", null);
        // Only the value verbose, in any case, turns on verbose logging; anything else, including
        // absence, turns it off.
        verboseLogging = ("verbose".equalsIgnoreCase(propStr));
        propStr = getProperty("instrumentLifecycleMonitoring", Boolean.toString(true));
        // Boolean.valueOf treats only true in any case as true, so a misspelled value disables a
        // feature even where the default is true.
        instrumentLifecycle = Boolean.valueOf(propStr);

        propStr = getProperty("instrumentWebRequestActionWrapping", Boolean.toString(true));
        instrumentWebActions = Boolean.valueOf(propStr);

        propStr = getProperty("showFullWebRequestURL", Boolean.toString(false));
        showFullWebRequestUrl = Boolean.valueOf(propStr);

        // appType
        propStr = getProperty("appType", null);
        if (propStr != null) {
            try {
                // A non-numeric appType is printed and ignored, keeping the value already held (0
                // unless set before).
                appType = Integer.valueOf(propStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // nameUseValueOf
        nameValueOf = getProperty("nameUseValueOf", null);
        if (nameValueOf != null && nameValueOf.length() <= 0) {
            nameValueOf = null;
        }

        // pelroVoDisableGzip
        propStr = getProperty("pelroVoDisableGzip", Boolean.toString(false));
        // Kept as the raw string, default false, without parsing.
        disableGzip = propStr;

        // pelroVoAppKey
        propStr = getProperty("pelroVoAppKey", null);
        // An app key already held by AdkSettings wins over the property; with neither,
        // IllegalStateException propagates out of initialize.
        if (!TextUtils.isEmpty(AdkSettings.getInstance().appKey)) {
            appKey = AdkSettings.getInstance().appKey;
        } else {
            if (propStr == null) {
                throw new IllegalStateException("app key is no defined...");
            } else {
                appKey = String.valueOf(propStr);
            }
        }

        // disableAssociateWithAI
        propStr = getProperty("disableAssociateWithAI", Boolean.toString(false));
        // The flag becomes true only when disableAssociateWithAI is true; while it is false,
        // trackRequest and trackConnection add the two correlation headers.
        AgentCore.started.set(Boolean.valueOf(propStr));

        // pelroVoLocationUrl
        propStr = getProperty("pelroVoLocationUrl", null);
        // locationUrl stays an empty string when the property is absent.
        if (propStr != null) {
            locationUrl = propStr;
        }
    }

    /**
     * Returns defaultValue both when no properties are loaded and when the key is missing; an
     * empty value in the file is returned as empty, not replaced.
     */
    public static String getProperty(String property, String defaultValue) {
        if (properties == null) {
            return defaultValue;
        }

        String value = properties.getProperty(property);
        return value != null ? value : defaultValue;
    }

    /**
     * Returns a copy of the properties whose values are passed through
     * <code>PropertyCrypto.getInstance().decryptValue(String)</code> and whose keys start lower-case.
     */
    public static Properties decryptProperties(Properties properties) {

        if (properties == null || properties.isEmpty()) {
            return properties;
        }

        // Encryption counts as on when profileEncryption is the plain text true or decrypts to
        // true; an exception during that check turns it off. The static flag is set before the
        // loop, so decryptValue below sees it.
        String ProfileEncryption = properties.getProperty("profileEncryption");
        try {
            boolean isEncrypted = "true".equals(ProfileEncryption) || "true".equals(PropertyCrypto.getInstance().decrypt(ProfileEncryption));
            if (isEncrypted) {
                PropertyCrypto.encryptionEnabled = true;
            } else {
                PropertyCrypto.encryptionEnabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PropertyCrypto.encryptionEnabled = false;
        }

        Properties lowerCaseProperties = new Properties();
        Set<String> keySet = properties.stringPropertyNames();
        for (String key : keySet) {
            // Only the first letter of a key is lowered, so AppKey becomes appKey; a key whose
            // value fails to decrypt is printed and left out. If two keys differ only in that
            // first letter, the one iterated last wins.
            if (Character.isLowerCase(key.charAt(0))) {
                try {
                    lowerCaseProperties.put(key, PropertyCrypto.getInstance().decryptValue(properties.getProperty(key)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    lowerCaseProperties.put(Character.toLowerCase(key.charAt(0)) + key.substring(1), PropertyCrypto.getInstance().decryptValue(properties.getProperty(key)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return lowerCaseProperties;
    }

    static boolean isWrapActionEnabled() {
        // Requires bit 0x01 in appType and a nameUseValueOf property; appType 3 gives 3 & 1 = 1
        // and enables it, while appType 2 gives 0 and disables it.
        return (appType & FLAG_ACTION) != 0 && nameValueOf != null;
    }

    /**
     * Starts tracking a generic HTTP request.
     *
     * @param httpReq the request, may be null.
     */
    static WebRequestCallback trackRequest(final HttpRequest httpReq) {
        // Same as the two-argument form with no host information.
        return trackRequest(httpReq, null /* host */);
    }

    /**
     * Starts tracking a generic HTTP request.
     *
     * @param httpReq the request, may be null.
     * @param host    optionally request host information. Can be null.
     * @return the request state, or null if the request is not tracked.
     */
    private static WebRequestCallback trackRequest(final HttpRequest httpReq, final HttpHost host) {
        // Returns null for a null request or when collection is off, before anything is added to
        // the request.
        if (null == httpReq || !AgentCore.isHttpCollectEnabled()) {
            return null;
        }

        WebRequestCallback.CallbackUriDesc uriDesc = WebRequestCallback.describeUri(httpReq, host);
        if (Constants.DEBUG) {
            zlogD(LOG_TAG, String.format("Add WR to %s", uriDesc.host));
        }

        WebRequestCallback webReqState = null;
        if (AgentCore.isHttpCollectEnabled()) {
            // While started is false, the request gets an ID header from the agent token and a
            // transaction header built from the request URI before it is sent.
            if (!AgentCore.started.get()) {
                //X-BlueWare-ID & X-BlueWare-Transaction
                httpReq.setHeader("X-BlueWare-ID", TransactionGuidFactory.encodeTransactionGuid(AgentUtils.getAgentToken()));
                String ts = AgentUtils.buildBlueWareTransaction(httpReq.getRequestLine().getUri());
                httpReq.setHeader("X-BlueWare-Transaction", ts);
            }
            // The new state is registered under the map's lock so updateRequest finds it on later
            // events of this request.
            webReqState = new WebRequestCallback();
            synchronized (httpRequestStates) {
                httpRequestStates.put(httpReq, webReqState);
            }
        }


        /* Attach an action to the request so that it can be associated
         * with the current user action, or with a newly entered action
         * if there is no current one.
         */
        String actionName = WebRequestCallback.buildRequestName(uriDesc.desc);
        // The request joins the current action, or a new action entered under its name when none
        // is current and wrapping allows it.
        BaseAction action = getOrCreateAction(actionName);
        action = attachAction(action, actionName, httpReq);
        // Without a request state nothing will finish the action later, so a plain action is ended
        // here; a tracker action is left open.
        if (webReqState == null) {
            // Auto finish the action only if it is not a tracker
            if (action != null && !action.isTracker()) {
                action.end();
            }
        } else {
            webReqState.action = action;
            // The tag is read from the request object alone, with no connection.
            RequestTag tag = RequestTag.fromRequest(null, httpReq);
            webReqState.setWebRequestTag(tag);
        }

        return webReqState;
    }

    static WebRequestCallback trackConnection(final URLConnection conn, final boolean isDefaultImpl) {
        if (conn == null || !AgentCore.isHttpCollectEnabled()) return null;
        // The ConnectionTracker is created on every call but only started as a thread in the
        // fallback branch; otherwise its track method runs on the caller's thread.
        ConnectionTracker cr = new ConnectionTracker(conn);
        if (!AgentCore.started.get()) {
            //X-BlueWare-ID & X-BlueWare-Transaction
            conn.setRequestProperty("X-BlueWare-ID", TransactionGuidFactory.encodeTransactionGuid(AgentUtils.getAgentToken()));
            // Here the transaction header is built from the URL host, while trackRequest uses the
            // request URI.
            String ts = AgentUtils.buildBlueWareTransaction(conn.getURL().getHost());
            conn.setRequestProperty("X-BlueWare-Transaction", ts);
        }
        if (isDefaultImpl) {
            return cr.track();
        } else {
            // For a non-default connection class, getURL().toString() is probed first; if it
            // throws, tracking moves to a ConnectionTracker thread that retries, and this call
            // returns null.
            try {
                conn.getURL().toString();
                return cr.track();
            } catch (final Exception ex) {
                // defer to a later retry on the tracker thread
                cr.start();
            }
        }
        return null;
    }

    /**
     * Tracks a generic HTTP Connection.
     *
     * @param conn present, not null.
     */
    private static WebRequestCallback trackConnection(final URLConnection conn) {
        // Called only from ConnectionTracker.track, which treats an exception thrown here as a
        // reason to retry.
        if (Constants.DEBUG) {
            zlogD(LOG_TAG, String.format("Add WR %s to %s", conn.getClass().getSimpleName(), conn.getURL().toString()));
        }

        WebRequestCallback webReqState = null;

        // Connections that are not HttpURLConnection get no state and no action, so null is
        // returned.
        if (conn instanceof HttpURLConnection) {
            if (AgentCore.isHttpCollectEnabled()) {
                webReqState = new WebRequestCallback();
                getConnectionStates().put(conn, webReqState);
            }

            // The action name comes from the host only, so all requests to one host share a name.
            String actionName = WebRequestCallback.buildRequestName(conn.getURL().getHost());
            BaseAction action = getOrCreateAction(actionName);
            action = attachAction(action, actionName, (HttpURLConnection) conn);

            if (webReqState == null) {
                // Auto finish the action only if it is not a tracker
                if (action != null && !action.isTracker()) {
                    action.end();
                }
            } else {
                // action may be null here when attachAction ended an expired action.
                webReqState.action = action;
                RequestTag wrt = RequestTag.fromRequest(conn, null);
                webReqState.setWebRequestTag(wrt);
            }
        }

        return webReqState;
    }

    /**
     * Attaches the request to the given action, or tags the request directly
     * when there is no action.
     */
    private static BaseAction attachAction(BaseAction action, String actionName, HttpRequest httpReq) {
        BaseAction resultAction = action;
        if (action != null) {

            // A tracker takes the HTTP client request with wrapping always off; it may return a
            // different action, which becomes the result.
            if (action.isTracker()) {
                boolean shouldWrapInAction = false;
                resultAction = ((ActionTracker) action).attachRequest(httpReq, shouldWrapInAction, actionName);
            } else {
                action.tagRequest(httpReq);
            }
        } else {
            PelroVoAgent.tagRequest(httpReq);
        }
        return resultAction;
    }

    /**
     * Attaches the connection to the given action, or tags the connection directly
     * when there is no action.
     */
    private static BaseAction attachAction(BaseAction action, String actionName, HttpURLConnection conn) {
        BaseAction resultAction = action;
        if (action != null) {

            if (action.isTracker()) {
                // For connections, wrapping needs both isWrapActionEnabled and the
                // instrumentWebRequestActionWrapping flag.
                resultAction = ((ActionTracker) action).attachRequest(conn, isWrapActionEnabled() && instrumentWebActions, actionName);
            } else {
                // A return code of -5 ends the action and makes this method return null; any other
                // code keeps it.
                int rc = action.tagRequest(conn);
                // Handle potential auto-finish scenarios
                switch (rc) {
                    case -5:
                        // Action was expired
                        action.end();
                        action = null;
                        resultAction = null;
                        break;
                    default:
                }
            }
        } else {
            // With no action at all, the agent tags the connection itself.
            PelroVoAgent.tagRequest(conn);
        }
        return resultAction;
    }


    static BaseAction getOrCreateAction(String actionName) {
        // An action that is already current is reused, so requests made during a user action join
        // it.
        BaseAction action = ActionTracker.getCurrent();
        if (action != null) {
            return action;
        }
        // A new action is entered and started only when web action wrapping or wrap mode is on;
        // otherwise null is returned and the callers tag the request through the agent.
        if (instrumentWebActions || isWrapActionEnabled()) {
            action = (BaseAction) PelroVoAgent.enterAction(actionName);
            action.start();
        }
        return action;
    }

    /**
     * Updates the tracked state of an HTTP client request for a callback event.
     */
    static void updateRequest(final HttpRequestState param, final ResponseHandler<?> respHandler) {
        // If the request is null or collection is not enabled, bail
        if (null == param.getRequest() || !AgentCore.isHttpCollectEnabled()) {
            return;
        }

        if (Constants.DEBUG) {
            zlogD(LOG_TAG, String.format("%s of %s of %s to %s", param.phase, param.operation, param.getRequest().getClass().getSimpleName(), param.getDescription()));
        }

        WebRequestCallback webReqState = httpRequestStates.get(param.getRequest());
        if (webReqState == null) {
            if (AgentConstants.CallbackPhase.PRE_EXEC != param.phase) {

                // We only create a new tracker entry for new request events, anything else
                // indicates we are dealing with untracked request
                return;
            }
            // No request state is available yet, track the request now
            webReqState = trackRequest(param.getRequest(), param.getHost());
        }

        // trackRequest returns null when collection is off or the request is null, so nothing is
        // recorded for this event.
        if (webReqState == null) {
            return;
        }

        // Remember which request a response handler belongs to
        if (respHandler != null && AgentConstants.CallbackPhase.PRE_EXEC == param.phase) {
            // The class lock makes the lazy creation happen once even when two threads reach it
            // together; the put itself goes through the synchronized map.
            synchronized (WebRequestHooks.class) {
                if (responseHandlerRequests == null) {
                    responseHandlerRequests = Collections.synchronizedMap(new WeakHashMap<ResponseHandler<?>, HttpRequestState>(5));
                }
            }
            responseHandlerRequests.put(respHandler, param);
        }

        // A tag found on the request at any event replaces the one set at tracking time.
        RequestTag tag = RequestTag.fromRequest(null, param.getRequest());
        if (tag != null) {
            webReqState.setWebRequestTag(tag);
        }

        // onRequestEvent folds this event into the state; reqFinished, read next, decides whether
        // the request is closed now.
        webReqState.onRequestEvent(param);

        if (webReqState.reqFinished) {
            // On finish, wrap mode names the request after a body parameter read by
            // PostBodyParser, and a parse failure keeps the earlier name; otherwise the full URL
            // is used when showFullWebRequestURL is on.
            if (isWrapActionEnabled()) {
                try {
                    webReqState.requestName = PostBodyParser.getPostParameter(nameValueOf, param.getRequest());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (showFullWebRequestUrl) {
                URL url = param.getUrl();
                if (url != null) {
                    webReqState.requestName = url.toString();
                }
            }

            // The state is removed before finishRequest, so a later event for the same request is
            // dropped unless it is PRE_EXEC.
            synchronized (httpRequestStates) {
                httpRequestStates.remove(param.getRequest());
            }
            webReqState.finishRequest(param);

        }
    }

    /**
     * Updates the tracked state of a socket request.
     */
    static void updateSocketState(SocketRequestState param) {
        if (param.socket == null) {
            return;
        }
        WebRequestCallback webReqState = socketStates.get(param.socket);
        // Unlike the HTTP client path, any event for an unknown socket creates state, not only a
        // first-phase event.
        if (webReqState == null && AgentCore.isHttpCollectEnabled()) {
            webReqState = new WebRequestCallback();
            synchronized (socketStates) {
                socketStates.put(param.socket, webReqState);
            }
        }
        if (webReqState == null) {
            return;
        }

        // Sockets carry no request object, so the tag is built from nothing; socket mode is set
        // again on every event.
        RequestTag tag = RequestTag.fromRequest(null, null);
        webReqState.setSocketMode(true);
        webReqState.setWebRequestTag(tag);
        webReqState.onRequestEvent(param);

        // The finish flag comes from the event and replaces whatever onRequestEvent set.
        webReqState.reqFinished = param.canFinalize;

        // The event is stored even when finished and removed again below, so pendingSocketEvents
        // holds the latest event of each open socket.
        pendingSocketEvents.put(webReqState, param);
        if (webReqState.reqFinished) {
            socketStates.remove(param.socket);
            pendingSocketEvents.remove(webReqState);
            // The same filter as in flushSocketRequests: samples without positive start, end or
            // byte count are dropped before finishing.
            for (Iterator<TimingInfo> it = webReqState.readTimings.iterator(); it.hasNext(); ) {
                TimingInfo read = it.next();
                if (read.getStartTime() <= 0 || read.getEndTime() <= 0 || read.getBytesReceived() <= 0) {
                    it.remove();
                }
            }

            for (Iterator<TimingInfo> it = webReqState.writeTimings.iterator(); it.hasNext(); ) {
                TimingInfo write = it.next();
                if (write.getStartTime() <= 0 || write.getEndTime() <= 0 || write.getBytesSent() <= 0) {
                    it.remove();
                }
            }
            webReqState.finishRequest(param);
        }
    }

    /**
     * Updates the tracked state of an HttpURLConnection for a callback event.
     */
    static void updateConnection(HttpUrlConnectionState param) {
        try {
            // The whole body sits inside the try, so an OutOfMemoryError while handling an event
            // is logged and not thrown to the caller.
            if (param.connection == null || !AgentCore.isHttpCollectEnabled()) {
                return;
            }
            if (Constants.DEBUG) {
                zlogD(LOG_TAG, String.format("%s of %s of %s to %s", param.phase, param.operation, param.connection.getClass().getSimpleName(), param.getDescription()));
            }
            WebRequestCallback webReqState = getConnectionStates().get(param.connection);
            if (webReqState == null) {
                // Only connections tracked by trackConnection are updated
                return;
            }
            // The tag is read from the connection only on the first phase.
            if (AgentConstants.CallbackPhase.PRE_EXEC == param.phase) {
                RequestTag tag = RequestTag.fromRequest(param.connection, null);
                if (tag != null) {
                    webReqState.setWebRequestTag(tag);
                }
            }

            webReqState.onRequestEvent(param);

            if (webReqState.reqFinished) {
                if (showFullWebRequestUrl) {
                    URL url = param.getUrl();
                    if (url != null) {
                        webReqState.requestName = url.toString();
                    }
                }

                // When the response reports no positive Content-Length and a pending sink exists,
                // the sink's byte count is added to receivedBytes; for example 0 received plus a
                // sink count of 2048 gives 2048.
                if (param.responseJson != null && param.responseJson.optLong("Content-Length") <= 0 && param.pendingSink != null) {
                    param.receivedBytes += param.pendingSink.getCount();
                }

                // Removed before finishRequest, so any later event for this connection finds no
                // state and returns.
                getConnectionStates().remove(param.connection);
                webReqState.finishRequest(param);
            }
        } catch (OutOfMemoryError o) {
            zlogE(LOG_TAG, o.getMessage());
        }
    }

    /**
     * Lazily creates the map of tracked connections.
     */
    private static synchronized Map<URLConnection, WebRequestCallback> getConnectionStates() {
        // The method is synchronized on the class, so two threads cannot create separate maps.
        if (connectionStates == null) {
            connectionStates = Collections.synchronizedMap(new WeakHashMap<URLConnection, WebRequestCallback>());
        }
        return connectionStates;
    }

    /**
     * Records the start of a user action on the given view.
     *
     * @param actionType One of {@link ActionType}
     */

    public static void onUserAction(ActionType actionType, View view) {
        // Enter event for a view; position 0 is passed but not used when a view is given.
        onUserAction(actionType, view, true, 0);
    }

    /**
     * Records the start of a user action at the given position.
     *
     * @param actionType One of {@link ActionType}
     */
    public static void onUserAction(ActionType actionType, int pos) {
        // Enter event without a view; pos becomes part of the hashed path, so different positions
        // give different paths.
        onUserAction(actionType, null, true, pos);
    }

    /**
     * Records the end of a user action.
     *
     * @param actionType One of {@link ActionType}
     */
    public static void onUserAction(ActionType actionType) {
        // Exit event that closes an open action of the same type.
        onUserAction(actionType, null, false, 0);
    }

    /**
     * Starts or ends the current user action.
     *
     * @param actionType  One of {@link ActionType}
     * @param enterAction true when the action starts, false when it ends
     */
    private static void onUserAction(ActionType actionType, View view, boolean enterAction, int pos) {
        if (Constants.DEBUG) {
            zlogD(LOG_TAG, String.format("onUA: %s entry=%b view=%s", actionType, enterAction, view));
        }
        if (enterAction) {
            String viewName = null;
            String viewPath = null;
            if (view != null) {
                // Name sources in order: content description, TextView text, the first child with
                // text of a LinearLayout, then the class name; for example a Button with text OK
                // becomes Touch on OK.
                viewName = getViewText(view);
                // The path is hashed, so the action is keyed by a fixed-length hex digest of page,
                // hierarchy, id, position and tag.
                viewPath = AgentUtils.md5Hex(getViewPath(view));
                if (viewName == null) {
                    viewName = getLinearLayoutText(view);
                }

                if (viewName != null) {
                    viewName = TOUCH_PREFIX + viewName;
                } else {
                    viewName = TOUCH_PREFIX + view.getClass().getSimpleName();
                }
            } else if (actionType == ActionType.SwipeToRefresh) {
                viewName = ActionType.SwipeToRefresh.toString();
                viewPath = AgentUtils.md5Hex(ActivityTracker.getInstance().getCurrentPageName() + "/" + viewName);

            } else {
                viewName = INITIATE_PREFIX + actionType.toString();
                // For example ItemClicked at position 3 gives the name Initiate ItemClicked and
                // hashes page/Initiate ItemClicked/3.
                viewPath = AgentUtils.md5Hex(ActivityTracker.getInstance().getCurrentPageName() + "/" + viewName + "/" + pos);
            }

            // If a new action type occurs before the current action completes, finish the
            // tracker to complete the action
            if (currentTracker != null && currentActionType != actionType) {
                currentTracker.endWith(0);
                currentTracker = null;
                currentActionType = null;
            }

            // If there's no current tracker ... start a new UA
            if (currentTracker == null) {
                // An enter of the same type while a tracker is open keeps that tracker, so
                // repeated events of one gesture form one action.
                currentTracker = ActionTracker.create(viewName, viewPath);
                currentActionType = actionType;
            }

            if (Constants.DEBUG) {
                String activityName = ActivityTracker.getInstance().getCurrentSimplePageName();
                if (activityName != null) {
                    zlogD(LOG_TAG, String.format("%s in %s", actionType, activityName));
                }
            }
        } else {
            // On exit send the current tracker instance the start timer event
            if (currentTracker != null && currentActionType == actionType) {
                // An exit whose type differs from the open action's type is ignored and the
                // tracker stays current.
                currentTracker.startTimer();
                // Reset the current values as we're finished
                currentTracker = null;
                currentActionType = null;
            }
        }

        if (Constants.DEBUG) {
            zlogD(LOG_TAG, String.format("onUA: %s entry=%b", actionType, enterAction));
        }
    }

    /**
     * Starts or ends a user action on a named view with explicit timestamps.
     */
    public static void onUserAction(ActionType actionType, String viewName, boolean enterAction, int pos, long time) {
        if (Constants.DEBUG) {
            zlogD(LOG_TAG, String.format("onUA: %s entry=%b view=%s", actionType, enterAction, viewName));
        }


        if (enterAction) {
            String viewPath = null;
            if (viewName != null) {
                // Only a non-null viewName creates a tracker here, with the caller's start time
                // and manualTiming set, stored in viewActions under that name and replacing any
                // earlier tracker of the same name.
                viewPath = AgentUtils.md5Hex(buildViewPath(viewName));
                String actionName = TOUCH_PREFIX + viewName;
                if (viewName != null) {
                    ActionTracker ac = ActionTracker.create(actionName, viewPath);
                    ac.startTime = time;
                    ac.manualTiming = true;
                    viewActions.put(viewName, ac);
                }
            } else if (actionType == ActionType.SwipeToRefresh) {
                viewName = ActionType.SwipeToRefresh.toString();
                viewPath = AgentUtils.md5Hex(ActivityTracker.getInstance().getCurrentPageName() + "/" + viewName);

            } else {
                viewName = INITIATE_PREFIX + actionType.toString();
                viewPath = AgentUtils.md5Hex(ActivityTracker.getInstance().getCurrentPageName() + "/" + viewName + "/" + pos);
            }

            if (Constants.DEBUG) {
                String activityName = ActivityTracker.getInstance().getCurrentSimplePageName();
                if (activityName != null) {
                    zlogD(LOG_TAG, String.format("%s in %s", actionType, activityName));
                }
            }
        } else {
            // The exit finishes the stored tracker with the caller's end time; the entry stays in
            // the map.
            if (viewName != null && viewActions.containsKey(viewName)) {
                ActionTracker ac = viewActions.get(viewName);
                ac.endTime = time;
                ac.finish(true);
            }
        }

        if (Constants.DEBUG) {
            zlogD(LOG_TAG, String.format("onUA: %s entry=%b", actionType, enterAction));
        }
    }

    public static String buildViewPath(String viewName) {

        // Joins the current page name and the view name with a slash, the form hashed by the
        // timestamped onUserAction.
        return ActivityTracker.getInstance().getCurrentPageName() + "/" + viewName;
    }

    /**
     * get a view's path
     */
    public static String getViewPath(View v) {
        // The path is page/hierarchy plus /id, then the position inside an AdapterView or
        // RecyclerView parent, then the tag when one is set; for example page Main, hierarchy
        // RelativeLayout[0]/Button[2], id btn_ok and tag x give
        // Main/RelativeLayout[0]/Button[2]/btn_ok/x.
        String viewpath = "";

        ViewParent parent = v.getParent();

        if (v.getTag() != null) {
            viewpath = ActivityTracker.getInstance().getCurrentPageName()
                    + "/" + getViewHierarchyPath(v) + getViewIdName(v) + "/" + v.getTag().toString();

            if (parent instanceof AdapterView) {
                AdapterView view = (AdapterView) parent;
                viewpath = ActivityTracker.getInstance().getCurrentPageName()
                        + "/" + getViewHierarchyPath(v) + getViewIdName(v) + "/" + view.getPositionForView(v) + "/" + v.getTag().toString();
            } else if (parent != null && parent.getClass().getName().contains("RecyclerView")) {
                Class<?> clazz = null;
                Method method = null;
                int position = 0;
                try {
                    // The RecyclerView position is read by reflection on the support library
                    // class; if lookup or the call fails, the path built above without a position
                    // is kept.
                    clazz = Class.forName("android.support.v7.widget.RecyclerView");
                    method = clazz.getMethod("getChildPosition", View.class);
                    viewpath = ActivityTracker.getInstance().getCurrentPageName()
                            + "/" + getViewHierarchyPath(v) + getViewIdName(v) + "/" + method.invoke(parent, v) + "/" + v.getTag().toString();
                } catch (Exception e) {
                    zlogE(LOG_TAG, e.getMessage());
                }
            }
        } else {
            viewpath = ActivityTracker.getInstance().getCurrentPageName()
                    + "/" + getViewHierarchyPath(v) + getViewIdName(v);

            if (parent instanceof AdapterView) {
                AdapterView view = (AdapterView) parent;
                viewpath = ActivityTracker.getInstance().getCurrentPageName()
                        + "/" + getViewHierarchyPath(v) + getViewIdName(v) + "/" + view.getPositionForView(v);
            } else if (parent != null && parent.getClass().getName().contains("RecyclerView")) {
                Class<?> clazz = null;
                Method method = null;
                int position = 0;
                try {
                    // The same reflective lookup as the tagged case; on failure the path without a
                    // position stays.
                    clazz = Class.forName("android.support.v7.widget.RecyclerView");
                    method = clazz.getMethod("getChildPosition", View.class);
                    viewpath = ActivityTracker.getInstance().getCurrentPageName()
                            + "/" + getViewHierarchyPath(v) + getViewIdName(v) + "/" + method.invoke(parent, v);
                } catch (Exception e) {
                    zlogE(LOG_TAG, e.getMessage());
                }
            }
        }

        return viewpath;
    }

    public static String getViewHierarchyPath(View view) {
        View current = view;
        String result = "";
        // Walks upward, prefixing ClassName[index]/ for each level, until the current view's
        // parent is no longer a View.
        do {
            String viewName = current.getClass().getSimpleName();
            ViewParent parent = current.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                int index = group.indexOfChild(current);
                result = String.format(Locale.CHINA, "%s[%d]/%s", viewName, index, result);
                current = group;
            }
        } while (current.getParent() instanceof View);
        // Removes the first window decor prefix of either form so paths start at the content, then
        // cuts the trailing slash and the leading one left by the removal; for example
        // LinearLayout[0]/FrameLayout[1]/RelativeLayout[0]/Button[2]/ becomes
        // RelativeLayout[0]/Button[2].
        String tempPath = result.replaceFirst("LinearLayout\\[0]/FrameLayout\\[1]/FitWindowsLinearLayout\\[0]/ContentFrameLayout\\[1]", "").replaceFirst("LinearLayout\\[0]/FrameLayout\\[1]", "");
        // A view with no ViewGroup parent leaves the result empty, and an empty string is
        // returned.
        if (tempPath != null && tempPath.length() > 0) {
            tempPath = tempPath.substring(0, tempPath.lastIndexOf('/'));
        } else {
            return "";
        }
        return tempPath.substring(1);
    }

    public static String getViewIdName(View v) {
        String IdName = "";
        try {
            // An id with no resource entry, including NO_ID, makes getResourceEntryName throw and
            // gives an empty string; otherwise the name gets a leading slash for joining into the
            // path.
            IdName = v.getResources().getResourceEntryName(v.getId());
            if (null == IdName) {
                IdName = "";
            } else {
                IdName = "/" + IdName;
            }
        } catch (Exception e) {
            IdName = "";
        }
        return IdName;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    private static String getViewText(View view) {
        if (view == null) {
            return null;
        }
        // A content description takes priority over visible text.
        String text = truncateText(view.getContentDescription());
        if (text != null) {
            return text;
        }

        if (view instanceof TextView) {
            text = truncateText(((TextView) view).getText());
        }

        return text;
    }

    private static String getLinearLayoutText(View view) {
        if (view == null) {
            return null;
        }

        String text = null;

        // Only direct children are checked, in order, and the first one with text wins.
        if (view instanceof LinearLayout) {
            final LinearLayout ll = (LinearLayout) view;
            for (int i = 0; i < ll.getChildCount(); i++) {
                text = getViewText(ll.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return text;
    }

    /**
     * Truncates the text to at most 50 characters.
     *
     * @return The truncated (if needed) text, or null for empty input.
     */
    private static String truncateText(final CharSequence charSequence) {

        String text = null;

        if (charSequence != null && charSequence.length() > 0) {
            text = charSequence.toString();
            // For example an 80-character label keeps its first 50 characters.
            if (text.length() > 50) {
                text = text.substring(0, 50);
            }
        }
        return text;
    }


    public static CrashReportSnapshot getCrashReportSnapshot() {
        // Built from the live breadcrumb list.
        CrashReportSnapshot snapshot = new CrashReportSnapshot(crashBreadcrumbs);
        return snapshot;
    }

    public static void addCrashBreadcrumb(long timestamp, String name) {
        // Removal happens before the add when more than 20 are held: 21 entries, remove to 20, add
        // to 21, so the list never exceeds 21 and the oldest goes first.
        if (crashBreadcrumbs.size() > 20) {
            crashBreadcrumbs.remove(0);
        }
        CrashBreadcrumb crumbs = new CrashBreadcrumb(timestamp, name);
        crashBreadcrumbs.add(crumbs);

    }

    public static void clearCrashBreadcrumbs() {
        crashBreadcrumbs.clear();
    }

    /**
     * Constant names appear in action names through toString, as in Initiate Clicked, and equality
     * of types decides whether an open tracker is kept.
     */
    public enum ActionType {
        Clicked, ItemClicked, ItemSelected, MenuItemClick, OptionsItemSelected, PageSelected, SwipeToRefresh
    }

    static class LeaveActionListener implements ActionListener {

        @Override
        public void onLeaveAction(BaseAction action) {
            // A cheap exit without the lock; the map is then copied under its lock so the loop
            // does not hold it while closing streams.
            if (httpRequestStates.size() <= 0) {
                return;
            }
            try {
                WeakHashMap<HttpRequest, WebRequestCallback> tempHttpReqs = null;
                synchronized (httpRequestStates) {
                    tempHttpReqs = new WeakHashMap<>(httpRequestStates);
                }
                for (Map.Entry<HttpRequest, WebRequestCallback> entry : tempHttpReqs.entrySet()) {
                    // Matches by identity with the left action; each matching request's pending
                    // state is closed through onStreamClosed(null), and requests with no pending
                    // state are skipped.
                    if (entry.getValue().action == action) {
                        HttpRequestState parm = HttpRequestState.pendingRequests.get(entry.getKey());
                        if (parm == null) {
                            continue;
                        }
                        parm.onStreamClosed((InputStream) null);
                    }
                }
            } catch (Exception e) {
                zlogE(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    private static class ConnectionTracker extends Thread {
        /**
         * Shared by all trackers and keyed by connection hashCode, so two threads tracking the
         * same connection do not both run the retry loop.
         */
        private static Set<Integer> connectionsInProgress = Collections.synchronizedSet(new HashSet<Integer>());
        private URLConnection conn;

        private ConnectionTracker(URLConnection conn) {
            this.conn = conn;
        }

        /**
         * run executes track on the new thread; the result is dropped because the state lives in
         * the connection map.
         */
        @Override
        public void run() {
            // Track the connection on this thread
            track();
        }

        private WebRequestCallback track() {
            try {
                // A connection already tracked returns its existing state.
                WebRequestCallback webReqState = getConnectionStates().get(conn);
                if (webReqState != null) {
                    return webReqState;
                }
                // The returned tag is not used; an exception from this lookup is printed and
                // tracking goes on.
                RequestTag.fromRequest(conn, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (connectionsInProgress.contains(conn.hashCode())) {
                return null;
            }

            connectionsInProgress.add(conn.hashCode());
            int count = 0;
            WebRequestCallback webReqState = null;
            // Retry tracking with a 100 ms delay after each failed attempt
            while (count++ <= 3) {
                try {
                    webReqState = trackConnection(conn);
                    break;
                } catch (Exception e) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
            // The hash is released whether tracking succeeded or not, so a later call may try
            // again.
            connectionsInProgress.remove(conn.hashCode());
            return webReqState;
        }
    }

}
