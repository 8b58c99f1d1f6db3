/*
 * Keeps a tick countdown in currentTimeout and a list of segment timeouts stored as deltas, where
 * each entry counts ticks after the one before it, so tick only ever decrements the head. The
 * countdown runs first, and tick reports true when it reaches zero or when the head entry expires.
 * Separately, it buffers segments with their arrival time, drops those older than MAX_AGE once
 * more than five are held, and passes the buffer to AgentCore.storeSegment through sendPending.
 * The delta list and counters are guarded by timeoutEntries, and the buffer by pendingLock.
 */
package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CalloutTable {
  private static final String TAG                       = Constants.LOG_PREFIX
                                                            + CalloutTable.class.getSimpleName();
  private long                defaultTimeout;
  private long                currentTimeout;
  private List<TimeoutEntry>  timeoutEntries;

  /**
   * Created lazily on first add and set back to null when drained, so readers must handle null.
   */
  private Vector<TimestampedSegment> pendingSegments = null;
  private Object                     pendingLock     = new Object();

  /*
   * Age in ms beyond which a pending segment is discarded.
   */
  private static final int    MAX_AGE           = 1 * 3600 * 1000 + 30 * 60 * 1000; // one hour and
                                                                                    // a half

  private class TimeoutEntry {
    private String segmentId;
    /**
     * Ticks after the previous entry expires, not an absolute count.
     */
    private long   timeout;

    public TimeoutEntry(EventSegment segment,
        long timeout) {
      // removeSegment matches entries by this name-plus-hashCode string, not by object identity.
      segmentId = segment.getName() + segment.hashCode();
      this.timeout = timeout;
    }
  }

  public class TimestampedSegment {
    private EventSegment segment;
    private long         time;

    private TimestampedSegment(EventSegment segment) {
      this.segment = segment;
      this.time = System.currentTimeMillis();
    }
  }

  /**
   * @param defaultTimeout
   *          in ticks.
   */
  public CalloutTable(int defaultTimeout) {
    timeoutEntries = new ArrayList<TimeoutEntry>();
    this.defaultTimeout = defaultTimeout;
    currentTimeout = 0;
  }

  public void addPendingSegment(EventSegment segment) {
    int numItem = 5;
    synchronized (pendingLock) {
      if (pendingSegments == null) {
        pendingSegments = new Vector<TimestampedSegment>(numItem);
      }
      pendingSegments.add(new TimestampedSegment(segment));
      // Pruning runs only once more than five segments are held, so up to five stale ones can stay
      // buffered.
      if (pendingSegments.size() > numItem) {
        removeExpiredPending();
      }
    }
  }

  private void removeExpiredPending() {
    long now = System.currentTimeMillis();
    // Iterates a copy so removing from pendingSegments does not disturb the walk; the only caller
    // already holds pendingLock.
    Vector<TimestampedSegment> removeList = new Vector<TimestampedSegment>(pendingSegments);
    TimestampedSegment seg;

    while (removeList.size() > 0) {
      seg = removeList.remove(0);
      if ((now - seg.time) > MAX_AGE) {
        pendingSegments.remove(seg);
      }
    }
  }

  public Vector<TimestampedSegment> drainPending() {
    Vector<TimestampedSegment> ret = null;
    // Checked without the lock to skip empty buffers; the swap below hands the whole vector to the
    // caller, and a later add starts a fresh one.
    if (pendingSegments == null || pendingSegments.size() < 1) {
      return ret;
    }

    synchronized (pendingLock) {
      ret = pendingSegments;
      pendingSegments = null;
    }

    return ret;
  }

  public void scheduleSegment(EventSegment segment) {
    try {
      if (null == segment) {
        return;
      }

      if (Constants.DEBUG) {
        Utility.zlogD(
            TAG,
            String
                .format("Add segment %s (id=%s pid=%s) currTimeout=%s", segment.getName()
                    + segment.hashCode(), segment
                    .getUuid(), segment.getParentTagId(), currentTimeout));
      }

      synchronized (timeoutEntries) {
        // Walks the deltas to find where this offset falls. Example: default 10, current 4 gives
        // 6; with entries [3,5] it subtracts 3, then 5 >= 3, so the list becomes [3,3,2].
        long cumulativeTimeout = defaultTimeout - currentTimeout;

        for (int i = 0; i < timeoutEntries.size(); i++) {
          TimeoutEntry ctElement = timeoutEntries.get(i);

          if (ctElement.timeout >= cumulativeTimeout) {
            // Found our place!
            ctElement.timeout -= cumulativeTimeout;
            // The following entry was reduced by the new delta, so its absolute expiry is
            // unchanged.
            timeoutEntries.add(i, new TimeoutEntry(segment, cumulativeTimeout));
            return;
          }

          // Reaching the end appends the remainder as the last delta.
          cumulativeTimeout -= ctElement.timeout;
        }

        timeoutEntries.add(new TimeoutEntry(segment, cumulativeTimeout));
      }
    } catch (OutOfMemoryError oom) {
      Utility.zlogE(getClass().getSimpleName(), oom.getMessage());
    }
  }

  public void startTimeoutIfIdle() {
    synchronized (timeoutEntries) {
      if (timeoutEntries.size() > 0) {
        return;
      }

      if (currentTimeout == 0) {
        currentTimeout = defaultTimeout;
      }
    }
  }

  public boolean removeSegment(EventSegment segment) {

    if (null == segment) {
      return false;
    }

    String id = segment.getName() + segment.hashCode();
    synchronized (timeoutEntries) {
      for (int i = 0; i < timeoutEntries.size(); i++) {
        if (timeoutEntries.get(i).segmentId.equals(id)) {
          if ((i + 1) < timeoutEntries.size()) {
            // Bump-up next guy's timeout
            TimeoutEntry next = timeoutEntries.get(i + 1);
            // Passing the removed delta to its successor keeps every later expiry at the same
            // tick.
            next.timeout += timeoutEntries.get(i).timeout;
          }
          else if (currentTimeout == 0) {
            // When the last entry is removed and the countdown is idle, the countdown takes over
            // its remaining delta.
            currentTimeout = timeoutEntries.get(i).timeout;
          }

          TimeoutEntry removed = timeoutEntries.remove(i);
          return null != removed;
        }
      }
    }

    return false;
  }

  public void setDefaultTimeout(long newTimeout) {
    synchronized (timeoutEntries) {
      if (newTimeout == defaultTimeout) {
        return;
      }

      defaultTimeout = newTimeout;

      // there's no point setting the current ttl if it's less than the new max.
      if (currentTimeout > newTimeout) {
        // Clamping the countdown to the new default shortens it, so the head entry gets the
        // difference to keep its expiry at the same tick.
        if (timeoutEntries.size() > 0) {
          // If there are callouts, call-out a little more
          timeoutEntries.get(0).timeout += (currentTimeout - newTimeout);
        }

        currentTimeout = newTimeout;
      }
    }
  }

  public boolean tick() {
    synchronized (timeoutEntries) {
      // While the countdown runs, entries are not decremented; reaching zero is itself a signal.
      if (currentTimeout > 0) {
        currentTimeout--;
        return (0 == currentTimeout);
      }

      // Rearms with AgentCore.sendTimeoutTicks only when nothing is scheduled; with entries
      // present, the countdown stays at zero and the list drives expiry.
      if (currentTimeout == 0 && timeoutEntries.isEmpty()) {
        // Restart the countdown with the agent's send timeout once no callout is scheduled.
        currentTimeout = AgentCore.sendTimeoutTicks;
      }

      if (timeoutEntries.size() > 0) {
        if (--timeoutEntries.get(0).timeout == 0) {
          // Entries with zero delta expire on the same tick as the head, so all of them go in one
          // call.
          do {
            timeoutEntries.remove(0);
          } while (timeoutEntries.size() > 0 && timeoutEntries.get(0).timeout == 0);

          return true;
        }
      }
    }

    return false;
  }

  public void purge() {
    synchronized (timeoutEntries) {
      timeoutEntries.clear();
      currentTimeout = 0;
    }
  }

  @Override
  public String toString() {
    // Countdown first, then each delta, all separated by semicolons, e.g. "0;3;3;2;".
    String calloutString = currentTimeout + ";";

    for (int i = 0; i < timeoutEntries.size(); i++) {
      calloutString += (timeoutEntries.get(i).timeout + ";");
    }

    return calloutString;
  }

  void sendPending() {
    Vector<TimestampedSegment> toSend = drainPending();
    if (null != toSend) {
      while (toSend.size() > 0) {
        // Segments are stored in arrival order.
        AgentCore.storeSegment(toSend.remove(0).segment);
      }
    }
  }

  public void runCallout(Runnable callout) {
    if (callout != null) {
      callout.run();
    }
  }

  public void setCurrentTimeout(long timeoutTicks) {
    this.currentTimeout = timeoutTicks;
  }
}
