package com.pelrovo.agent.android.ruem.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions that are open: registered when they start, dropped when they end, all closed when the app goes to the
 * background or its lifecycle is reset.
 */
public final class ActionRegistry {
    private static final List<Action2> openActions = new ArrayList<Action2>();

    private ActionRegistry() {
    }

    public static void register(Action2 action) {
        synchronized (openActions) {
            openActions.add(action);
        }
    }

    static void unregister(Action2 action) {
        synchronized (openActions) {
            openActions.remove(action);
        }
    }

    public static void closeAll() {
        List<Action2> open;
        synchronized (openActions) {
            open = new ArrayList<Action2>(openActions);
        }
        for (Action2 action : open) {
            action.finish();
        }
    }
}
