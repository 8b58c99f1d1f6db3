package com.pelrovo.agent.android.ruem.app;

import android.os.Bundle;

/**
 * Same forwarding as the plain Activity base, for AliasActivity subclasses. The monitor runs
 * before each super call, and nothing is reported without a monitor.
 */
public abstract class AliasActivity extends android.app.AliasActivity {
    public AliasActivity() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            // Called before super.onCreate so the activity action starts before the platform setup
            // is timed.
            AgentRuntime.getInstance().getLifecycleMonitor().onActivityCreate(this, savedInstanceState);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            AgentRuntime.getInstance().getLifecycleMonitor().onActivityPostCreate(this, savedInstanceState);
        }

        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            AgentRuntime.getInstance().getLifecycleMonitor().onActivityRestart(this);
        }

        super.onRestart();
    }

    @Override
    protected void onStart() {
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            AgentRuntime.getInstance().getLifecycleMonitor().onActivityStart(this);
        }

        super.onStart();
    }

    @Override
    protected void onResume() {
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            AgentRuntime.getInstance().getLifecycleMonitor().onActivityResume(this);
        }

        super.onResume();
    }

    @Override
    protected void onPostResume() {
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            AgentRuntime.getInstance().getLifecycleMonitor().onActivityPostResume(this);
        }

        super.onPostResume();
    }

    @Override
    protected void onPause() {
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            AgentRuntime.getInstance().getLifecycleMonitor().onActivityPause(this);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            AgentRuntime.getInstance().getLifecycleMonitor().onActivityStop(this);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The monitor only logs destroy. The activity action ended at post-resume.
        if (AgentRuntime.getInstance().hasLifecycleMonitor()) {
            AgentRuntime.getInstance().getLifecycleMonitor().onActivityDestroy(this);
        }

        super.onDestroy();
    }
}
