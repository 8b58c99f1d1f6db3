/*
 * Keeps one app-wide foreground/background state and tells registered AppStateListener objects
 * when it flips. Session start and end calls adjust a foreground counter and record when that
 * counter last reached zero. The instance's own run() is scheduled every five seconds after a
 * five-second delay, and it declares background once that time is at least snoozeTimeMs old.
 * scheduleBackgroundCheck declares background at once. All work runs on one single-threaded
 * executor under stateLock, so transitions and listener callbacks happen one at a time, in
 * submission order.
 */
package com.pelrovo.agent.android.ruem.agent.intf;

import com.pelrovo.agent.android.ruem.agent.util.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppStateMonitor implements Runnable {

    /**
     * Active sessions: going from 0 to 1 clears backgroundStartTime, and going from 1 to 0 stamps
     * it with the current time.
     */
    private AtomicLong foregroundCount = new AtomicLong(0);
    /**
     * Zero means no pending background, and getSnoozeElapsed then reports 0.
     */
    private AtomicLong backgroundStartTime = new AtomicLong(0);

    private final Lock dataLock = new ReentrantLock();
    private final int snoozeTimeMs;
    /**
     * Starts true, so the first background notification needs no earlier foreground notification.
     */
    protected AtomicBoolean isForeground = new AtomicBoolean(true);
    private final Lock stateLock = new ReentrantLock();

    private static volatile AppStateMonitor instance;
    protected final ScheduledThreadPoolExecutor executor;
    private List<AppStateListener> listeners = new CopyOnWriteArrayList<>();

    private AppStateMonitor() {
        this(5, 5, TimeUnit.SECONDS, 5000);
    }

    AppStateMonitor(int initialDelay, int period, TimeUnit timeUnit, int snoozeTimeInMilliseconds) {
        // One thread with DiscardPolicy: a task that is rejected, for example after shutdown, is
        // dropped silently instead of throwing.
        executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("AppStateMon"),
                new ThreadPoolExecutor.DiscardPolicy());
        this.snoozeTimeMs = snoozeTimeInMilliseconds;
        // Schedules run(); with the default constructor the first check comes after 5 s and then
        // every 5 s.
        executor.scheduleAtFixedRate(this, initialDelay, period, timeUnit);
    }

    public void addListener(AppStateListener listener){
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public static AppStateMonitor getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (AppStateMonitor.class) {
                if (instance == null) {
                    instance = new AppStateMonitor();
                }
            }
        }

        return instance;
    }

    /**
     * 发送 app状态改变事件到所有listeners
     * */
    public void scheduleBackgroundCheck(){

        // Unlike run(), this ignores the snooze time and declares background at once if the state
        // is still foreground.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                try{
                    stateLock.lock();
                    if (isForeground.get()) {
                        notifyBackground();
                        isForeground.set(false);
                    }
                }finally {
                    stateLock.unlock();
                }
            }
        };

        executor.execute(runner);
    }

    @Override
    public void run() {
        try{
            stateLock.lock();
            // getSnoozeElapsed takes stateLock again, which works because ReentrantLock lets the
            // holding thread reacquire it. While backgroundStartTime is 0, the elapsed value is 0
            // and no background is declared. For example, a session ending at 1000 ms and a check
            // at 6000 ms gives 5000 >= 5000, which flips to background.
            if (isForeground.get() && getSnoozeElapsed() >= snoozeTimeMs){
                notifyBackground();
                isForeground.set(false);
            }
        }finally {
            stateLock.unlock();
        }
    }

    public void onSessionEnd() {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                try{
                    stateLock.lock();
                    try{
                        dataLock.lock();
                        // Only the session end that brings the count to zero starts the snooze
                        // clock.
                        if (foregroundCount.decrementAndGet() == 0){
                            backgroundStartTime.set(System.currentTimeMillis());
                        }
                    }finally {
                        dataLock.unlock();
                    }

                }finally {
                    stateLock.unlock();
                }
            }
        };

        executor.execute(runner);
    }

    public void onSessionStart(){

        Runnable runner = new Runnable() {
            @Override
            public void run() {
                try{
                    stateLock.lock();

                    try{
                        dataLock.lock();
                        // The first session clears any pending snooze, so the periodic check
                        // cannot declare background.
                        if (foregroundCount.incrementAndGet() == 1) {
                            backgroundStartTime.set(0);
                        }
                    }finally {
                        dataLock.unlock();
                    }

                    // Listeners run with stateLock held and before the flag is set, so
                    // getForegroundFlag still reads false inside their callbacks.
                    if (!isForeground.get()){
                        notifyForeground();
                        isForeground.set(true);
                    }
                }finally {
                    stateLock.unlock();
                }
            }
        };

        executor.execute(runner);
    }

    private void notifyBackground(){
        for (AppStateListener listener : listeners){
            listener.onBackground();
        }
    }

    private void notifyForeground(){
        for (AppStateListener listener : listeners){
            listener.onForeground();
        }
    }

    /**
     * Milliseconds since the foreground count last reached zero, or 0 when no such time is
     * recorded.
     */
    private long getSnoozeElapsed() {
        long snoozeValue = 0;
        try{
            stateLock.lock();
            try{
                dataLock.lock();
                long snoozeTime = backgroundStartTime.get();
                if (snoozeTime != 0){
                    snoozeValue = System.currentTimeMillis() - snoozeTime;
                }
            }finally {
                dataLock.unlock();
            }
        }finally {
            stateLock.unlock();
        }

        return snoozeValue;
    }

    /**
     * Work queued here runs on the same thread as the state transitions, after anything already
     * queued.
     */
    public ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * Returns the live flag object rather than a copy, so a caller's writes change the monitor's
     * state.
     */
    public AtomicBoolean getForegroundFlag() {
        return this.isForeground;
    }
}
