/*
 * Callback contract for being told that a BaseAction has been left.
 */
package com.pelrovo.agent.android.ruem.agent.intf;

import com.pelrovo.agent.android.ruem.agent.BaseAction;

public interface ActionListener {
    void onLeaveAction(BaseAction action);
}
