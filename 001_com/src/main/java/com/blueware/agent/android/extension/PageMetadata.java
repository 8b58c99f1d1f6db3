package com.blueware.agent.android.extension;

import com.pelrovo.agent.android.core.utils.DeviceInfo;

/**
 * The page and device facts sent with a WebView page's timings (filled by PageTimingModel).
 */
class PageMetadata {
    String uuid;
    String local;
    String power;
    String name;
    String operator;
    String os = DeviceInfo.collectOs();
    String osversion;
    String appversion;
    String memory;
}
