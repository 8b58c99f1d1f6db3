/*
 * Static helpers that read device, app and environment facts for the agent. These include CPU time
 * from /proc/stat, the app label and version, battery level, memory, external storage space,
 * installed non-system apps, orientation, screen size, OS and model, and telephony and network
 * identifiers. The methods do not depend on one another, and most return a placeholder such as "",
 * "0", 0 or -1 instead of throwing, reporting the failure to HealthReporter or the agent log;
 * getVersionName instead throws. The uuid, IMEI and IMSI lookups cache their values in
 * PreferenceStore, and the cached IMSI expires after a day. Some methods use
 * PelroVoAgent.getContext() instead of a passed context.
 */
package com.pelrovo.agent.android.core.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.blueware.agent.android.util.BluewareUtils;
import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.AgentConfig;
import com.pelrovo.agent.android.core.utils.logs.AgentLog;
import com.pelrovo.agent.android.module.health.HealthReporter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

public class DeviceInfo {
    private static final X500Principal DEBUG_CERT_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Throwing here blocks instantiation even through reflection, since the class holds only
     * static methods.
     */
    private DeviceInfo() {
        throw new Error("Do not need instantiate!");
    }

    /**
     * 读取/proc/stat中CPU的累计时间
     */
    public static long getSysCPU() {
        BufferedReader reader = null;
        String cpuInfo[] = null;
        long cpu = 0;
        try {

            // Only the first line is read, which is the aggregate "cpu" line summing all cores.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);

            String load = reader.readLine();
            if (load != null) {
                // That line begins with "cpu" followed by two spaces, so splitting on a single
                // space leaves index 1 empty and puts the counters from index 2 on.
                cpuInfo = load.split(" ");
            }
        } catch (IOException e) {
            HealthReporter.error(e, "");
        } finally {
            BluewareUtils.close(reader);
        }
        // At least nine tokens are needed to read indices 2 through 8. If fewer are present, or
        // the read failed, the result stays 0.
        if (cpuInfo != null && cpuInfo.length > 8) {
            cpu = Long.parseLong(cpuInfo[2]) + Long.parseLong(cpuInfo[3]) + Long.parseLong(cpuInfo[4]) + Long.parseLong(cpuInfo[6]) + Long.parseLong(cpuInfo[5])
                    + Long.parseLong(cpuInfo[7]) + Long.parseLong(cpuInfo[8]);
        }
        return cpu;
    }

    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            // A null label, or null ApplicationInfo, falls back to the package name.
            CharSequence label = applicationInfo == null ? null : packageManager.getApplicationLabel(applicationInfo);
            appName = label == null ? null : label.toString();
            if (appName == null) {
                appName = getPackageName(context);
            }
        } catch (NameNotFoundException e) {
            HealthReporter.error(e,"");
            appName = getPackageName(context);
        }

        return appName;
    }

    public static String getVersionName(Context context) throws Exception {
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null or empty versionName is reported as an exception, unlike most helpers here,
            // so callers must handle the failure.
            if (packageInfo != null && packageInfo.versionName != null && packageInfo.versionName.length() > 0) {
                versionName = packageInfo.versionName;
            } else {
                throw new Exception("Your app doesn't appear to have a version defined. Ensure you have defined 'versionName' in your manifest.");
            }
        } catch (NameNotFoundException e) {
            throw new Exception("Could not determine package version: " + e.getMessage());
        }

        return versionName;
    }

    public static String getPackageName(Context context) {
        String result = "";
        try {
            // Any Throwable yields "" after being reported.
            result = context.getPackageName();
        } catch (Throwable e) {
            HealthReporter.error(e, "");
        }
        return result;
    }

    public static int getBatteryWithoutReceiver(Context context) {
        int result = -1;
        if (context == null) {
            return result;
        }

        try {
            // Registering a null receiver for the sticky battery broadcast just returns the last
            // such Intent without subscribing. If that Intent is null, the resulting exception is
            // caught and -1 is returned.
            Intent receiver = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // The scale defaults to 1 so a missing extra does not divide by zero.
            int scale = receiver.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
            int level = receiver.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // Integer arithmetic truncates the percentage. For example, level 7 and scale 10 give
            // 100*7/10 = 70.
            result = 100 * level / scale;
        } catch (Exception e) {
            AgentLog.getAgentLog().debug(e.getMessage());
        }

        return result;
    }

    public static int getDeviceUsableMemory(Context context) {
        if (context == null) {

            return 0;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return 0;
            }
            MemoryInfo mi = new MemoryInfo();
            manager.getMemoryInfo(mi);
            // availMem is in bytes, and dividing by 0x100000 (1,048,576) gives whole megabytes,
            // truncated.
            return (int) (mi.availMem / 0x100000L);
        } catch (Throwable e) {
            HealthReporter.error(e, "");
        }

        return 0;
    }

    public static String collectMemoryUsage(final int[] pids) {
        String result = "0";
        if (PelroVoAgent.getContext() == null) {
            return result;
        }
        try {
            ActivityManager activityManager = (ActivityManager) PelroVoAgent.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first pid's entry is read. An empty array makes memoryInfo[0] throw, which
            // is caught and yields "0".
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);
            int totalmem = memoryInfo[0].getTotalPss();
            // getTotalPss is in kilobytes, so dividing by 1024 gives megabytes. For example,
            // 52,224 KB becomes "51".
            if (totalmem > 0) {
                totalmem = totalmem / 1024;
            }
            result = totalmem + "";
        } catch (final Throwable t) {
            HealthReporter.error(t, "");
        }
        return result;
    }

    public static String collectDiskAvailable() {
        // "0" is returned when external storage is not mounted or its path is empty.
        if (!isSDCardExist()) {
            return "0";
        }

        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (TextUtils.isEmpty(dir)) {
            return "0";
        }

        long space = 0;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // The long variants exist only from API 18. Below that, the cast to long before
            // multiplying keeps large block counts from overflowing int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                space = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                space = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
        } catch (Exception e) {
            space = 0;
        }

        // Negative results are clamped, so the string is always a non-negative byte count.
        if (space < 0) {
            space = 0;
        }

        return String.valueOf(space);
    }

    public static boolean isSDCardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static List<PackageInfo> getAllApps(Context context) {
        final List<PackageInfo> apps = new ArrayList<PackageInfo>();
        try {
            PackageManager pManager = null;
            if (context != null) {
                pManager = context.getPackageManager();
            }
            List<PackageInfo> packages = null;
            if (pManager != null) {
                packages = pManager.getInstalledPackages(0);
            }
            if (packages != null) {
                for (PackageInfo paInfo : packages) {
                    // FLAG_SYSTEM is a single bit, so the masked value is either 0 or the flag
                    // itself. Only apps without it are kept, and any failure returns the apps
                    // gathered so far.
                    if ((paInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                        apps.add(paInfo);
                    }
                }
            }

        } catch (Throwable t) {
            HealthReporter.error(t, "");
        }
        return apps;
    }

    /* 获取应用屏幕方向模式 */
    public static String getOrientation(Context context) {
        String mode = "";
        if (context == null) {
            return mode;
        }

        try {
            // Orientations other than landscape and portrait leave the result as "".
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mode = "landscape";
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mode = "portrait";
            }
        } catch (Throwable t) {
            HealthReporter.error(t, "");
        }
        return mode;
    }

    public static String collectToken(Context context) {
        // The default token is returned only when the agent's ApplicationInfo lookup succeeds;
        // otherwise the result is "".
        if (AgentUtils.getPelrovoApplicationInfo(context) != null) {
            String defaultToken = AgentConfig.getDefaultToken();
            if (defaultToken != null) {
                return defaultToken;
            }
        }
        return "";
    }

    public static String collectChannel(Context context) {
        String channel = "";
        ApplicationInfo info = AgentUtils.getPelrovoApplicationInfo(context);
        // A missing or empty-string "BluewareChannel" meta-data entry leaves the channel as "".
        if (info != null && info.metaData != null) {
            Object obj = info.metaData.get("BluewareChannel");
            if (null != obj && !"".equals(obj)) {
                channel = String.valueOf(obj);
                return channel;
            }
        }
        return channel;
    }

    public static String collectOs() {
        return "Android";
    }

    public static String collectVer() {
        return Build.VERSION.RELEASE;
    }

    public static String collectModel() {
        return Build.MODEL;
    }

    public static String collectUuid() {
        String uuid = "";
        try {
            String randomId = "";
            // A null file name is passed, so this id is stored apart from the per-package
            // preference files used elsewhere in this class.
            randomId = PreferenceStore.getString(PelroVoAgent.getContext(), null, "uuid_of_Device", "");
            if (!TextUtils.isEmpty(randomId)) {
                return randomId;
            }
            // The first call creates and stores a random id, and later calls return the stored
            // one.
            randomId = UUID.randomUUID().toString();
            PreferenceStore.putString(PelroVoAgent.getContext(), null, "uuid_of_Device", randomId);
            uuid = randomId;
        } catch (Exception e) {
        }
        // If preferences fail, a fresh random id is returned that is not stored, so it changes on
        // each call.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public static String collectManufacturer() {
        return Build.MANUFACTURER;
    }

    @SuppressWarnings("deprecation")
    public static String collectImei(Context context) {
        String imei = "";
        if (null == context) {
            return imei;
        }
        // A cached IMEI is returned without re-checking the phone-state permission.
        String cachedImei = PreferenceStore.getString(context, DeviceInfo.getPackageName(context), "imei", "");
        if (!TextUtils.isEmpty(cachedImei)) {
            return cachedImei;
        }
        try {
            // Without the permission the result is "" and nothing is cached.
            boolean allowed = AgentUtils.checkPhoneState(context);
            if (!allowed) {
                return "";
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
            // Only a non-empty IMEI is cached, so an empty result is retried on the next call.
            if (!TextUtils.isEmpty(imei)) {
                PreferenceStore.putString(context, DeviceInfo.getPackageName(context), "imei", imei);
            } else {
                imei = "";
            }
        } catch (Throwable t) {
            HealthReporter.error(t, "");
            imei = "";
        }
        return imei;
    }

    @SuppressWarnings("deprecation")
    public static String collectImsi(Context context) {
        String imsi = "";
        if (null == context) {
            return imsi;
        }

        String cachedImsi = PreferenceStore.getString(context, DeviceInfo.getPackageName(context), "imsi", "");
        boolean timeExpiration = true;
        if (!TextUtils.isEmpty(cachedImsi)) {
            // 缓存的IMSI在24小时内有效
            long dataTime = PreferenceStore.getLong(context, DeviceInfo.getPackageName(context), "imsitime", 0L);
            // A negative elapsed time, as when the clock was set back, counts as expired and
            // forces a fresh read.
            long elapsed = System.currentTimeMillis() - dataTime;
            // The cache stays valid for at most 24 hours. A value stored 25 hours ago is read
            // again from the TelephonyManager, and the timestamp is refreshed.
            if (elapsed >= 0L && elapsed <= 24 * 60 * 60 * 1000L) {
                timeExpiration = false;
            }
            if (!timeExpiration) {
                return cachedImsi;
            }
        }
        try {
            boolean allowed = AgentUtils.checkPhoneState(context);
            if (!allowed) {
                return "";
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telephonyManager.getSubscriberId();
            if (!TextUtils.isEmpty(imsi)) {
                PreferenceStore.putString(context, DeviceInfo.getPackageName(context), "imsi", imsi);
                PreferenceStore.putLong(context, DeviceInfo.getPackageName(context), "imsitime", System.currentTimeMillis());
            } else {
                imsi = "";
            }
        } catch (Throwable t) {
            HealthReporter.error(t, "");
            imsi = "";
        }
        return imsi;
    }

    public static String collectMcc(Context context) {
        String networkOperator = AgentUtils.getPelrovoNetworkOperator(context);
        String mcc = "";
        try {
            if (!TextUtils.isEmpty(networkOperator)) {
                // The first three characters are taken. A non-empty operator string shorter than
                // that throws, which is caught, leaving "".
                mcc = networkOperator.substring(0, 3);
            }
        } catch (Exception e) {
            HealthReporter.error(e, "collectMcc error...");
        }
        return mcc;
    }

    public static String collectMnc(Context context) {
        String networkOperator = AgentUtils.getPelrovoNetworkOperator(context);
        String mnc = "";
        try {
            if (!TextUtils.isEmpty(networkOperator)) {
                // The MNC is taken from characters 3 and 4 when present, or else from the
                // remainder. For example, "31026" gives "26", and a 4-character string gives one
                // digit.
                if (networkOperator.length() >= 5) {
                    mnc = networkOperator.substring(3, 5);
                } else {
                    mnc = networkOperator.substring(3);
                }
            }

        } catch (Exception e) {
            HealthReporter.error(e, "collectMnc error...");
        }
        // Any non-numeric MNC is replaced by "0".
        if (!AgentUtils.isNumberSequence(mnc)) {
            mnc = "0";
        }

        return mnc;
    }

    public static String collectSize(Context context) {
        // For example, ScreenSize.XLARGE becomes "xlarge".
        return (getScreenSizeCategory(context).name()).toLowerCase();
    }

    private static ScreenSize getScreenSizeCategory(Context context) {
        // The mask isolates the size bits of screenLayout.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (size) {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            return ScreenSize.SMALL;
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            return ScreenSize.NORMAL;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            return ScreenSize.LARGE;
        default:
            // Size values above LARGE map to XLARGE, and the undefined value 0 maps to UNKNOWN.
            if (size > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                return ScreenSize.XLARGE;
            } else {
                return ScreenSize.UNKNOWN;
            }
        }
    }

}
