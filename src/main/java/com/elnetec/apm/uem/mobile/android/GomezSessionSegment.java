/*
 * Builds the serialized record for the two session events, end session and purge. The constructors
 * fix the segment type at 5 or 4, and the static factories then set lcEventType to 9 or 24 and,
 * for an end event, the end time. createEventData writes a brace-wrapped record of pipe-separated
 * key:value fields, and toString rebuilds it on every call.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.data.Session;

public class GomezSessionSegment extends CustomSegment
{
  /**
   * These codes are written into the r field and pick which fields createEventData adds.
   */
  private static final int END_SESSION_TYPE = 9;
  private static final int PURGE_EVENT_TYPE = 24;
  public GomezSessionSegment(String name)
  {
    super(name, 4, 0L);
  }
  
  public GomezSessionSegment(String name, boolean endSession)
  {
    // Any call with the boolean passes type 5, whatever its value; the flag only selects this
    // overload.
    super(name, 5, 0L);
  }
  
  @Override
  protected StringBuffer createEventData()
  {
    StringBuffer sb = new StringBuffer("{o:a");
    sb.append("|a:" + getName());
    
    // An lcEventType other than 9 or 24 adds none of the b, c or s1 fields.
    switch(getLcEventType())
    {
      case END_SESSION_TYPE:  // end session
        sb.append("|b:0");
        sb.append("|c:" + getEndTime());
        // An end session event always carries the fixed sequence value 99999 in place of a real
        // sequence number.
        sb.append("|s1:99999");
        break;
      case PURGE_EVENT_TYPE:  // purge event
        sb.append("|b:" + getStartTime());
        sb.append("|s1:" + getLcSeqNum());
        break;
        
    }
    
    sb.append("|d:0");
    sb.append("|e:" + getType());  // 5 = session segment, 4 = purge
    sb.append("|r:" +  getLcEventType());  // 9 = end session, 24 = purge
    // The t field holds the time of serialization, so each toString call gives a new timestamp.
    sb.append("|t:" + System.currentTimeMillis());
    sb.append("}");
    return sb;
  }
  
  @Override
  public String toString()
  {
    return createEventData().toString();
  }
  
  static GomezSessionSegment createPurgeEvent()
  {
    GomezSessionSegment purge = new GomezSessionSegment("Purge_" + LcContext.getInstance().getAppName(null));
    purge.setSessionPurgeEvent();
    return purge;
  }
  
  /**
   * Spawn a custom segment to mark the end of a session
   */
  static GomezSessionSegment createEndSessionEvent()
  {
    // Uses the running time of the current session as the duration for the end event.
    return createEndSessionEvent(Session.currentSession().getRunningTime());
  }
  
  static GomezSessionSegment createEndSessionEvent(long sessionDuration)
  {
    GomezSessionSegment session = new GomezSessionSegment("Session_" + LcContext.getInstance().getAppName(null), true);
    session.setSessionEndEvent();
    session.updateEndTime(sessionDuration);
    return session;
  }
  
  private void setSessionPurgeEvent()
  {
    this.lcEventType = PURGE_EVENT_TYPE;
  }
  
  private void setSessionEndEvent()
  {
    this.lcEventType = END_SESSION_TYPE;
  }
  
  /**
   * Writes the end time field directly, without the updateEndTime call that createEndSessionEvent
   * uses.
   */
  void setEndTime(Long endTime)
  {
    mEventEndTime = endTime;
  }
  
}
