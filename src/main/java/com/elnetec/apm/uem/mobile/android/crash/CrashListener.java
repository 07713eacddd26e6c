package com.elnetec.apm.uem.mobile.android.crash;

/**
 * Receives uncaught exceptions; crashTime is in epoch milliseconds.
 */
public interface CrashListener {
    void notifyCrash(Thread thread, Throwable throwable, long crashTime);
}
