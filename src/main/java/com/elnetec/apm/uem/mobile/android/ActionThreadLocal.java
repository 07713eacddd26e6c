package com.elnetec.apm.uem.mobile.android;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * The open actions of each thread, innermost last. An action leaves its thread's stack when it is
 * left, whichever thread leaves it.
 */
public class ActionThreadLocal {
    private static final Map<Thread, Vector<UemAction>> openActions = new WeakHashMap<Thread, Vector<UemAction>>();

    private ActionThreadLocal() {}

    /**
     * @return the innermost open action of the calling thread, or null
     */
    public static UemAction getCurrentAction() {
        synchronized (openActions) {
            Vector<UemAction> actions = openActions.get(Thread.currentThread());
            return (actions == null || actions.isEmpty()) ? null : actions.lastElement();
        }
    }

    static void addAction(UemAction action) {
        synchronized (openActions) {
            Vector<UemAction> actions = openActions.get(Thread.currentThread());
            if (actions == null) {
                actions = new Vector<UemAction>();
                openActions.put(Thread.currentThread(), actions);
            }
            actions.add(action);
        }
    }

    static void removeAction(UemAction action) {
        synchronized (openActions) {
            for (Vector<UemAction> actions : openActions.values()) {
                actions.remove(action);
            }
        }
    }

    /**
     * Leaves every open action of every thread, innermost first.
     */
    public static void closeAll() {
        ArrayList<UemAction> toClose = new ArrayList<UemAction>();
        synchronized (openActions) {
            for (Vector<UemAction> actions : openActions.values()) {
                for (int i = actions.size() - 1; i >= 0; i--) {
                    toClose.add(actions.get(i));
                }
            }
        }
        for (UemAction action : toClose) {
            action.leaveAction();
        }
    }
}
