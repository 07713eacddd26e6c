package com.elnetec.apm.uem.mobile.android.data;

public final class LcDataConstants {

    private LcDataConstants() {}

    /**
     * Activity lifecycle states. The name of a state is also the name of the child event it
     * adds to a lifecycle action.
     */
    public enum LcState {
        onActivityCreate,
        onActivityStart,
        onActivityRestart,
        onActivityResume,
        onActivityPause,
        onActivityStop,
        onActivityDestroy
    }
}
