package com.pelrovo.agent.android.ruem.util;

import android.content.Context;

import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;

/**
 * Config state behind {@code PelroVoConfig.forbidSecondInit}.
 */
public class ConfigUtil {

    public static boolean forbidSecondInit = false;

    /**
     * @return true once the agent has been initialized ({@code WebRequestHooks.initialize})
     */
    public static boolean isInitialized(Context context) {
        return WebRequestHooks.initialized.get();
    }
}
