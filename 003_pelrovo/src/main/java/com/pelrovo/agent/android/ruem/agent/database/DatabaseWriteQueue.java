package com.pelrovo.agent.android.ruem.agent.database;

import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.Segment;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Maintains a thread-safe queue of interactions not yet persisted to disk, and writes them on a background thread.
 */
public final class DatabaseWriteQueue extends Thread {

    /**
     * A given thread can only be started once, set to true once it is running
     */
    private static AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Locking semaphore to prevent multiple instances of DatabaseWriteQueue
     */
    private static boolean initialized = false;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built queue.
     */
    private static volatile DatabaseWriteQueue instance;
    private static final int JOIN_TIMEOUT_MS = 1000; 
    private static final String TAG = Constants.LOG_PREFIX + "DatabaseWriteQueue";

    /**
     * Record of pending interactions which need a write
     */
    private BlockingQueue<WriteRecord> recordQueue;

    /**
     * List of interactions that need to be written
     */
    private LinkedList<WriteRecord> pendingRecords;

    /**
     * Milliseconds between database poll events
     */
    private long pollIntervalMs;

    /**
     * Magical object on the queue, when you see one you know you are at the end.
     */
    private WriteRecord stopRecord;

    /**
     * Constructs a new instance of this class and initializes it.
     */
    private DatabaseWriteQueue() {
        // Fields are set only while initialized is false. Shutdown clears it together with
        // instance, so the next getInstance builds a working queue.
        synchronized (DatabaseWriteQueue.class) {
            if (!initialized) {
                initialized = !initialized;
                recordQueue = new LinkedBlockingQueue<WriteRecord>();
                pendingRecords = new LinkedList<WriteRecord>();
                pollIntervalMs = 250;
                // The stop marker is matched by identity. A caller's record with the same null
                // fields is written like any other record.
                stopRecord = new WriteRecord(null, null, null, false);
                setName(TAG);
            }
        }
    }

    /**
     * Enqueue a new WriteRecord
     *
     * @param record The WriteRecord to be enqueued
     */
    public void enqueue(WriteRecord record) {
        // If the fields were never set, the record is dropped silently.
        if (recordQueue != null) {
            recordQueue.add(record);
        }
    }

    /**
     * Gets an instance of DatabaseWriteQueue and creates one if not already created.
     */
    public static DatabaseWriteQueue getInstance() {
        if (instance == null) {
            synchronized (DatabaseWriteQueue.class) {
                if (instance == null) {
                    instance = new DatabaseWriteQueue();
                }
            }
        }

        return instance;
    }

    @Override
    public void run() {
        if (Constants.DEBUG) {
            Utility.zlogD(TAG, "Database write queue running ...");
        }

        do {
            try {
                // Blocks until at least one record arrives, so an idle queue does not spin.
                WriteRecord thisRecord = recordQueue.take();

                // A stop marker at the head of a batch writes what is pending and ends the thread.
                if (thisRecord == stopRecord) {
                    flushPendingRecords();
                    return;
                }

                // it is possible multiple thread could modify pendingRecords
                synchronized (pendingRecords) {
                    pendingRecords.add(thisRecord);
                }

            } catch (InterruptedException e) {
                Utility.zlogE(TAG, e.toString());
            } catch (OutOfMemoryError o) {
                Utility.zlogE (TAG,o.getMessage());
            }

            WriteRecord nextRecord = null;
            try {
                // Records are gathered for as long as each one arrives within 250 ms of the last.
                // For example, records at 0, 100 and 200 ms with nothing after are written
                // together at about 450 ms.
                while ((nextRecord = recordQueue.poll(pollIntervalMs, TimeUnit.MILLISECONDS)) != null) {

                    if (nextRecord == stopRecord) {
                        break;
                    }
                    synchronized (pendingRecords) {
                        pendingRecords.add(nextRecord);
                    }
                }
            } catch (InterruptedException e) {
                Utility.zlogE(TAG, e.toString());
            } catch(Exception e){
            	Utility.zlogE(TAG, e.toString());
            }catch(OutOfMemoryError o) {
            	Utility.zlogE (TAG,o.getMessage());
            }

            // This runs after every batch, including one cut short by the stop marker or an
            // exception.
            flushPendingRecords();

            // we have received our stop record, so stop
            if (nextRecord == stopRecord) {
                break;
            }
        } while (true);
    }

    /**
     * Write all pending records into disk
     */
    public void flushPendingRecords() {
        try {
            LinkedList<WriteRecord> queueCopy = null;

            // The list is swapped under the lock so the database write runs outside it, and
            // records added meanwhile go to the new list.
            synchronized (pendingRecords) {
                if (pendingRecords.size() > 0) {
                    queueCopy = pendingRecords;
                    pendingRecords = new LinkedList<WriteRecord>();
                }
            }

            if (queueCopy != null) {
                AgentCore.database.writeEvents(queueCopy);
            }
        } catch (OutOfMemoryError e) {
            Utility.zlogE(getClass().getSimpleName(), e.getMessage());
        } catch (Exception e) {
            Utility.zlogE(getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Start the database queue running on a background thread
     */
    @Override
    public void start() {
        // A Thread can be started only once, and a second super.start() would throw
        // IllegalThreadStateException.
        if (started.compareAndSet(false, true)) {
            super.start();
        }
    }

    /**
     * Stop this queue by idling it and set instance to null, set started to false
     */
    public void shutdown() {
        // trigger the last write by inserting the stop record
        enqueue(stopRecord);

        // a new queue can be started after termination
        synchronized (DatabaseWriteQueue.class) {
            // This is reset after the stop marker is queued. The next getInstance then creates a
            // new thread rather than reusing this one.
            started.set(false);
            initialized = false;
            instance = null;
        }

        // wait some time for the queue to finish
        if (this.isAlive()) {
            try {
                // Waits at most 1000 ms and returns even if the thread is still writing.
                this.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Utility.zlogE(TAG, e.toString());
            }

            if (this.isAlive() && Constants.DEBUG) {
                Utility.zlogD(TAG, "could not stop thread " + this.getName());
            }
        }
    }

    /**
     * Defines the structure of a single record to be written to the database queue.
     */
    public static class WriteRecord {
        public Segment segment;
        public Segment actionSegment;
        public Session session;
        public boolean needsUpdate;

        /**
         * Constructs record of new instance with the provided information.
         *
         * @param segment        The segment to be written
         * @param actionSegment  The action segment that needs to be written
         * @param session        The current session
         * @param needsUpdate    True if the obcv needs an update
         */
        public WriteRecord(Segment segment, Segment actionSegment, Session session, boolean needsUpdate) {
            this.segment = segment;
            this.actionSegment = actionSegment;
            this.session = session;
            this.needsUpdate = needsUpdate;
        }
    }
}
