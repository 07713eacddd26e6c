/*
 * Singleton that turns activity start and stop notifications into app background and foreground
 * events for its registered listeners. A stop checks whether the top running task belongs to
 * another package and, if so, calls onAppGoesBg on each listener. The next start after that calls
 * onAppGoesFg and clears the flag.
 */
package com.elnetec.android.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants.LcState;
import com.elnetec.apm.uem.mobile.android.intf.AppStateListener;

import java.util.ArrayList;
import java.util.List;

public final class LcUtility {
    private static final String LOGTAG = "Gm" + LcUtility.class.getSimpleName();

    private static final LcUtility theInstance = new LcUtility();
    
    /**
     * Listeners are called in registration order, and duplicates are kept.
     */
    private ArrayList<AppStateListener> appStatelisteners = new ArrayList<AppStateListener>(2);
    /**
     * True only between a stop that found another package on top and the next start; it is read
     * and written without synchronization.
     */
    private boolean applInBg = false;
    
    private LcUtility() {}
    
    public static LcUtility getInstance() {
        return theInstance;
    }
    
    public void registerAppStateListener(AppStateListener aListener) {
        if (appStatelisteners != null) {
            appStatelisteners.add(aListener);
        }
    }

    /**
     * Null arguments and any other states are ignored. Because a stop assigns the check result, a
     * stop while this app is still on top sets the flag back to false.
     */
    void setActivityStateChange(Activity activity, LcState lcState) {
        if (activity != null && lcState != null) {
            
            switch (lcState) {
                case onActivityStart:
                    if (applInBg) {
                        for (AppStateListener l : appStatelisteners) {
                            l.onAppGoesFg();
                        }
                        applInBg = false;
                    }
                    break;
                
                case onActivityStop:
                    applInBg = isAppGoingBg(activity.getApplicationContext());
                    if (applInBg) {
                        for (AppStateListener l : appStatelisteners) {
                            l.onAppGoesBg();
                        }
                    }
                    break;
                    
                default: 
                    break;                      
            }
        }
        
    }
    
    // The app is in the background when the top task belongs to another package
    private boolean isAppGoingBg(Context context) {
        boolean rc = false;
        
        List<ActivityManager.RunningTaskInfo> rti = null;
        
        String msg = null;
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        rti = am.getRunningTasks(1);
        
        // An empty task list leaves the result false, so the app is treated as still in the
        // foreground.
        if (!rti.isEmpty()) {
            ComponentName c = rti.get(0).topActivity;
            msg = "Running task package: " + c.getPackageName();
            Log.d(LOGTAG, msg);
            if (!c.getPackageName().equals(context.getPackageName())) {
                rc = true;
            }
                        
        }
        
        // The caller assigns this same value to the flag again.
        applInBg = rc;
        return rc;
    }

}
