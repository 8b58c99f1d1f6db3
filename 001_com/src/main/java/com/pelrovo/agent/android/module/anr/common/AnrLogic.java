/*
 * Gathers Application Not Responding reports for the current process and passes each accepted one
 * to the cache and to AnrManager for sending. A report starts from ActivityManager's error-state
 * list, filtered to this pid in the not-responding condition, and is enriched with device storage
 * and memory sizes and thread stacks. Stacks come from a watchdog thread's ANRError, from the
 * system trace file under /data/anr/ parsed by readAnrTraceFile, or from a
 * Thread.getAllStackTraces snapshot. A FileObserver on that directory and the static call helpers
 * let same-package classes drive these steps. Work posted through collect runs on the supplied
 * looper, and each saved report becomes lastBean so an equal report is not saved twice.
 */
package com.pelrovo.agent.android.module.anr.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.blueware.agent.android.util.BluewareUtils;
import com.pelrovo.agent.android.ruem.agent.DeviceRootDetector;
import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.utils.JsonUtils;
import com.pelrovo.agent.android.core.utils.AgentSwitches;
import com.pelrovo.agent.android.core.utils.logs.AgentLog;
import com.pelrovo.agent.android.module.anr.AnrBean;
import com.pelrovo.agent.android.module.anr.AnrDataCache;
import com.pelrovo.agent.android.module.anr.AnrDeviceInfo;
import com.pelrovo.agent.android.module.anr.AnrManager;
import com.pelrovo.agent.android.module.health.HealthReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 收集ANR数据的逻辑类.
 */
public class AnrLogic implements ANRWatchDog.ANRListener {

    private Context context;//通用的上下文
    private Handler handler;
    private AnrDataCache dataCache; //缓存ANR数据的对象
    AnrWatchDogThread watchDog; //ANR看门狗线程

    private FileObserver fileObserver;//文件监听器
    /**
     * The report isDuplicate compares against; it is null until the first save or a setLastBean
     * call.
     */
    private AnrBean lastBean = null; //上次的ANR的Bean

    /**
     * Set to the wall-clock time of the most recent report saved from the watchdog callback.
     */
    private long lastTime = 0; //上次收集ANR的时间
    /**
     * Static, so one map is shared by every AnrLogic instance; setStacks fills it, and
     * readAnrTraceFile falls back to it when the trace file cannot be read or parsed.
     */
    private static Map<Thread, StackTraceElement[]> stacks; //看门狗缓存的线程堆栈

    /**
     * The context may be null, in which case getProcessErrorStates returns null and collectAnr
     * yields no report.
     */
    public AnrLogic(Looper looper, AnrDataCache dataCache) {
        handler = new Handler(looper);
        context = PelroVoAgent.getContext();
        this.dataCache = dataCache;
    }

    /**
     * 收集ANR数据的方法
     */
    public void collect() {
        // Only posts the task, so the caller returns at once and the work runs later on the
        // handler's looper thread.
        handler.post(new CollectRunnable(this));
    }

    /**
     * 启动ANR看门狗线程, 来处理当前ANR的信息
     */
    private void startWatchDog() {
        // The field is replaced with a fresh thread on every call, and this object is registered
        // to receive its onAppNotResponding callback.
        watchDog = null;
        watchDog = new AnrWatchDogThread(4800, PelroVoAgent.getContext());
        watchDog.setANRListener(this);
        watchDog.setIgnoreDebugger(true);
        watchDog.start();
    }

    /**
     * 判断looper的线程是否存活
     *
     * @param h - 处理者对象
     * @return - looper线程是否存活
     */
    private static boolean isLooperAlive(Handler h) {
        Looper looper = h == null ? null : h.getLooper();
        // A null handler or looper, or a platform older than CUPCAKE, counts as not alive.
        if (looper == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE) return false;
        Thread t = looper.getThread();
        return (t != null && t.isAlive());
    }

    /**
     * 启动文件监听器, 监听"/data/anr/"目录下写入的ANR文件
     */
    private void startAnrMonitor() {
        try {
            if (this.fileObserver != null) return;//如果已经不为null了, 说明已经构造完毕fileObserver
            AgentLog.getAgentLog().info("module anr startAnrMonitor method  anrTrace begin ");

            // Only CLOSE_WRITE events are requested, so a trace file is reported once its writer
            // has closed it rather than while it is still being written.
            this.fileObserver = new AnrFileObserver(this, "/data/anr/", FileObserver.CLOSE_WRITE);
            //触发器开始监听
            this.fileObserver.startWatching();
            AgentLog.getAgentLog().debug("module anr already started the fileObserver.");
        } catch (Exception e) {
            // Setup failures are reported to HealthReporter and swallowed; if the constructor
            // threw, fileObserver stays null and a later call tries again.
            HealthReporter.error(e, JsonUtils.jsonToString("true", "AnrLogic startAnrLogic"));
        }
    }

    /**
     * 收集ANR信息的方法, 未检测到本进程的ANR时返回null<br/>
     *
     * @return - 收集的ANR的实体信息
     */
    public AnrBean collectAnr() {
        AnrBean anrBean = new AnrBean();
        List<ActivityManager.ProcessErrorStateInfo> anrInfos = getProcessErrorStates();
        //未获取到错误状态信息时直接返回null
        if (anrInfos == null) return null;
        if (anrInfos.size() > 0) {
            AgentLog.getAgentLog().info("module anr anrInfos.size -->" + anrInfos.size());
            boolean detectedAnr = false;
            for (ActivityManager.ProcessErrorStateInfo errorStateInfo : anrInfos) {
                // Entries for other pids or in a state other than NOT_RESPONDING are skipped. If
                // several entries match, each overwrites what the previous one set on the same
                // bean, so the last one wins.
                if (errorStateInfo.pid != android.os.Process.myPid() || errorStateInfo.condition != ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) continue;
                AgentLog.getAgentLog().debug("module anr begin to ge processErrorStateInfo");
                fillErrorInfo(errorStateInfo, anrBean);
                // The other-thread text is a fresh snapshot taken at the moment this runs.
                String otherStackString = getOtherThreadStackTrace();
                anrBean.setOtherThreads(otherStackString);
                detectedAnr = true;
            }
            if (detectedAnr) {
                AgentLog.getAgentLog().debug("detected an anr ...");
                return anrBean;
            }
        } else {
            // An empty list, as opposed to null, is reported to HealthReporter and also ends in
            // null.
            HealthReporter.error(new Exception("anrInfo is null, because of syncronizing"), " module anr AnrLogic startAnrMonitor");
        }
        return null;
    }

    /**
     * 当成功收集到了 ANR的长短信息后, 需要使用此方法, 将数据写入缓存并发送.
     *
     * @param anrBean - 收集到的ANR实体数据
     */
    private void saveAnrData(AnrBean anrBean) {
        // The static switch is read at save time; when it is off the report is only logged, never
        // cached or sent.
        if (AgentSwitches.SWITCH_ANR) {
            //将对象写入缓存
            dataCache.add(anrBean);
            AgentLog.getAgentLog().debug("module anr anrHarvestData size : " + dataCache.getDataList().size());
            AgentLog.getAgentLog().debug("module anr already collected anr information.");
            // The report is added before the send request, so it is already in the cache when
            // AnrManager is asked to send.
            AnrManager.getInstance().sendAnrData();
        } else {
            AgentLog.getAgentLog().error("module anr AnrLogic startAnrMonitor method anr data is not valid ");
        }
    }

    /**
     * 获得系统抛出的ANR的错误信息, 未取到时每500毫秒重试, 最多重试约20次.
     *
     * @return - 返回信息的集合;
     */
    private List<ActivityManager.ProcessErrorStateInfo> getProcessErrorStates() {
        AgentLog.getAgentLog().debug("module anr in scanProcessStateErrorInfo : already begin scan ProcessErrorState");
        if (context == null) {
            AgentLog.getAgentLog().debug("module anr in startAnrMonitor context is null so can't get anr information normally");
            return null;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            AgentLog.getAgentLog().error("failed to get ActivityManager");
            return null;
        }
        List<ActivityManager.ProcessErrorStateInfo> anrInfo = null;
        int count = 0;
        // Retries only while the system returns null; an empty list ends the loop at once.
        while (anrInfo == null) {
            try {
                anrInfo = activityManager.getProcessesInErrorState();
                Thread.sleep(500);
            } catch (InterruptedException e) {
                AgentLog.getAgentLog().debug("InterruptedException" + e.getMessage());
            }
            // count is compared before it is incremented, so the 21st failed query sees 20 and
            // gives up: up to 21 queries and about 10.5 s of sleeping. A successful query also
            // sleeps 500 ms before the loop exits.
            if (count++ >= 20) return null;
        }
        return anrInfo;
    }

    /**
     * 用线程堆栈填充ANR的主线程堆栈和其他线程堆栈
     *
     * @param anrBean   - anr总模型数据
     * @param threadStacks - 各线程的堆栈数据
     */
    private void fillStackTraces(AnrBean anrBean, Map<Thread, StackTraceElement[]> threadStacks) {
        if (threadStacks == null) return;
        StringBuilder threadsStack = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> stackTraceEntry : threadStacks.entrySet()) {
            StackTraceElement[] stack = stackTraceEntry.getValue();
            // Entries with no stack or no thread name are skipped entirely.
            if (stack == null) continue;
            String threadName = stackTraceEntry.getKey().getName();
            if (TextUtils.isEmpty(threadName)) continue;
            // Every frame of the thread named main gets an "at " prefix, and the result replaces
            // any main stack already set on the bean.
            if ("main".equals(threadName)) {
                StringBuilder mainStackBuilder = new StringBuilder();
                for (StackTraceElement msg : stack) mainStackBuilder.append("at ").append(msg).append('\n');
                anrBean.setStackTrace(mainStackBuilder.toString());
                continue;
            }
            // Non-main threads build up in one shared builder and setTrace is called after each,
            // so the final trace holds all of them in map order, each headed by #Thread and its
            // id.
            threadsStack.append("#Thread").append(stackTraceEntry.getKey().getId()).append('\n');
            for (StackTraceElement ste : stack) threadsStack.append("at ").append(ste).append('\n');
            anrBean.setTrace(threadsStack.toString());
        }
    }

    /**
     * 读取系统生成的最新的ANR文件, 然后一行一行新的读取其中的堆栈信息.
     *
     * @param file   - ANR文件的地址
     * @param anrBean - ANR数据的总体模型
     */
    private void readAnrTraceFile(String file, AnrBean anrBean) {
        BufferedReader br = null;
        try {
            // Names containing .. are rejected before any path is built, and the resolved absolute
            // path must still start with /data/anr/, so only files under that directory are
            // opened.
            if (file.indexOf("..") != -1) {
                AgentLog.getAgentLog().error("invalid path: " + file);
                return;
            }
            //目录 + 文件名 获取绝对路径的方式
            String filePath = new StringBuilder().append("/data/anr/").append(file).toString();
            File origin = new File(filePath);
            if (!origin.getAbsolutePath().startsWith("/data/anr/")) {
                AgentLog.getAgentLog().error("invalid path: " + file);
                return;
            }
            //io操作,一行一行的读取ANR的文件内容
            br = new BufferedReader(new FileReader(origin));
            ArrayList<String> lines = new ArrayList<String>();
            String line;
            while ((line = br.readLine()) != null) lines.add(line);
            parseMainStack(anrBean, lines);
        } catch (Exception e) {
            // Any failure, such as a missing or unreadable file or a parse error, switches to the
            // watchdog's cached stacks; if that map is null, fillStackTraces leaves the bean
            // unchanged.
            fillStackTraces(anrBean, getCachedStacks());
            HealthReporter.error(e, JsonUtils.jsonToString("true", " module anr AnrLogic startAnrMonitor 获取AnrTrace文件的信息  exception "));
        } finally {
            BluewareUtils.close(br);
        }
    }

    /**
     * 填充 ANRListener接口的 堆栈数据
     *
     * @param error - 错误实体对象
     */
    public static void setStacks(ANRError error) {
        // Each call overwrites whatever an earlier error stored, so the fallback always reflects
        // the latest watchdog error.
        stacks = error.getStacks();
    }

    /**
     * 获取ANRListener接口的 堆栈数据
     *
     * @return - 堆栈的数据
     */
    private Map<Thread, StackTraceElement[]> getCachedStacks() {
        return stacks;
    }

    /**
     * 解析每一行主线程堆栈信息
     *
     * @param anrBean - ANR数据的总体模型
     * @param lines   - ANR文件的所有行
     */
    private void parseMainStack(AnrBean anrBean, ArrayList<String> lines) {
        // Example: for lines "main" prio=5, | state=R, at a.b(C.java:1), an empty line, then
        // "Thread-2" ..., the block starts at the first line and takes the next two. At the empty
        // line the stack trace becomes "at a.b(C.java:1)\n", while "Thread-2" and later non-empty
        // lines keep being appended for the trace.
        boolean keepFlag = true; // 只设置第一段主线程堆栈
        int count = 0;
        StringBuffer sb = null;
        // Matches a line that begins with the quoted word main followed by a space.
        Pattern pat = Pattern.compile("^\"main\" .*$");
        for (String line : lines) {
            if (sb == null) { // 寻找行以 "main" 开始, 且后面跟一个空格
                Matcher m = pat.matcher(line);
                if (m.matches()) {
                    sb = new StringBuffer();
                    AgentLog.getAgentLog().debug("module anr in getAnrStackTrace line1 =" + line);
                    sb.append(line).append('\n');
                }
            } else {
                // Empty lines are never appended. Only the first one after the header ends the
                // main stack; later ones are ignored while other lines keep going into sb.
                if (!"".equals(line)) // 遇到内容
                    sb.append(line).append('\n');
                else if (keepFlag) {
                    String stackTrace = sb.toString();
                    // The header and state lines before the first "at " are dropped. If the block
                    // holds no "at ", indexOf gives -1 and substring throws, which sends
                    // readAnrTraceFile to its cached-stack fallback.
                    anrBean.setStackTrace(stackTrace.substring(stackTrace.indexOf("at ")));
                    keepFlag = false;
                }
            }
            // count is checked after the line is handled, so at most 202 lines, indices 0 to 201,
            // are processed.
            if (count++ > 200) break; // 最多解析约200行
        }
        // The trace is set even if no empty line closed the block. If no header matched, neither
        // field is touched.
        if (sb != null) anrBean.setTrace(sb.toString().trim());
    }

    /**
     * 填充ANR的实体数据.
     *
     * @param processErrorStateInfo - 系统抛出的错误信息
     * @param anrBean               - 不带错误信息的总体数据
     */
    private void fillErrorInfo(ActivityManager.ProcessErrorStateInfo processErrorStateInfo, AnrBean anrBean) {
        // context is non-null here, because collectAnr reaches this only after
        // getProcessErrorStates returned a list, and it returns null without a context. Only the
        // messages and tag come from the system entry; the rest describes this app and device at
        // collection time.
        anrBean.setDescribe(processErrorStateInfo.shortMsg);//简述
        anrBean.setOccurPackage(context.getPackageName());//当前包名
        anrBean.setOccurLocation(processErrorStateInfo.tag);//错误抛出的地方 - tag
        anrBean.setMessage(processErrorStateInfo.longMsg);//详细的信息
        anrBean.setTimestamp(System.currentTimeMillis());//抓取时间
        anrBean.setRoot(DeviceRootDetector.isDeviceRooted());//是否root
        anrBean.setSdcardAvai(AnrDeviceInfo.getSDAvailableSize());//SD卡可用
        anrBean.setSdcardTotal(AnrDeviceInfo.getSDTotalSize());//SD卡总容量
        anrBean.setFreeSpace(AnrDeviceInfo.getRomAvailableSize());//Rom可用大小
        anrBean.setTotalSpace(AnrDeviceInfo.getRomTotalSize());//Rom总容量
        anrBean.setFreeMemory(AnrDeviceInfo.getFreeMemory());//剩余的RAM
        anrBean.setTotalMemory(AnrDeviceInfo.getTotalMemory());//总共的RAM
        AgentLog.getAgentLog().debug("module anr already collect ProcessStateError.");
    }

    /**
     * 获得其他的线程的信息, 堆栈数据会累加到10000左右, 超出的部分直接抛弃
     *
     * @return - 其他线程的堆栈信息
     */
    public String getOtherThreadStackTrace() {
        Map<Thread, StackTraceElement[]> threadStackTraces = Thread.getAllStackTraces();
        StringBuilder threads = new StringBuilder();
        if (threadStackTraces != null) {
            threadLoop:
            for (Map.Entry<Thread, StackTraceElement[]> entry : threadStackTraces.entrySet()) {
                // Threads with no frames get no header line.
                if (entry.getValue() != null && entry.getValue().length != 0) {
                    threads.append("#Thread").append(entry.getKey().getId()).append('\n');
                    for (StackTraceElement ele : entry.getValue()) {
                        // The size is checked before each frame, so the text can pass 10000 by one
                        // frame plus a header before the cut marker is added. The labelled break
                        // then skips all remaining threads.
                        if (threads.length() >= 10000) {
                            threads.append("\n[Stack over limit size:" + 10000 + ",has been cutted!]");
                            break threadLoop;
                        }
                        // Frames are written without the "at " prefix that fillStackTraces uses.
                        threads.append(ele.toString()).append('\n');
                    }
                }
            }
        }
        String other = threads.toString();
        AgentLog.getAgentLog().debug("module anr already collected otherStateInfo");
        return other;
    }

    ////////////////////// WatchDog的回调方法    //////////////////

    @Override
    public void onAppNotResponding(ANRError error) {
        if (error != null) {
            AnrBean collectedAnr = collectAnr();
            // Nothing is saved unless collectAnr found an entry for this process and the bean
            // passes isFieldValidate. The watchdog's stacks then set the main stack and trace,
            // while otherThreads keeps collectAnr's snapshot.
            if (collectedAnr != null && collectedAnr.isFieldValidate()) {
                fillStackTraces(collectedAnr, error.getStacks());
                if (!isDuplicate(collectedAnr)) {
                    // lastBean and lastTime change only when a report is saved, so a rejected
                    // duplicate keeps being compared against the same earlier report.
                    lastBean = collectedAnr;
                    lastTime = System.currentTimeMillis();
                    saveAnrData(collectedAnr);
                    AgentLog.getAgentLog().error("anr info is collect by watchdog and cached !");
                }
            }
            // Restarted after every non-null error, whether or not a report was saved; a null
            // error leaves the watchdog stopped.
            startWatchDog();
        } else AgentLog.getAgentLog().error("object ANRError is null ! ");
    }

    /**
     * 判断是否与上次的ANR重复
     *
     * @param anrBean 要判断的数据实体
     * @return true - 重复 / false - 不重复
     */
    private boolean isDuplicate(AnrBean anrBean) {
        // Relies on AnrBean.equals; a null bean counts as new, not as a duplicate.
        if (anrBean == null || !anrBean.equals(lastBean)) return false;
        AgentLog.getAgentLog().debug("object ANRError is already send before ! ");
        return true;
    }

    // 供同包的任务类和文件监听器调用

    static void callStartWatchDog(AnrLogic logic) {
        logic.startWatchDog();
    }

    static boolean callIsDuplicate(AnrLogic logic, AnrBean anrBean) {
        return logic.isDuplicate(anrBean);
    }

    static void callReadAnrTraceFile(AnrLogic logic, String file, AnrBean anrBean) {
        logic.readAnrTraceFile(file, anrBean);
    }

    /**
     * Returns its argument so a caller can assign it and use it in one expression.
     */
    static AnrBean setLastBean(AnrLogic logic, AnrBean lastBean) {
        logic.lastBean = lastBean;
        return lastBean;
    }

    static void callSaveAnrData(AnrLogic logic, AnrBean anrBean) {
        logic.saveAnrData(anrBean);
    }

    /**
     * Gives same-package code the observer made by startAnrMonitor, or null if it was never
     * created or creation failed.
     */
    static FileObserver getFileObserver(AnrLogic logic) {
        return logic.fileObserver;
    }

}
