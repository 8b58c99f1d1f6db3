package com.pelrovo.agent.android.module.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.module.health.HealthReporter;

import java.io.File;

/**
 * Storage and memory sizes in bytes for an ANR report: SD card (external storage), ROM (data partition), RAM.
 */
public class AnrDeviceInfo {

    public static long getSDAvailableSize() {
        return space(Environment.getExternalStorageDirectory(), true);
    }

    public static long getSDTotalSize() {
        return space(Environment.getExternalStorageDirectory(), false);
    }

    public static long getRomAvailableSize() {
        return space(Environment.getDataDirectory(), true);
    }

    public static long getRomTotalSize() {
        return space(Environment.getDataDirectory(), false);
    }

    public static long getFreeMemory() {
        ActivityManager.MemoryInfo info = memoryInfo();
        return info == null ? 0 : info.availMem;
    }

    public static long getTotalMemory() {
        ActivityManager.MemoryInfo info = memoryInfo();
        return info == null ? 0 : info.totalMem;
    }

    private static long space(File dir, boolean available) {
        try {
            StatFs stat = new StatFs(dir.getPath());
            return available ? stat.getAvailableBytes() : stat.getTotalBytes();
        } catch (Exception e) {
            HealthReporter.error(e, "StatFs " + dir);
            return 0;
        }
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        Context context = PelroVoAgent.getContext();
        if (context == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }
}
