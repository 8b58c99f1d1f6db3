package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.TestApp;
import com.pelrovo.agent.android.ruem.util.AgentConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import collector.Collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start through the app's Application, the settings, the time sync and the reports per visit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AgentStartTest {

    @Test
    public void startFetchesSettingsSyncsTimeAndSendsOneReportPerVisit() throws Exception {
        Collector collector = TestApp.collector;
        assertNotNull(collector.await("/mi/dc/v3/agent/settings", 0, 10000));
        Collector.Received sync = collector.await("/oneMonitor", 0, 10000);
        assertEquals("type=mts", sync.query);

        String firstVisit = AgentConstants.currentVisitId;
        PelroVoAgent.enterAction("first visit").leaveAction();
        JSONObject report = TestApp.awaitReport("actions", "actionName", "first visit");
        assertEquals(firstVisit, report.getString("visitID"));
        for (Collector.Received r : collector.received()) {
            if (r.method.equals("POST")) {
                assertEquals(TestApp.APP_KEY, r.appKey);
            }
        }

        AgentCore.newVisit();
        assertNotEquals(firstVisit, AgentConstants.currentVisitId);
        PelroVoAgent.enterAction("second visit").leaveAction();
        report = TestApp.awaitReport("actions", "actionName", "second visit");
        assertEquals(AgentConstants.currentVisitId, report.getString("visitID"));
        assertTrue(TestApp.find(report, "actions", "actionName", "first visit") == null);
    }
}
