package com.pelrovo.agent.android.ruem.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions that are open: registered when they start, dropped when they end, all closed when the app goes to the
 * background or its lifecycle is reset.
 */
public final class ActionRegistry {
    private static final List<BaseAction> openActions = new ArrayList<BaseAction>();

    private ActionRegistry() {
    }

    public static void register(BaseAction action) {
        synchronized (openActions) {
            openActions.add(action);
        }
    }

    static void unregister(BaseAction action) {
        synchronized (openActions) {
            openActions.remove(action);
        }
    }

    public static void closeAll() {
        List<BaseAction> open;
        synchronized (openActions) {
            open = new ArrayList<BaseAction>(openActions);
        }
        for (BaseAction action : open) {
            action.finish();
        }
    }
}
