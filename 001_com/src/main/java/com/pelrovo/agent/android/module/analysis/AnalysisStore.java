package com.pelrovo.agent.android.module.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the finished sessions until they are harvested.
 */
public class AnalysisStore {

    private static final AnalysisStore instance = new AnalysisStore();

    private final List<AnalysisBean> sessions = new ArrayList<AnalysisBean>();

    public static AnalysisStore getInstance() {
        return instance;
    }

    public synchronized void add(AnalysisBean session) {
        sessions.add(session);
    }

    public synchronized List<AnalysisBean> getAll() {
        return new ArrayList<AnalysisBean>(sessions);
    }
}
