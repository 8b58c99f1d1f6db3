package com.pelrovo.agent.android.module.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.Process;

import com.pelrovo.agent.android.PelroVoAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;
import java.util.List;

/**
 * J31: with the ANR switch on, a main looper that does not run its messages gives one AnrBean for the ANR report.
 * The ruem agent is not started here, so the report is not sent and the ANR waits in the manager's cache.
 * (The module's one watchdog keeps the context of its first start: this relies on one JVM per test class.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnrModuleTest.ShadowAnrActivityManager.class)
public class AnrModuleTest {

    /** The system's error state of this process once it has raised an ANR. */
    @Implements(ActivityManager.class)
    public static class ShadowAnrActivityManager extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
            info.pid = Process.myPid();
            info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
            info.shortMsg = "ANR in com.pelrovo.agent.test";
            info.tag = "com.pelrovo.agent.test/.MainActivity";
            info.longMsg = "Input dispatching timed out";
            return Collections.singletonList(info);
        }
    }

    @Test
    public void blockedMainLooperGivesOneAnr() throws Exception {
        PelroVoAgent.start(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1");
        // the test thread is the main looper's thread and does not idle it: the watchdog's tick never runs
        List<AnrBean> pending = AnrManager.getInstance().dataCache.getDataList();
        for (int i = 0; i < 100 && pending.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, pending.size());
        JSONObject anr = pending.get(0).toJson();
        assertEquals("ANR in com.pelrovo.agent.test", anr.getString("description"));
        assertEquals("com.pelrovo.agent.test/.MainActivity", anr.getString("occurLocation"));
        assertTrue(anr.getString("otherThreads").contains("#Thread"));
    }
}
