package com.pelrovo.agent.android.ruem.agent.metrics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

/**
 * The device's state (memory, storage, battery, CPU, orientation) as reports carry it; read again by {@link #update()}.
 */
public class AndroidMetrics {
    private static final String TAG = Constants.LOG_PREFIX + AndroidMetrics.class.getSimpleName();
    private static volatile AndroidMetrics instance;

    /** Configuration.ORIENTATION_* */
    public int orientation;
    /** free bytes of the internal storage */
    public long hardDisk;
    /** free bytes of the device's memory */
    public long freePhysicalMemory;
    /** free bytes of the external storage (0 when none is mounted) */
    public long freeSdcard;
    /** free bytes of the app's heap */
    public long freeMemory;
    /** percent of one CPU this process used since the previous update */
    public double cpuUsage;
    /** percent of the device's memory in use */
    public double memoryUsage;
    /** battery level in percent, -1 when unknown */
    public int batteryLevel = -1;

    private long lastCpuTicks;
    private long lastCpuTime;

    private AndroidMetrics() {
    }

    public static AndroidMetrics getInstance() {
        if (instance == null) {
            synchronized (AndroidMetrics.class) {
                if (instance == null) {
                    AndroidMetrics metrics = new AndroidMetrics();
                    metrics.update();
                    instance = metrics;
                }
            }
        }
        return instance;
    }

    public synchronized void update() {
        Context context = AdkSettings.getInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            orientation = context.getResources().getConfiguration().orientation;

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            freePhysicalMemory = mi.availMem;
            memoryUsage = mi.totalMem > 0 ? (mi.totalMem - mi.availMem) * 100.0 / mi.totalMem : 0;
            freeMemory = Runtime.getRuntime().freeMemory();

            hardDisk = availableBytes(Environment.getDataDirectory().getPath());
            freeSdcard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? availableBytes(Environment.getExternalStorageDirectory().getPath()) : 0;

            Intent battery = context.getApplicationContext()
                    .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                batteryLevel = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
            }

            // process CPU ticks (1/100 s) over the time since the previous update
            long ticks = AgentUtils.getCpuByPid(Process.myPid());
            long now = SystemClock.elapsedRealtime();
            if (lastCpuTime > 0 && now > lastCpuTime) {
                cpuUsage = (ticks - lastCpuTicks) * 1000.0 / (now - lastCpuTime);
            }
            lastCpuTicks = ticks;
            lastCpuTime = now;
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        }
    }

    private static long availableBytes(String path) {
        try {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }
}
