package com.pelrovo.agent.android.ruem.agent;

import android.content.Context;

import com.pelrovo.agent.android.ruem.agent.comm.RequestExecutor;
import com.pelrovo.agent.android.ruem.agent.comm.TimeSyncInfo;
import com.pelrovo.agent.android.ruem.agent.database.DatabaseManager;
import com.pelrovo.agent.android.ruem.agent.database.DatabaseWriteQueue;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.app.AgentRuntime;
import com.pelrovo.agent.android.ruem.callback.WebRequestHooks;
import com.pelrovo.agent.android.ruem.util.AgentConstants;
import com.pelrovo.agent.android.ruem.util.AgentUtils;
import com.pelrovo.agent.android.ruem.util.LocationUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The agent's engine: the server's switches, the event store, the sender thread that syncs the time and uploads one
 * report per visit, and the visits themselves.
 */
public final class AgentCore {
    private static final String TAG = Constants.LOG_PREFIX + AgentCore.class.getSimpleName();

    /** Ticks of the sender thread, in ms. */
    static final int TICK_MS = 200;
    private static final long PURGE_AGE_MS = 24L * 3600 * 1000;

    /** Set from the property disableAssociateWithAI: when false, requests carry the X-BlueWare correlation headers. */
    public static final AtomicBoolean started = new AtomicBoolean(false);
    public static final AtomicBoolean httpCollectSwitch = new AtomicBoolean(true);
    public static final AtomicBoolean socketSwitch = new AtomicBoolean(false);
    public static final AtomicBoolean dnsSwitch = new AtomicBoolean(false);
    public static final AtomicBoolean anrSwitch = new AtomicBoolean(true);
    public static final AtomicBoolean httpHeaderSwitch = new AtomicBoolean(false);
    public static final AtomicBoolean httpResponseHeaderSwitch = new AtomicBoolean(false);
    public static final AtomicBoolean httpErrorResponseSwitch = new AtomicBoolean(false);
    static final AtomicBoolean lifeCycleSwitch = new AtomicBoolean(true);
    static final AtomicBoolean actionSwitch = new AtomicBoolean(true);

    public static long sendTimeoutTicks = AgentConstants.ONE_MINUTE_MS / TICK_MS;
    static volatile long visitTimeoutMs = AgentConstants.THIRTY_MINUTES_MS;

    public static DatabaseManager database;
    private static volatile boolean active = false;
    private static Context context;
    static RequestExecutor requestExecutor;
    static CalloutTable calloutTable = new CalloutTable((int) sendTimeoutTicks);
    private static TimeSyncManager timeSyncManager;
    private static Sender sender;

    /** Ids of the rows read for a report, and per report (its first row id) the rows it holds. */
    static final Vector<Long> dispatchedIds = new Vector<Long>();
    static final Map<Long, ArrayList<Long>> reportRows = new HashMap<Long, ArrayList<Long>>();

    /** After a report was sent, the next periodic send is one interval later. */
    public static final Runnable reportSentCallout = new Runnable() {
        @Override
        public void run() {
            calloutTable.setCurrentTimeout(sendTimeoutTicks);
        }
    };

    private AgentCore() {
    }

    /**
     * Creates and starts what the agent runs on: the event store and its writer, the request executor, a new visit and
     * session, and the sender thread, which fetches the server's settings, syncs the time and sends the reports.
     */
    static synchronized void startup(Context ctx, String agentPath, boolean defaultStartUp) {
        if (database != null) {
            return;
        }
        context = ctx;
        database = DatabaseManager.getInstance(AdkSettings.getInstance());
        DatabaseWriteQueue.getInstance().start();
        requestExecutor = new RequestExecutor(new CommunicationManager(), agentPath, defaultStartUp);
        active = true;
        sender = new Sender();
        timeSyncManager = new TimeSyncManager(sender);
        beginVisit();
        calloutTable.sendPending();
        sender.start();
    }

    /** Starts a new visit: the open actions closed, a new visit id and session, and the time synced again. */
    static void newVisit() {
        if (database == null) {
            return;
        }
        AgentRuntime.getInstance().resetLifecycle();
        WebRequestHooks.clearCrashBreadcrumbs();
        beginVisit();
    }

    private static void beginVisit() {
        AgentUtils.updateUuid(context);
        Session.createSession();
        Session session = Session.getSession();
        if (database.nextSessionId(session) < 0) {
            database.getParamRowId();
            database.nextSessionId(session);
        }
        writeAdkCookie();
        timeSyncManager.startTimeSync(true);
    }

    static void writeAdkCookie() {
        if (database != null) {
            Long visitorId = database.getVisitorId();
            CookieHelper.createAdkCookie(context, visitorId == null ? 0 : visitorId,
                    Session.getSession().sessionId, AdkSettings.applId);
        }
    }

    public static boolean isAgentActive() {
        return active;
    }

    static void setAgentActive(boolean agentActive) {
        active = agentActive;
    }

    public static boolean isHttpCollectEnabled() {
        return httpCollectSwitch.get() && isAgentActive();
    }

    public static boolean isHttpHeaderEnabled() {
        return httpHeaderSwitch.get();
    }

    public static boolean isHttpResponseHeaderEnabled() {
        return httpResponseHeaderSwitch.get();
    }

    public static boolean isLifeCycleEnabled() {
        return lifeCycleSwitch.get() && isAgentActive();
    }

    static boolean isActionEnabled() {
        return actionSwitch.get() && isAgentActive();
    }

    public static boolean hasUrlFilters() {
        return UrlFilterManager.getInstance() != null && UrlFilterManager.getInstance().getFilterCount() > 0;
    }

    public static String filterRequestDesc(String desc, URL url) {
        return UrlFilterManager.getInstance().filterUrl(desc, url);
    }

    /** The event of a child action being created. */
    static EventSegment createEvent(String name, int type, String parentTagId, BaseAction action) {
        return EventSegment.createSegment(name, type, parentTagId);
    }

    /** A finished segment: stored, or kept until the agent has started. */
    public static void addSegment(EventSegment segment) {
        if (database == null) {
            calloutTable.addPendingSegment(segment);
        } else {
            storeSegment(segment);
        }
    }

    static void storeSegment(EventSegment segment) {
        DatabaseWriteQueue.getInstance().enqueue(
                new DatabaseWriteQueue.WriteRecord(new BeaconSegment(), segment, Session.getSession(), false));
    }

    /** Wakes the sender to send the stored events now. */
    public static void flushIfEnabled() {
        if (sender != null) {
            sender.flushRequested.set(true);
            synchronized (sender) {
                sender.notify();
            }
        }
    }

    /** Drops the stored sessions that have rows older than a day. */
    public static void purgeOldData() {
        if (database != null) {
            database.deleteEvents(System.currentTimeMillis() - PURGE_AGE_MS, true);
        }
    }

    /** Sends a crash report; true when the collector took it. */
    public static boolean sendData(String json) {
        return requestExecutor != null && requestExecutor.sendReport(0, 0, json, false);
    }

    /** Sends an ANR report when the server collects ANRs; true when it was sent. */
    public static boolean sendAnrReport(long anrRowId, String anrJson) {
        boolean sent = anrSwitch.get() && requestExecutor != null && requestExecutor.sendAnrReport(anrJson);
        Utility.zlogD(TAG, "anr " + anrRowId + " sent: " + sent);
        return sent;
    }

    private static void fetchAndSend() {
        try {
            DatabaseWriteQueue.getInstance().flushPendingRecords();
            database.fetchAndSend(dispatchedIds, AdkSettings.getInstance(), reportRows,
                    new AtomicLong(Session.getSession().sessionId), requestExecutor, calloutTable);
        } catch (Exception e) {
            Utility.zlogE(TAG, "fetchAndSend failed", e);
        }
    }

    private static void syncTime() {
        TimeSyncInfo agentTime = new TimeSyncInfo();
        agentTime.requestTime = System.currentTimeMillis();
        TimeSyncInfo serverTime = requestExecutor.syncTime(agentTime);
        agentTime.responseTime = System.currentTimeMillis();
        if (timeSyncManager.handleServerTimeSync(serverTime, agentTime)) {
            database.updateTimeSyncInformation(Session.getSession());
        }
    }

    /** The beacon parameters stored beside each event, with the session's synchronized time. */
    private static class BeaconSegment implements Segment {
        @Override
        public Object build() {
            Session session = Session.getSession();
            long time = session.startTime + session.timeOffset;
            StringBuilder sb = new StringBuilder(ReportKeys.VV_PARAM).append(AdkSettings.ONE_AGENT_PROTOCOL_VERSION)
                    .append(ReportKeys.VA_PARAM).append(AdkSettings.getInstance().agentVersion)
                    .append(ReportKeys.AP_PARAM).append(AdkSettings.applId)
                    .append(ReportKeys.SN_PARAM).append(session.sessionId)
                    .append(ReportKeys.TV_PARAM).append(time).append("&ts=").append(time);
            if (session.useTransmissionTime) {
                sb.append(ReportKeys.CURRENT_TIME).append("__tsNow__");
            }
            return sb.append(ReportKeys.DELIMITER);
        }

        @Override
        public JSONObject toJSON() {
            return new JSONObject();
        }

        @Override
        public int getEventType() {
            return 0;
        }
    }

    /** The sender thread: fetches the settings, then every tick syncs the time while needed and sends when due. */
    private static class Sender extends Thread {
        final AtomicBoolean flushRequested = new AtomicBoolean(false);

        Sender() {
            super("thread_event_sender");
            setDaemon(true);
        }

        @Override
        public void run() {
            LocationUtil.refreshLocation(true);
            requestExecutor.applyVisitConfig(0, new TimeSyncInfo());
            while (true) {
                try {
                    synchronized (this) {
                        wait(TICK_MS);
                    }
                    if (timeSyncManager.isSyncReady()) {
                        syncTime();
                    }
                    boolean due = calloutTable.tick() && !(AdkSettings.getInstance().isNoSendInBg()
                            && AgentRuntime.getInstance().isInBackground());
                    if (flushRequested.getAndSet(false) || due) {
                        fetchAndSend();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    Utility.zlogE(TAG, "sender failed", e);
                }
            }
        }
    }
}
