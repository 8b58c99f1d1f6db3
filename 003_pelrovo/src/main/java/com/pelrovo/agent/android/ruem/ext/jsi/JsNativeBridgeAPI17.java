/*
 * Exposes the methods of JsNativeBridge to JavaScript running in a WebView. Each override adds
 * @JavascriptInterface and passes its arguments unchanged to the superclass, then returns the
 * superclass result. From Android API 17, a WebView lets page scripts call only methods that carry
 * that annotation, so any superclass method not overridden here stays hidden from JavaScript. All
 * behaviour, state and return codes live in the superclass.
 */
package com.pelrovo.agent.android.ruem.ext.jsi;

import android.webkit.JavascriptInterface;

import com.pelrovo.agent.android.ruem.agent.JsNativeBridge;

public class JsNativeBridgeAPI17 extends JsNativeBridge {

    @JavascriptInterface
    @Override
    public int onReceiveBiData(final String url, final String body, final String type) {
        return super.onReceiveBiData(url, body, type);
    }

    @JavascriptInterface
    @Override
    public String visitId() {
        return super.visitId();
    }

    @JavascriptInterface
    @Override
    public String appId() {
        return super.appId();
    }

    @JavascriptInterface
    @Override
    public long timeStamp() {
        return super.timeStamp();
    }

    /**
     * Two overloads share this name, and the WebView bridge picks between them by how many
     * arguments the script passes: the action name alone, or the name plus a parent action id.
     */
    @JavascriptInterface
    @Override
    public String enterAction(String actionName) {
        return super.enterAction(actionName);
    }

    @JavascriptInterface
    @Override
    public String enterAction(String actionName, String parentActionId) {
        return super.enterAction(actionName, parentActionId);
    }

    @JavascriptInterface
    @Override
    public void flushEvents() {
        super.flushEvents();
    }

    @JavascriptInterface
    @Override
    public String getCookieForAction(String actionId) {
        return super.getCookieForAction(actionId);
    }

    @JavascriptInterface
    @Override
    public String getRequestTag(String actionId) {
        return super.getRequestTag(actionId);
    }

    @JavascriptInterface
    @Override
    public int leaveAction(String actionId) {
        return super.leaveAction(actionId);
    }

    @JavascriptInterface
    @Override
    public int reportErrorInteger(String errorName, int errorCode) {
        return super.reportErrorInteger(errorName, errorCode);
    }

    /**
     * Like enterAction, this name is overloaded by argument count, so a script call that also
     * passes an action id reaches this version rather than the two-argument one.
     */
    @JavascriptInterface
    @Override
    public int reportErrorInteger(String errorName, int errorCode, String actionId) {
        return super.reportErrorInteger(errorName, errorCode, actionId);
    }

    @JavascriptInterface
    @Override
    public int reportEvent(String eventName, String actionId) {
        return super.reportEvent(eventName, actionId);
    }

    @JavascriptInterface
    @Override
    public int reportValueDouble(String valueName, double value, String actionId) {
        return super.reportValueDouble(valueName, value, actionId);
    }

    @JavascriptInterface
    @Override
    public int reportValueInteger(String valueName, int value, String actionId) {
        return super.reportValueInteger(valueName, value, actionId);
    }

    @JavascriptInterface
    @Override
    public int reportValueString(String valueName, String value, String actionId) {
        return super.reportValueString(valueName, value, actionId);
    }

    /**
     * Arguments arrive longitude first, then latitude; a script that passes them in the usual
     * latitude-first order swaps them without any error being raised.
     */
    @JavascriptInterface
    @Override
    public int setGpsLocation(double longitude, double latitude) {
        return super.setGpsLocation(longitude, latitude);
    }

    @JavascriptInterface
    @Override
    public int setRequestCookieForAction(String actionId) {
        return super.setRequestCookieForAction(actionId);
    }

    @JavascriptInterface
    @Override
    public int endVisit(String actionId) {
        return super.endVisit(actionId);
    }


}
