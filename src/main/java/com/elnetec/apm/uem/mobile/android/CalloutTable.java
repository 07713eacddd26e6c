package com.elnetec.apm.uem.mobile.android;

import java.util.Vector;

/**
 * Decides, once per 10-second timer tick, whether stored events should be sent: they are due
 * when events wait and no action is open, or when they have waited for the send timeout.
 * Also keeps lifecycle actions that were saved before Core was ready.
 */
class CalloutTable {
    private long sendEventTimeoutTicks;
    private final Vector<String> openActions = new Vector<String>();
    private int waitingEvents = 0;
    private long ticksWaited = 0;
    private Vector<PendingItem> pendingItems = null;

    /**
     * An event string saved before Core was ready.
     */
    static class PendingItem {
        final String data;

        PendingItem(String data) {
            this.data = data;
        }
    }

    CalloutTable(long sendEventTimeoutTicks) {
        this.sendEventTimeoutTicks = sendEventTimeoutTicks;
    }

    synchronized void changeSendEventTimeout(long ticks) {
        sendEventTimeoutTicks = ticks;
    }

    synchronized void addActionEvent(String actionName) {
        openActions.add(actionName);
    }

    /**
     * The action has ended, and its event now waits to be sent.
     */
    synchronized void removeActionSendEvent(String actionName) {
        openActions.remove(actionName);
        waitingEvents++;
    }

    synchronized void addOtherEvent() {
        waitingEvents++;
    }

    /**
     * Counts one tick. True when events wait and either no action is open or the send timeout
     * has passed; the count then starts over.
     */
    synchronized boolean isItTimeToSend() {
        if (waitingEvents == 0) {
            return false;
        }
        ticksWaited++;
        if (openActions.isEmpty() || ticksWaited >= sendEventTimeoutTicks) {
            waitingEvents = 0;
            ticksWaited = 0;
            return true;
        }
        return false;
    }

    synchronized void addPendingItem(String data) {
        if (pendingItems == null) {
            pendingItems = new Vector<PendingItem>();
        }
        pendingItems.add(new PendingItem(data));
    }

    /**
     * @return the pending items in the order they were added, or null when there are none
     */
    synchronized Vector<PendingItem> removePendingItems() {
        Vector<PendingItem> items = pendingItems;
        pendingItems = null;
        return items;
    }

    /**
     * Forgets the waiting events, which have just been flushed or dropped. Open actions and
     * pending items stay.
     */
    synchronized void purge() {
        waitingEvents = 0;
        ticksWaited = 0;
    }
}
