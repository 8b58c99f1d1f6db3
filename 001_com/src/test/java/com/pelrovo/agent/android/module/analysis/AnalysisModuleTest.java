package com.pelrovo.agent.android.module.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.pelrovo.agent.android.PelroVoAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

/** A pause and a resume after the session timeout end the session; a short pause keeps it. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisModuleTest {

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }

    private static String sessionId() {
        synchronized (AnalysisModule.cacheAnalysisLock) {
            return AnalysisModule.getCacheAnalysis() == null ? null : AnalysisModule.getCacheAnalysis().getUuid();
        }
    }

    private static void pause(ActivityController<Activity> activity) throws Exception {
        AnalysisModule.setPauseTime(0);
        activity.pause();
        await(() -> AnalysisModule.getPauseTime() != 0);
    }

    @Test
    public void sessionEndsAfterTimeoutOnly() throws Exception {
        PelroVoAgent.start(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await(() -> AnalysisPreferences.getSessionId().equals(sessionId()));
        String first = sessionId();
        final int stored = AnalysisStore.getInstance().getAll().size();

        pause(activity);
        activity.resume();
        pause(activity);
        AnalysisModule.setPauseTime(System.currentTimeMillis() - AnalysisResumeTask.SESSION_TIMEOUT_MS - 1000);
        activity.resume();
        await(() -> AnalysisStore.getInstance().getAll().size() > stored);

        List<AnalysisBean> sessions = AnalysisStore.getInstance().getAll();
        assertEquals("one session ended, the short pause kept it", stored + 1, sessions.size());
        AnalysisBean ended = sessions.get(stored);
        assertEquals(first, ended.getUuid());
        assertEquals(2, ended.getEvents().size());
        assertEquals("startup", ended.getEvents().get(0).getType());
        assertEquals("ending", ended.getEvents().get(1).getType());
        await(() -> !first.equals(sessionId()));
        assertNotEquals(first, sessionId());
    }
}
