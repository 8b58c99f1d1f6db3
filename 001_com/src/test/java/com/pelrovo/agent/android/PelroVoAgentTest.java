package com.pelrovo.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.blueware.agent.android.PerformanceConfiguration;
import com.blueware.agent.android.crashes.CrashReporter;
import com.blueware.agent.android.tracing.TraceMachine;
import com.pelrovo.agent.android.module.analysis.AnalysisModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One start sets the 001 line going: context, collector address, crash handler, modules, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class PelroVoAgentTest {

    @Test
    public void startSetsTheLineGoing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PelroVoAgent.start(app, "http://127.0.0.1:8090");
        assertSame(app, PelroVoAgent.getContext());
        assertFalse(PerformanceConfiguration.getInstance().getUseSSL());
        assertEquals("127.0.0.1:8090", PerformanceConfiguration.getInstance().getCrashHost());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);

        TraceMachine.clearActivityHistory();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("[android.app.Activity]", TraceMachine.getActivityHistory().toString());
        for (int i = 0; i < 50 && AnalysisModule.getCacheAnalysis() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("startup", AnalysisModule.getCacheAnalysis().getEvents().get(0).getType());
    }
}
