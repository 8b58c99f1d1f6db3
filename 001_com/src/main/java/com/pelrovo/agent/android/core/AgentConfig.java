package com.pelrovo.agent.android.core;

import android.content.Context;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.module.health.HealthReporter;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's token: the app key the agent reads from assets/PelroVoAgent.properties (pelroVoAppKey).
 */
public class AgentConfig {

    private static String defaultToken;

    public static synchronized String getDefaultToken() {
        Context context = PelroVoAgent.getContext();
        if (defaultToken == null && context != null) {
            InputStream in = null;
            try {
                in = context.getAssets().open("PelroVoAgent.properties");
                Properties properties = new Properties();
                properties.load(in);
                String key = properties.getProperty("pelroVoAppKey");
                defaultToken = key == null ? null : key.trim();
            } catch (Exception e) {
                HealthReporter.error(e, "getDefaultToken");
            } finally {
                com.blueware.agent.android.util.RandomProvider.close(in);
            }
        }
        return defaultToken;
    }
}
