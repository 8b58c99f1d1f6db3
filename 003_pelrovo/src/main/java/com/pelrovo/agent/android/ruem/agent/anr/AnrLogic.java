/*
 * Detects and reports ANRs of the current app. run starts an ANRWatchDog with a 4800 ms timeout on
 * a small thread pool, then processes cached records. When the watchdog calls onANRDetected, the
 * code asks ActivityManager for error states, keeps this process's NOT_RESPONDING entry, fills an
 * AnrData with metrics, shared beans and thread dumps, and drops it if it matches the last record
 * stored. A new record is inserted into the database, sent through AgentCore, deleted from the
 * table once the send succeeds, and a fresh watchdog is started.
 */
package com.pelrovo.agent.android.ruem.agent.anr;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.metrics.AndroidMetrics;
import com.pelrovo.agent.android.ruem.agent.util.NamedThreadFactory;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.bean.AgentInfo;
import com.pelrovo.agent.android.ruem.bean.AppInfo;
import com.pelrovo.agent.android.ruem.bean.CarrierInfo;
import com.pelrovo.agent.android.ruem.bean.CustomerInfo;
import com.pelrovo.agent.android.ruem.bean.DeviceInfo;
import com.pelrovo.agent.android.ruem.bean.LocationInfo;
import com.pelrovo.agent.android.ruem.bean.OsInfo;
import com.pelrovo.agent.android.ruem.util.AgentConstants;
import com.pelrovo.agent.android.ruem.util.AgentUtils;
import com.pelrovo.agent.android.ruem.agent.DeviceRootDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * <b>AnrLogic</b> :包含三个方面： </br>
 * 1)启动ANR检测模块；</br>
 * 2)收集ANR现场的基本信息；</br>
 * 3)将检测到的ANR缓存到数据库并交给Agent Core发送，发送成功后删除数据库中的条目。
 * </p>
 */
public class AnrLogic implements ANRWatchDog.ANRListener, Runnable {

    private final String TAG = "AnrLogic";

    static final boolean DEBUG_ENABLED = true;

    /**
     * Read once when the object is built. dbHelper below is constructed from it, so these two
     * field initialisers must stay in this order. A null context makes fetchProcessErrorStates
     * return null, and then no ANR is recorded.
     */
    private Context context = AdkSettings.getInstance().getContext();

    private ExecutorService executor;

    private static final String THREAD_NAME = "anr_watch_dog_thread_name";

    /**
     * Static snapshot set by setThreadStacks from an AnrError; it is read only as the fallback
     * when the trace file cannot be read.
     */
    private static Map<Thread, StackTraceElement[]> threadStacks;

    private AnrDbHelper dbHelper = new AnrDbHelper(context);

    /**
     * Most recently stored record. isAlreadySent compares against it, so a record with the same
     * visit and main-thread stack is not stored and sent twice in a row.
     */
    private AnrData lastAnrData;

    public AnrLogic() {
        NamedThreadFactory namedThreadFactory = new NamedThreadFactory(THREAD_NAME);
        // Two core threads, at most three, and a queue of 500. Extra threads start only once the
        // queue is full, and any task beyond that is dropped silently by DiscardPolicy. Each
        // watchdog runnable occupies a worker while it runs.
        executor = new ThreadPoolExecutor(2, 3, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(500),
                namedThreadFactory, new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy());
    }

    public void collect() {
        execute(this);
    }

    private void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Start a new watchdog
     */
    private void startWatchDog() {
        // 4800 ms timeout:
        ANRWatchDog anrWatchDog = new ANRWatchDog(4800, context);
        anrWatchDog.setANRListener(this);
        anrWatchDog.setEnabled(true);
        // Each call builds and queues a new watchdog; onANRDetected calls this again after
        // handling a report.
        this.execute(anrWatchDog);
    }

    /**
     * Parses the timeout error state results
     */
    private AnrData collectAnrData() {
        // A fresh object rather than the shared AnrData instance, so lastAnrData still holds the
        // earlier record when the two are compared.
        AnrData anrData = new AnrData();
        List<ActivityManager.ProcessErrorStateInfo> anrInfos = fetchProcessErrorStates();
        if (anrInfos == null) {
            return null;
        }
        boolean isAnr = false;
        // 只查找有ANR的进程，某些设备上可能不止一个ANR进程
        if (anrInfos.size() > 0) {
            Utility.zlogD(TAG, "module anr anrInfos.size -->" + anrInfos.size());
            // If several entries match, each one overwrites the same fields, so the last matching
            // entry wins.
            for (ActivityManager.ProcessErrorStateInfo info : anrInfos) {
                // Only entries with this process's pid and the NOT_RESPONDING condition count;
                // crash entries and entries for other processes are ignored.
                if (info.pid == android.os.Process.myPid()
                && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    Utility.zlogD(TAG, "detected anr info !");
                    isAnr = true;
                    fillAnrData(info, anrData);
                    anrData.otherThreads = collectOtherThreads();
                }
            }
            if (isAnr) {
                Utility.zlogD(TAG, "detected an anr ...");
                return anrData;
            }
            return null;
        } else {
            Utility.zlogD(TAG, "anr info size<0");
            return null;

        }
    }

    /**
     * Tries to fetch the process error states within some number of retries
     */
    private List<ActivityManager.ProcessErrorStateInfo> fetchProcessErrorStates() {
        List<ActivityManager.ProcessErrorStateInfo> anrInfos = null;

        if (context == null) {
            Utility.zlogD(TAG,
                    "module anr in startAnrMonitor context is null so can't get anr information normally");
            return null;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            Utility.zlogD(TAG, "failed to get ActivityManager");
            return null;
        }

        // getProcessesInErrorState returns null while no process is in error, so it is polled up
        // to 31 times, with a 500 ms sleep after each call that does not throw, about 15.5 seconds
        // at most. The counter is tested even after a non-null result, so a list obtained on the
        // 31st call is still discarded.
        int retry = 0;
        while (anrInfos == null) {
            try {
                anrInfos = activityManager.getProcessesInErrorState();
                Thread.sleep(500);
            } catch (Exception e) {
                Utility.zlogD(TAG, "InterruptedException" + e.getMessage());
            } catch (OutOfMemoryError o) {
                Utility.zlogE(TAG, o.getMessage());
            }
            if (retry++ >= 30) {
                return null;
            }
        }
        Log.e("com.pelrovo", "detected an anr ...");
        return anrInfos;
    }

    /**
     * Splits a thread-to-frames map. The thread named main goes to stackTrace. Every other named
     * thread with frames is appended under a #ThreadId header to trace, which is reassigned after
     * each thread and so ends up holding all of them. Threads with null frames or empty names are
     * skipped, and unlike collectOtherThreads, no size cap applies.
     */
    private void fillStackTraces(AnrData anrData, Map<Thread, StackTraceElement[]> threadStacks) {
        if (threadStacks == null) {
            return;
        }

        StringBuilder otherTraces = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : threadStacks.entrySet()) {
            StackTraceElement[] frames = entry.getValue();
            if (frames != null) {
                String threadName = entry.getKey().getName();
                if (TextUtils.isEmpty(threadName)) {
                    continue;
                }
                // "main"线程的堆栈单独保存为stackTrace，其余线程汇总到trace
                if ("main".equals(threadName)) {
                    StringBuilder sb = new StringBuilder();
                    for (StackTraceElement element : frames) {
                        sb.append("at ").append(element).append('\n');
                    }
                    anrData.stackTrace = sb.toString();
                } else {
                    otherTraces.append("#ThreadId-").append(entry.getKey().getId()).append(" Name : ").append(entry.getKey().getName()).append('\n');
                    for (StackTraceElement stackTraceElement : frames) {
                        otherTraces.append("at ").append(stackTraceElement).append('\n');
                    }
                    otherTraces.append('\n');
                    anrData.trace = otherTraces.toString();
                }
            }
        }
    }

    /**
     * Attempts to parse the ANR trace file from the device
     * @param filename
     * @param anrData
     */
    private void readAnrFile(String filename, AnrData anrData) {
        BufferedReader reader = null;
        try {
            // A name containing .. is refused outright, and the absolute-path prefix test below
            // rejects any other name that resolves outside /data/anr/. For example, traces.txt
            // becomes /data/anr/traces.txt and passes.
            if (filename.contains("..")) {
                Utility.zlogD(TAG, "invalid path: " + filename);
                return;
            }

            String tracesPath = "/data/anr/";
            // 路径校验，防止读取/data/anr/以外的任意文件
            String filePath = tracesPath + filename;
            File file = new File(filePath);
            if (!file.getAbsolutePath().startsWith(tracesPath)) {
                Utility.zlogD(TAG, "invalid path: " + filename);
                return;
            }

            reader = new BufferedReader(new FileReader(file));

            ArrayList<String> lines = new ArrayList<String>();
            String record;
            while ((record = reader.readLine()) != null) {
                lines.add(record);
            }

            parseStackLines(anrData, lines);

        } catch (Exception e) {
            // Any read or parse failure, such as a missing or unreadable file, falls back to the
            // stacks saved by setThreadStacks; if none were saved, nothing is filled.
            fillStackTraces(anrData, getThreadStacks());
            Utility.zlogD(TAG, e.getMessage());
        } catch (OutOfMemoryError o) {
            Utility.zlogE(TAG, o.getMessage());
        } finally {
            AgentUtils.close(reader);
        }
    }

    public static void setThreadStacks(AnrError anrError) {
        threadStacks = anrError.getStackTraces();
    }

    private Map<Thread, StackTraceElement[]> getThreadStacks() {
        return threadStacks;
    }

    /**
     * Finds the first line that begins with the quoted main thread header, then copies that line
     * and every following non-empty line into stacks. The first blank line after the header ends
     * the main thread, and stackTrace gets that text from its first "at " onward. trace keeps
     * everything collected from the header up to the line cap, trimmed, so it can include threads
     * listed after main.
     */
    private void parseStackLines(AnrData anrData, ArrayList<String> lines) {
        Pattern STACK = Pattern.compile("^\"main\" .*$");

        // 标示主线程的堆栈是否读取完成
        boolean flagMain = true;
        StringBuffer stacks = null;
        int counter = 0;
        for (String str : lines) {
            if (stacks == null) {
                Matcher m = STACK.matcher(str);
                if (m.matches()) {
                    stacks = new StringBuffer();
                    Utility.zlogD(TAG, "module anr in getAnrStackTrace line1 =" + str);
                    //将第一行也加入保存的StackTrace
                    stacks.append(str);
                    stacks.append('\n');
                }
            } else {
                if (!"".equals(str)) {
                    stacks.append(str);
                    stacks.append('\n');
                } else {
                    if (flagMain) {
                        String s = stacks.toString();
                        anrData.stackTrace = s.substring(s.indexOf("at "));
                        flagMain = false;
                    }
                }
            }

            // The counter covers every line, including those before the main header. The check
            // fails for counter values 0 to 200 and breaks at 201, so at most 202 lines are
            // examined.
            if (counter++ > 200) {
                break;
            }
        }

        if (stacks != null) {
            anrData.trace = stacks.toString().trim();
        }

    }

    /**
     * Copies the error strings from the ActivityManager entry (shortMsg as description, tag as
     * occurLocation, longMsg as message) and stamps the current time. It takes metrics from
     * AndroidMetrics and the shared bean singletons as they are at this moment. visitId and
     * visitStartTime both come from AgentConstants.currentVisitId.
     */
    private void fillAnrData(ActivityManager.ProcessErrorStateInfo info, AnrData anrData) {
        anrData.visitStartTime = AgentUtils.fetchVisitStartTime(AgentConstants.currentVisitId);
        anrData.description = info.shortMsg;
        anrData.occurPackage = context.getPackageName();
        anrData.occurLocation = info.tag;
        anrData.message = info.longMsg;
        anrData.timestamp = System.currentTimeMillis();
        anrData.root = DeviceRootDetector.isDeviceRooted();
        anrData.mem = AndroidMetrics.getInstance().freePhysicalMemory;
        anrData.hardDisk = AndroidMetrics.getInstance().freeSdcard;
        anrData.memory = AndroidMetrics.getInstance().freeMemory;
        anrData.visitId = AgentConstants.currentVisitId;
        anrData.carrier = CarrierInfo.getInstance();
        anrData.cpu = AndroidMetrics.getInstance().cpuUsage;
        anrData.os = OsInfo.getInstance();
        anrData.device = DeviceInfo.getInstance();
        anrData.app = AppInfo.getInstance();
        anrData.location = LocationInfo.getInstance();
        anrData.customer = CustomerInfo.getInstance();
        anrData.agent = AgentInfo.getInstance();

        Utility.zlogD(TAG, "module anr already collect ProcessStateError.");
    }

    private String collectOtherThreads() {
        // Dumps every live thread with at least one frame as a #ThreadId header plus one line per
        // frame.
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            threadLoop:
            for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
                if (entry.getValue() != null && entry.getValue().length != 0) {
                    sb.append("#ThreadId-").append(entry.getKey().getId()).append(" Name : ").append(entry.getKey().getName()).append('\n');
                    for (StackTraceElement stackTraceElement : entry.getValue()) {
                        // The limit is checked before each frame, so the text can pass 10000
                        // characters by up to one header and one frame before the marker is added.
                        // The labelled break then stops all remaining threads, not just this one.
                        if (sb.length() >= 10000) {
                            sb.append("\n[Stack over limit size:" + 10000 + ",has been cutted!]");
                            break threadLoop;
                        }
                        sb.append(stackTraceElement.toString()).append('\n');

                    }
                    sb.append('\n');
                }
            }
        }
        Utility.zlogD(TAG, "module anr already collected otherStateInfo");
        return sb.toString();
    }

    @Override
    public void onANRDetected(AnrError error) {
        // A null error skips collection and starts no new watchdog; any non-null error, valid or
        // not, ends by starting one.
        if (error != null) {
            AnrData anrBean = collectAnrData();
            if (anrBean != null && anrBean.isValid()) {
                // The error's own stack snapshot overwrites stackTrace and trace. It must be
                // applied before isAlreadySent, because equality depends on stackTrace.
                fillStackTraces(anrBean, error.getStackTraces());
                if (!isAlreadySent(anrBean)) {
                    // Remembered before the insert and send, so a later identical record is
                    // skipped even if this send fails; in that case the row stays in the table.
                    lastAnrData = anrBean;
                    ContentValues cv = new ContentValues();
                    // anrTime and visitID form the key used by the delete below; info holds the
                    // full JSON of the record.
                    cv.put("anrTime", anrBean.timestamp);
                    cv.put("visitID", anrBean.visitId);
                    cv.put("visitStartTime", anrBean.visitStartTime);
                    cv.put("stackTrace", anrBean.stackTrace);
                    cv.put("info", anrBean.toJson().toString());
                    Utility.zlogD(TAG, "anr info is collect by watchdog and cached in db !");
                    long anrId = dbHelper.getWritableDatabase()
                            .insert(AnrDbHelper.TABLE, null, cv);
                    // The payload has the shape {deviceTime, anrs:[record]}. The row id from
                    // insert goes with it to AgentCore, and SQLiteDatabase.insert returns -1 if
                    // the insert failed.
                    JSONObject object = new JSONObject();
                    JSONArray array = new JSONArray();
                    array.put(anrBean.toJson());
                    try {
                        object.put("deviceTime", System.currentTimeMillis());
                        object.put("anrs", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError o) {
                        Utility.zlogE(TAG, o.getMessage());
                    }
                    boolean sent = AgentCore.sendAnrReport(anrId, object.toString());
                    if(sent){
                        // The delete matches on visitID and anrTime rather than on anrId, with the
                        // timestamp passed as its decimal string.
                        int del = dbHelper.getWritableDatabase().delete(
                                AnrDbHelper.TABLE,
                                "visitID=?  AND  anrTime =? ",
                                new String[] { anrBean.visitId,
                                        String.valueOf(anrBean.timestamp) });
                        Utility.zlogD(TAG, "anr in db is delete =" + del);
                    }
                }
            }
            startWatchDog();
        } else {
            Utility.zlogD(TAG, "object ANRError is null ! ");
        }
    }

    @Override
    public void run() {
        Utility.zlogD(TAG, "ANR Module is running");
        // 启动监控anr的后台线程
        startWatchDog();

        dbHelper.processCachedAnrs();
    }

    /**
     * Relies on AnrData.equals, so only visitId and stackTrace are compared. Before any record has
     * been stored, lastAnrData is null and the result is false.
     */
    private boolean isAlreadySent(AnrData bean) {

        boolean alreadySent = false;
        if (bean != null) {

            if (bean.equals(lastAnrData)) {
                if (DEBUG_ENABLED) {
                    Utility.zlogD(TAG, "object ANRError is already send before ! ");
                }
                alreadySent = true;
            }
        }

        return alreadySent;
    }
}
