package com.pelrovo.agent.android.ruem.agent;

import android.Manifest;
import android.app.Application;

import com.pelrovo.agent.android.ruem.callback.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Without an app key (neither PelroVoConfig.setAppKey nor pelroVoAppKey) the start is refused. */
@RunWith(RobolectricTestRunner.class)
public class MissingAppKeyTest {

    @Test
    public void startWithoutAppKeyIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            Callback.onCreate(app);
            fail("started without an app key");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("app key"));
        }
        assertEquals(-1, PelroVoAgent.getCaptureStatus());
    }
}
