package com.pelrovo.agent.android.module.anr.common;

import android.os.FileObserver;

import com.pelrovo.agent.android.module.anr.AnrBean;

/**
 * Watches /data/anr/: when the system has written a traces file, collects the app's ANR, takes the main stack
 * from the file and saves the ANR unless it was already seen.
 */
class AnrFileObserver extends FileObserver {

    private final AnrLogic logic;

    AnrFileObserver(AnrLogic logic, String path, int mask) {
        super(path, mask);
        this.logic = logic;
    }

    @Override
    public void onEvent(int event, String file) {
        if (file == null || !file.contains("trace")) {
            return;
        }
        AnrBean anrBean = logic.collectAnr();
        if (anrBean == null || !anrBean.isFieldValidate()) {
            return;
        }
        AnrLogic.callReadAnrTraceFile(logic, file, anrBean);
        if (!AnrLogic.callIsDuplicate(logic, anrBean)) {
            AnrLogic.setLastBean(logic, anrBean);
            AnrLogic.callSaveAnrData(logic, anrBean);
        }
    }
}
