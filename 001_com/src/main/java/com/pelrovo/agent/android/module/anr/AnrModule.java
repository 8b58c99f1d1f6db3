/*
 * Registers the ANR feature as an agent module: init fills in its metadata and publishes the
 * instance for getInstance, and start hands this module to AnrManager and starts collection only
 * when the static ANR switch is on.
 */
package com.pelrovo.agent.android.module.anr;

import com.pelrovo.agent.android.core.AgentModule;
import com.pelrovo.agent.android.core.utils.AgentSwitches;

public class AnrModule extends AgentModule {

    private static AnrModule instance = null;

    /**
     * Returns null until init has run, so callers must cope with a missing module.
     */
    public static AnrModule getInstance() {
        return instance;
    }

    @Override
    public void init() {
        id = "com.pelrovo.agent.android.module.anr.d";
        name = "AnrModule";
        author = "sample-author";
        createTime = "20150915";
        description = "Application Not Responding data";
        instance = this;
    }

    @Override
    public void start() {
        super.start();
        // super.start runs first even when the switch is off, so base-class startup always
        // happens.
        if (!enable()) {
            return;
        }
        AnrManager anrManager = AnrManager.getInstance();
        anrManager.init(this);
        anrManager.startCollector();
    }

    @Override
    public boolean enable() {
        if (AgentSwitches.SWITCH_ANR) return true;
        return false;
    }

}
