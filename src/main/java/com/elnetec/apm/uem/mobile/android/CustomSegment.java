package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One event "{o:a|...}" of the Oa part of a beacon. Actions (type 1) are finalized when they are
 * left; every other event is finalized when it is created. Only finalized events are saved.
 * <p>
 * Types: 1 action, 4 named event, 5 session event, 6 value (also errors and crashes), 100
 * internal parent-lookup marker.
 */
public class CustomSegment extends Segment {
    static final int TYPE_ACTION = 1;
    static final int TYPE_NAMED_EVENT = 4;
    static final int TYPE_VALUE = 6;

    /**
     * 0 until an event is saved, 1 when the first one waits to be sent, 2 once the timer has
     * forced that first send.
     */
    static final AtomicInteger firstSendOccurred = new AtomicInteger(0);

    /**
     * Tag ids start at 1, since 0 means "no parent".
     */
    private static final AtomicLong lastTagId = new AtomicLong(0);

    private final String name;
    private final int type;
    private final long tagId;
    private final long parentTagId;
    private final int lcSeqNum;
    private final long startTime;
    private String value = null;
    private String extraData = null;

    protected int lcEventType = 0;

    /**
     * Event end time in epoch ms, or for session events the value given to updateEndTime(long).
     * Null while the event is open.
     */
    protected Long mEventEndTime = null;

    /**
     * Crash trace of a CrashSegment, written by its addCrashData.
     */
    protected String mValue = null;

    CustomSegment(String name, int type, long parentTagId) {
        this.name = name;
        this.type = type;
        this.parentTagId = parentTagId;
        this.tagId = lastTagId.incrementAndGet();
        this.lcSeqNum = Utility.nextEventSeqNum();
        this.startTime = System.currentTimeMillis();
        if (type != TYPE_ACTION) {
            mEventEndTime = startTime;
        }
    }

    static CustomSegment createNamedEvent(String name, long parentTagId) {
        return new CustomSegment(name, TYPE_NAMED_EVENT, parentTagId);
    }

    static CustomSegment createCustomValue(String name, int type, String value, long parentTagId) {
        CustomSegment segment = new CustomSegment(name, type, parentTagId);
        segment.value = value;
        return segment;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public long getTagId() {
        return tagId;
    }

    protected long getParentTagId() {
        return parentTagId;
    }

    public void setLcEventType(int lcEventType) {
        this.lcEventType = lcEventType;
    }

    public int getLcEventType() {
        return lcEventType;
    }

    public int getLcSeqNum() {
        return lcSeqNum;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the end time, 0 while the event is open
     */
    public long getEndTime() {
        Long end = mEventEndTime;
        return end == null ? 0L : end;
    }

    /**
     * Ends the event now.
     */
    void updateEndTime() {
        mEventEndTime = System.currentTimeMillis();
    }

    /**
     * Ends the event with the given end value.
     */
    void updateEndTime(long endTime) {
        mEventEndTime = endTime;
    }

    public boolean isFinalized() {
        return mEventEndTime != null;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getExtraData() {
        return extraData;
    }

    /**
     * a name, e type, r lifecycle event type, f tag id, d parent tag id, s1 sequence number, then
     * b start and c end (values: v value and t1 time), the crash data, and t the send time.
     */
    protected StringBuffer createEventData() {
        StringBuffer sb = new StringBuffer("{o:a");
        sb.append("|a:" + filter(name));
        sb.append("|e:" + type);
        sb.append("|r:" + lcEventType);
        sb.append("|f:" + tagId);
        sb.append("|d:" + parentTagId);
        sb.append("|s1:" + lcSeqNum);
        if (type == TYPE_VALUE) {
            if (value != null) {
                sb.append("|v:" + filter(value));
                sb.append("|t1:" + startTime);
            }
        }
        else {
            sb.append("|b:" + startTime);
            sb.append("|c:" + getEndTime());
        }
        addCrashData(sb);
        sb.append("|t:" + System.currentTimeMillis());
        sb.append("}");
        return sb;
    }

    /**
     * Adds the fields of a crash; plain events have none.
     */
    protected void addCrashData(StringBuffer sb) {
    }

    @Override
    public String toString() {
        return createEventData().toString();
    }
}
