package com.blueware.agent.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.pelrovo.agent.android.PelroVoAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/** SystemMonitor answers on a Robolectric device. */
@RunWith(RobolectricTestRunner.class)
public class SystemMonitorTest {

    @After
    public void tearDown() {
        PelroVoAgent.contextConfig = null;
    }

    @Test
    public void memoryRunningAppsCommonInfoAndContextConfig() {
        Application app = RuntimeEnvironment.getApplication();
        PelroVoAgent.start(app, "http://127.0.0.1:1");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        assertEquals("512.0", SystemMonitor.collectMemInfo().get("sysMemAvail"));

        assertEquals("[[\"processId\",\"processName\",\"pkgNameStr\",\"processMemSize\",\"cpu\"],"
                        + "[\"-1\",\"no_permissions\",\"no_permissions,android.permission.GET_TASKS required !\",\"0\",\"0\"]]",
                SystemMonitor.getFormatedRunningApps().toString());

        Map<? extends String, ? extends String> info = SystemMonitor.getExtraCommonInfomation();
        assertEquals("0", info.get("rooted"));
        assertTrue(info.get("resolution").matches("\\d+x\\d+"));

        PelroVoAgent.contextConfig = Collections.singletonMap("shop", "42");
        assertEquals("[[[\"shop\",\"42\"]]]", SystemMonitor.getOther().toString());
    }
}
