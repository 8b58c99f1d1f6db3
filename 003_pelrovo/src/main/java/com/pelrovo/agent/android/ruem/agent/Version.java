package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.build.BuildInfo;

/**
 * The agent's version, from {@link BuildInfo#VERSION}: "major.minor.patch" and the build number after it.
 */
public final class Version {

    private Version() {
    }

    public static String getVersion() {
        return BuildInfo.VERSION.substring(0, BuildInfo.VERSION.lastIndexOf('.'));
    }

    public static String getBuildNumber() {
        return BuildInfo.VERSION.substring(BuildInfo.VERSION.lastIndexOf('.') + 1);
    }
}
