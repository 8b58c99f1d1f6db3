package com.blueware.agent.android.util;

import com.google.gson.reflect.TypeToken;

/** The Gson type of {@link RunningAppsHeader}. */
class RunningAppsHeaderType extends TypeToken<RunningAppsHeader> {
}
