package com.pelrovo.agent.android.core.utils;

/** Screen size classes of Configuration.screenLayout. */
public enum ScreenSize {
    SMALL, NORMAL, LARGE, XLARGE, UNKNOWN
}
