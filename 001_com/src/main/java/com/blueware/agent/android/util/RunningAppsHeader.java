package com.blueware.agent.android.util;

import java.util.ArrayList;

/**
 * The header row of the running-apps table of SystemMonitor.getFormatedRunningApps: its column names.
 */
class RunningAppsHeader extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    RunningAppsHeader() {
        add("processId");
        add("processName");
        add("pkgNameStr");
        add("processMemSize");
        add("cpu");
    }
}
