package com.pelrovo.agent.android.ruem.agent;

import android.content.Context;

import com.pelrovo.agent.android.ruem.agent.comm.CommConfig;
import com.pelrovo.agent.android.ruem.agent.crash.CrashCatcher;

import java.net.HttpURLConnection;
import java.security.KeyStore;

import org.apache.http.HttpRequest;

/**
 * The public facade of the agent: its start, its actions, request tagging and flushing.
 */
public final class PelroVoAgent {
    private static final String REQUEST_TAG_HEADER = "x-pelrovo-tag";

    private PelroVoAgent() {
    }

    /**
     * Starts the agent for the app {@code applicationId}, reporting to the collector at {@code agentStartupPath}.
     */
    public static void startup(Context context, String applicationId, String agentStartupPath, boolean defaultStartUp,
                               boolean allowAnyCert, KeyStore keyStore) {
        AdkSettings.applId = applicationId;
        CommConfig.trustAllCertificates = allowAnyCert;
        CommConfig.keyStore = keyStore;
        AgentCore.startup(context, agentStartupPath, defaultStartUp);
        com.pelrovo.agent.android.PelroVoAgent.start(context, agentStartupPath);
    }

    /** 2 while the agent captures, -1 otherwise. */
    public static int getCaptureStatus() {
        return AgentCore.isAgentActive() ? 2 : -1;
    }

    public static void enableCrashReporting(boolean sendCrashReports) {
        Constants.crashReportingEnabled = sendCrashReports;
        CrashCatcher.installUncaughtExceptionHandler();
    }

    /** The cookie sent with every request to the collector. */
    public static void setMonitorCookie(String cookie) {
        CommConfig.sessionCookie = cookie;
    }

    /** Adds a domain whose WebView pages get the agent's visit cookie. */
    public static void setCookiesForDomain(String domain) {
        if (CookieHelper.addCookieDomain(domain)) {
            AgentCore.writeAdkCookie();
        }
    }

    public static void flushEvents() {
        AgentCore.flushIfEnabled();
    }

    public static String getRequestTagHeader() {
        return REQUEST_TAG_HEADER;
    }

    /** A tag for a request made outside any action; null while the agent does not capture. */
    public static String getRequestTag() {
        return AgentCore.isAgentActive() ? RequestTag.create(null) : null;
    }

    public static int tagRequest(HttpRequest request) {
        String tag = getRequestTag();
        if (tag == null) {
            return -1;
        }
        request.setHeader(REQUEST_TAG_HEADER, tag);
        return 2;
    }

    public static int tagRequest(HttpURLConnection connection) {
        String tag = getRequestTag();
        if (tag == null) {
            return -1;
        }
        try {
            connection.setRequestProperty(REQUEST_TAG_HEADER, tag);
        } catch (IllegalStateException e) {
            return -1;
        }
        return 2;
    }

    /** Enters a new action; it ends when it is left (Action.leaveAction). */
    public static Action enterAction(String name) {
        BaseAction action = new BaseAction(name, "");
        action.start();
        return action;
    }
}
