package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.intf.AppStateListener;

/**
 * Stops the agent's timer while the application is in the background, after sending what was
 * captured, and starts it again when the application returns.
 */
public class AppFgBgStateListener implements AppStateListener {

    public AppFgBgStateListener() {}

    @Override
    public void onAppGoesFg() {
        if (Core.coreIsReady()) {
            Core.startTimerLoop(false);
        }
    }

    @Override
    public void onAppGoesBg() {
        if (Core.coreIsReady()) {
            Core.stopTimerLoop();
            Core.flushEvents();
        }
    }
}
