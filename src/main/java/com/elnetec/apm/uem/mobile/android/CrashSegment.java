/*
 * Carries a crash as a value of tokens separated by !:-:!. addCrashData appends the session id,
 * event time, start time and premium-dependent b and q5 fields, then the first token as q and up
 * to ten more as u1 to u10.
 */
package com.elnetec.apm.uem.mobile.android;

public class CrashSegment extends CustomSegment
{
   private String crashSessionID;
   private String crashEventTime;

   protected CrashSegment(String name, String value, long parentTagId)
   {
      super(name, TYPE_VALUE, parentTagId);
      mValue = value;
      setLcEventType(3);
   }

   public void setCrashSessionID(String crashSessionID)
   {
      this.crashSessionID = crashSessionID;
   }

   public void setCrashEventTime(String crashEventTime)
   {
      this.crashEventTime = crashEventTime;
   }

   @Override
   protected void addCrashData(StringBuffer sb)
   {
      if (mValue != null)
      {
         sb.append("|g:" + crashSessionID);
         sb.append("|h:" + crashEventTime);
         sb.append("|t1:" + getStartTime());
         if (Core.isPremium())
         {
             sb.append("|b:0");
             sb.append("|q5:0");
         }
         else
         {
             sb.append("|b:1000");
             sb.append("|q5:-1000");
         }
 
         String[] tokens = mValue.split("!:-:!");
         int i;

         if (tokens.length > 0)
         {
            // The first token is the reason; CrashReporter's detail path sends only that token.
            sb.append("|q:" + filter(tokens[0]));
         }
         if (tokens.length > 1)
         {
            // Example: with 14 tokens, tokens 1 to 10 become u1 to u10 and tokens 11 to 13 are
            // dropped.
            for (i = 1; i < tokens.length && i <= 10; i++)
            {
               sb.append("|u" + i + ":" + filter(tokens[i]));
            }
         }

         // Once the crash event is finalized, make sure it cannot be added again
         if (isFinalized())
         {
            mValue = null;
         }
      }
   }
}
