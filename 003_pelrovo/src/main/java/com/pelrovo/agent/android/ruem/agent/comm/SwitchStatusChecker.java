package com.pelrovo.agent.android.ruem.agent.comm;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the collector whether the agent runs for this app: GET {@code <agentPath>/mi/dc/v3/switch/status} with the app
 * key, answered {@code {"switch":true|false}}. Without an answer the agent runs as the defaultStartUp property says.
 */
public class SwitchStatusChecker {
    private static final String TAG = Constants.LOG_PREFIX + SwitchStatusChecker.class.getSimpleName();
    private static final SwitchStatusChecker INSTANCE = new SwitchStatusChecker();

    public static SwitchStatusChecker getInstance() {
        return INSTANCE;
    }

    public boolean isSwitchOn(String agentPath, boolean defaultStartUp) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(agentPath + CommConfig.switchStatusPath).openConnection();
            connection.setRequestProperty("appkey", WebRequestHooks.appKey);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return defaultStartUp;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8")).optBoolean("switch", defaultStartUp);
        } catch (Exception e) {
            Utility.zlogD(TAG, "switch status unknown: " + e.getMessage());
            return defaultStartUp;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
