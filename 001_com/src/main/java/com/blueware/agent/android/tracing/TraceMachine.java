package com.blueware.agent.android.tracing;

import java.util.ArrayList;
import java.util.List;

/**
 * The trail of activities the user went through, sent with a crash and cleared once a crash is sent.
 */
public class TraceMachine {

    private static final int MAX_HISTORY = 50;

    private static final List<String> activityHistory = new ArrayList<String>();

    public static synchronized void enterActivity(String name) {
        if (activityHistory.size() >= MAX_HISTORY) {
            activityHistory.remove(0);
        }
        activityHistory.add(name);
    }

    public static synchronized List<String> getActivityHistory() {
        return new ArrayList<String>(activityHistory);
    }

    public static synchronized void clearActivityHistory() {
        activityHistory.clear();
    }
}
