/*
 * Android application subclass that keeps its first instance in a static field and, on create,
 * builds the lifecycle context with tracking enabled, then reports the application start to its
 * callbacks.
 */
package com.elnetec.android.app;

import android.util.Log;

public class Application extends android.app.Application {

    private static final String LOGTAG = "Gm" + Application.class.getSimpleName();
    
    private static Application theInstance = null;
    
    public Application() {
        
        if (theInstance == null) {
            theInstance = this;
            
            Log.d(LOGTAG, "Public Application created");
        }
    }
    
    private void init(boolean hasLifecycle) {
        new LcContext(getApplicationContext(), hasLifecycle);
    }
    
    public static final Application getCpwrAppInstance() {
        return theInstance;
    }

    @Override
    public void onCreate() {
        // This must run before the next line, because getInstance would otherwise build a context
        // without callbacks and getActivityLcCallbacks would return null.
        init(true);
        LcContext.getInstance().getActivityLcCallbacks().onApplicationCreate(LcContext.getInstance().getAppName(null));
        
        super.onCreate();
    }
}
