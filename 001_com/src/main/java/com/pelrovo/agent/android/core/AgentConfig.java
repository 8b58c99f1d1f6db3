package com.pelrovo.agent.android.core;

import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;

/**
 * The app's token: the app key the agent reports with (PelroVoConfig.setAppKey or the property pelroVoAppKey).
 */
public class AgentConfig {

    public static String getDefaultToken() {
        return WebRequestHooks.appKey;
    }
}
