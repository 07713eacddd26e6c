package com.elnetec.apm.uem.mobile.android;

/**
 * Paces the requests for the server state. While UEM is inactive a request is due at once and
 * then again after pauses of 1, 2, 4 ... up to 64 ticks; a failure sets the pause to 2, 4, 8 ...
 * ticks instead, and after maxAttempts failures in a row no more requests are allowed. Any
 * successful callout clears the failures.
 */
class ConnectionAttemptMonitor {
    private static final long MAX_PAUSE_TICKS = 64;

    private final int maxAttempts;
    private int failedAttempts = 0;
    private long ticksToWait = 0;
    private long nextPause = 1;

    ConnectionAttemptMonitor(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Called once per timer tick when no state request is forced otherwise.
     */
    synchronized boolean isTimeToConnect() {
        if (failedAttempts >= maxAttempts) {
            return false;
        }
        if (Core.isUemActive()) {
            nextPause = 1;
            return false;
        }
        if (ticksToWait > 0) {
            ticksToWait--;
            return false;
        }
        ticksToWait = nextPause;
        nextPause = Math.min(nextPause * 2, MAX_PAUSE_TICKS);
        return true;
    }

    synchronized boolean moreAttemptsAllowed() {
        return failedAttempts < maxAttempts;
    }

    synchronized void notifyConnectionState(boolean success) {
        if (success) {
            failedAttempts = 0;
        }
        else {
            failedAttempts++;
            ticksToWait = 1L << failedAttempts;
        }
    }
}
