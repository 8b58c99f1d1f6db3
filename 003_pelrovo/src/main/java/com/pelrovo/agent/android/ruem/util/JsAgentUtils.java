package com.pelrovo.agent.android.ruem.util;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The browser-side agent: a script, shipped in the agent jar beside this class (bi-agent.js), that defines
 * {@code window.miwebview()} and sends the page's load timing and ajax requests to
 * {@code window._PelroVoBridge.onReceiveBiData(url, body, type)}.
 */
public final class JsAgentUtils {
    private static final String TAG = Constants.LOG_PREFIX + JsAgentUtils.class.getSimpleName();
    private static final String AGENT_SCRIPT = "bi-agent.js";

    private static volatile String biAgent;

    private JsAgentUtils() {
    }

    /**
     * @return the script (plain JavaScript, ASCII), or an empty string when it cannot be read
     */
    public static String getBiAgent() {
        if (biAgent == null) {
            InputStream in = JsAgentUtils.class.getResourceAsStream(AGENT_SCRIPT);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buff = new byte[4096];
                int n;
                while ((n = in.read(buff)) != -1) {
                    out.write(buff, 0, n);
                }
                biAgent = out.toString(Constants.UTF8_CHARSET);
            } catch (Exception e) {
                Utility.zlogE(TAG, "cannot read " + AGENT_SCRIPT, e);
                return Constants.EMPTY_STRING;
            } finally {
                Utility.close(in);
            }
        }
        return biAgent;
    }
}
