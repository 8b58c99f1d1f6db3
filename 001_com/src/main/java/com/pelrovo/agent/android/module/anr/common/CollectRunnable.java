package com.pelrovo.agent.android.module.anr.common;

/**
 * Arms the ANR watchdog of an AnrLogic, on the ANR thread.
 */
class CollectRunnable implements Runnable {

    private final AnrLogic logic;

    CollectRunnable(AnrLogic logic) {
        this.logic = logic;
    }

    @Override
    public void run() {
        AnrLogic.callStartWatchDog(logic);
    }
}
