package com.pelrovo.agent.android.module.anr.common;

import android.content.Context;

/**
 * The ANR watchdog on the main thread of an app's context.
 */
public class AnrWatchDogThread extends ANRWatchDog {

    public AnrWatchDogThread(int timeoutInterval, Context context) {
        super(timeoutInterval, context.getMainLooper());
    }
}
