package com.blueware.agent.android.util;

import android.content.Context;

import com.pelrovo.agent.android.core.utils.DeviceInfo;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

import java.io.Closeable;

/**
 * Helpers of the com.blueware classes: free device memory and quiet closing.
 */
public class BluewareUtils {

    /** Free device RAM in MB (DeviceInfo.getDeviceUsableMemory). */
    public static int getDeviceUsableMemory(Context context) {
        return DeviceInfo.getDeviceUsableMemory(context);
    }

    public static void close(Closeable closeable) {
        AgentUtils.close(closeable);
    }
}
