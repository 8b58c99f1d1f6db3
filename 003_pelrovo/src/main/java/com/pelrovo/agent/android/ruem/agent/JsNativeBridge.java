package com.pelrovo.agent.android.ruem.agent;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebView;

import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.agent.web.WebAction;
import com.pelrovo.agent.android.ruem.ext.jsi.JsNativeBridgeAPI17;
import com.pelrovo.agent.android.ruem.util.AgentConstants;

import org.apache.cordova.CordovaWebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The native side of the browser-side agent (JsAgentUtils.getBiAgent()): added to a WebView as
 * {@code window._PelroVoBridge}. The page script hands its page timings and ajax requests to
 * {@link #onReceiveBiData}; pages may also use the action API below, where an action is known to the page by the id
 * that enterAction returns. On API 17 and later the bridge is a JsNativeBridgeAPI17, which carries the
 * {@code @JavascriptInterface} annotations.
 */
public class JsNativeBridge {
    private static final String TAG = Constants.LOG_PREFIX + JsNativeBridge.class.getSimpleName();

    /** The name under which the page finds the bridge. */
    public static final String BRIDGE_NAME = "_PelroVoBridge";

    /** Event type of a JS event (WebAction, sent in the report's "js" array). */
    static final int JS_EVENT_TYPE = 60;

    static final int OK = 2;
    static final int DISABLED = -1;
    static final int ACTION_NOT_FOUND = -4;

    private static volatile JsNativeBridge instance;

    /** The actions a page entered, by the id enterAction returned to it. */
    private final Map<String, BaseAction> actions = new ConcurrentHashMap<String, BaseAction>();

    public JsNativeBridge() {
    }

    public static JsNativeBridge getInstance() {
        if (instance == null) {
            synchronized (JsNativeBridge.class) {
                if (instance == null) {
                    instance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? new JsNativeBridgeAPI17() : new JsNativeBridge();
                }
            }
        }
        return instance;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public boolean registerWebView(WebView webView) {
        if (webView == null) {
            return false;
        }
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(this, BRIDGE_NAME);
            return true;
        } catch (Throwable e) {
            Utility.zlogE(TAG, "registerWebView failed", e);
            return false;
        }
    }

    /**
     * A Cordova WebView: in cordova-android 3.x it is the WebView itself, from 4.0 on its view is.
     */
    public boolean registerWebView(CordovaWebView webView) {
        Object view = webView;
        if (webView != null && !(view instanceof WebView)) {
            view = webView.getView();
        }
        return view instanceof WebView && registerWebView((WebView) view);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public boolean registerX5WebView(com.tencent.smtt.sdk.WebView webView) {
        if (webView == null) {
            return false;
        }
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(this, BRIDGE_NAME);
            return true;
        } catch (Throwable e) {
            Utility.zlogE(TAG, "registerX5WebView failed", e);
            return false;
        }
    }

    /**
     * Data from the page script: the page's load timing (type "page") or one ajax request (type "ajax"),
     * body being its JSON text. Stored as a JS event.
     */
    public int onReceiveBiData(final String url, final String body, final String type) {
        try {
            AgentCore.addSegment(new WebAction(url, JS_EVENT_TYPE, "", url, body, type));
            return OK;
        } catch (Throwable e) {
            Utility.zlogE(TAG, "onReceiveBiData failed", e);
            return DISABLED;
        }
    }

    public String visitId() {
        return AgentConstants.currentVisitId;
    }

    public String appId() {
        return AdkSettings.applId;
    }

    public long timeStamp() {
        return Session.getSession().getCurrentTime();
    }

    public String enterAction(String actionName) {
        return keep((BaseAction) PelroVoAgent.enterAction(actionName));
    }

    public String enterAction(String actionName, String parentActionId) {
        BaseAction parent = find(parentActionId);
        return parent == null ? null : keep(parent.enterAction(actionName));
    }

    public void flushEvents() {
        PelroVoAgent.flushEvents();
    }

    public String getCookieForAction(String actionId) {
        BaseAction action = find(actionId);
        if (action == null) {
            return null;
        }
        return CookieHelper.DT_ADK_TAG_COOKIE_NAME + Constants.EQUALS + Utility.urlEncode(action.getRequestTag());
    }

    public String getRequestTag(String actionId) {
        BaseAction action = find(actionId);
        return action == null ? null : action.getRequestTag();
    }

    public int leaveAction(String actionId) {
        BaseAction action = actionId == null ? null : actions.remove(actionId);
        return action == null ? ACTION_NOT_FOUND : action.leaveAction();
    }

    /** An error of the action that is current in the app. */
    public int reportErrorInteger(String errorName, int errorCode) {
        BaseAction action = ActionTracker.getCurrent();
        return action == null ? ACTION_NOT_FOUND : action.reportError(errorName, errorCode);
    }

    public int reportErrorInteger(String errorName, int errorCode, String actionId) {
        BaseAction action = find(actionId);
        return action == null ? ACTION_NOT_FOUND : action.reportError(errorName, errorCode);
    }

    public int reportEvent(String eventName, String actionId) {
        BaseAction action = find(actionId);
        return action == null ? ACTION_NOT_FOUND : action.reportEvent(eventName);
    }

    public int reportValueDouble(String valueName, double value, String actionId) {
        BaseAction action = find(actionId);
        return action == null ? ACTION_NOT_FOUND : action.reportValue(valueName, value);
    }

    public int reportValueInteger(String valueName, int value, String actionId) {
        BaseAction action = find(actionId);
        return action == null ? ACTION_NOT_FOUND : action.reportValue(valueName, value);
    }

    public int reportValueString(String valueName, String value, String actionId) {
        BaseAction action = find(actionId);
        return action == null ? ACTION_NOT_FOUND : action.reportValue(valueName, value);
    }

    /** The agent reports no GPS position (its reports carry the geo look-up only). */
    public int setGpsLocation(double longitude, double latitude) {
        Utility.zlogD(TAG, "setGpsLocation is not reported: " + longitude + "," + latitude);
        return DISABLED;
    }

    /** Sets the dtAdkTag cookie of the action on the cookie domains (PelroVoAgent.setCookiesForDomain). */
    public int setRequestCookieForAction(String actionId) {
        BaseAction action = find(actionId);
        if (action == null) {
            return ACTION_NOT_FOUND;
        }
        CookieHelper.setAdkCookie(AdkSettings.getInstance().getContext(), action.getRequestTag());
        return OK;
    }

    /** Leaves the action and starts a new visit. */
    public int endVisit(String actionId) {
        BaseAction action = actionId == null ? null : actions.remove(actionId);
        return action == null ? ACTION_NOT_FOUND : action.endVisit();
    }

    private String keep(BaseAction action) {
        if (action == null) {
            return null;
        }
        actions.put(action.getUuid(), action);
        return action.getUuid();
    }

    private BaseAction find(String actionId) {
        return actionId == null ? null : actions.get(actionId);
    }
}
