/*
 * Detects when the running session has gone idle and ends it, sending each end event once per
 * session id. A single shared Timer runs a periodic Task every watchdogInterval milliseconds. The
 * task compares the current time with lastActivityTime, which callers refresh through
 * updateSessionActivity. When the gap exceeds sessionIdleTimeout, the task saves an end-of-session
 * event, starts a new session and sets lastActivityTime to 0 to mark that no activity has happened
 * since. Ended session ids are kept in a small shared set, so endSession is skipped for an id
 * already in it, whether it comes from the timer thread or from endThisSession.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Collections;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Simple internal class to test whether an active session has timed out.
 * 
 */
public class SessionWatchdog extends Timer {
    private static final String TAG = "SessionWatchdog";
    private static final long ONE_MINUTE = 60000;
    /**
     * The set evicts an id only once it holds more than this many, so it can grow to six entries.
     */
    private static final int COMPLETED_SESSION_HASH_MAX = 5;

    private static SessionWatchdog theInstance = new SessionWatchdog();
    private static long watchdogInterval = 30 * 1000;
    private static long sessionIdleTimeout = 300 * 1000;

    private static CompletedSessions completedSessions = new CompletedSessions();

    /**
     * The session id of the currently running session
     */
    private long sessionId = 1;
    private AtomicLong lastActivityTime = new AtomicLong(
            System.currentTimeMillis());
    /**
     * Keeps watch from scheduling a second periodic task on the same timer.
     */
    private AtomicBoolean taskRunning = new AtomicBoolean(false);

    // Singleton
    private SessionWatchdog() {
    }

    protected void watch() {
        if (!taskRunning.get()) {
            if (Global.DEBUG) {
                Utility.zlogD(TAG, "W01"
                        + "Starting session watchdog with an interval of "
                        + watchdogInterval);
                Utility.zlogD(TAG, "W02" + "Session timeout set to "
                        + sessionIdleTimeout);
            }
            Task task = new Task();
            // The zero delay runs the first idle check at once; later checks follow every
            // watchdogInterval milliseconds.
            theInstance.schedule(task, 0, watchdogInterval);
            taskRunning.set(true);
        } else {
            if (Global.DEBUG) {
                Utility.zlogD(TAG, "W03" + "Session watchdog is already running.");
            }
        }

    }

    protected void rest() {
        Utility.zlogD(TAG, "W08" + "Telling session watchdog to rest.");
        // A cancelled Timer cannot take new tasks, so the instance is dropped and getInstance
        // builds a fresh one on the next call.
        theInstance.cancel();
        theInstance.purge();
        theInstance = null;
        taskRunning.set(false);
    }

    protected static SessionWatchdog getInstance() {
        if (theInstance == null) {
            theInstance = new SessionWatchdog();
        }
        return theInstance;
    }

    /**
     * Refreshes the last activity time to the current time to indicate the
     * session is active, currently does not cause a new session tag.
     */
    protected void updateSessionActivity() {
        lastActivityTime.set(System.currentTimeMillis());
    }

    /**
     * Sends a tag indicating the session has ended based on the current
     * sessionId
     */
    protected void endThisSession() {
        endSession(sessionId, Session.currentSession().getRunningTime());
    }

    /**
     * Ends a session with the specified session id.
     * 
     * @param sesId
     *            session id
     * @param sessionDuration
     *            duration of the session in milliseconds
     */
    protected void endSession(Long sesId, long sessionDuration) {
        boolean completed;
        // The check and the add share one lock so two threads ending the same id cannot both see
        // it as not yet completed.
        synchronized (completedSessions) {
            completed = isCompletedSession(sesId);
            if (!completed) {
                addCompletedSession(sesId);
            }
        }
        // Saving and flushing happen outside the lock, only for the caller that first recorded the
        // id.
        if (!completed) {
            Core.saveSegment(GomezSessionSegment
                    .createEndSessionEvent(sessionDuration));
            ElnetecUEM.flushEvents();
        }
    }

    protected boolean isCompletedSession(Long sesId) {
        synchronized (completedSessions) {
            return completedSessions.contains(sesId);
        }
    }

    protected void addCompletedSession(Long sesId) {
        synchronized (completedSessions) {
            completedSessions.add(sesId);
        }
    }

    protected void setSessionId(long sessionId) {
        theInstance.sessionId = sessionId;
    }

    /**
     * Simple set that restricts how many completed sessions are tracked
     */
    private static class CompletedSessions extends HashSet<Long> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean add(Long sessionId) {
            // The smallest id is removed before adding; with six stored, one is evicted and the
            // new one added, leaving six.
            if (completedSessions.size() > COMPLETED_SESSION_HASH_MAX) {
                completedSessions
                        .remove(Collections.min(completedSessions));
            }
            return super.add(sessionId);
        }
    }

    /**
     * Periodically called to check if the application is idle.
     */
    private class Task extends TimerTask {
        @Override
        public void run() {
            // A value of 0 means the previous session already timed out and no activity has been
            // recorded since.
            if ((lastActivityTime.get() > 0)) {
                if (Global.DEBUG) {
                    Utility.zlogD(TAG, "W04" + "App has been idle for "
                            + (System.currentTimeMillis() - lastActivityTime.get())
                            + "ms");
                }
                // With the 300000 ms timeout, last activity at 1000000 and now at 1300001 gives
                // 300001 ms idle, which ends the session; detection can lag up to one interval.
                if ((System.currentTimeMillis() - lastActivityTime.get()) > sessionIdleTimeout) {
                    if (Global.DEBUG) {
                        Utility.zlogD(TAG, "W05"
                                + "Previous session timed out due to inactivity.");
                    }
                    // Duration runs to the last activity, not to now, so the idle wait is
                    // excluded: a start of 100000 and last activity at 400000 give 300000 ms.
                    long sessionDuration = lastActivityTime.get()
                            - Session.currentSession().getStartTime();
                    Utility.zlogD(TAG, "W06" + "Previous session duration: "
                            + sessionDuration + "ms");
                    endSession(sessionId, sessionDuration);
                    Core.startNewSession( true);
                    // Zeroing sends later ticks to the branch below until activity is recorded
                    // again.
                    lastActivityTime.set(0);
                }
            } else {
                if ((lastActivityTime.get() == 0) && taskRunning.get()){
                    Session.startNewSession();
                    Utility.zlogD(TAG, "W07" + "No activity since last timeout.");
                } else {
                    Utility.zlogD(TAG, "W08" + "Nothing to do.");
                }
                
            }
        }
    }

}
