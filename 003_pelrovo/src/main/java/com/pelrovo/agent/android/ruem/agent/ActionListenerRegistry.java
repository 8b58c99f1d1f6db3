package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.intf.ActionListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners told of each action that is left.
 */
public final class ActionListenerRegistry {
    private static final CopyOnWriteArrayList<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();

    private ActionListenerRegistry() {
    }

    public static void register(ActionListener listener) {
        listeners.addIfAbsent(listener);
    }

    static void notifyLeave(BaseAction action) {
        for (ActionListener listener : listeners) {
            listener.onLeaveAction(action);
        }
    }
}
