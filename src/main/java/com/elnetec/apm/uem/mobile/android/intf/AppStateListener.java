package com.elnetec.apm.uem.mobile.android.intf;

/**
 * Told by LcUtility when the application moves between foreground and background.
 */
public interface AppStateListener {
    void onAppGoesFg();

    void onAppGoesBg();
}
