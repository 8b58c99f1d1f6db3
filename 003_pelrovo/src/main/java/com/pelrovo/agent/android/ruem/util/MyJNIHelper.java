/*
 * Receives socket-connect and DNS-lookup records from a native library as JSON strings and turns
 * them into IPAndDNSSegment entries for AgentCore. callback queues each string when the DNS or
 * socket switch is on and wakes one consumer thread, which the constructor starts; that thread
 * parses the strings one at a time in resolveAndSaveData. DNS records fill an in-memory cache that
 * maps address lists to host names. Connect records use that cache to find their domain and are
 * dropped when none is found.
 */
package com.pelrovo.agent.android.ruem.util;

import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.IPAndDNSSegment;
import com.pelrovo.agent.android.ruem.agent.SocketBean;
import com.pelrovo.agent.android.ruem.agent.util.NamedThreadFactory;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJNIHelper {
    private static final String TAG = Constants.LOG_PREFIX + MyJNIHelper.class.getSimpleName();
    static {
        // Loaded in a static initializer so the native methods are bound before any instance or
        // callback is used.
        System.loadLibrary("hook");
    }

    public native void setCallback(String data);
    private static Map<String, String> dnsCache = new HashMap<>();

    private static volatile Queue<String> sBufferQueue = new LinkedBlockingQueue<>();
    private static final String FACTORY_NAME_MY_JNI_HELPER = "factory_name_my_jni_helper";
    private static final BufferConsumer CONSUMER_THREAD;

    static {
        CONSUMER_THREAD = new BufferConsumer();
    }

    /**
     * 采集socket dns原生数据的入口
     */
    public static void callback(String string) {
        Utility.zlogE(TAG, "callback String: " + string);

        boolean dnsSwitch = AgentCore.dnsSwitch.get();
        boolean socketSwitch = AgentCore.socketSwitch.get();
        if (!dnsSwitch && !socketSwitch) {
            Utility.zlogD(TAG, "callback dns Switch is false");
        } else {
            // Queueing and notify use the consumer's monitor, the same one consumeBuffer waits on.
            // A string added here therefore cannot slip in between the consumer's empty check and
            // its wait.
            synchronized (CONSUMER_THREAD) {
                sBufferQueue.add(string);
                CONSUMER_THREAD.notify();
            }
        }
    }

    /**
     * Each new instance submits the same consumer Runnable to a fresh single-thread pool, so
     * constructing it again starts another thread running that consumer.
     */
    public MyJNIHelper() {
        // A single worker thread drains the native callback queue
        ThreadFactory defaultThreadFactory = new NamedThreadFactory(FACTORY_NAME_MY_JNI_HELPER);
        ExecutorService singleThreadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), defaultThreadFactory, new ThreadPoolExecutor.DiscardPolicy());
        singleThreadPool.execute(CONSUMER_THREAD);
    }

    static class BufferConsumer implements Runnable {

        @Override
        public void run() {
            while (true) {
                consumeBuffer();
            }
        }

        /**
         * Waits on its own monitor until the queue holds an item, then removes and processes at
         * most one; an interrupt is printed and the wait resumes.
         */
        private synchronized void consumeBuffer() {
            while (sBufferQueue.size() == 0) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (sBufferQueue.peek() != null) {
                String data = sBufferQueue.poll();
                if (!TextUtils.isEmpty(data)) {
                    Utility.zlogD(TAG, "socked data saved in db ：" + data);
                    resolveAndSaveData(data);
                }
            }
        }
    }

    private static void resolveAndSaveData(String string) {

        IPAndDNSSegment ipAndDNSSegment = null;
        if (!TextUtils.isEmpty(string)) {

            try {
                JSONObject dataIPorDNS = new JSONObject(string);
                String type = dataIPorDNS.optString("type");
                Double time = dataIPorDNS.getDouble("time");
                int errno = dataIPorDNS.getInt("errno");
                String err_desc = dataIPorDNS.getString("err_desc");
                long timeoutMillis = time.longValue();
                String domain = "";
                if ("connect".equals(type)) {
                    String port = dataIPorDNS.optString("port");
                    String ip = dataIPorDNS.optString("ip");
                    if (ip.contains("::ffff:") && ip.contains(".")) {
                        String[] split = ip.split(":");
                        ip = split[3];
                    }
                    // Connect records store their time in SocketBean.timeoutMillis, and DNS
                    // records store theirs in SocketBean.sessionStartTime; both are the record's
                    // time truncated to a long.
                    SocketBean.timeoutMillis = timeoutMillis;
                    domain = getDnsCache(ip);
                    if (TextUtils.isEmpty(domain)) {
                        Utility.zlogD(TAG, "  从缓存查询来的  dns domain 为空：" + domain);
                    } else {
                        ipAndDNSSegment = new IPAndDNSSegment(type, ip, domain, port, time, errno, err_desc);
                    }

                } else if ("dns".equals(type)) {
                    SocketBean.sessionStartTime = timeoutMillis;
                    JSONArray ips = dataIPorDNS.getJSONArray("ips");
                    domain = dataIPorDNS.optString("host");
                    // Lookups that return no addresses, or whose host contains the collector
                    // domain, are neither cached nor reported.
                    if (ips.length() > 0 && !domain.contains("collector.example")) {
                        dnsCache.put(ips.toString(), domain);
                        ipAndDNSSegment = new IPAndDNSSegment(type, domain, ips, time, errno, err_desc);
                    } else {
                        Utility.zlogD(TAG, " ip length:" + ips.length() + "  domain 是否包含 url：" + !domain.contains("collector.example"));
                    }
                }

            } catch (JSONException e) {
                Utility.zlogD(TAG, "json error for native socket ip or dns...");
            } catch (OutOfMemoryError o) {
                Utility.zlogE(TAG, o.getMessage());
            }
        }

        if (ipAndDNSSegment != null) {
            Utility.zlogD(TAG, "保存的socket实体为：" + ipAndDNSSegment.toJSON());
            AgentCore.addSegment(ipAndDNSSegment);
        } else {
            Utility.zlogD(TAG, "ipAndDNSSegment 为null 保存不了socket数据");
        }
    }

    private static String getDnsCache(String ip) {
        String value = "";

        if (TextUtils.isEmpty(ip)) {
            return value;
        }

        if (ip.contains("::ffff:") && ip.contains(".")) {
            String[] split = ip.split(":");
            ip = split[3];
        }

        try {
            if (dnsCache != null && dnsCache.size() > 0) {
                Iterator<Map.Entry<String, String>> iterator = dnsCache.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    if (entry.getKey().contains("\"" + ip + "\"")) {
                        value = entry.getValue();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Utility.zlogD(TAG, "get domain failed by dns cache...");
        }
        return value;
    }
}
