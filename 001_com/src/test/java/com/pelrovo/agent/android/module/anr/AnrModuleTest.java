package com.pelrovo.agent.android.module.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrovo.agent.android.ruem.TestApp;
import com.pelrovo.agent.android.ruem.agent.anr.AnrReportTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import collector.Collector;

/**
 * With the ANR switch on, a main looper that does not run its messages gives one AnrBean, sent to the collector
 * through the agent's ANR report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = AnrReportTest.ShadowAnrActivityManager.class)
public class AnrModuleTest {

    @Test
    public void blockedMainLooperGivesOneAnrSentToTheCollector() throws Exception {
        // the test thread is the main looper's and does not idle it: the watchdog's tick never runs
        for (int i = 0; i < 200; i++) {
            for (Collector.Received r : TestApp.collector.received()) {
                // the ruem agent reports the same ANR too; the module's report has the storage sizes
                if (r.path.equals("/mi/dc/v3/anr/report") && r.body.contains("sdcardTotal")) {
                    JSONArray anrs = new JSONObject(r.body).getJSONArray("anrs");
                    assertEquals(1, anrs.length());
                    assertEquals("ANR in com.pelrovo.agent.test", anrs.getJSONObject(0).getString("description"));
                    assertTrue(anrs.getJSONObject(0).getString("otherThreads").contains("#Thread"));
                    // the collector may list the report before the module has its answer and empties its cache
                    for (int j = 0; j < 50 && !AnrManager.getInstance().dataCache.getDataList().isEmpty(); j++) {
                        Thread.sleep(100);
                    }
                    assertTrue(AnrManager.getInstance().dataCache.getDataList().isEmpty());
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("no ANR report of the ANR module");
    }
}
