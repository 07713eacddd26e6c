package com.elnetec.apm.uem.mobile.android.data;

/**
 * Process-wide session clock: one current session with its start time. The numeric session id
 * sent to the server is kept separately (DbParm).
 */
public class Session {
    private static Session current = null;

    private final long startTime;

    private Session() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Starts a session first if none is running.
     */
    public static synchronized Session currentSession() {
        startNewSessionIfNeeded();
        return current;
    }

    public static synchronized void startNewSession() {
        current = new Session();
    }

    public static synchronized void startNewSessionIfNeeded() {
        if (current == null) {
            current = new Session();
        }
    }

    /**
     * @return start of the session in epoch milliseconds
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return milliseconds since the session started
     */
    public long getRunningTime() {
        return System.currentTimeMillis() - startTime;
    }
}
