package com.pelrovo.agent.android.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.pelrovo.agent.android.PelroVoAgent;

import com.pelrovo.agent.android.PelroVoConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** DeviceInfo, PreferenceStore and DialogUtils on a Robolectric device. */
@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PelroVoConfig.setAppKey("test-app-key");
        PelroVoAgent.start(app, "http://127.0.0.1:1");
    }

    @After
    public void tearDown() {
        PelroVoAgent.DEBUG = false;
    }

    @Test
    public void deviceInfoAndPreferencesAnswer() {
        assertEquals("AgentTest", DeviceInfo.getAppName(app));
        assertEquals("test-app-key", DeviceInfo.collectToken(app));
        String uuid = DeviceInfo.collectUuid();
        assertEquals(36, uuid.length());
        assertEquals("the uuid is kept", uuid, DeviceInfo.collectUuid());
        assertEquals("", DeviceInfo.collectImei(app));
        assertEquals("0", DeviceInfo.collectMnc(app));
        assertEquals("normal", DeviceInfo.collectSize(app));

        assertFalse(PreferenceStore.isExists(app, "f", "k"));
        assertTrue(PreferenceStore.putLong(app, "f", "k", 7L));
        assertEquals(7L, PreferenceStore.getLong(app, "f", "k", 0L));
        PreferenceStore.remove(app, "f", "k");
        assertEquals(3, PreferenceStore.getInt(app, "f", "k", 3));
    }

    @Test
    public void dialogShownOnlyInDebug() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogUtils.showDialog(activity, "no tip");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PelroVoAgent.DEBUG = true;
        DialogUtils.showDialog(activity, "tip one");
        DialogUtils.showDialog(app, "tip two");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("tip one"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("tip two"));
    }
}
