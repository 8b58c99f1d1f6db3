package com.pelrovo.agent.android.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.utils.AgentSwitches;
import com.pelrovo.agent.android.core.utils.AgentUtils;
import com.pelrovo.agent.android.core.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's harvest config reply applied to the switches, kept in prefs and restored. */
@RunWith(RobolectricTestRunner.class)
public class AgentConfigManagerTest {

    private Application app;

    private static String reply(String token, boolean anr, boolean close) {
        return "{\"data_token\":\"" + token + "\",\"close\":" + close + ",\"nonce\":" + System.nanoTime()
                + ",\"settings\":{\"switch.anr\":" + anr + ",\"switch.crash\":true,\"switch.webview\":true}}";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PelroVoAgent.start(app, "http://127.0.0.1:1");
    }

    @After
    public void tearDown() {
        AgentConfigManager.getInstance().clear();
        PelroVoAgent.disableAgent = false;
        AgentSwitches.SWITCH_ANR = true;
        AgentSwitches.SWITCH_CRASH = true;
        AgentSwitches.SWITCH_WEBVIEW = false;
    }

    @Test
    public void replyIsAppliedKeptSkippedWhenRepeatedAndRestoredAfterRestart() {
        String reply = reply("[11,22]", false, false);
        assertTrue(AgentConfigManager.getInstance().parseHarvestConfiguration(reply));
        assertFalse(AgentSwitches.SWITCH_ANR);
        assertTrue(AgentSwitches.SWITCH_WEBVIEW);
        assertEquals(reply, PreferenceStore.getString(app, AgentUtils.getPreferenceFileName(app.getPackageName()),
                AgentConfigManager.CONFIGURE_SAVE_STATE_KEY, ""));

        AgentSwitches.SWITCH_ANR = true;
        assertFalse("the same reply within 30 minutes is skipped",
                AgentConfigManager.getInstance().parseHarvestConfiguration(reply));
        assertTrue(AgentSwitches.SWITCH_ANR);

        // a new process: a fresh manager reads the kept reply
        assertTrue(new AgentConfigManager(app).getHarvestConfiguration().getDataToken().isValid());
        assertFalse(AgentSwitches.SWITCH_ANR);
    }

    @Test
    public void invalidTokenIsNotAppliedAndCloseDisablesAll() {
        assertFalse(AgentConfigManager.getInstance().parseHarvestConfiguration(reply("[0,0]", false, false)));
        assertTrue(AgentSwitches.SWITCH_ANR);
        assertFalse(AgentSwitches.SWITCH_WEBVIEW);

        assertTrue(AgentConfigManager.getInstance().parseHarvestConfiguration(reply("[3,4]", true, true)));
        assertTrue(PelroVoAgent.disableAgent);
        assertFalse(AgentSwitches.SWITCH_ANR);
        assertFalse(AgentSwitches.SWITCH_CRASH);
    }
}
