package com.elnetec.apm.uem.mobile.android;

/**
 * A lifecycle action (application start, display of an activity) entered by LcContext. Before
 * Core has started, a left lifecycle action is kept by Core as a pending item.
 */
public class LcAction extends UemAction {
    private String applicationName = null;
    private String activityName = null;

    protected LcAction(String name, long parentTagId) {
        super(name, parentTagId);
    }

    /**
     * Enters a top-level lifecycle action on the calling thread.
     */
    public static LcAction enterAction(String actionName) {
        LcAction action = new LcAction(actionName, 0L);
        ActionThreadLocal.addAction(action);
        Core.addEvent(actionName, 1, null, 0L, action);
        return action;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * Records a lifecycle state as a named event whose parent is this action.
     */
    public void addChildEvent(String stateName) {
        CustomSegment event = Core.addEvent(stateName, 4, null, getTagId(), null);
        if (event != null) {
            addChildEvent(event);
        }
    }

    /**
     * Adds the names given to the action: an application, ac activity.
     */
    @Override
    protected StringBuffer createEventData() {
        StringBuffer sb = super.createEventData();
        StringBuilder names = new StringBuilder();
        if (applicationName != null) {
            names.append("|an:" + filter(applicationName));
        }
        if (activityName != null) {
            names.append("|ac:" + filter(activityName));
        }
        sb.insert(sb.lastIndexOf("}"), names);
        return sb;
    }
}
