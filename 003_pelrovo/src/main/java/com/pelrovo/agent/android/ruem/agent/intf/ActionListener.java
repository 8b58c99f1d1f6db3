package com.pelrovo.agent.android.ruem.agent.intf;

import com.pelrovo.agent.android.ruem.agent.Action2;

public interface ActionListener {
    void onLeaveAction(Action2 action);
}
