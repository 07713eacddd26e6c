package com.elnetec.apm.uem.mobile.android;

import android.content.Context;

import com.elnetec.android.app.LcContext;

import java.security.KeyStore;

import static com.elnetec.apm.uem.mobile.android.util.Utility.zlogE;

/**
 * Public API of the agent; each call is handed to Core.
 */
public final class ElnetecUEM {
    private static final String TAG = "GmARumApi";

    /**
     * Core.addEvent type under which reportError records an error code (lifecycle event type 1).
     */
    private static final int ERROR_EVENT_TYPE = 9;

    private static Thread.UncaughtExceptionHandler crashHandler = null;

    private ElnetecUEM() {}

    /**
     * @return 2 after a full startup, -5 when the application id or agent path is empty
     */
    public static int startup(Context context, String applId, String agentPath, boolean useAnyCert, KeyStore keyStore) {
        return Core.startup(context, applId, agentPath, useAnyCert, keyStore);
    }

    /**
     * Turns crash reporting on or off. Turning it on installs a default uncaught-exception handler
     * unless it is already the default one; it hands each crash to Core's crash listener while
     * reporting is on, and then to the handler that was the default before it.
     */
    public static synchronized void enableCrashReporting(boolean enable) {
        Core.mInitialCrashSetting = enable;
        if (enable && (crashHandler == null || Thread.getDefaultUncaughtExceptionHandler() != crashHandler)) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            crashHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    try {
                        if (Core.mInitialCrashSetting) {
                            Core.getCrashListener().notifyCrash(thread, throwable, System.currentTimeMillis());
                        }
                    }
                    catch (Throwable t) {
                        zlogE(TAG, "A20crash report failed", t);
                    }
                    finally {
                        if (previous != null) {
                            previous.uncaughtException(thread, throwable);
                        }
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    /**
     * Enters an action on the calling thread. Its parent is the thread's current action, else the
     * current lifecycle action, else none.
     */
    public static UemAction enterAction(String actionName) {
        UemAction parentAction = ActionThreadLocal.getCurrentAction();
        if (parentAction == null) {
            parentAction = LcContext.getInstance().getCurrentAction();
        }
        long parentTagId = 0;
        if (parentAction != null) {
            parentTagId = parentAction.getTagId();
        }
        UemAction action = new UemAction(actionName, parentTagId);
        // action event type
        action.setLcEventType(11);
        if (parentAction != null) {
            parentAction.addChildEvent(action);
        }
        ActionThreadLocal.addAction(action);
        Core.addEvent(actionName, 1, null, parentTagId, action);
        return action;
    }

    /**
     * Records an error with its code, if the agent has started and the server lets it send error
     * data.
     */
    public static void reportError(String errorName, int errorCode) {
        if (Core.coreIsReady() && Core.shouldSendErrorData()) {
            Core.addEvent(errorName, ERROR_EVENT_TYPE, String.valueOf(errorCode), Core.getParentTagId(), null);
        }
    }

    /**
     * Writes the queued events, drops expired ones and wakes the sender when events remain and the
     * server has capture on. Does nothing before startup.
     */
    public static void flushEvents() {
        if (Core.coreIsReady()) {
            Core.flushEvents();
        }
    }

    /**
     * @return -1 before startup, 2 while capture is active, 1 otherwise
     */
    public static int uemCaptureStatus() {
        if (!Core.coreIsReady()) {
            return -1;
        }
        return Core.getUemState();
    }
}
