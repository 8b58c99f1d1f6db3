/*
 * Receives app foreground and background transitions from AppStateMonitor.
 */
package com.pelrovo.agent.android.ruem.agent.intf;

public interface AppStateListener {
    void onForeground();
    void onBackground();
}
