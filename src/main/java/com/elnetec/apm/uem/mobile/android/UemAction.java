package com.elnetec.apm.uem.mobile.android;

import java.util.Vector;

/**
 * A timed user action. Entering registers it for its thread (ActionThreadLocal) and with Core;
 * leaving ends it, and Core then saves it as an event.
 */
public class UemAction extends CustomSegment {
    /**
     * Most parent-lookup markers kept for events that had no current action.
     */
    private static final int MAX_ORPHAN_EVENTS = 100;

    private static final Vector<CustomSegment> orphanEvents = new Vector<CustomSegment>();

    private final Vector<CustomSegment> childEvents = new Vector<CustomSegment>();

    protected UemAction(String name, long parentTagId) {
        super(name, TYPE_ACTION, parentTagId);
    }

    /**
     * Ends the action and saves it. Leaving an action that has already ended does nothing.
     */
    public void leaveAction() {
        synchronized (this) {
            if (isFinalized()) {
                return;
            }
            ActionThreadLocal.removeAction(this);
            Core.addEvent(getName(), 2, null, getParentTagId(), this);
        }
    }

    public void addChildEvent(CustomSegment event) {
        childEvents.add(event);
    }

    protected Vector<CustomSegment> getChildEventVector() {
        return childEvents;
    }

    /**
     * Keeps an event created while no action was current; only the newest 100 are kept.
     */
    static void addOrphanEvent(CustomSegment event) {
        synchronized (orphanEvents) {
            orphanEvents.add(event);
            while (orphanEvents.size() > MAX_ORPHAN_EVENTS) {
                orphanEvents.remove(0);
            }
        }
    }
}
