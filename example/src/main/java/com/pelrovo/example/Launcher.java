package com.pelrovo.example;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.database.Cursor;

import com.pelrovo.agent.android.ruem.agent.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric, which is the host here: starts the app and its activity, taps the button,
 * sends the app to the background so that the agent uploads its events, waits until they are sent, and exits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Launcher.HostedApp.class)
public class Launcher {

    /** Android grants the manifest's normal permissions when it installs the app; here the launcher does. */
    public static class HostedApp extends ExampleApp {
        @Override
        public void onCreate() {
            Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE);
            super.onCreate();
        }
    }

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> page = Robolectric.buildActivity(ExampleActivity.class).setup();
        page.get().button.performClick();
        Thread.sleep(1000);
        page.pause().stop();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        for (int i = 0; i < 100 && storedEvents() > 0; i++) {
            Thread.sleep(200);
        }
        System.out.println("events left unsent: " + storedEvents());
    }

    private static int storedEvents() {
        Cursor cursor = DatabaseManager.getExistingInstance().fetchEvents();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
