/*
 * Runnable that takes every crash the reporter's store returns from fetchAll and passes each, with
 * the flag false, to CrashReporter.reportCrash on the running thread.
 */
package com.blueware.agent.android.crashes;

import com.blueware.agent.android.harvest.Crash;

class CrashBatchSender implements Runnable {
    final CrashReporter reporter;

    CrashBatchSender(CrashReporter self) {
        reporter = self;
    }

    @Override
    public void run() {
        for (Crash crash : CrashReporter.getCrashStore(reporter).fetchAll()) {
            CrashReporter.reportCrash(reporter, crash, false);
        }
    }
}
