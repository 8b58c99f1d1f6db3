package com.pelrovo.agent.android.ruem.agent.crash;

import android.database.Cursor;

import com.pelrovo.agent.android.PelroVoConfig;
import com.pelrovo.agent.android.ruem.TestApp;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.PelroVoAgent;
import com.pelrovo.agent.android.ruem.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import collector.Collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Crashes, and the crashes an app reports itself, reach the collector's crash report with the user's steps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CrashReportTest {
    private static final String CRASH = "/mi/dc/v3/crash/report";

    public static class PageActivity extends Activity {
    }

    @Test
    public void uncaughtExceptionIsReportedAndStillReachesTheAppsHandler() throws Exception {
        Collector collector = TestApp.collector;
        assertNotNull(collector.await("/mi/dc/v3/agent/settings", 0, 10000));
        final List<Throwable> appHandled = new ArrayList<Throwable>();
        PelroVoConfig.setPelroVoUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                appHandled.add(e);
            }
        });

        Robolectric.buildActivity(PageActivity.class).setup();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("worker crashed");
            }
        }, "worker");
        worker.start();
        worker.join();

        assertEquals(1, appHandled.size());
        Collector.Received crash = collector.await(CRASH, 0, 10000);
        JSONObject data = crashData(crash);
        assertEquals("PageActivity onActivityCreate",
                new JSONObject(crash.body).getJSONArray("uiTrace").getJSONObject(0).getString("name"));
        assertEquals(IllegalStateException.class.getName(), data.getJSONObject("exception").getString("name"));
        assertEquals("worker crashed", data.getJSONObject("exception").getString("cause"));
        JSONObject crashed = data.getJSONArray("threads").getJSONObject(0);
        assertEquals("worker", crashed.getString("name"));
        assertTrue(crashed.getString("stack"), crashed.getString("stack").contains("CrashReportTest$2.run"));

        PelroVoConfig.sendCrashData(Thread.currentThread(), new IllegalArgumentException("reported by the app"));
        data = crashData(collector.await(CRASH, 1, 10000));
        assertEquals("reported by the app", data.getJSONObject("exception").getString("cause"));
        assertEquals(1, appHandled.size());

        // a crash stored while the collector cannot be reached stays stored until the collector takes it
        assertEquals(0, storedCrashes());
        int port = collector.getPort();
        collector.stop();
        PelroVoConfig.sendCrashData(Thread.currentThread(), new IllegalStateException("collector down"));
        assertEquals(1, storedCrashes());
        Collector restarted = Collector.start(port, null);
        try {
            assertEquals(0, storedCrashes());
            data = crashData(restarted.await(CRASH, 0, 10000));
            assertEquals("collector down", data.getJSONObject("exception").getString("cause"));
        } finally {
            restarted.stop();
        }
    }

    /** The crash rows in the event store, once there are none or after 10 s of sends. */
    private static int storedCrashes() throws InterruptedException {
        int count = -1;
        for (int i = 0; i < 40 && count != 0; i++) {
            PelroVoAgent.flushEvents();
            Thread.sleep(250);
            Cursor rows = AgentCore.database.fetchEvents();
            for (count = 0; !rows.isAfterLast(); rows.moveToNext()) { // read from its first row
                count += rows.getInt(rows.getColumnIndexOrThrow("EvType")) == 50 ? 1 : 0;
            }
            rows.close();
        }
        return count;
    }

    private static JSONObject crashData(Collector.Received crash) throws Exception {
        assertNotNull("no crash report", crash);
        return new JSONObject(crash.body).getJSONObject("data");
    }
}
