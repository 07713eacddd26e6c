/*
 * Receives uncaught-exception notifications and reports them unless the UEM capture status is 1 or
 * -1. Each crash becomes a CrashInstance holding its reason and source line, which is compared
 * with crashInstance.* files in the cache folder. If no match from the past week exists and Core
 * allows crash data, the trace is zipped into crash.zip and sent with the segment, and the
 * instance file is written afterwards. Otherwise a 10-frame trace is saved inline as a segment,
 * and on non-premium the session is ended. Both paths then force-close active lifecycle actions
 * and have Core flush and shut down.
 */
package com.elnetec.apm.uem.mobile.android;

import android.util.Log;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.crash.CrashListener;
import com.elnetec.apm.uem.mobile.android.crash.CrashProcessor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class for reporting uncaught exceptions
 * 
 */
public class CrashReporter implements CrashListener
{
    private static final String LOGTAG = "Gm" + CrashReporter.class.getSimpleName();

    /**
     * Passed to CrashProcessor.getSourceLine; it stays null until setPackageFilter is called, and
     * it decides which source line de-duplication compares.
     */
    private String packageFilter;

    public void setPackageFilter(String filter)
    {
        this.packageFilter = filter;
        Log.i(LOGTAG, "Set package filter to " + filter);
    }

    @Override
    public void notifyCrash(Thread t, Throwable e, long crashTime)
    {
        int rc = ElnetecUEM.uemCaptureStatus();
        // Only 1 and -1 suppress reporting; every other status, including 0, goes on to
        // reportCrash.
        if (rc == 1 || rc == -1)
        {
            Log.i(LOGTAG, "Not reporting uncaught exception due to UEM state=" + rc);
        }
        else
        {
            reportCrash(t, e, crashTime);
        }

    }

    /**
     * Synchronized on this reporter, so crashes from several threads run one at a time against the
     * shared crash.zip and crashInstance.* files.
     */
    private synchronized void reportCrash(Thread t, Throwable e, long crashTime)
    {
        CrashProcessor crashProcessor = new CrashProcessor(t, e);

        // The instance uses the package-filtered source line, not the default one logged below, so
        // a change to packageFilter changes which crashes count as repeats.
        CrashInstance crash = new CrashInstance(crashProcessor.getReason(), crashProcessor.getSourceLine(packageFilter), crashTime, Core.getSessionId());
        // Besides answering, isNewCrash may overwrite this instance's timestamp, session id and
        // event time with a stored match's values, and getCrashSegment later reads them.
        boolean isNewCrash = crash.isNewCrash();

        Log.d(LOGTAG, "isNewCrash = " + isNewCrash);
        Log.d(LOGTAG, "Reason = " + crashProcessor.getReason());
        Log.d(LOGTAG, "Default source line = " + crashProcessor.getSourceLine());
        Log.d(LOGTAG, "Source line for package = " + crashProcessor.getSourceLine(packageFilter));

        StringBuilder sb;
        String zipFileName = null;
        
        boolean sendDetail = (isNewCrash && Core.shouldSendCrashData());
        // The zipped trace is requested with 0 frames and the inline trace with 10.
        int numFrames = (sendDetail ? 0 : 10);
        sb = crashProcessor.getStackTrace(numFrames);
        
        if (sendDetail)
        {
            // zipFileName is null if sb was null or writing failed, and it is still handed to
            // sendCrashData.
            zipFileName = zipCrashData(sb);
            // Once zipped, the segment value shrinks to the reason alone, so the trace travels
            // only in the zip file.
            sb = new StringBuilder(crashProcessor.getReason());
        }

        CustomSegment oaSeg = getCrashEvent(sb, crash);

        if (sendDetail)
        {
            // There is a chance that the crash instance file may exist
            // and we are overwriting it (depending on how much phone's
            // clock moves backwards)... that's ok
            sendCrashData(zipFileName, oaSeg);
            // Written only after sending; its file name carries TIMESTAMP, so for the next week an
            // identical crash is found as a repeat.
            crash.storeCrashInstance();
        }
        else
        {
            Core.saveSegment(oaSeg);
            // Non-premium builds end the session on a repeat or when crash data is disabled; the
            // detail path does not.
            if (!Core.isPremium())
            {
                SessionWatchdog.getInstance().endThisSession();
            }
        }
        // Runs after the segment is saved or sent on both paths, so open actions are closed before
        // Core flushes and shuts down.
        LcContext.getInstance().forceCloseActiveActions("unhandled exception");
        Core.flushDataAndShutdown();
    }

    /**
     * Class for storing information about a crash
     * 
     */
    class CrashInstance extends Properties
    {
        private static final long serialVersionUID = 1L;

        private static final String REASON = "reason";
        private static final String SOURCE_LINE = "sourceLine";
        private static final String TIMESTAMP = "timestamp";
        private static final String SESSION_ID = "sessionID";
        private static final String EVENT_TIME = "eventTime";
        /**
         * Stored files are named this prefix plus the TIMESTAMP value, e.g. crashInstance.5000 for
         * timestamp 5000.
         */
        private static final String FILE_NAME_PATTERN = "crashInstance.";
        
        /**
         * Properties rejects null values, so reason and sourceLine must be non-null here.
         */
        CrashInstance(String reason, String sourceLine, long timeStamp, long sessionID)
        {
            setProperty(REASON, reason);
            setProperty(SOURCE_LINE, sourceLine);
            setProperty(TIMESTAMP, String.valueOf(timeStamp));
            setProperty(SESSION_ID, String.valueOf(sessionID));
        }

        /**
         * Empty instance that readCrashInstance fills from a file via load.
         */
        private CrashInstance()
        {
        }

        /**
         * Stops at the first file whose reason and source line match. A match a week or more away
         * is deleted and the crash stays new; a closer match makes it a repeat. Unreadable files
         * are skipped, and an empty folder or a null listFiles result leaves it new.
         */
        boolean isNewCrash()
        {
            boolean rc=true;
            File cacheFolder = Core.getCacheLocation();
            
            File[] crashList = cacheFolder.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File f)
                {
                    return f.getName().startsWith(FILE_NAME_PATTERN);
                }
            });
            
            if (crashList!=null && crashList.length>=1)
            {
                for (File f:crashList)
                {
                    // check crash against the one stored in the file
                    Log.d(LOGTAG, "checking " + f.getAbsolutePath());
                    CrashInstance ci = readCrashInstance(f);
                    if (ci!=null && equalsIgnoreTime(ci))
                    {
                        // check if old enough to send again
                        if (isExpired(getTimestamp(), ci.getTimestamp()))
                        {
                            // crash data is old, delete it and send details
                            if (!f.delete())
                            {
                                Log.d(LOGTAG, "Failed to delete " + f.getAbsolutePath());
                            }
                        }
                        else
                        {
                            // crash is within expiration window, just send high level data
                            // Store old time so that both new and old crashes have them
                            setProperty(TIMESTAMP, ci.getProperty(TIMESTAMP));
                            // Example: a stored crash at timestamp 5000 repeats two days later;
                            // this instance takes 5000 and the stored session and event time, so
                            // both report the same origin.
                            setProperty(SESSION_ID, ci.getProperty(SESSION_ID));
                            setProperty(EVENT_TIME, ci.getProperty(EVENT_TIME));
                            rc = false;
                        }
                        break;
                    }
                }
            }
            
            return rc;
        }
        
        private long getTimestamp()
        {
            // Yields 0 when the timestamp is missing or not numeric.
            return parseLongProperty(TIMESTAMP);
        }
        
        boolean equals(CrashInstance other)
        {
            // Overloads rather than overrides Object.equals because the parameter is
            // CrashInstance; true when reason and source line match and the timestamps are less
            // than a week apart.
            return equalsIgnoreTime(other) && !isExpired(getTimestamp(), other.getTimestamp());
        }
        
        boolean equalsIgnoreTime(CrashInstance other)
        {
            boolean equal = false;
            
            if (other!=null)
            {
                String s;
                
                s = getProperty(REASON);
                // A null value on this side acts as a wildcard; otherwise String.equals is false
                // when other lacks the key.
                if (s==null || s.equals(other.getProperty(REASON)))
                {
                    s = getProperty(SOURCE_LINE);
                    if (s==null || s.equals(other.getProperty(SOURCE_LINE)))
                    {
                        equal = true;
                    }
                }
            }

            return equal;
        }
        
        private boolean isExpired(long time1, long time2)
        {
            // The absolute difference is used, so a clock moved backwards still measures the gap.
            long timeDiff = time1 - time2;
            if (timeDiff<0)
            {
                timeDiff *= -1;
            }
            
            // one week
            return timeDiff>=604800000L; 
        }

        /**
         * Any failure, including a missing or unreadable file, yields null; the stream is closed
         * in finally either way.
         */
        private CrashInstance readCrashInstance(File fileName)
        {
            CrashInstance instance;
            
            try
            {
                instance = new CrashInstance();
                FileInputStream in = new FileInputStream(fileName);
                try
                {
                    instance.load(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
                instance = null;
            }
            
            return instance;
        }
        
        private boolean storeCrashInstance()
        {
            boolean stored;
            
            File cacheFolder = Core.getCacheLocation();
            try
            {
                // A second crash with the same TIMESTAMP overwrites the existing file.
                FileOutputStream out = new FileOutputStream(cacheFolder.getAbsolutePath()+File.separator+FILE_NAME_PATTERN+getProperty(TIMESTAMP));
                try
                {
                    store(out, null);
                }
                finally
                {
                    out.close();
                }
                stored = true;
            }
            catch (Exception e)
            {
                Log.d(LOGTAG, "Failed to save crash file", e);
                stored = false;
            }
            
            return stored;
        }
        
        private long parseLongProperty(String propertyName)
        {
            long value = 0;
            String s = getProperty(propertyName);
            try
            {
                // Long.parseLong(null) throws NumberFormatException, so a missing property also
                // leaves value at 0.
                value = Long.parseLong(s);
            }
            catch (Exception e)
            {}
            
            return value;
        }
    }

    /**
     * Gets the crashEvent object to be sent up to UEM and assigns it the appropriate
     * lifecycle action if one exists.
     * @param stackTrace
     * @param crash
     * @return segment for the crash
     *
     */
    private CrashSegment getCrashEvent(StringBuilder stackTrace, CrashInstance crash)
    {
       // 0 stays the parent id when there is no current action or it is already finalized.
       long id = 0L;
       UemAction action = LcContext.getInstance().getCurrentAction();
       if (action != null)
       {
          if (action.isFinalized())
          {
             Log.d(LOGTAG, action.getName() + " lifecycle action is already closed");
             // Clearing action means a finalized action neither parents the segment nor receives
             // it as a child.
             action = null;
          }
          else
          {
             id = action.getTagId();
          }
       }

       CrashSegment oaSegment = getCrashSegment(stackTrace, crash, id);
       if (action != null)
       {
          action.addChildEvent(oaSegment);
       }
       return oaSegment;
    }
    
    /**
     * Gets the crashSegment object and sets all the required properties.
     * @param stackTrace
     * @param crash
     * @param id
     * @return the crashSegment object
     * 
     */
    private CrashSegment getCrashSegment(StringBuilder stackTrace, CrashInstance crash, long id)
    {
       String crashEventName = "Crash_" + LcContext.getInstance().getAppName(null);
       CrashSegment oaSegment = new CrashSegment(crashEventName, stackTrace.toString(), id);
       // EVENT_TIME is set only when isNewCrash copied it from a stored match. On a first
       // occurrence it falls back to TIMESTAMP and is written into crash, so storeCrashInstance
       // persists it.
       String crashEventTime = crash.getProperty(CrashInstance.EVENT_TIME);
       if (crashEventTime == null)
       {
          crashEventTime = crash.getProperty(CrashInstance.TIMESTAMP);
          crash.setProperty(CrashInstance.EVENT_TIME, crashEventTime);
       }
       
       oaSegment.setCrashEventTime(crashEventTime);
       oaSegment.setCrashSessionID(crash.getProperty(CrashInstance.SESSION_ID));
       // The same string is later sent as the "ocvb" parameter by sendCrashData.
       oaSegment.setExtraData(Core.getOcvbString());
       return oaSegment;
    }
    
    /**
     * Posts the segment's string form as "oa" and its extra data as "ocvb"; zipfile may be null.
     */
    private void sendCrashData(String zipfile, CustomSegment oaSeg){
    	HashMap<String,String> parms = new HashMap<String, String>();
    	parms.put("oa", oaSeg.toString());
    	parms.put("ocvb", oaSeg.getExtraData());
    	Core.sendCrashData(zipfile, parms);
    }
    
    /**
     * Zips the stack trace
     * @param sb the stackTrace
     * @return the filename of the zipped data
     */
    private String zipCrashData(StringBuilder sb)
    {
    	String zipFileName = null;
        
        if (sb!=null)
        {
            // The !:-:! separators that CrashSegment splits on become line breaks in the zipped
            // log.
            String stackStr = sb.toString().replaceAll("!:-:!", "\n");
            // With no cache location the name becomes just the separator plus crash.zip, for
            // example /crash.zip.
            zipFileName = "";
            File cacheLoc = Core.getCacheLocation();
            if (cacheLoc!=null)
            {
            	zipFileName = cacheLoc.getAbsolutePath();
            }
            zipFileName += File.separator + "crash.zip";

            try
            {
                // The fixed name means each detailed crash overwrites the previous crash.zip.
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileName));
                zos.putNextEntry(new ZipEntry("crash.log"));
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] buffer = stackStr.getBytes();
                zos.write(buffer, 0, buffer.length);
                zos.closeEntry();
                zos.close();
                
                Log.d(LOGTAG, "Zipped " + stackStr.length() + " bytes to " +zipFileName);
            }
            catch (IOException e)
            {
                Log.d(LOGTAG, "Failed to create stacktrace zip file ", e);
                zipFileName = null;
            }
        }
        
        return zipFileName;
    }

}
