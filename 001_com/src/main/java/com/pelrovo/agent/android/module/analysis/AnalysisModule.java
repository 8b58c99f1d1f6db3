/*
 * Tracks user sessions as batches of events held in one shared cached AnalysisBean. init records
 * the module metadata and the singleton, start initialises AnalysisCollector and enables event
 * handling, and onResume and onPause post resume and pause tasks to one background handler thread
 * created by the first onResume. Package-level hooks below close the previous session with an
 * ending event, handing a copy of the cache to AnalysisStore, and open a new session with a
 * startup event. Sequence numbers, session id and location are persisted through
 * AnalysisPreferences so a session can be closed even when no cached bean exists in memory.
 */
package com.pelrovo.agent.android.module.analysis;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelrovo.agent.android.PelroVoAgent;
import com.pelrovo.agent.android.core.AgentModule;
import com.pelrovo.agent.android.core.EnvCollector;
import com.pelrovo.agent.android.core.bean.Env;
import com.pelrovo.agent.android.core.utils.AgentUtils;
import com.pelrovo.agent.android.core.utils.LocationProvider;
import com.pelrovo.agent.android.core.utils.logs.AgentLog;

public class AnalysisModule extends AgentModule {


    private static  AnalysisModule instance ;

    /**
     * Created lazily by the first onResume; every pause and resume task runs on its single thread
     * in posting order.
     */
    private static   Handler handler ;


    private static long startupTime ;

    private static long pauseTime ;

    /**
     * Becomes true in start(); until then onPause and onResume drop their events.
     */
    private static boolean started =false ;

    /**
     * In-memory event counter; generateNewSession increments it directly, while the ending event
     * reloads it from preferences first.
     */
    private static long sequence = 0 ;


    /**
     * Current session's bean; this class reassigns or modifies it only while holding
     * cacheAnalysisLock.
     */
    private static AnalysisBean cacheAnalysis ;

    public static final Object cacheAnalysisLock = new Object() ;


    public static AnalysisModule getInstance(){
        return instance ;
    }

    @Override
    public void init() {
        this.id = AnalysisModule.class.getName(); //模块id必须唯一，写成类名为写规范
        this.author = ""; //作者
        this.name = "AnalysisBean";    //模块名称
        this.createTime = "20150915"; //创建时间
        this.description = "用户行为分析"; //编写描述
        instance =this;

    }


    /**
     * Returns the live reference without locking; it is null until a session has been opened or
     * closed.
     */
    public static AnalysisBean getCacheAnalysis(){
       return cacheAnalysis ;
    };



    @Override
    public void start() {
        AgentLog.getAgentLog().debug("module analysis started ... ");
        AnalysisCollector.getInstance().init(this);
        started = true ;
    }

    @Override
    public boolean enable() {
        return false;
    }

    /**
     * 引擎与sdk的交互接口
     */
    public static void onPause(){

        if (PelroVoAgent.disableAgent){
            AgentLog.getAgentLog().debug(" module  analysis is disable .");
            return ;
        }

        if (!started){
            AgentLog.getAgentLog().debug(" module  analysis is not started,drop onPause event .");
            return ;
        }

        AgentLog.getAgentLog().debug(" module analysis  onPause");

        handler.post(new AnalysisPauseTask());

    }




    public static void onResume(){

        if (PelroVoAgent.disableAgent){
            AgentLog.getAgentLog().debug(" module  analysis is disable .");
            return ;
        }            //初始化handler

        // The thread and collector are set up once, on the first call, even if start() has not yet
        // run; only the posting below waits for started.
        if (handler == null){
            HandlerThread handlerThread = new  HandlerThread("collectAnalysisData") ;
            handlerThread.start();

            /**启动采集模块**/
            AnalysisCollector.getInstance().startCollector();
            handler =  new Handler(handlerThread.getLooper()) ;

        }



        if (!started){
            AgentLog.getAgentLog().debug(" module analysis  is not started,drop onResume event .");

            return ;
        }

       AgentLog.getAgentLog().debug(" module analysis  onResume");

        handler.post(new AnalysisResumeTask());


    }




    private static void generateLastSessionFinishEvent(long sessionFinishTime){

        AgentLog.getAgentLog().debug(" module analysis   generateLastSessionFinishEvent . ");

        EventBean lastSessionFinishEvent = new EventBean(); //上一个会话的结束事件
        // Reloads the persisted counter because the in-memory value may be zero in a new process;
        // for example a stored 5 gives the ending event sequence 6, then the counter resets to 0
        // in memory and in preferences.
        sequence = AnalysisPreferences.getSequence() ;
        lastSessionFinishEvent.setSequence((sequence+=1)+""); //设置序列号 ,此事件
        sequence =0;
        AnalysisPreferences.saveSequence(sequence);

        lastSessionFinishEvent.setType("ending");
        lastSessionFinishEvent.setName("unknown");
        lastSessionFinishEvent.setTimestamp(sessionFinishTime + "");

        EnvCollector envCollector = new EnvCollector();
        Env env = (Env) envCollector.collect();
        lastSessionFinishEvent.setEnv(env);

        // Appending, copying and clearing happen under one lock so no event can slip in between
        // the copy and the clear.
        synchronized (cacheAnalysisLock){

            //有session行为
            if (cacheAnalysis != null){

                cacheAnalysis.getEvents().add(lastSessionFinishEvent);

                //生成一个新对象进行存储
                AnalysisStore.getInstance().add(cacheAnalysis.copy());
                cacheAnalysis.getEvents().clear();
            }else {//无session行为
                // No in-memory session, as in a fresh process: the bean is rebuilt from the
                // persisted session id and location so the ending event is filed under the old
                // session.
                cacheAnalysis = new AnalysisBean();

                //设置sessionId
                cacheAnalysis.setUuid(AnalysisPreferences.getSessionId());

                //设置地址信息
                cacheAnalysis.setLocation(AnalysisPreferences.getLocation());

                cacheAnalysis.getEvents().add(lastSessionFinishEvent); //添加结束事件

                //生成一个新对象进行存储
                AnalysisStore.getInstance().add(cacheAnalysis.copy());
                cacheAnalysis.getEvents().clear();//清空已缓存event

            }

        }


    }

    private static void generateNewSession(){

        AnalysisBean analysisAction = new AnalysisBean();

        //设置sessionId
        analysisAction.setUuid(AgentUtils.generateSessionId());

        // Persisted so a later ending event can still name this session if the in-memory bean is
        // gone.
        AnalysisPreferences.saveSessionId(analysisAction.getUuid());

        //设置地址信息
        analysisAction.setLocation(LocationProvider.getLocation());

        AnalysisPreferences.saveLocation(analysisAction.getLocation());

        //创建Analysis开始事件
        EventBean sessionStartEvent = new EventBean();
        // Uses the in-memory counter without reloading; after endLastSession it is 0, so the
        // startup event gets sequence 1.
        sequence +=1;
        sessionStartEvent.setSequence(sequence+""); //设置序列号
        AnalysisPreferences.saveSequence(sequence);
        sessionStartEvent.setType("startup");
        sessionStartEvent.setName("unknown");
        startupTime = System.currentTimeMillis();
        sessionStartEvent.setTimestamp(startupTime + "");

        EnvCollector envCollector = new EnvCollector();
        Env env = (Env) envCollector.collect();
        sessionStartEvent.setEnv(env);

        //设置开始事件
        analysisAction.getEvents().add(sessionStartEvent);

        AgentLog.getAgentLog().debug(" module analysis   a new session generated . ");

        // The bean is fully built before being published under the lock in one assignment,
        // replacing any previous cached session.
        synchronized (cacheAnalysisLock){
            cacheAnalysis  = analysisAction;
        }

    }


    static long setPauseTime(long pauseTime) {
        return AnalysisModule.pauseTime = pauseTime;
    }

    static long getPauseTime() {
        return pauseTime;
    }

    static long setStartupTime(long startupTime) {
        return AnalysisModule.startupTime = startupTime;
    }

    static void startNewSession(){
        generateNewSession();
    }

    static long getStartupTime() {
        return startupTime;
    }

    static void endLastSession(long pauseTime) {
        generateLastSessionFinishEvent(pauseTime);
    }
}
