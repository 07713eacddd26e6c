package com.elnetec.android.app;

import android.app.Activity;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants.LcState;

/**
 * Maps the application and activity lifecycle onto the lifecycle actions of LcContext. The
 * application start action runs from application create to the first activity resume. An
 * activity's display action runs from its create (or, when it comes back, its restart or start)
 * to its resume; the states in between are added to it as events. Pause, stop and destroy end an
 * action that is still open; stop also tells LcUtility, which detects the move to the background.
 */
public class LcCallbacks {

    public LcCallbacks() {}

    private static LcContext context() {
        return LcContext.getInstance();
    }

    public void onApplicationCreate(String appName) {
        context().enterAppStartAction();
    }

    public void onActivityCreate(Activity activity) {
        context().enterAction(activity, LcState.onActivityCreate);
    }

    public void onActivityRestart(Activity activity) {
        context().enterAction(activity, LcState.onActivityRestart);
        context().addEvent(activity, LcState.onActivityRestart);
    }

    public void onActivityStart(Activity activity) {
        context().enterAction(activity, LcState.onActivityStart);
        context().addEvent(activity, LcState.onActivityStart);
        LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityStart);
    }

    public void onActivityResume(Activity activity) {
        context().addEvent(activity, LcState.onActivityResume);
        context().leaveAction(activity, LcState.onActivityResume);
        context().leaveAppStartAction();
    }

    public void onActivityPause(Activity activity) {
        context().leaveAction(activity, LcState.onActivityPause);
    }

    public void onActivityStop(Activity activity) {
        context().leaveAction(activity, LcState.onActivityStop);
        LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityStop);
    }

    public void onActivityDestroy(Activity activity) {
        context().leaveAction(activity, LcState.onActivityDestroy);
    }
}
