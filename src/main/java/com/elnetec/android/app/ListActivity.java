/*
 * Same reporting as the Activity subclass of this package, for list screens. Every call fetches
 * the callbacks from LcContext again, so a null result (capture off) just skips reporting. Create,
 * restart, start and resume call super before reporting; pause, stop and destroy report before
 * calling super.
 */
package com.elnetec.android.app;

import android.os.Bundle;

/**
 * An android.app.ListActivity that reports each lifecycle step to LcContext's activity callbacks
 * (none while lifecycle capture is off).
 */
public class ListActivity extends android.app.ListActivity {

    /**
     * Fetched per call, not kept in a field, so capture can be switched at any time.
     */
    private static LcCallbacks callbacks() {
        return LcContext.getInstance().getActivityLcCallbacks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LcCallbacks cb = callbacks();
        if (cb != null) {
            cb.onActivityCreate(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LcCallbacks cb = callbacks();
        if (cb != null) {
            cb.onActivityRestart(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LcCallbacks cb = callbacks();
        if (cb != null) {
            cb.onActivityStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LcCallbacks cb = callbacks();
        if (cb != null) {
            cb.onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        // Reported before super.onPause, unlike the entry steps above.
        LcCallbacks cb = callbacks();
        if (cb != null) {
            cb.onActivityPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        LcCallbacks cb = callbacks();
        if (cb != null) {
            cb.onActivityStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LcCallbacks cb = callbacks();
        if (cb != null) {
            cb.onActivityDestroy(this);
        }
        super.onDestroy();
    }
}
