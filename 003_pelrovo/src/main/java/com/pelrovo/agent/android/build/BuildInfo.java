/*
 * Holds the agent version string as a compile-time constant.
 */
package com.pelrovo.agent.android.build;

public class BuildInfo {
    public final static String VERSION = "5.5.5.2";
}
