/*
 * Static helpers for an Android monitoring agent. They cover permission checks and device queries
 * (carrier codes, IMEI, running processes with memory and CPU ticks), visit-id bookkeeping in
 * shared preferences with a database fallback, HTTP header-to-JSON conversion that drops the
 * agent's own headers, hashing and token helpers, and a scanner that finds an HTML head tag. Many
 * device queries check a permission first and return placeholder values rather than throwing.
 * Visit state is shared through AgentConstants: updateUuid stores a start time that
 * fetchVisitStartTime later reads, and visitTimeValid is cleared when no start time is found.
 */
package com.pelrovo.agent.android.ruem.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.database.DatabaseManager;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentUtils {
    private static final String TAG = "Util";
    /**
     * Cleared by fetchVisitStartTime when it cannot find a start time for a visit; nothing here
     * sets it back to true.
     */
    public static boolean visitTimeValid = true;
    public static boolean reportEnabled = true;

    /**
     * Check whether if the permission has been granted.
     */
    public static boolean checkPermission(Context context, String permissionName) {
        if (context == null)
            return false;
        // Starts at -1 so that any exception thrown below makes the method return false, because
        // -1 never equals PERMISSION_GRANTED.
        int permissionState = -1;
        try {
            // From API 23 the check is made through the context; older levels ask the package
            // manager about this app's own package name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionState = context.checkSelfPermission(
                        permissionName);
            } else {
                PackageManager packageManager = context.getPackageManager();
                permissionState = packageManager.checkPermission(permissionName,
                        context.getPackageName());
            }
        } catch (Throwable e) {
            Utility.zlogD(TAG, e.getMessage());
        }
        return (permissionState == PackageManager.PERMISSION_GRANTED);
    }

    public static String nullToEmpty(final String str) {
        return str == null ? "" : str;
    }

    public static String md5Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes());
            // BigInteger with signum 1 reads the digest as a positive number, and %032x left-pads
            // with zeros, so a digest whose first byte is 0x0f still prints as 32 characters
            // starting "0f".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when hashing fails; a null value throws inside the try and also ends here.
        return null;
    }

    /**
     * get mcc mnc networkType
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static int[] getCarrierInfo(Context context) {
        // Layout of the result: [0] MCC, [1] MNC, [2] active network subtype.
        int[] carrierInfo = new int[3];
        carrierInfo[0] = -1;
        carrierInfo[1] = -1;
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String strNetworkOperator = telephonyManager.getNetworkOperator();
        int intMnc = 0;
        int intMcc = 0;
        int intCurrentNetworkType = -1;
        try {
            // A null operator string throws here and is caught, which leaves both codes at 0.
            strNetworkOperator = new String(strNetworkOperator.getBytes(), "UTF-8");
            // The operator string is MCC followed by MNC, e.g. "31026" gives MCC 310 from the
            // first three digits and MNC 26 from the rest; parseInt drops leading zeros, so an MNC
            // of "01" becomes 1.
            if (!TextUtils.isEmpty(strNetworkOperator) && !"null".equals(strNetworkOperator)) {
                intMcc = Integer.parseInt(strNetworkOperator.substring(0, 3));
                intMnc = Integer.parseInt(strNetworkOperator.substring(3));
            }
        } catch (Exception e1) {
            Utility.zlogD(TAG, e1.getMessage());
        }
        // These overwrite the earlier -1 values, so an empty or unparsable operator reports 0 for
        // both codes.
        carrierInfo[0] = intMcc;
        carrierInfo[1] = intMnc;
        try {
            // Without ACCESS_NETWORK_STATE, or when there is no active network, index 2 stays -1.
            if (checkPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    intCurrentNetworkType = networkInfo.getSubtype();
                }
            }
        } catch (Exception e2) {
            Utility.zlogD(TAG, e2.getMessage());
        }
        carrierInfo[2] = intCurrentNetworkType;
        return carrierInfo;
    }

    /**
     * Ignores null and swallows close failures, so it can be called from finally blocks such as
     * the one in getCpuByPid.
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        }
    }

    /**
     * Throws IllegalArgumentException for null or zero-length input and returns normally
     * otherwise.
     */
    public static void checkNotEmpty(final String check, final String errorMessage) {
        if ((check == null) || (check.length() == 0)) {
            throw new IllegalArgumentException("Missing Harvestable field.");
        }
    }

    public static void checkNotNull(final Object obj, final String errorMessage) {
        if (obj == null) {
            throw new IllegalArgumentException("Null field in Harvestable object");
        }
    }

    public static String nullToEmptyString(final String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Null, empty and over-long strings fail; a string of exactly the limit passes, e.g. "abc"
     * with length 3 returns true.
     */
    public static boolean checkLength(String str, int length) {
        if (TextUtils.isEmpty(str) || str.length() > length) {
            Utility.zlogD(TAG, " str=>" + str + " is null or str's length exceed the max length :" + length);
            return false;
        }
        return true;
    }

    /**
     * get imei information, cached per package.
     */
    public static String getImei(Context context) {
        // The IMEI is cached in the preference file named after the package, under the key "imei";
        // a cached non-empty value is returned without touching telephony.
        String strImei = "";
        if (null == context)
            return strImei;
        strImei = SharedPreferenceUtil.getString(context.getPackageName(), "imei", "");
        if (!TextUtils.isEmpty(strImei))
            return strImei;
        // The device id is only read when READ_PHONE_STATE is granted and the API level is below
        // Q. Any non-empty result is cached, and every other path returns "".
        if (checkPermission(context, "android.permission.READ_PHONE_STATE") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            strImei = telephonyManager.getDeviceId();
            if (!TextUtils.isEmpty(strImei)) {
                SharedPreferenceUtil.putString(context.getPackageName(), "imei", strImei);
                return strImei;
            }
        }
        return "";
    }

    /**
     * Rotates the visit id. The previous id is read from the default preference file, a random
     * UUID becomes the current id, and its start time is stored in "_uuid_file_name" keyed by that
     * id, which is where fetchVisitStartTime looks first. The new id is then persisted, so the
     * next call sees it as the previous one.
     */
    public static void updateUuid(Context ctx) {
        if (ctx == null) {
            return;
        }
        // This must be read before the put below overwrites "_uuid_key" with the new id.
        AgentConstants.previousVisitId = SharedPreferenceUtil.getString(null, "_uuid_key", "");
        AgentConstants.currentVisitId = UUID.randomUUID().toString();
        SharedPreferenceUtil.putLong("_uuid_file_name", AgentConstants.currentVisitId, System.currentTimeMillis());
        SharedPreferenceUtil.putString(null, "_uuid_key", AgentConstants.currentVisitId);
        Utility.zlogI(TAG, "visitId-updateUUIDAndLastUUID");
        AgentConstants.lastRequestTime.set(Session.getSession().getCurrentTime());
    }

    /**
     * Lookup order: an empty uuid gives the current time; a preference entry or the current visit
     * id gives the stored time, falling back to the current time if the key is missing; otherwise
     * the events table is scanned. An empty cursor gives the current time, while a failed scan
     * returns 0 and clears visitTimeValid.
     */
    public static long fetchVisitStartTime(String uuid) {
        if (TextUtils.isEmpty(uuid))
            return System.currentTimeMillis();
        if (SharedPreferenceUtil.hasKey("_uuid_file_name", uuid) || uuid.equals(AgentConstants.currentVisitId)) {
            return SharedPreferenceUtil.getLong("_uuid_file_name", uuid, System.currentTimeMillis());
        }
        long time = 0;
        Cursor result = DatabaseManager.getExistingInstance().fetchEvents();
        try {
            if (result == null || result.getCount() <= 0) {
                if (result != null)
                    result.close();
                if (Constants.DEBUG)
                    Utility.zlogD(TAG, "fetchsend null cursor or cursor.getCount<=0");
                return System.currentTimeMillis();
            }
            int visitStartTimeIndex = result.getColumnIndexOrThrow("VisitStartTime");
            int visitIdIndex = result.getColumnIndexOrThrow("VisitId");
            result.moveToFirst();
            // The do-while stops at the first matching row with a nonzero start time, so a
            // matching row that stores 0 lets the scan continue.
            do {
                String visitId = result.getString(visitIdIndex);
                if (uuid.equals(visitId))
                    time = result.getLong(visitStartTimeIndex);
            } while (time == 0 && result.moveToNext());
        } catch (Exception e) {
            Utility.zlogE(TAG, e.getMessage());
        } finally {
            if (result != null)
                result.close();
        }

        // Reached when no row matched or the scan threw; the caller then gets 0.
        if (time == 0) {
            visitTimeValid = false;
        }
        return time;
    }

    /**
     * Removes every stored visit start time, so later lookups for those ids fall through to the
     * database scan.
     */
    public static void cleanUuidCookie() {
        Utility.zlogI(TAG, "cleanUUIDCookie");
        SharedPreferenceUtil.clearFile("_uuid_file_name");
    }

    /**
     * Created lazily by getSecureRandom under the class lock.
     */
    private static SecureRandom secureRandom;

    //拼装header头数据
    public static JSONObject requestHeadersToJson(HttpRequest request) {
        JSONObject headers = new JSONObject();
        if (request == null)
            return headers;
        return headersToJson(request.getAllHeaders());
    }

    //获取后台进程情况
    public static JSONArray getRunningAppsDetail() {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(new JSONObject());
        // Without an app context, a single placeholder row with pid -1 and zero memory and CPU is
        // returned.
        if (null == WebRequestHooks.appContext) {
            JSONArray arr = new JSONArray();
            arr.put(-1);
            arr.put("failed to obtain .");
            arr.put("failed to obtain .");
            arr.put(0);
            arr.put(0);
            jsonArray.put(arr);
            return jsonArray;
        }
        HashMap<String, HashMap<String, String>> myRunningApps = getRunningApps(WebRequestHooks.appContext);
        for (int i = 1; i <= myRunningApps.size(); i++) {
            JSONArray arr = new JSONArray();
            if (myRunningApps.get("runningApps" + i) != null) {
                arr.put(myRunningApps.get("runningApps" + i).get("processId"));
                arr.put(myRunningApps.get("runningApps" + i).get("processName"));
                arr.put(myRunningApps.get("runningApps" + i).get("pkgNameStr"));
                arr.put(myRunningApps.get("runningApps" + i).get("processMemSize"));
                arr.put(myRunningApps.get("runningApps" + i).get("cpu"));
            }
            jsonArray.put(arr);
        }
        return jsonArray;
    }

    /**
     * Each request property is stored with its list of values as given; unlike the response
     * converters, multiple values are not joined with "&&".
     */
    public static JSONObject connectionRequestHeadersToJson(HttpURLConnection conn) {
        JSONObject headers = new JSONObject();
        if (conn == null)
            return headers;
        Map<String, List<String>> requestHeaders = conn.getRequestProperties();
        if (requestHeaders != null) {
            for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
                try {
                    if (!isBlueWareHeader(entry.getKey()))
                        headers.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    Utility.zlogD(TAG, e.getMessage());
                }
            }
        }
        return headers;
    }

    /**
     * Matched case-insensitively as substrings by isBlueWareHeader.
     */
    public static String[] BLUEWARE_HEADERS = {"X-BlueWareID", "x-pelrovo", "X-BlueWare", "PelroVo", "BlueWare"};

    /**
     * A null or empty key counts as a match, so it is dropped. Matching is substring containment
     * on upper-cased text, e.g. "x-pelrovo-span" matches "x-pelrovo" and "MyBlueWareTag" matches
     * "BlueWare".
     */
    public static boolean isBlueWareHeader(String key) {
        if (TextUtils.isEmpty(key))
            return true;
        for (String header : BLUEWARE_HEADERS) {
            if (key.toUpperCase().contains(header.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject responseHeadersToJson(HttpResponse response) {
        if (response == null)
            return null;
        return headersToJson(response.getAllHeaders());
    }

    /**
     * Repeated headers are joined with "&&" in arrival order, e.g. two headers "a=1" then "b=2"
     * with the same name become "a=1&&b=2". An earlier empty value is replaced rather than joined,
     * because optString returns "" for it.
     */
    private static JSONObject headersToJson(Header[] headers) {
        JSONObject jsonHeadersObject = new JSONObject();
        String headerName;
        String newContent;
        String existingContent;

        // Null input gives null here, not an empty object.
        if (headers == null)
            return null;
        for (Header header : headers) {
            headerName = header.getName();
            try {
                if (!isBlueWareHeader(headerName)) {
                    existingContent = jsonHeadersObject.optString(headerName);
                    if (!TextUtils.isEmpty(existingContent)) {
                        newContent = existingContent + "&&" + header.getValue();
                        jsonHeadersObject.put(headerName, newContent);
                    } else
                        jsonHeadersObject.put(headerName, header.getValue());
                }
            } catch (JSONException e) {
                Utility.zlogD(TAG, e.getMessage());
            }
        }

        return jsonHeadersObject;
    }

    /**
     * Each header's value list is joined with "&&", e.g. ["gzip", "br"] becomes "gzip&&br". Null
     * and empty keys are skipped; this also drops the null key that HttpURLConnection uses for the
     * status line.
     */
    public static JSONObject connectionResponseHeadersToJson(HttpURLConnection conn) {
        if (conn.getHeaderFields() != null && conn.getHeaderFields().keySet() != null) {
            JSONObject headers = new JSONObject();
            Map<String, List<String>> responseHeaders = conn.getHeaderFields();

            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                String responseHeaderKey = entry.getKey();
                List<String> headerValues = entry.getValue();
                if (!TextUtils.isEmpty(responseHeaderKey) && !isBlueWareHeader(responseHeaderKey)) {
                    StringBuilder sb = new StringBuilder();
                    for (String value : headerValues) {
                        sb.append(value).append("&&");
                    }
                    String origin = sb.toString();
                    // Removes the separator appended after the last value.
                    String joined = origin.substring(0, origin.length() - "&&".length());
                    try {
                        headers.put(responseHeaderKey, joined);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utility.zlogD("TAG", e.getMessage());
                    }
                }
            }
            return headers;
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static HashMap<String, HashMap<String, String>> getRunningApps(Context context) {
        HashMap<String, HashMap<String, String>> myRunningApps = new HashMap<>();
        if (checkPermission(context, "android.permission.GET_TASKS")) {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager
                    .getRunningAppProcesses();
            HashMap<String, String> myApp;
            int i = 0;
            if (processes == null) {
                myApp = new HashMap<>();
                myApp.put("processId", "-1");
                myApp.put("processName", "obtain app infomation failed !");
                myApp.put("pkgNameStr", "obtain app infomation failed !");
                myApp.put("processMemSize", String.valueOf(0));
                myApp.put("cpu", String.valueOf(0));
                myRunningApps.put("runningApps1", myApp);
            } else {
                for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                    i++;
                    myApp = new HashMap<>();
                    myApp.put("processId", processInfo.pid + "");
                    myApp.put("processName", processInfo.processName);
                    // Arrays.toString gives "[a, b]", and the brackets are stripped to "a, b"; a
                    // null pkgList prints as "null", which has no brackets and is kept as it is.
                    String pkgNames = Arrays.toString(processInfo.pkgList);
                    if (pkgNames.startsWith("[") && pkgNames.endsWith("]")) {
                        pkgNames = pkgNames.substring(1, pkgNames.length() - 1);
                    }
                    myApp.put("pkgNameStr", pkgNames);
                    myApp.put("processMemSize", String.valueOf(getProcessMemory(processInfo.pid, activityManager)));
                    myApp.put("cpu", String.valueOf(getCpuByPid(processInfo.pid)));
                    myRunningApps.put("runningApps" + i, myApp);
                }
            }
        } else {
            HashMap<String, String> myApp = new HashMap<>();
            myApp.put("processId", "-1");
            myApp.put("processName", "no_permissions");
            myApp.put("pkgNameStr", "no_permissions,android.permission.GET_TASKS required !");
            myApp.put("processMemSize", String.valueOf(0));
            myApp.put("cpu", String.valueOf(0));
            myRunningApps.put("runningApps1", myApp);

        }
        return myRunningApps;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static int getProcessMemory(int pid, ActivityManager activityManager) {
        int pidMemorySize = 0;
        int pids[] = new int[1];
        try {
            pids[0] = pid;
            Debug.MemoryInfo[] memory = activityManager.getProcessMemoryInfo(pids);
            for (Debug.MemoryInfo pidMemoryInfo : memory) {
                pidMemorySize += pidMemoryInfo.getTotalPss();
            }
        } catch (Exception e) {
            Utility.zlogD(TAG, e.getMessage());
        }

        return pidMemorySize;
    }

    /**
     * Reads the first line of /proc/<pid>/stat, splits it on spaces, and adds the zero-based
     * fields 13 to 16: user and system time of the process and of its waited-for children, in
     * clock ticks. It returns 0 when the file is missing or unreadable.
     */
    public static long getCpuByPid(int pid) {
        BufferedReader reader = null;
        String[] cpuInfos = null;
        try {
            File file = new File("/proc/" + pid + "/stat");
            if (!file.exists()) return 0;
            reader = new BufferedReader(new FileReader(file), 1000);
            String load = reader.readLine();
            if (load != null)
                cpuInfos = load.split(" ");
        } catch (IOException e) {
            Utility.zlogD("Util#getCpuByPid", e.getMessage());
        } finally {
            close(reader);
        }

        if (cpuInfos == null || cpuInfos.length < 16)
            return 0;
        return Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14]) + Long.parseLong(cpuInfos[15])
                + Long.parseLong(cpuInfos[16]);
    }


    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static String getCurrentProcessName(Context context) {
        int currentProcessId = android.os.Process.myPid();
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == currentProcessId) {
                    return processInfo.processName;
                }
            }
        } catch (Exception e) {
            Utility.zlogD("Util", e.getMessage());
        }
        return "";
    }

    /**
     * Determine if the name of current process is the same as the application package name,
     * i.e. whether the current process is the main process.
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        Utility.zlogI(TAG, context.getApplicationInfo().packageName + ":" + AgentUtils.getCurrentProcessName(context));
        // A process-name lookup that fails yields "", which never equals the package name, so the
        // result is false.
        return context.getApplicationInfo().packageName.equals(AgentUtils.getCurrentProcessName(context));
    }

    /**
     * Synchronized so that only one instance is created; 128 random bytes are drawn once right
     * after construction, and later calls return the same instance.
     */
    public synchronized static SecureRandom getSecureRandom() {
        if (secureRandom == null) {
            byte[] randomBuffer = new byte[128];
            secureRandom = new SecureRandom();
            secureRandom.nextBytes(randomBuffer);
        }
        return secureRandom;
    }

    /**
     * Each byte is ORed with 0x100 so its hex form always has three digits, and the first digit is
     * then cut off, e.g. 0x0a becomes "10a" and then "0a". An unknown algorithm name returns null,
     * while a null txt throws because only NoSuchAlgorithmException is caught.
     */
    public static String hexDigest(String txt, String hashType) {
        try {
            MessageDigest md = MessageDigest.getInstance(hashType);
            byte[] array = md.digest(txt.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the same 32 lowercase hex characters as md5Hex for non-null input, but throws on null
     * instead of returning null.
     */
    public static String md5(String txt) {
        return hexDigest(txt, "MD5");
    }

    /**
     * Encodes a fixed identifier with a fixed key through StringEncoder and returns "" if the
     * encoding is unsupported.
     */
    public static String getAgentToken() {
        try {
            return StringEncoder.encode("1#Android-Agent", "YOUR_AGENT_SECRET");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The query is stripped first, e.g. "host/path?a=1" becomes "host/path". The generated guid
     * fills both guid and trip, and invokeRelationId becomes "http:host/path:80/android". The JSON
     * is then encoded by TransactionGuidFactory.
     */
    public static String buildBlueWareTransaction(String url) {
        JSONObject json = new JSONObject();
        String invokeRelationId;
        String guid;
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf('?'));
        }
        guid = TransactionGuidFactory.generateGuid(url);
        invokeRelationId = "http:" + url + ":80/android";
        try {
            json.put("guid", guid);
            json.put("forceTransactionTrace", true);
            json.put("trip", guid);
            json.put("invokeRelationId", invokeRelationId);
            json.put("ipAddress", url);
        } catch (JSONException e) {
            Utility.zlogD("Util", "get BlueWareTransaction to json failed...");
        }
        return TransactionGuidFactory.encodeTransactionGuid(json.toString());
    }

    /**
     * Caps how many leading characters findHeadLocation scans.
     */
    public final static int MAX_READ_SIZE = 1000;//最大读取字节
    public final static int READ_BUFFER_SIZE = 1000;

    /**在内容的前1000个字符中查找<head>标签
     * 注释(<!-- -->)和CDATA中的标签会被忽略
     * 返回[0]:<head的开始位置
     * 返回[1]:标签长度
     * 未找到时返回{0, 0}
     *
     * @param snap content
     */
    public static int[] findHeadLocation(String snap) {
        // Keeps the last '<' seen outside a comment or CDATA in headStart, and at each '>' checks
        // whether the text from there starts with "<head", ignoring case. For example,
        // "<html><HEAD>" resets at index 5 after "<html" fails, then returns {6, 6} at index 11.
        int[] head = {0, 0};
        int validLength = snap.length() < MAX_READ_SIZE ? snap.length() : MAX_READ_SIZE;
        int i;
        int headStart = -1; //head start
        char[] chars = snap.toCharArray();
        boolean skip = false;//忽略注释掉的head
        for (i = 0; i < validLength; i++) {
            char c = chars[i];
            switch (c) {
                case '<':
                    // The guard requires more than five characters left; adding 4 plus the loop
                    // increment moves the scan just past "<!--".
                    if (validLength - i > 5
                            && 0 == compareChars(snap.substring(i, validLength).toCharArray(), "<!--".toCharArray(), "<!--".length(), true)) {
                        skip = true;
                        i += 4;//连同循环自增共前进5位
                        break;
                    }
                    if (validLength - i > "<![CDATA[".length()
                            && 0 == compareChars(snap.substring(i, validLength).toCharArray(), ("<![CDATA[").toCharArray(), "<![CDATA[".length(), true)) {
                        skip = true;
                        i += 8;//连同循环自增跳过<![CDATA[九位
                        break;
                    }
                    if (!skip)
                        headStart = i;//此处再记录时只需记录非注释掉的<
                    break;
                case '>':
                    // substring(i - 2) needs i of at least 2, and this guard skips every check for
                    // '>' in the first three positions.
                    if (i <= 2) {
                        break;
                    }
                    // Starting two characters before '>' compares the three characters that end at
                    // it, so "-->" or "]]>" closes the skipped region.
                    if (0 == compareChars(snap.substring(i - 2, validLength).toCharArray(), ("-->").toCharArray(), "-->".length(), true)) {
                        skip = false;
                        break;
                    }
                    if (0 == compareChars(snap.substring(i - 2, validLength).toCharArray(), ("]]>").toCharArray(), "]]>".length(), true)) {
                        skip = false;
                        break;
                    }
                    // Inside a comment or CDATA, a '>' neither completes a tag nor clears the
                    // candidate.
                    if (skip)
                        break;

                    if (headStart >= 0 && 0 == compareChars(snap.substring(headStart, validLength).toCharArray(), "<head".toCharArray(), "<head".length(), false)) {
                        return new int[]{headStart, i - headStart + 1};
                    }
                    // Any other closed tag discards the candidate, so the next unskipped '<'
                    // starts fresh.
                    headStart = -1;//遇到带>的闭合后，记录的head清空
                    break;
            }
        }

        return head;
    }

    /**字符串比较，可选是否区分大小写
     *
     * @param target 被比较
     * @param sub    子串
     * @param len    比较长度
     * @param case_sensitive 是否区分大小写 true为需要(为false时sub须为小写)
     * @return 0为相同，-1为不同
     */
    static int compareChars(char[] target, char[] sub, int len, boolean case_sensitive) {
        // Both arrays must hold at least len characters, or indexing throws. In the
        // case-insensitive branch, only A-Z in target are lowered by adding 32, e.g. 'H' (72)
        // becomes 104, which is 'h'; sub is compared unchanged, so it must already be lowercase.
        if (case_sensitive) {
            for (int i = 0; i < len; i++) {
                if (target[i] != sub[i]) {
                    return -1;
                }
            }
        } else {
            for (int i = 0; i < len; i++) {
                if (target[i] >= 'A' && target[i] <= 'Z') {
                    if (target[i] + 32 == sub[i]) {
                    } else {
                        return -1;
                    }
                } else if (target[i] == sub[i]) {
                } else {
                    return -1;
                }
            }

        }

        return 0;
    }


}
