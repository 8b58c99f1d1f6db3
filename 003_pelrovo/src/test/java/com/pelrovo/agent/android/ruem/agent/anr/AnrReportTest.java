package com.pelrovo.agent.android.ruem.agent.anr;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.Process;

import com.pelrovo.agent.android.ruem.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import collector.Collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A main looper blocked past the watchdog's timeout is reported once, a second, different ANR too, and an ANR
 * left in the cache is sent and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = AnrReportTest.ShadowAnrActivityManager.class)
public class AnrReportTest {
    private static final String ANR = "/mi/dc/v3/anr/report";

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
    public void blockedMainLooperIsReportedOncePerAnr() throws Exception {
        Collector collector = TestApp.collector;
        assertNotNull(collector.await("/mi/dc/v3/agent/settings", 0, 10000));
        shadowOf(Looper.getMainLooper()).idle();
        // as on Android, the looper's thread is the one named "main" (AnrLogic keeps its stack apart)
        Thread jvmMain = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            jvmMain = "main".equals(t.getName()) ? t : jvmMain;
        }
        String name = Thread.currentThread().getName();
        jvmMain.setName("jvm-main");
        Thread.currentThread().setName("main");
        try {
            // the test thread is the main looper's: while it blocks, the watchdog's ticks do not run
            blockInFirstPlace();
            List<JSONObject> anrs = reported(collector, 1, 0);
            assertEquals("the same ANR was sent again", 1, anrs.size());
            assertTrue(anrs.get(0).getString("stackTrace").contains("blockInFirstPlace"));

            shadowOf(Looper.getMainLooper()).idle();
            anrs = blockInSecondPlace(collector);
            assertEquals(2, anrs.size());
            assertTrue(anrs.get(1).getString("stackTrace").contains("blockInSecondPlace"));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.currentThread().setName(name);
            jvmMain.setName("main");
        }

        AnrDbHelper cache = new AnrDbHelper(RuntimeEnvironment.getApplication());
        ContentValues row = new ContentValues();
        row.put("anrTime", 1L);
        row.put("info", "{\"agent\":{},\"description\":\"left by an earlier run\"}");
        cache.getWritableDatabase().insert("anrInfo", null, row);
        cache.processCachedAnrs();
        // the watchdog may report a third ANR meanwhile (the looper is not idled here): look the cached one up by name
        assertNotNull(reportedWith(collector, "left by an earlier run", 5000));
        assertEquals(0, DatabaseUtils.queryNumEntries(cache.getReadableDatabase(), "anrInfo", "info like ?",
                new String[] {"%left by an earlier run%"}));
    }

    /** Long enough for the ANR to be reported and for a later watchdog to find the same ANR. */
    private static void blockInFirstPlace() throws InterruptedException {
        Thread.sleep(16000);
    }

    private static List<JSONObject> blockInSecondPlace(Collector collector) throws Exception {
        return reported(collector, 2, 15000);
    }

    /** The reported ANR with this description, once it has come or the time is up. */
    private static JSONObject reportedWith(Collector collector, String description, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (JSONObject anr : reported(collector, 0, 0)) {
                if (description.equals(anr.optString("description"))) {
                    return anr;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            Thread.sleep(100);
        }
    }

    /** The ANRs the ruem agent reported, once there are {@code n} or the time is up (001's ANR module posts there too). */
    private static List<JSONObject> reported(Collector collector, int n, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<JSONObject> anrs = new ArrayList<JSONObject>();
            for (Collector.Received r : collector.received()) {
                JSONObject anr = r.path.equals(ANR) ? new JSONObject(r.body).getJSONArray("anrs").getJSONObject(0) : null;
                if (anr != null && anr.has("agent")) {
                    anrs.add(anr);
                }
            }
            if (anrs.size() >= n || System.currentTimeMillis() > end) {
                return anrs;
            }
            Thread.sleep(100);
        }
    }
}
