package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.crash.CrashListener;
import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.File;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ResponseHandler;

import static com.elnetec.apm.uem.mobile.android.util.Utility.zlogD;
import static com.elnetec.apm.uem.mobile.android.util.Utility.zlogE;

/**
 * Holds no instances; every field below is process-wide state that startup fills in and that the
 * timer, sender and event-loop threads all read.
 */
class Core {
    private static final String TAG = "GmARum";

    /**
     * Parameter database holding the session counter and the visitor id; built once by startup,
     * and every open/close pair on it runs inside synchronized(mDbPrm).
     */
    private static DbParm mDbPrm;
    /**
     * Event table; every open, query and close pair in this class runs inside
     * synchronized(mDbEvt), so one thread's close cannot cut into another thread's statement.
     */
    static DbEvents mDbEvt;
    /**
     * Response id of a state-update callout; it is negative so it cannot equal a stored row id,
     * which parseResults only handles when it is above 0. It is also the starting value of
     * mlLastId.
     */
    private static final int UEM_UPDATE_ID = -1;
    // Response id of an end-session callout: neither a state update nor a stored event row.
    private static final int SESSION_DATA_ID = -2;
    /**
     * Upper bound on the encoded info text of one merged GET; for example an encoded first row of
     * 1500 characters plus a next row of 200 gives 1700 > 1650, so that next row starts a GET of
     * its own.
     */
    private static final int MAX_HTTP_SEND_LEN = 1650;
    /**
     * Its event handler is passed to every response handler, so HTTP answers are delivered on this
     * thread; a new one is created on each startup.
     */
    private static EventLoopThread mtEventLoop = null;
    /**
     * Sender thread; its own monitor is the wake-up channel, notified by the timer, by flushEvents
     * and by shutdown.
     */
    private static Thread mtEventSender;
    /**
     * Set true when the sender thread starts running and cleared by shutdown while holding the
     * sender's monitor; the sender reads it under that same monitor.
     */
    private static boolean mEventSenderActive = false;
    /**
     * Null whenever no timer loop runs, which lets startTimerLoop refuse to start a second timer.
     */
    private static Timer mtTimer;
    /**
     * Built with the communication retry limit; the timer shuts the core down once it allows no
     * more attempts while no update is pending and UEM is inactive.
     */
    private static ConnectionAttemptMonitor connAttemptMonitor;
    /**
     * Id of the row whose send failed most recently; together with miLastIdRetry it counts how
     * many times in a row that same id has failed.
     */
    private static Long mlLastId = (long) UEM_UPDATE_ID;
    private static long mlSessionId = -1;
    /**
     * Maps the id of the first row of a merged GET to the ids of the rows appended to it, so
     * parseResults can delete or release them together when the answer for the first id arrives.
     */
    private static Map<Long, ArrayList<Long>> mmBufEvts = new HashMap<Long, ArrayList<Long>>();
    /**
     * Ids of rows that have been sent but not yet answered; fetchsend skips them and parseResults
     * removes them. It is replaced by an empty vector on every startup.
     */
    private static Vector<Long> mvlDspIds;
    /**
     * Ids of the rows deleted after a successful send since fetchsend last read the table, so that
     * a row read just before its answer arrived is not sent again.
     */
    private static final Vector<Long> mvlSentIds = new Vector<Long>();
    /**
     * Common header segment: session id, visitor id, application id, location, network state and
     * WiFi status.
     */
    private static CommonSegment mocSegment = null;
    /**
     * Basic header segment; in the free edition it is added only to the first event saved after a
     * new session starts.
     */
    private static BasicSegment mobSegment = null;
    /**
     * Verbose header segment, refreshed from the current session on each save; coreIsReady tests
     * this field for null.
     */
    private static VerboseSegment movSegment = null;
    /**
     * Set by startNewSession so that the next saved event carries the full header including the
     * basic segment; persistEventCmn clears it after that event.
     */
    private static boolean mbObSend;
    /**
     * Failures left for mlLastId before its row is deleted; it is reset to the configured maximum
     * whenever a different id fails.
     */
    private static int miLastIdRetry;
    /**
     * Lifetime of a stored event in 10-second ticks; flushEvents deletes rows older than this, and
     * the server can set it anywhere from 60 to 540 seconds.
     */
    private static long mSendEventTimeoutTicks = Core.DEFAULT_SEND_EVENT_TIMEOUT_TICKS;
    /**
     * Minutes between state updates that the timer forces against the session's running time.
     */
    private static long mUemUpdateInterval = 120;
    private static AtomicBoolean mForceUemUpdate = new AtomicBoolean(false); // Controls UEM Update
    private static AtomicBoolean mForceSendEvent = new AtomicBoolean(false); // Controls SendEvent
    /**
     * Whether the server has turned capture on; the response parsers set it, while failed updates
     * and shutdown clear it.
     */
    private static AtomicBoolean mUemActive = new AtomicBoolean(false);
    /**
     * True from the moment a state request is sent until its answer reaches parseResults; it
     * blocks a second request and makes shutdown skip waiting for the sender.
     */
    private static AtomicBoolean mUemUpdatePending = new AtomicBoolean(false);
    protected static final int CPWR_LifecycleOff = -1;
    /**
     * Tracks pending items, action events and send timing in ticks; it starts with the default
     * timeout, and startup re-applies whatever timeout is current.
     */
    private static CalloutTable mCalloutTable = new CalloutTable(Core.DEFAULT_SEND_EVENT_TIMEOUT_TICKS);

    /**
     * The single CrashListener handed out by getCrashListener; its package filter is set from the
     * application context.
     */
    private static final CrashReporter crashReporter = new CrashReporter();

    // 0 = do not send any lifecycle data, 1 = send over any net, 2 = send over WiFi only
    private static AtomicInteger mCollectLcData = new AtomicInteger(1);
    // 0 = do not send crash data, 1 = send over any net, 2 = send over WiFi only
    private static AtomicInteger mSendCrashData = new AtomicInteger(1);
    // 0 = do not send error data, 1 = send over any net, 2 = send over WiFi only
    private static AtomicInteger mSendErrorData = new AtomicInteger(1);

    /**
     * On the first startup a session is only started if none is running; on each later startup
     * lifecycle data is reset and a new session is forced.
     */
    private static AtomicBoolean isFirstStartup = new AtomicBoolean(true);
    /**
     * shouldSendCrashData checks this and the premium edition before it looks at mSendCrashData.
     */
    static boolean mInitialCrashSetting = false;

    /**
     * Shared settings singleton holding the URLs, beacon names, edition, sampling state and retry
     * counts that every request uses.
     */
    private static AdkSettings adkSettings = AdkSettings.getInstance();

    /**
     * Ensures that only one fetchsend runs at a time; it is claimed with getAndSet and released on
     * each exit path of the call that claimed it.
     */
    private static AtomicBoolean mFetchSendRunning = new AtomicBoolean(false);

    /**
     * Matches the timer period of 10000 ms, so one tick of the callout table equals one timer run.
     */
    private static final int SECONDS_PER_TICK = 10;
    private static final int DEFAULT_SEND_EVENT_TIMEOUT_TICKS = 12; // 120sec/10sec per tick = 12 ticks
    /**
     * Time shutdown gives the sender's final pass when data is flushed on purpose.
     */
    static final int FLUSH_WAIT_TIME_MS = 5000;

    /**
     * The timer is stopped first so it cannot wake the sender or call shutdown(99) while this
     * shutdown waits up to 5000 ms for the last send.
     */
    static void flushDataAndShutdown() {
        stopTimerLoop();
        shutdown(FLUSH_WAIT_TIME_MS);
    }

    /**
     * Reads the stored events and sends them. For each row that is neither in flight nor already
     * deleted, it starts a GET whose info is the encoded header plus payload, and appends
     * following rows while their header equals or is a prefix of the first row's header and the
     * length limit holds. When the cursor runs out it queries the table again to pick up new rows.
     * In the free edition it finally sends an end-session segment for each other session it saw.
     */
    private static void fetchsend() {
        // getAndSet returns the previous value, so a second caller leaves without touching the
        // flag and only the running call releases it.
        if (mFetchSendRunning.getAndSet(true)) {
            // fetchsend() is already running, leaving this invocation
            if (Global.DEBUG)
                zlogD(TAG, "A84fetchsend is already running");
        } else {
           // In the free edition the current session is remembered so it gets no end-session
           // segment; sessionSegments maps each session id to the last header seen for it and
           // stays null in premium.
           long currentSessionId = 0;
           HashMap<Long, String> sessionSegments = null;
           if (!Core.isPremium()) {
              currentSessionId = Core.mocSegment.getSessionId();
              sessionSegments = new HashMap<Long, String>();
           }
           if (Global.DEBUG)
              zlogD(TAG, "A70fetchsend begin @" + System.currentTimeMillis());
            
            // Pending writes are flushed first so the query also sees events accepted just before
            // this pass.
            DatabaseWriteQueue.getInstance().flushQueue();
    
            Cursor cursor = null;
    
            synchronized (mDbEvt) {
                try {
                    mDbEvt.open();
                    // Rows deleted before this query are already missing from the new cursor, so
                    // the list only needs the ids deleted from now on.
                    mvlSentIds.clear();
                    cursor = mDbEvt.fetchEvents();
                }
                catch (SQLException sqle) {
                    zlogE(TAG, "SQLException:", sqle);
                }
                finally {
                    mDbEvt.close();
                }
            }
    
            // A null cursor means the query threw; the flag is released so the next wake-up can
            // try again.
            if (cursor == null) {
                if (Global.DEBUG)
                    zlogD(TAG, "A85fetchsend null cursor");
                mFetchSendRunning.set(false);
            }
            else {
                int idColumnIndex = cursor.getColumnIndexOrThrow(DbEvents.DBKEYID);
                int iSessionId = cursor.getColumnIndexOrThrow(DbEvents.DBSESID);
                int iObcv = cursor.getColumnIndexOrThrow(DbEvents.DBOBCV);
                int iOa = cursor.getColumnIndexOrThrow(DbEvents.DBOA);
    
                // reset communication errors flag
                Global.bGCommIoErr = false;
    
                // Takes the session of the latest look-ahead row; when a row has no look-ahead it
                // keeps the value from before.
                long lSessionId = -1; // initially nothing identified
                if (cursor.moveToFirst()) {
                    do {
                        long id;
                        String sObcv;
                        String sOa;
                        Long iId;
    
                        id = cursor.getLong(idColumnIndex);
                        sObcv = cursor.getString(iObcv);
                        sOa = cursor.getString(iOa);
                        long sesId = cursor.getLong(iSessionId);
    
                        // A later row of the same session overwrites the entry, so each session
                        // keeps its last header.
                        if (!isPremium()) {
                           sessionSegments.put(sesId, sObcv);
                        }
    
                        // The first row contributes its encoded header and payload, while each
                        // appended row adds only its encoded payload, since the header is shared.
                        String sOxEnc = encode(sObcv + sOa);
    
                        // parseResults removes ids under this same lock on the event-loop thread,
                        // so the in-flight check and the add cannot be split by an answer.
                        synchronized (mvlDspIds) {
                            // Skips rows still awaiting an answer and rows deleted after this
                            // cursor was read, so no row is sent twice.
                            if (!mvlDspIds.contains(id) && !mvlSentIds.contains(id)) {
                                boolean bLoop;
    
                                // Marked in flight before the GET, so a re-query in this pass or a
                                // later pass does not send it again before its answer arrives.
                                mvlDspIds.add(id);
    
                                bLoop = true; // start with true
                                iId = id; // save it
    
                                if (Global.DEBUG)
                                    zlogD(TAG, "A71Process id " + id + ":" + sObcv + sOa);
    
                                // Looks ahead for rows that can ride along in the same GET.
                                if (cursor.moveToNext()) { // check if there are more for the same obcv
                                    ArrayList<Long> alBufIds = new ArrayList<Long>();
                                    do {
                                        long id2;
                                        String sObcv2;
                                        String sOa2;
                                        boolean bHit;
    
                                        id2 = cursor.getLong(idColumnIndex);
                                        lSessionId = cursor.getLong(iSessionId);
                                        sObcv2 = cursor.getString(iObcv);
                                        sOa2 = cursor.getString(iOa);
    
                                        if (!isPremium()) {
                                           sessionSegments.put(lSessionId, sObcv2);
                                        }
    
                                        if (Global.DEBUG)
                                            zlogD(TAG, "A72Block test with id " + id2 + ":" + sObcv2 + sOa2);
    
                                        bHit = false; // set to false to start
    
                                        // For example, with a first header "ABC", a next header
                                        // "ABC" is a perfect hit.
                                        if (sObcv.equals(sObcv2)) { // if the obcv's match
                                            zlogD(TAG, "A72Perfect hit");
                                            bHit = true;
                                        }
    
                                        // For example, with a first header "ABC", a next header
                                        // "AB" is an imperfect hit and "ABCD" is a miss. A full
                                        // header of common, verbose and basic segments followed by
                                        // shorter common and verbose headers with the same text
                                        // merges this way.
                                        if (!bHit && sObcv2.length() <= sObcv.length()) { // if it could be partially ok
                                            if (sObcv.startsWith(sObcv2)) {
                                                zlogD(TAG, "A72Imperfect hit");
                                                bHit = true;
                                            }
                                        }
    
                                        String sOxEnc2 = encode(sOa2);
                                        // sOxEnc already holds everything merged so far, so the
                                        // limit applies to the whole GET and not just to the pair.
                                        if (sOxEnc.length() + sOxEnc2.length() > MAX_HTTP_SEND_LEN) {
                                            zlogD(TAG, "A72Length limit reached");
                                            bHit = false;
                                        }
                                        
                                        if (bHit) {
                                            // A matching row that is already in flight is skipped,
                                            // but the batch goes on.
                                            if (!mvlDspIds.contains(id2) && !mvlSentIds.contains(id2)) {
                                                mvlDspIds.add(id2);
                                                alBufIds.add(id2);
                                                sOa += sOa2;
                                                sOxEnc += sOxEnc2;
                                            }
                                        }
                                        else {
                                            // Steps back so that the moveToNext after the batch
                                            // lands on the missed row, which then starts a GET of
                                            // its own.
                                            cursor.moveToPrevious();
                                            bLoop = false;
                                        }
                                    } while (bLoop && cursor.moveToNext());
    
                                    // Only merged GETs are recorded; for a single-row GET
                                    // parseResults finds no entry.
                                    if (alBufIds.size() > 0) {
                                        synchronized (mmBufEvts) {
                                            mmBufEvts.put(iId, alBufIds);
                                        }
                                    }
                                }
                                // The handler carries iId, so the answer reaches the event loop
                                // tagged with the first row's id.
                                ResponseHandler<String> responseHandler = 
                                        Http.getResponseHandlerInstance(mtEventLoop.getEventHandler(), iId);
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("info", sOxEnc);
    
                                String urlSfx = "";
                                if (lSessionId != mlSessionId) {
                                   mlSessionId = lSessionId;
                                }
    
                                if (Global.DEBUG)
                                   zlogD(TAG, "A77 urlSfx:"+urlSfx+" sObcv+sOa:"+sObcv+sOa);
    
                                Http helper = new Http(responseHandler);
                                // The target is the base URL, then "/", then the data beacon and
                                // "?info="; the encoded text travels in the info parameter.
                                helper.  performGet (adkSettings.getmUrl() + "/" + 
                                                        adkSettings.getBeacon(false) + "?info=", null, null, params, urlSfx);
                            }
                            else {
                                if (Global.DEBUG)
                                    zlogD(TAG, "A78skip mvlDspIds.contains:" + id);
                            }
                        }
                        // Advances past a row that was sent or skipped; at the end of the cursor
                        // the table is read again.
                        boolean moreToDo = cursor.moveToNext();
                        if ((moreToDo) == false) {
                           // The exhausted cursor is closed before its variable is replaced.
                           cursor.close();
    
                           synchronized (mDbEvt) {
                              try {
                                 mDbEvt.open();
                                 mvlSentIds.clear();
                                 cursor = mDbEvt.fetchEvents();
                              }
                              catch (SQLException sqle) {
                                 zlogE(TAG, "SQLException:", sqle);
                              }
                              finally {
                                 mDbEvt.close();
                              }
                           }
    
                           // The pass stops when the query failed or the table is empty; otherwise
                           // it starts again from the first row, and rows still in flight are
                           // skipped by the check above.
                           if (cursor == null) {
                              moreToDo = false;
                           }
                           else if (cursor.getCount() < 1) {
                              moreToDo = false;
                           }
                           else {
                              moreToDo = cursor.moveToFirst();
                              if (Global.DEBUG)
                                 zlogD(TAG, "A79New events to process");
                           }
                        }
                        // A communication error leaves the remaining rows for the next wake-up.
                        if (Global.bGCommIoErr) {
                           moreToDo = false; // try again on the next cycle
                           zlogE(TAG, "A80Comm error, exiting");
                        }
                        // Network state is checked again after each row, so a lost connection ends
                        // the pass early.
                        if (!isNetworkAvailable()) {
                           moreToDo = false; // to be safe
                           zlogE(TAG, "A82Unexpected loss of network, exiting");
                        }
                        if (!moreToDo) {
                           break;
                        }
                    } while (true);
                }
                // The cursor may be the one from a re-query, so the one still held is closed.
                if (cursor != null) {
                   cursor.close();
                }
    
                // When free, we should ensure that each session gets an end session sent up
                if (!isPremium()) {
                   /*
                    * If the session ID for the event being processed is to be used, it will already be contained in the
                    * initial Map. Therefore we just have to cycle through all of the strings and send the end session
                    * for all of them.
                    */
                   Iterator<Map.Entry<Long,String>> it = sessionSegments.entrySet().iterator();
    
                   // One map is reused, and each put replaces info before that session's send.
                   Map<String, String> params = new HashMap<String, String>();
                   while (it.hasNext()) {
                      Map.Entry<Long, String> pairs = it.next();
                      // We will not create an end session event for the current session
                      if (pairs.getKey() != currentSessionId) {
                         // The watchdog records ended sessions, and the record is added before the
                         // send, so each ended session gets at most one end-session segment across
                         // passes.
                         if (!SessionWatchdog.getInstance().isCompletedSession(pairs.getKey())) {
                            zlogD(TAG, "A77Ending session " + pairs.getKey() + " with segment " + pairs.getValue());
                            GomezSessionSegment session = GomezSessionSegment.createEndSessionEvent();
                            String sessionEnc = encode(session.toString());
                            String obcvEnc = encode(pairs.getValue());
                            SessionWatchdog.getInstance().addCompletedSession(pairs.getKey());
                            // info is the session's encoded header followed by the encoded
                            // end-session segment.
                            params.put("info", obcvEnc + sessionEnc);
                            sendSessionData(params);
                         }
                         else {
                            zlogD(TAG, "A77End session event has already been created.");
                         }
                      }
                      else {
                         zlogD(TAG, "A77Not going to send an end session for the current session.");
                      }
                   }
                }
                if (Global.DEBUG)
                   zlogD(TAG, "A83fetchsend end @" + System.currentTimeMillis());
                // Released only after the end-session sends, so no second pass can start while
                // they are being built.
                mFetchSendRunning.set(false);
            }
        }
    }
    
    /**
     * Tagged with SESSION_DATA_ID, which parseResults matches neither as an update nor as a row,
     * so the answer deletes nothing and changes no state.
     */
    private static void sendSessionData(Map<String, String> params) {
       ResponseHandler<String> responseHandler = 
             Http.getResponseHandlerInstance(mtEventLoop.getEventHandler(), SESSION_DATA_ID);
       Http helper = new Http(responseHandler);
       helper.performGet(adkSettings.getmUrl() + "/" + adkSettings.getBeacon(false) + "?info=", null, null, params, "");
    }
      
    
    /**
     * Null is passed through as null; the single-argument URLEncoder.encode uses the platform
     * default charset.
     */
    private static String encode(String data) {
       if (data == null) return null;
       return URLEncoder.encode(data); 
    }

    /**
     * The compareAndSet makes the pending flag the only gate: a second call returns until
     * parseResults clears the flag on receiving the UEM_UPDATE_ID answer. The request goes to the
     * update beacon with the settings' parameters and suffix.
     */
    private static void forceUemStateUpdate() {
        if (Global.DEBUG)
            zlogD(TAG, "A85forceUemStateUpdate begin");
        // now send UEM request to the UEM server
        if (!mUemUpdatePending.compareAndSet(false, true)) {
            if (Global.DEBUG)
                zlogD(TAG, "A85forceUemStateUpdate: there's an update pending, we do not force another one");
        }
        else {
            if (Global.DEBUG)
                zlogD(TAG, "A86Requesting UEM activation state update");
            ResponseHandler<String> responseHandler = 
                    Http.getResponseHandlerInstance(mtEventLoop.getEventHandler(), UEM_UPDATE_ID);
            if (Global.DEBUG) {
            	zlogD(TAG, "A87Sending " + adkSettings.getBeacon(true));
            }
            Http helper = new Http(responseHandler);
            helper.performGet(adkSettings.getmUrl() + "/" + adkSettings.getBeacon(true), null, null,
                    adkSettings.getUpdateRequestParams(), adkSettings.getUrlSfx());
        }
    }

    /**
     * Takes a new id from the parameter database and sets it on the common segment and the
     * watchdog under the mDbPrm lock. It then turns lifecycle capture on, refreshes all three
     * segments, sets mbObSend and expires old rows; in the free edition a purge segment is saved
     * when rows were dropped. It returns 2 in every case and needs the segments, databases and
     * sender that startup creates.
     */
    protected static int startNewSession(final boolean forceNewSession) {
       if (Global.DEBUG) zlogD(TAG, "A93startNewSession");
       if (forceNewSession) {
          Session.startNewSession();
       }
       else {
          Session.startNewSessionIfNeeded();     // make sure a session is going
       }
       
       long newSessionId;
       synchronized (mDbPrm) {
          mDbPrm.open();
          newSessionId = mDbPrm.incrParmSessionId();
          mDbPrm.close();
          mocSegment.setSessionId(newSessionId);
          SessionWatchdog.getInstance().setSessionId(newSessionId);
       }
       
       LcContext.getInstance().setCaptureMode(true);
       
       mocSegment.update(true);
       mobSegment.update();
       movSegment.update(Session.currentSession());
       mbObSend = true;
       // Rows from earlier sessions that outlived the send timeout are dropped, and only that
       // count decides whether a purge segment is saved.
       int purgedEvents = Core.flushEvents();
       
       if (purgedEvents > 0 && !isPremium()) {
          GomezSessionSegment purge = GomezSessionSegment.createPurgeEvent();
          saveSegment(purge);
       }
       
       return 2;
    }

    /**
     * Flushes queued writes so new rows are counted, then deletes rows older than the timeout and
     * trims the table. The return value counts only the rows deleted for age, not the trimmed
     * ones.
     */
    static int flushEvents() {
        DatabaseWriteQueue.getInstance().flushQueue();
        long lDateExp = System.currentTimeMillis() / 1000;
        // For example, 12 ticks times 10 s gives 120 s, so at a time of 1,000,000 s the cutoff is
        // 999,880 s.
        lDateExp -= mSendEventTimeoutTicks * SECONDS_PER_TICK;
        int rowsDeleted = 0;
        int rowsLeft = 0;
        synchronized (mDbEvt) {
            mDbEvt.open();

            // Remove expired events (events with creation time older than lDateExp)
            rowsDeleted = mDbEvt.cleanupEventsDate(lDateExp);

            // Trim the event storage if it is full
            rowsLeft = mDbEvt.cleanupEventsRowCnt();
            mDbEvt.close();
        }
        mCalloutTable.purge();
        
        // Wakes the sender if rows remain and the server has capture on. mtEventSender must exist,
        // and startup starts it before startNewSession calls this method.
        if (rowsLeft != 0 && isUemActive()) {
           synchronized (mtEventSender) {
              mForceSendEvent.set(true);
              mtEventSender.notify();
           }
        }
        return rowsDeleted;
    }

    /**
     * Handles an answer in edition 0. For a state update, an empty body from a successful request
     * means no sample rate, which marks UEM inactive but still counts as an updated state; for a
     * data callout it marks UEM active and in sample. Otherwise quotes are stripped and the body
     * is split at commas: field 0 is a sample rate and field 1, read only while update retries
     * remain, is a new URL. The result is the in-sample status.
     */
    private static boolean parseElnetecUemResponse(String sOrgResult, boolean bHttpPutOk, long lId) {
       // Every path that does not set sampling again leaves the app out of sample.
       adkSettings.setInSample(false);

       if (Global.DEBUG) {
          zlogD(TAG, "A85Results: " + sOrgResult + " bHttpPutOk: " + bHttpPutOk);
       }

       boolean uemStateUpdated = false;
       if (sOrgResult.length() == 0 && bHttpPutOk) {
          if (lId == UEM_UPDATE_ID) {
             zlogD(TAG, "A88No sample rate received from server.  Please check your AccountId and AgentPath and try again.");
             mUemActive.set(false);
             adkSettings.setInSample(false);
             uemStateUpdated = true;
          }
          else {
             mUemActive.set(true);
             adkSettings.setInSample(true);
          }
       }
       else {
          String sResult = sOrgResult.trim();
          sResult = sResult.replaceAll("'", "");
          String[] sT = sResult.split(",");

          if (bHttpPutOk && sResult.length() > 0) {
             if (Global.DEBUG) {
                zlogD(TAG, "A87Results parsed [].length:" + sT.length + " " + Arrays.toString(sT));
             }

             if (sT.length > 0 && sT[0].length() > 0) {
                // A rate that cannot be parsed, or that lies outside 0 to 1, yields null and
                // leaves the app out of sample.
                Float sRate = Utility.parseFloat("sampleRate", sT[0], 0.0f, 1.0f);
                if (sRate == null) {
                   adkSettings.setInSample(false);
                }
                else if (sRate == 0.0f) {
                   adkSettings.setInSample(false);
                }
                else {
                   // For example, a rate of 0.25 puts the app in sample on roughly one start in
                   // four, since Math.random lies between 0 and 1.
                   adkSettings.setInSample(sRate == 0.0f ? false : Math.random() <= sRate);
                   adkSettings.setSampleRate(sRate);
                   if (Global.DEBUG) {
                      zlogD(TAG, "A99Randomly determined sample status set to: " + adkSettings.getInSample());
                   }
                }
             }

             if (sT.length > 1 && adkSettings.getUpdateRetryCount() > 0 && sT[1].length() > 0) {
                String newUrl = sT[1];
                if (Global.DEBUG) {
                   zlogD(TAG, "A91URL received from server: " + newUrl);
                }
                String premiumUrl = newUrl;
                if (!newUrl.startsWith("http") && newUrl.contains(";")) {
                   String[] urlWithDate = newUrl.split(";");
                   premiumUrl = urlWithDate[1];
                   Date expiryDate = Utility.parseDate(urlWithDate[0]);
                   // When the date cannot be parsed or isInThePast reports a non-zero result, the
                   // URL is ignored, UEM stays active and the current in-sample value is returned.
                   if (Utility.isInThePast(urlWithDate[0]) != 0 || expiryDate == null) {
                      mUemActive.set(true);
                      return adkSettings.getInSample();
                   }
                   adkSettings.setPremiumExpiryDate(expiryDate, true);
                }
                // A valid URL becomes the base URL and an update against it is forced.
                // isUpdateRequired stays set until parseResults either confirms the switch to
                // premium or reverts it, and sampling is held false until then, so this call
                // returns false.
                if (URLUtil.isValidUrl(premiumUrl)) {
                   if (Global.DEBUG) {
                      zlogD(TAG, "A92URL appears to be valid, proceeding to connection test.");
                   }
                   adkSettings.setmUrl(premiumUrl);
                   mForceUemUpdate.set(true);
                   adkSettings.setUpdateRequired();
                   adkSettings.setInSample(false);
                }
                else {
                   if (Global.DEBUG) {
                      zlogD(TAG, "A94Invalid URL detected, continuing in Free Edition mode.");
                   }
                }
             }
          }

          // Being in sample implies active, even on paths that left mUemActive unchanged.
          if (adkSettings.getInSample()) {
             // If we know that we're in sample, mark UEM as active.
             mUemActive.set(true);
          }
          
          uemStateUpdated = adkSettings.getInSample();
       }
       return uemStateUpdated;
    }
    
    /**
     * Handles answers in editions 1 and 2: the body must start with a fixed prefix, and the text
     * between the first '(' and the next ')' holds comma fields. These are version (must be 1),
     * active flag, send timeout in seconds, lifecycle mode, crash mode and error mode; empty
     * fields keep their old values. It returns true only when the active flag was parsed.
     */
    private static boolean parseDynatraceResponse(String sResult) {
        boolean uemStateUpdated = false;
        if (!sResult.startsWith("dynaTrace.c4")) {
           if (Global.DEBUG) {
              zlogD(TAG, "A99got invalid  response; ignoring it: " + sResult);
           }
        }
        else {
           int idx2 = -1;
           // indexOf gives -1 when '(' is missing, so idx1 is 0 in that case and above 0 when
           // found.
           int idx1 = sResult.indexOf('(') + 1;
           if (idx1 > 0) {
              idx2 = sResult.indexOf(')', idx1);
              if (idx2 > idx1) {
                 sResult = sResult.substring(idx1, idx2);
              }
           }
           if (idx1 <= 0 || sResult.length() == 0) {
              if (Global.DEBUG) {
                 zlogD(TAG, "A99got invalid  response; ignoring it: " + sResult);
              }
           }
           else {
              // For example, "<prefix>(1,1,125,1,2,0)" yields version 1, active, a 125 s timeout,
              // lifecycle data over any network, crash data over WiFi only and no error data.
              String[] sT = sResult.split(",");
              if (Global.DEBUG) {
                 zlogD(TAG, "AA0Results parsed [].length:" + sT.length + " " + Arrays.toString(sT));
              }

              if (sT.length > 0 && sT[0].length() > 0) {
                 // A missing or out-of-range version ends parsing with false, before any later
                 // field is applied.
                 Integer value = Utility.parseInt("version", sT[0], 1, 1);
                 if (value == null) {
                    return uemStateUpdated;
                 }
              }

              if (sT.length > 1 && sT[1].length() > 0) {
                 Integer value = Utility.parseInt("mUemActive", sT[1], 0, 1);
                 if (value != null) {
                    // Since sT is an array of String and we parse into an int just above, set the AtomicBoolean
                    // to true only if the value is 1 (i.e. turn on data collection), else set it to false
                    mUemActive.set(value == 1);
                    uemStateUpdated = true;
                 }
              }
  
              if (sT.length > 2 && sT[2].length() > 0) {
                 Integer value = Utility.parseInt("sendEventTimeout", sT[2], 60, 540);
                 if (value != null) {
                    // Rounds seconds up to whole ticks: 60 gives 6, 61 gives 7, 125 gives 13 and
                    // 540 gives 54.
                    long timeoutTicks = (value + SECONDS_PER_TICK-1) / SECONDS_PER_TICK;
                    mSendEventTimeoutTicks = timeoutTicks;
                    mCalloutTable.changeSendEventTimeout(timeoutTicks);
                    if (Global.DEBUG) {
                       zlogD(TAG, "AA7Send event timeout set to: " + timeoutTicks + " ticks");
                    }
                 }
              }
              
              if (sT.length > 3 && sT[3].length() > 0) {
                 Integer value = Utility.parseInt("mCollectLcData", sT[3], 0, 2);
                 if (value != null) {
                    mCollectLcData.set(value);
                    // The capture mode is worked out again from the new lifecycle mode, and mode 2
                    // also depends on the current WiFi state.
                    LcContext.getInstance().setCaptureMode(Core.shouldCollectLcData());
                 }
              }
              
              // Runs after the lifecycle field, so an inactive state overrides any capture mode
              // set from it.
              if (uemStateUpdated && !mUemActive.get()) {
                 LcContext.getInstance().setCaptureMode(false);
              }
              
              if (sT.length > 4 && sT[4].length() > 0) {
                 Integer value = Utility.parseInt("mSendCrashData", sT[4], 0, 2);
                 if (value != null) {
                    setSendCrashData(value);
                 }
              }
              
              if (sT.length > 5 && sT[5].length() > 0) {
                 Integer value = Utility.parseInt("mSendErrorData", sT[5], 0, 2);
                 if (value != null) {
                    mSendErrorData.set(value);
                 }
              }
           }
        }
        return uemStateUpdated;
    }

    /**
     * Receives every HTTP answer with the id of its callout. Successful answers are parsed by the
     * edition's parser; identifiers other than 0, 1 and 2 parse nothing. A state change while a
     * URL switch is pending saves the new URL and makes the edition premium. The id then picks
     * between state-update handling, row handling, or nothing for other ids such as
     * SESSION_DATA_ID.
     */
    protected static void parseResults(String sOrgResult, long lId, boolean bHttpPutOk) {
       boolean uemStateUpdated = false;
       
       if (Global.DEBUG) {
          zlogD(TAG, "A98Results: " + sOrgResult + " lId: " + lId + " bHttpPutOk: " + bHttpPutOk);
       }
       String sResult = sOrgResult.trim();
       
       if (bHttpPutOk) {
          switch (adkSettings.getAdkEditionIdentifier()) {
             case 0:
                uemStateUpdated = parseElnetecUemResponse(sResult, bHttpPutOk, lId);
                break;
                
             case 1:
             case 2:
                uemStateUpdated = parseDynatraceResponse(sResult);
                break;
          }
          
          if (uemStateUpdated && adkSettings.isUpdateRequired()) {
             if (Global.DEBUG)
                zlogD(TAG, "A99Successfully migrated to Premium Edition.  Saving premium URL to SharedPreferences.");
             adkSettings.persistUrlsToSharedPreferences();
             adkSettings.setPremiumEdition();
          }
       }
       
       // Clears the pending flag so forceUemStateUpdate can send again. A failure uses up a retry:
       // once none are left during a URL switch, the startup URL is restored, an update against it
       // is forced and the edition falls back to free; otherwise the failed attempt is reported
       // and UEM is marked inactive.
       if (lId == UEM_UPDATE_ID) { // this was a UEM state update request
          mUemUpdatePending.set(false);
          if (bHttpPutOk && uemStateUpdated) {
             if (mtTimer != null) {
                connAttemptMonitor.notifyConnectionState(true);
             }
          }
          else {
             if (adkSettings.getAndDecrementRetryCount() <= 0 && adkSettings.isUpdateRequired()) {
                if (Global.DEBUG) {
                   zlogD(TAG, "A99Failed to migrate to Premium Edition, reverting to Free Edition for this session.");
                }
                adkSettings.setmUrl(adkSettings.getThisStartupUrl());
                mForceUemUpdate.set(true);
                adkSettings.setFreeEdition();
             }
             else {
                if (mtTimer != null) {
                   connAttemptMonitor.notifyConnectionState(false);
                }
                mUemActive.set(false);
             }
          }
          if (Global.DEBUG)
             zlogD(TAG, "AB1UEM state update results HttpPutOk:" + bHttpPutOk + " uemStateUpdated:"
                   + uemStateUpdated + " UEM state:" + mUemActive.get() + " mForceUemUpdate:" + mForceUemUpdate.get());
       }
       else if (lId > 0) { // this is a callout for stored event data
          if (bHttpPutOk) {
             if (mtTimer != null) {
                connAttemptMonitor.notifyConnectionState(true);
             }
             removeEventData(lId);
          }
          else {
             if (Global.DEBUG)
                zlogD(TAG, "AB2resultsString: " + sResult + " Id:" + lId + " failed, retry on next cycle");
             if (mtTimer != null) {
                connAttemptMonitor.notifyConnectionState(false);
             }
             synchronized (mlLastId) {
                // mlLastId is unboxed, so ids are compared by value.
                if (mlLastId == lId) {
                   miLastIdRetry -= 1;
                   if (miLastIdRetry < 1) {
                      zlogE(TAG, "AB3 Id:" + lId + " retry limit, delete session");
                      synchronized (mDbEvt) {
                         mDbEvt.open();
                         mDbEvt.cleanupEventsId(lId);
                         mDbEvt.close();
                      }
                   }
                   else {
                      if (Global.DEBUG)
                         zlogD(TAG, "AB4 Id:" + lId + " retries left:" + miLastIdRetry);
                   }
                }
                else {
                   mlLastId = lId;
                   miLastIdRetry = adkSettings.getCommMaxRetries();
                }
             }
          }
          // Appended rows follow the first row's result: deleted on success and left stored on
          // failure. Either way their in-flight marks are cleared so the next fetchsend can resend
          // whatever is left.
          Long lIdx = lId;
          synchronized (mvlDspIds) {
             ArrayList<Long> alBufIds = mmBufEvts.get(lIdx);
             //  If multiple events were combined into one HTTP GET then process the bufferedIds too
             if (alBufIds != null) {
                if (Global.DEBUG)
                   zlogD(TAG, "AB5process buffered rows:" + alBufIds);
                Long lId2;
                for (int i = 0; i < alBufIds.size(); i++) {
                   lId2 = alBufIds.get(i);
                   if (bHttpPutOk) {
                      removeEventData(lId2);
                   }
                   else {
                      if (Global.DEBUG)
                         zlogD(TAG, "AB6resultsString: " + sResult + " id2: " + lId2 + " failed, retry on next cycle");
                   }
                   mvlDspIds.remove(lId2);
                }
                mmBufEvts.remove(lIdx); // remove the entry for this lId
             }
             else {
                if (Global.DEBUG)
                   zlogD(TAG, "AB7no buffered rows");
             }
             mvlDspIds.remove(lId);
          }
       }
    }

    /**
     * The row reaches the table only once the queue writes it, which is why fetchsend and
     * flushEvents flush the queue before reading.
     */
    private static void persistEventData(String sObcv, String sOa) {
        if (Global.DEBUG)
            zlogD(TAG, "AB9persistEventData");

        DatabaseWriteQueue.getInstance().accept(new DatabaseWriteQueue.DatabaseRecord(sObcv, sOa, mocSegment.getSessionId()));
    }

    /**
     * The id is recorded in mvlSentIds whether or not the delete succeeded, so a cursor read
     * earlier does not send it again.
     */
    private static boolean removeEventData(long id) {
        if (Global.DEBUG)
            zlogD(TAG, "AC0removeEventData: " + id);
        boolean results;
        synchronized (mDbEvt) {
            mDbEvt.open();
            results = mDbEvt.deleteEvents(id);
            mvlSentIds.add(id);
            mDbEvt.close();
        }
        if (!results) {
            zlogE(TAG, "AC1removeEventData failed Id:" + id);
        }
        return results;
    }

    /**
     * Refreshes the common and verbose segments, and in the free edition marks session activity
     * for the watchdog. In the free edition only the first event after a new session gets the full
     * header with the basic segment; in premium the condition is always false, so every event gets
     * the full header.
     */
    private static void persistEventCmn(String sEvtStr) {
        mocSegment.update(false);
        movSegment.update(Session.currentSession());
        if (!isPremium()) {
           SessionWatchdog.getInstance().updateSessionActivity();
        }
        if (!mbObSend && !isPremium()) {
            persistEventData(mocSegment.toString() + movSegment.toString(), sEvtStr);
        }
        else {
            persistEventData(getOcvbString(), sEvtStr);
            mbObSend = false;
        }
    }
    
    /**
     * The header order is common, verbose, basic, so a common plus verbose header is a prefix of
     * the full one, which fetchsend's prefix merge relies on.
     */
    static String getOcvbString() {
      return mocSegment.toString() + movSegment.toString() + mobSegment.toString();
    }

    /**
     * Counts a WiFi network that is connected or available, or a mobile network that is connected
     * or available and not roaming; other network types are ignored.
     */
    private static boolean isNetworkAvailable() {
       boolean blRtnVal;
       ConnectivityManager cMgr;
       NetworkInfo[] netInfo;

       blRtnVal = false;

       cMgr = (ConnectivityManager) adkSettings.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
       netInfo = cMgr.getAllNetworkInfo();

       for (NetworkInfo ni : netInfo) {
          if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
             if ((ni.isConnected() || ni.isAvailable())) {
                blRtnVal = true;
             }
          }
          else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
             if ((ni.isConnected() || ni.isAvailable()) && !ni.isRoaming()) {
                blRtnVal = true;
             }
          }
          if (blRtnVal) {
             break;
          }
       }

       return blRtnVal;
    }
    
    /**
     * A fresh start replaces the connection monitor and its attempt count.
     */
    static void startTimerLoop() {
       startTimerLoop(true);
    }

    /**
     * With freshStart false the existing connAttemptMonitor and its attempt count are kept; one is
     * made when there is none.
     */
    static void startTimerLoop(boolean freshStart) {
       // When a timer already runs, the call changes nothing, freshStart included.
       if (mtTimer != null) {
          if (Global.DEBUG)
             zlogD(TAG, "AC1TaskTimer already exists");
       }
       else {
          if (freshStart || connAttemptMonitor == null) {
             connAttemptMonitor = new ConnectionAttemptMonitor(adkSettings.getCommMaxRetries());
          }
          mtTimer = new Timer();
          // Runs immediately and then every 10 s. Each run persists lifecycle actions saved before
          // the core was ready, then either stops the core when the monitor allows no more
          // attempts while nothing is pending and UEM is inactive, or decides whether to wake the
          // sender for a send or an update.
          mtTimer.schedule(new TimerTask() {
             private long uemLastUpdate = 0;
             public void run() {
                Vector<CalloutTable.PendingItem> pendingItems;
                
                pendingItems = mCalloutTable.removePendingItems();
                if (pendingItems != null) {
                   // Persist all actions saved before the core was ready
                   while (pendingItems.size() > 0) {
                      Core.persistEventCmn(pendingItems.remove(0).data);
                   }
                }

                // shutdown(99) is below shutdown's 100 ms floor, so it does not wait for the
                // sender's final pass.
                if (!connAttemptMonitor.moreAttemptsAllowed() && !mUemUpdatePending.get() && !isUemActive()) {
                   mtTimer.cancel();
                   // Cleared so that a later startTimerLoop can create a new timer.
                   mtTimer = null;
                   shutdown(99L);
                   // Set the connAttemptMonitor to null so that next startTimerLoop call will re-initialize it
                   connAttemptMonitor = null;
                }
                else {
                   // Running time is in milliseconds: with uemLastUpdate 0, a running time of
                   // 7,260,000 ms is 121 minutes, which is more than 120, so an update is forced.
                   if (((Session.currentSession().getRunningTime() - uemLastUpdate) / 60000L) > mUemUpdateInterval) {
                      mForceUemUpdate.set(true);
                   }
                   if (!mForceUemUpdate.get()) {
                      // Only the monitor's schedule can set the flag here, and a request that is
                      // already pending is kept.
                      mForceUemUpdate.set(connAttemptMonitor.isTimeToConnect());
                   }
                   if (Global.DEBUG)
                      zlogD(TAG,"AC2TaskTimer mForceUemUpdate=" + mForceUemUpdate.get() + " mUemActive="
                            + mUemActive.get());
                   if (mUemActive.get() || mForceUemUpdate.get()) {
                      // Nothing is sent while UEM is inactive, unless a state update is forced in
                      // the same tick.
                      mForceSendEvent.set(mCalloutTable.isItTimeToSend());
                      // First send of buffered data (if exists without the need to wait for the close callout time)
                      if (CustomSegment.firstSendOccurred.get() == 1) {
                         mForceSendEvent.set(true);
                         CustomSegment.firstSendOccurred.set(2);
                      }
                      if (Global.DEBUG)
                         zlogD(TAG, "AC2TaskTimer mForceSendEvent=" + mForceSendEvent.get()  + " thread ID="
                               + mtEventSender.getId());
                      // Notifying requires holding the sender's monitor; a wake for a data send
                      // also restarts the update interval.
                      if (mForceSendEvent.get() || mForceUemUpdate.get()) {
                         synchronized (mtEventSender) {
                            mtEventSender.notify();
                         }
                         uemLastUpdate = Session.currentSession().getRunningTime();
                      }
                   }
                }
             }
          },
          0,
          10000L);
          if (Global.DEBUG)
             zlogD(TAG, "AC3TimerLoop started");
       }
    }

    static void stopTimerLoop() {
       stopTimerLoop(mtTimer);
    }

    /**
     * mtTimer and the callout table are reset even when no timer was running.
     */
    private static void stopTimerLoop(Timer timer) {
       if (Global.DEBUG)
          zlogD(TAG, "AC4TimerLoop stopping");
       if (timer != null) {
          timer.cancel();
          timer.purge();
       }
       mtTimer = null;
       
       mCalloutTable.purge();
    }
//  ---  Custom Agent Callout methods  ---
    static CustomSegment addEvent (
         String name,
         int type, 
         String value, 
         long parentTagId, 
         UemAction action
         ) {
      // Builds the segment for a type code: 1 registers an action start, 2 stamps the action's end
      // time, 4 is a named event, 6 to 10 are values with different lifecycle event types, and 11
      // is a crash segment. Unknown types leave the segment null, which saveSegment ignores, and
      // null is returned.
      if (Global.DEBUG)
         zlogD(TAG, "AF0add event name=" + name + " type=" + type);
      // Null or empty names become the literal text "null" before filtering.
      if (name == null || name.length() == 0) {
         name = "null";
      }
      name = Utility.trimAndFilterEventName(name);
      
      if (parentTagId < 0) parentTagId = 0; // parentTagId cannot be negative

      CustomSegment oaSeg = null;
      switch (type) {
         // UEM Action Enter
         case 1:
            // For types 1 and 2 the caller's action is used; a null action yields nothing saved.
            oaSeg = action;
            if (action != null) {
               mCalloutTable.addActionEvent(name);
            }
            break;
            
         // UEM Action Exit
         case 2:
            oaSeg = action;
            if (action != null) {
               oaSeg.updateEndTime();
            }
            break;
    
         // Named event
         case 4:
            oaSeg = CustomSegment.createNamedEvent(name, parentTagId);
            oaSeg.setLcEventType(10);
            mCalloutTable.addOtherEvent();
            break;
         
         case 6:
            oaSeg = CustomSegment.createCustomValue(name, CustomSegment.TYPE_VALUE, value, parentTagId);
            oaSeg.setLcEventType(12);
            mCalloutTable.addOtherEvent();
            break;

         case 7:
            oaSeg = CustomSegment.createCustomValue(name, CustomSegment.TYPE_VALUE, value, parentTagId);
            oaSeg.setLcEventType(27);
            mCalloutTable.addOtherEvent();
            break;
           
         case 8:
            // Only type 8 filters its value the same way as names.
            oaSeg = CustomSegment.createCustomValue(name, CustomSegment.TYPE_VALUE, Utility.trimAndFilterEventName(value), parentTagId);
            oaSeg.setLcEventType(25);
            mCalloutTable.addOtherEvent();
            break;
            
         case 9:
            oaSeg = CustomSegment.createCustomValue(name, CustomSegment.TYPE_VALUE, value, parentTagId);
            oaSeg.setLcEventType(1);
            mCalloutTable.addOtherEvent();
            break;

         case 10:
            oaSeg = CustomSegment.createCustomValue(name, CustomSegment.TYPE_VALUE, value, parentTagId);
            oaSeg.setLcEventType(28);
            mCalloutTable.addOtherEvent();
            break;
            
         // Crash report
         case 11:
            oaSeg = new CrashSegment(name, value, parentTagId);
            mCalloutTable.addOtherEvent();
            break;
         default:
            if (Global.DEBUG)
               zlogD(TAG, "AF4 addEvent invalid type:" + type);
            break;
      }
      
      // The type argument is passed on, so type 2 also removes the action's send entry.
      saveSegment(oaSeg, name, type);
      return oaSeg;
   }
    
   /**
    * Saves a finalized segment using its own name and type.
    * 
    * @param oaSeg the segment to save
    */
   static void saveSegment(CustomSegment oaSeg) {
      // Uses the segment's own type, so the type-2 removal in the method below depends on what
      // getType returns.
      saveSegment(oaSeg, oaSeg.getName(), oaSeg.getType());
   }
   
   /**
    * Only finalized segments are saved. Once the core is ready they are persisted at once; before
    * that only lifecycle actions are kept in the callout table for the timer to persist, and the
    * rest are dropped. Either path marks that a first event exists, which lets the timer force an
    * early send.
    */
   private static void saveSegment(CustomSegment oaSeg, String name, int type) {
      if (oaSeg != null && oaSeg.isFinalized()) {
         String eventData = oaSeg.toString();
         if (Global.DEBUG)
            zlogD(TAG, "AF5" + eventData);
         // Persist right away if the core is ready, otherwise keep lifecycle actions pending
         if (Core.coreIsReady()) {
               persistEventCmn(eventData);
               if (CustomSegment.firstSendOccurred.get() == 0) {
                  CustomSegment.firstSendOccurred.set(1);
               }
         } else {
               if (oaSeg instanceof LcAction) {
                  mCalloutTable.addPendingItem(eventData);
                  if (CustomSegment.firstSendOccurred.get() == 0) {
                     CustomSegment.firstSendOccurred.set(1);
                  }
                  if (Global.DEBUG)
                     zlogD(TAG, "AF6Saved action " +  oaSeg.getName());
               }
               else if (Global.DEBUG){
                  zlogD(TAG, "AF6  discarded");
               }
         }
         
         // The send entry for an ended action is removed whether or not the segment was persisted.
         if (type == 2) { // action exit
            mCalloutTable.removeActionSendEvent(name);
         }
      }
   }
    
   // --- 
    
    static boolean coreIsReady() {
       // True once startup has built the verbose segment; shutdown does not clear it.
       return movSegment != null;
    }
    
    static boolean isUemActive() {
       return mUemActive.get();
    }
    
    /**
     * Mode 0 never sends, 1 sends on any network, and 2 sends only while the common segment
     * reports WiFi; any other value yields false.
     */
    private static boolean shouldSendData(AtomicInteger flag) {
       
       boolean shouldSend = false;
       // 0 means never send
       if (flag.get() != 0) {
          if (flag.get() == 1) {
             shouldSend = true;
          }
          // 2 means send only over WiFi
          else if (flag.get() == 2) {
             if (Core.mocSegment.isWiFiConnection()) {
                shouldSend = true;
             }
          }
       }
       
       return shouldSend;
    }
    
    static boolean shouldSendErrorData() {
       return shouldSendData(mSendErrorData);
    }
    
    static boolean shouldCollectLcData() {
       return shouldSendData(mCollectLcData);
    }
    
    static boolean shouldSendCrashData() {
       boolean shouldSend;
       // Crash data also needs the initial setting and the premium edition, whatever the server's
       // crash mode is.
       if (mInitialCrashSetting && Core.isPremium()) {
          shouldSend = shouldSendData(mSendCrashData);
       }
       else {
          shouldSend = false;
       }
       return shouldSend;
    }
    
    static void setSendCrashData(int flag) {
       Core.mSendCrashData.set(flag);
    }
    
    static boolean isPremium() {
       return adkSettings.isPremium();
    }
    
    /**
     * Null before startup has stored a context.
     */
    static File getCacheLocation() {
       File loc = null;
       if (adkSettings.getContext() != null) {
          loc = adkSettings.getContext().getCacheDir();
       }
       return loc;
    }

    /***************************************************************************
     * Public API functions (startup)
     ***************************************************************************/
    static int startup (Context context, String sApplId, String agentPath, final boolean useAnyCert, final KeyStore keyStore) {
       // Stays -5 when the application id or agent path is null or empty, and nothing is changed;
       // otherwise the settings, session, databases, segments, threads, first session and timer
       // are set up in that order, and 2 is returned.
       int returnValue = -5;
       
       Log.d(TAG, "ElnetecUEM version " + Version.getVersion() + "." + Version.getBuildNumber());
       
       if (sApplId == null || sApplId.length() == 0) {
          Log.d(TAG, "Application id is invalid");
       }
       else if (agentPath == null || agentPath.length() == 0) {
          Log.d(TAG, "Server name is invalid");
       }
       else {
          adkSettings.setContext(context);
          adkSettings.setmUrl(agentPath);
          adkSettings.setThisStartupUrl(agentPath);
          adkSettings.setApplicationId(sApplId);
          // The edition is derived from the agent path, before any request is sent.
          adkSettings.determineFreeOrPremium(agentPath);
          
          Log.d(TAG, "adkEdition set to " + adkSettings.getAdkEditionIdentifier());

          // HTTPS is chosen from the path's prefix, and the certificate flag and key store are
          // stored globally for the HTTP requests.
          Global.bGHttps = agentPath.startsWith("https");
          if (Global.DEBUG)
             zlogD(TAG, "A00using " + (Global.bGHttps ? "https" : "http") + " communication");
          Global.bGHttpsAnyCert = useAnyCert;
          Global.mKeyStore = keyStore;
          
          // If this is the first time that Core.startup is called, create the first session. After the
          // first time, create a new session and flush the LcContext data
          if (isFirstStartup.get()) {
             Session.startNewSessionIfNeeded();
          }
          else {
             LcContext.getInstance().resetLifecycleData();
             Session.startNewSession();
          }

          Core.crashReporter.setPackageFilter(context.getApplicationContext().getPackageName());
          
          // The databases are created once and reused by later startups.
          if (mDbPrm == null) mDbPrm = new DbParm(adkSettings.getContext());
          if (mDbEvt == null) mDbEvt = new DbEvents (adkSettings.getContext());
          // Started before anything can be persisted; shutdown stops it again.
          DatabaseWriteQueue.getInstance().start();
          
          // A fresh set, so ids left unanswered from an earlier run no longer block those rows.
          mvlDspIds = new Vector<Long>();
          
          adkSettings.loadPreferences();
          
          mobSegment = new BasicSegment(adkSettings.getContext());
          movSegment = new VerboseSegment();
          // getVisitorId is called before mocSegment is replaced: on the first startup it reads or
          // creates the id in the parameter database, and on later startups it reuses the previous
          // segment's id.
          mocSegment = new CommonSegment(adkSettings.getContext(), getVisitorId(), movSegment.getDeviceMemorySize());
         

          if (sApplId != null) {
             // Application ids are capped at 400 characters.
             if (sApplId.length() > 400) {
                mocSegment.setApplicationId(sApplId.substring(0, 400));
             }
             else {
                mocSegment.setApplicationId(sApplId);
             }
          }
          
          // Re-applies a timeout the server may have set during an earlier run.
          mCalloutTable.changeSendEventTimeout(mSendEventTimeoutTicks);
          mUemUpdatePending.set(false); // must be false at the outset

          // Initiate Thread For Event_Loop
          mtEventLoop = new EventLoopThread(context);
          // Started before any callout, since every response handler takes this thread's event
          // handler.
          mtEventLoop.start();
          
          //  Initiate Thread For Event Sender (block at the beginning)
          mtEventSender = new Thread() {
             // The sender sleeps on its own monitor and makes one pass per request. A data send
             // takes priority over a state update, and the loop ends after the pass in which
             // mEventSenderActive was seen false.
             public void run() {
                mEventSenderActive = true;
                boolean senderActive;
                try {
                   do {
                      if (Global.DEBUG)
                         zlogD(TAG, "A05event sender thread is sleeping");
                      synchronized (this) {
                         // Waits only when nothing is pending, so that a request made while the last
                         // pass ran, or before this thread first got here, is not lost.
                         if (mEventSenderActive && !((mForceSendEvent.get() || mForceUemUpdate.get()) && isNetworkAvailable()))
                            this.wait();
                         // Read under the monitor so that shutdown's clear is seen; the pass in
                         // which false is seen still runs, and that pass carries shutdown's forced
                         // final send.
                         senderActive = mEventSenderActive;
                      }
                      if (Global.DEBUG)
                         zlogD(TAG, "A05event sender thread is active ... mForceSendEvent=" + mForceSendEvent.get() + 
                               " mForceUemUpdate=" + mForceUemUpdate.get());
                      // Without a network both flags stay set, and the sender waits until it is
                      // notified again.
                      if (isNetworkAvailable()) {
                         // CASE 1: sending data to UEM
                         if (mForceSendEvent.compareAndSet(true, false)) {
                            fetchsend();
                            mForceUemUpdate.set(false);
                            if (Global.DEBUG)
                               zlogD(TAG, "A05done sending data");
                         }
                         // CASE 2: updating the UEM state
                         else if (mForceUemUpdate.get()) {
                            mForceUemUpdate.set(false);
                            forceUemStateUpdate();
                            if (Global.DEBUG)
                               zlogD(TAG, "A05done updating uem state");
                         }
                      }
                      else {
                         if (Global.DEBUG)
                            zlogD(TAG, "A02network not active or not available");
                      }
                   } while (senderActive);
                }
                catch (InterruptedException e) {
                   if (Global.DEBUG) {
                      zlogD(TAG, "A02event sender thread was interrupted");
                   }
                }
                if (Global.DEBUG)
                   zlogD(TAG, "A02event sender thread is stopping");
             }
          };
          mtEventSender.start();
          
          // Sets the first session id and header flag before the timer starts persisting pending
          // actions.
          startNewSession(false);

          // A fresh start, so the connection monitor begins a new attempt count.
          startTimerLoop();

          if (!isPremium()) {
             SessionWatchdog.getInstance().watch();
          }
          
          // Cleared only after a successful startup, so a rejected call leaves the next one
          // treated as the first.
          isFirstStartup.set(false);
          returnValue = 2;
       }
       return returnValue;
    }

    /***************************************************************************
     * Public API functions (shutdown)
     ***************************************************************************/
    static synchronized int shutdown(long lStopTimeLimitMs) {
       // Synchronized on the class so a timer-triggered shutdown and an API shutdown cannot
       // interleave. It needs startup to have run, since the sender and event loop are used
       // directly. mUemActive is cleared at once, so the result is 1 unless an answer sets it
       // again before the end.
       if (!isPremium()) {
          // Turn off the session watchdog
          SessionWatchdog.getInstance().endThisSession();
          SessionWatchdog.getInstance().rest();
       }
       DatabaseWriteQueue.getInstance().stopThread();
       mUemActive.set(false);
       LcContext.getInstance().setCaptureMode(false);
       
       // Local copies keep the threads being stopped even if startup replaces the fields
       // meanwhile.
       Thread eventSender = mtEventSender;
       EventLoopThread looper = mtEventLoop;
       
       if (Global.DEBUG)
          zlogD(TAG, "A64GMApiStop allotted time:" + lStopTimeLimitMs + "ms threadID=" + eventSender.getId());
       long lTsStopInit = System.currentTimeMillis(); // start totalling time taken

       // Requests one more data pass and ends the sender loop after it; both are set under the
       // monitor the sender waits on.
       synchronized (eventSender) {
          mForceSendEvent.set(true);
          mEventSenderActive = false;
          eventSender.notify();
       }
       // wait up to the allotted time for final events to be sent
       if (!mUemUpdatePending.get()
            && lStopTimeLimitMs >= 100L) {

          // join with thread
          if (eventSender != null && eventSender.isAlive()) {
             try {
                // join returns after the limit even if the thread still runs, which is logged
                // below.
                eventSender.join(lStopTimeLimitMs);
                if (Global.DEBUG)
                   if (looper.getEventHandler() != null) {
                      zlogD(TAG, "A66hasMessages:" + looper.getEventHandler().hasMessages(0));
                   }
                   else {
                      zlogD(TAG, "A66Null mtEventLoop.getEventHandler()");
                   }
             }
             catch (InterruptedException e) {
                zlogE(TAG, "A67Thread to send final events Interrupted, allotted time:" + lStopTimeLimitMs + "ms", e);
             }
             if (eventSender.isAlive())
                zlogE(TAG, "A68Thread to send final events didn't complete in allotted time:" + lStopTimeLimitMs + "ms");
          }
       }
       else {
          if (Global.DEBUG)
             zlogD(TAG, "A66UEM state update pending or limited time, skip events flush");
       }
       
       // exit event loop
       looper.shutdown();
       if (Global.DEBUG)
          zlogD(TAG, "A69GMApiStop processing took:"
                + (System.currentTimeMillis() - lTsStopInit) + "ms threadID=" + eventSender.getId());
       return getUemState();
    }
    
    /**
     * Returns 2 only when no update is forced or pending and UEM is active, and 1 otherwise.
     */
    static int getUemState() {
       // return failure if an update is pending or UEM is not active
       if (!mForceUemUpdate.get() && !mUemUpdatePending.get() && isUemActive()) {
          return 2;
       }
       else {
          return 1;
       }
    }

    /**
     * ************************************************************************
     * Public API functions
     * ************************************************************************
     */
    static String getApplicationId()
    {
       return mocSegment.getApplicationId();
    }

    static int setGpsLocation(final Location lLoc)
    {
       if (Global.DEBUG)
          zlogD(TAG, "A08GMApiSetGpsCoord Lat:" + lLoc.getLatitude() + " Lon:" + lLoc.getLongitude());
       
       mocSegment.setGpsLocation(lLoc);
       return 2;
    }
    
    /**
     * Looks for the current action first on this thread and then in the lifecycle context, and
     * adds a marker event named after the thread to it. A lifecycle action yields its tag id
     * negated, for example 42 gives -42; any other action yields its tag id. With no action an
     * orphan event is recorded and 0 is returned.
     */
    static long getParentTagId() {
      long parentTagId = 0;
      String name =  "getParentTagId-T#" + Thread.currentThread().getId();
      
      UemAction a = ActionThreadLocal.getCurrentAction();
      
      if (a == null) {
         a = LcContext.getInstance().getCurrentAction();
      }
      
      if (a == null) {
         CustomSegment orphan = new CustomSegment(name, 100, parentTagId);
         UemAction.addOrphanEvent(orphan);
         Log.d(TAG, "Created an orphan " + orphan.getName() + " tagId=" + orphan.getTagId() + " parentTagId=" + orphan.getParentTagId());
      }
      else {
         // If the current instantiation of an action is an LC event, return the negative tag id
         if (a instanceof LcAction) {
            parentTagId = -1L * a.getTagId();
         }
         // Otherwise, return the positive tag id for a UEM Action
         else {
            parentTagId = a.getTagId();
         }
         CustomSegment event = new CustomSegment(name, 100, parentTagId);
         a.addChildEvent(event);
         Log.d(TAG, "Created an event " + event.getName() + " tagId=" + event.getTagId() + " parentTagId=" + event.getParentTagId());         
      }
      
      return parentTagId;
    }
    
    static long getSessionId() {
      return mocSegment.getSessionId();
    }
    
    /**
     * Uses the common segment's id when one exists; otherwise reads it from the parameter
     * database, creating the parameter row when missing and generating an id when the value is 0.
     */
    static long getVisitorId() {
       long longValue;
       if (mocSegment != null) {
          longValue = mocSegment.getVisitorId();
       }
       else {
          Long visitorId;
          synchronized (mDbPrm) {
             mDbPrm.open();
             visitorId = mDbPrm.fetchParmVisitorId();
             if (visitorId == null) {
                mDbPrm.createParm();
                visitorId = 0L; // set to zero to generate the visitor ID next
             }
             if (visitorId == 0L) {                       // see if we need to generate the visitor ID
                Double dW;
                long lV = 0L;
                long lW;
                // Three random values from 0 to 65535 are shifted by 0, 8 and 16 bits and added,
                // so they overlap; for example 1, 2 and 3 give 1 + 512 + 196608 = 197121. A result
                // of 0 is regenerated on the next read.
                for (int i = 0; i < 3; i++) {
                   dW = Math.random();
                   lW = Double.valueOf(dW * 0x10000).longValue();
                   lV = lV + (lW << (i * 8));
                }
                visitorId = lV;
                mDbPrm.updateParmVisitorId(visitorId);
             }          
             mDbPrm.close();
          }
          longValue = visitorId;
       }
       return longValue;
    }

    /**
     * Does nothing before startup has created the common segment.
     */
    static void updateNetworkSignalStrength(int strength, String message) {
      if (Core.mocSegment != null) {
         Core.mocSegment.updateNetworkSignalStrength(strength, message);
      }
    }
    
    /**
     * The package filter is refreshed each time, in case the context changed after startup.
     */
    static CrashListener getCrashListener() {
       if (adkSettings.getContext() != null) {
          Core.crashReporter.setPackageFilter(adkSettings.getContext().getApplicationContext().getPackageName());
       }
       return Core.crashReporter;
    }
    
    /**
     * Posts the crash data; when called on the main thread the upload runs on a separate thread.
     * 
     * @param zipFileName : Absolute file path
     * @param parms : request parameters
     */
    static void sendCrashData(final String zipFileName, final Map<String, String> parms) {
       // A null path is ignored. Android disallows network calls on the main thread, so there the
       // upload runs on its own thread while the caller waits up to 5000 ms; an interrupt during
       // that wait is ignored.
       if (zipFileName != null) {
          boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
          if (isMainThread) {
             Thread t = new Thread("POST File") {
                @Override
                public void run() {
                   postCrashData(zipFileName, parms);
                }
             };
             t.start();
             try {
                // Joining on the main thread temporarily blocks execution until
                // this thread is finished
                t.join(5000L);
             }
             catch (InterruptedException e) {}
          }
          else {
             postCrashData(zipFileName, parms);
          }
       }
    }
    
    private static void postCrashData(final String zipFileName, final Map<String, String> parms) {
       Http helper = new Http(null);
       // Posts the file to the data beacon with "?crash="; the helper has no response handler, so
       // the answer never reaches parseResults.
       String reportUrl = adkSettings.getmUrl() + "/" + adkSettings.getBeacon(false) + "?crash=";
       helper.performPostFile(reportUrl, parms, zipFileName);
    }
}
