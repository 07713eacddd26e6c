/*
 * Tracks open lifecycle actions for activities and for app start, keyed by activity class name,
 * hash code and a session counter. The public constructor, called from Application.onCreate, sets
 * the shared instance, and getInstance otherwise builds a fallback with no callbacks. enterAction
 * and leaveAction keep a map and a vector in step, addEvent attaches child events to the open
 * action, and going to background or a reset drops every open action.
 */
package com.elnetec.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.elnetec.apm.uem.mobile.android.ActionThreadLocal;
import com.elnetec.apm.uem.mobile.android.AppFgBgStateListener;
import com.elnetec.apm.uem.mobile.android.LcAction;
import com.elnetec.apm.uem.mobile.android.UemAction;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants.LcState;
import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.intf.AppStateListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class LcContext {
    private static final String LOGTAG = "Gm" + LcContext.class.getSimpleName();

	/**
	 * Set by the public constructor, which replaces any existing instance, or lazily by
	 * getInstance.
	 */
	private static LcContext theInstance = null;
	/**
	 * Static and resolved at most once from the first non-null context, so it outlives any
	 * replaced instance.
	 */
	private static String applName = null;
	
	private LcCallbacks lifecycleCB = null;
	
	/**
	 * The map and the vector hold the same open actions: the map gives lookup by id, and the
	 * vector keeps insertion order so its last element is the newest.
	 */
	private static HashMap<String, LcAction> actionMap = new HashMap<String, LcAction>();
	
	private static Vector<LcAction> actionVector = new Vector<LcAction>();

	/**
	 * Starts at 0 and is only incremented by resetLifecycleData.
	 */
	private static AtomicLong sessionIdentifier = new AtomicLong(0);
	/**
	 * When false, enterAppStartAction, enterAction and addEvent do nothing, while the leave
	 * methods still close actions that are already open.
	 */
	private AtomicBoolean captureMode = new AtomicBoolean(true);
	
	/**
	 * Fallback for getInstance: with a null context and no lifecycle it creates no callbacks and
	 * resolves no app name.
	 */
	private LcContext() {
		init(null, false);
		
		Log.d(LOGTAG, "Private ApplContext created");
	}
	
	public LcContext(Context ctx, boolean hasLifecycle) {
		init(ctx, hasLifecycle);
		theInstance = this;
	}
	
	/**
	 * With lifecycle on it creates the callbacks, starts a session if needed and registers two
	 * listeners with LcUtility, which appends them without checking, so every such call adds two
	 * more listeners.
	 */
	private void init(Context ctx, boolean hasLifecycle) {
	    this.getAppName(ctx);
	    
		if (hasLifecycle) {
		    
		    this.lifecycleCB = new LcCallbacks();
		    
		    Session.startNewSessionIfNeeded();
		    
		    LcUtility.getInstance().registerAppStateListener(new AppStateTracker());
		    LcUtility.getInstance().registerAppStateListener(new AppFgBgStateListener());
		    
		} else {
            Log.w(LOGTAG, "Lifecycle data collection is NOT in effect");
        }		
	}

	/**
	 * Caches the text of the package's app_name string resource. A null context before the first
	 * resolution returns null.
	 */
	public String getAppName(Context ctx) {
        if (applName == null && ctx != null) {
            String pname = ctx.getApplicationInfo().name;
            CharSequence text = null;
            try {
                // getIdentifier returns 0 when no such resource exists, and getText then throws
                // NotFoundException, so the placeholder below is cached instead.
                text = ctx.getResources().getText( ctx.getResources()
                        .getIdentifier("app_name","string",ctx.getPackageName()));
            } catch (Resources.NotFoundException nfe) {
                Log.w(LOGTAG, "Failed to determine application name");
                text = "Application Name Not Available";
            }
            applName = text.toString();
            return applName;
        } 
	    return applName;
	}
	
	public static LcContext getInstance() {
        if (theInstance == null) {
            theInstance = new LcContext();
        }
        
        return theInstance;
    }
	
	public boolean isLifecycleInEffect() {
		return (this.lifecycleCB != null);
	}
	
	public void setCaptureMode(boolean mode) {
		this.captureMode.set(mode);
	}
	
	public boolean getCaptureMode(){
		return this.captureMode.get();
	}
	
	public LcCallbacks getActivityLcCallbacks() {
		return lifecycleCB;
	}

	/**
	 * For example, an activity whose id ended in session 0 gets an id ending in 1 after this, so
	 * the entry ids from before the reset no longer match.
	 */
	public synchronized void resetLifecycleData() {
		
		this.forceCloseActiveActions("resetLifecycle");
		
		Utility.resetEventSeqNum();
		
		LcContext.sessionIdentifier.incrementAndGet();
		
	}
	
    /**
     * lastElement throws on an empty vector; the exception is caught, so null is returned when no
     * action is open.
     */
    public UemAction getCurrentAction() {
        UemAction lastAction = null;
        try {
         lastAction =  actionVector.lastElement();
        }
        catch(Exception e){
      }
        return lastAction;
    }
	    
	/**
	 * The key is AppStart_ plus the cached name, the same key that leaveAppStartAction rebuilds. A
	 * second call replaces the map entry while the vector keeps both actions.
	 */
	void enterAppStartAction(){
		if(getCaptureMode()){
			String applName = getAppName(null);
			String actionName = "AppStart_" + applName;
			LcAction action = LcAction.enterAction(actionName);
			action.setLcEventType(5);
			action.setApplicationName(applName);
			actionMap.put(actionName, action);
			actionVector.add(action);
			Log.d(LOGTAG, "Created app-start action " + actionName);
		}
	}

	void leaveAppStartAction(){
		String actionId = "AppStart_" + getAppName(null);
		LcAction action = actionMap.remove(actionId);
		
		if(action != null){
			action.leaveAction();
			actionVector.remove(action);
			Log.d(LOGTAG, "Ended app-start action");
		}
	}
	
	/**
	 * Opens at most one action per activity id, and later calls for that id only log.
	 * onActivityRestart gets the same event type as start and resume, and other states set no type
	 * here.
	 */
	void enterAction(Activity activity, LcState lcState) {
		
		if (activity != null && getCaptureMode()) {
			LcAction action = null;
			String actionId = getId(activity);
			action = actionMap.get(actionId);
			if (action == null) {
				action = LcAction.enterAction(getActionName(activity, lcState));
				action.setActivityName(activity.getClass().getSimpleName());
				
				switch(lcState){
					case onActivityCreate:
						action.setLcEventType(6);
						break;
	
					case onActivityStart:
					case onActivityResume:
					case onActivityRestart:
						action.setLcEventType(26);
						break;

					default:
						break;
				}				
				
				actionMap.put(actionId, action);
				actionVector.add(action);
				logMsg("Created new action " + actionId, lcState);
			} else {
				logMsg(actionId + " action already exists", lcState);
			}
		}
	}
	/**
	 * Ends the action and removes it from both collections; this is not gated by capture mode.
	 */
	void leaveAction(Activity activity, LcState lcState){
		if (activity != null) {
			LcAction action = null;
			String actionId = getId(activity);
			action = actionMap.remove(actionId);
			if (action != null) {
				action.leaveAction();
				actionVector.remove(action);
				logMsg("Ended action " + actionId, lcState);
			} else {
				logMsg(actionId + " action does not exist", lcState);
			}
		}
	}
	
	/**
	 * If the activity has no open action, the current thread-local action is used instead. A
	 * thread-local action that is not a lifecycle action is logged and skipped.
	 */
	void addEvent(Activity activity, LcState lcState){
		if (activity != null && getCaptureMode()) {
			LcAction action = null;
			String actionId = getId(activity);
			action = actionMap.get(actionId);
			if (action == null) {
				logMsg("Searching action " + actionId + " in thread local storage", lcState);
				try {
					action = (LcAction)ActionThreadLocal.getCurrentAction();
				} catch (ClassCastException cce) {
					logMsg("Unexpected non lifecycle action found for " + actionId, lcState);
				}
			}
			if (action != null) {
				action.addChildEvent(lcState.toString());
				logMsg("Added an event to action " + actionId, lcState);
			} else {
				logMsg(actionId + " action not found ... event not added", lcState);
			}	
		}
	}

	// The session identifier keeps ids distinct after a lifecycle reset
	private String getId(Activity activity) {
		// For example, class MainActivity with hash code 1234 in session 0 gives the id
		// MainActivity12340.
		return activity.getClass().getSimpleName() + activity.hashCode() + LcContext.sessionIdentifier.get();
	}
    
	/**
	 * Create gives Display_MainActivity, and start or resume gives Redisplay_MainActivity. Any
	 * other state, including restart, gives the plain class name.
	 */
	private String getActionName(Activity activity, LcState lcState) {
        if(lcState == LcState.onActivityCreate) {
            return "Display_" + activity.getClass().getSimpleName(); 
        }else if(lcState == LcState.onActivityStart || lcState == LcState.onActivityResume) {
            return "Redisplay_" + activity.getClass().getSimpleName(); 
        }
     return activity.getClass().getSimpleName();
	}
	
	private void logMsg(String msg, LcState lcstate) {
		Log.d(LOGTAG, msg + " ... " + lcstate.toString());
	}
	
	/**
	 * Both collections are emptied without leaveAction being called on their actions here. The
	 * session counter is left unchanged.
	 */
	public void forceCloseActiveActions(String caller){
		
		Log.d(LOGTAG, "Thread " + Thread.currentThread().getName() + " ... force closed actions due to " + caller);
		ActionThreadLocal.closeAll();
		actionMap.clear();
		actionVector.clear();
		
	}

	/**
	 * Registered by init. Going to background drops all open actions through the shared instance,
	 * while returning to foreground only logs.
	 */
	private static class AppStateTracker implements AppStateListener {
        public void onAppGoesFg() {
            Log.d(LOGTAG, applName + " returns to fg");
        }
        public void onAppGoesBg() {
            Log.d(LOGTAG, applName + " goes into bg");
            LcContext.getInstance().forceCloseActiveActions("GoingBg");
        }
    }

}
