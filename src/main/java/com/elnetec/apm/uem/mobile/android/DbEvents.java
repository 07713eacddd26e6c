package com.elnetec.apm.uem.mobile.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Access to the SQLite table Events, which holds one row per event, keyed by session id.
 */
public class DbEvents {
  // Database fields
  protected static final String DBKEYID = "Id";
  protected static final String DBSESID = "Sess";
  protected static final String DBOBCV = "Obcv";
  protected static final String DBOA = "Oa";
  protected static final String DBCDATE = "Cts";

  private static final String DBTBL = "Events";
  /**
   * Cts holds epoch seconds, written by createEvents and insertBatch; Id is assigned by SQLite.
   */
  private static final String DATABASE_CREATE = "create table "
      + DBTBL + " (" + DBKEYID + " integer primary key autoincrement, "
      + DBSESID + " integer not null,"
      + DBOBCV + " string not null,"
      + DBOA + " string not null,"
      + DBCDATE + " integer not null);";
  private static final String TAG = "GmDEvent";
  private static final String DBNAME = "GmDb";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
   */
  private static final int DBVERSION = 5;
  private final Context mContext;
  
  private DatabaseHelper mDbHelper;
  private SQLiteDatabase mDb;
  
  private static class DatabaseHelper extends SQLiteOpenHelper {
    // create the insert for the Db
    DatabaseHelper(Context context) {
      super(context, DBNAME, null, DBVERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      if(Global.DEBUG) {
        Log.d(TAG,"D00onCreate "+DATABASE_CREATE);
      }
      db.execSQL(DATABASE_CREATE);
    }

    /**
     * Old rows are not migrated: any previous backup is dropped, the current table is renamed to
     * EventsBKP and an empty table is created. Each step's failure is logged only, so later steps
     * still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      if(Global.DEBUG) {
        Log.w(TAG, "Upgrading Db.Table(" + DBNAME + "." + DBTBL
        + ") from version " + oldVersion + " to " + newVersion);
      }
      try {
        db.execSQL("DROP TABLE IF EXISTS "+DBTBL+"BKP");
      } catch(SQLiteException e) {
        Log.e(TAG,"DROP TABLE IF EXISTS "+DBTBL+"BKP"+"failed:",e);
      } // try/catch
      
      try {
        db.execSQL("ALTER TABLE "+DBTBL+" RENAME TO "+DBTBL+"BKP");
      } catch(SQLiteException e) {
        Log.e(TAG,"ALTER TABLE "+DBTBL+" RENAME TO "+DBTBL+"BKP"+"failed:",e);
      } // try/catch
      
      try {
        onCreate(db);
      } catch(SQLiteException e) {
        Log.e(TAG,DATABASE_CREATE+"failed:",e);
      } // try/catch
    } // onUpgrade
  } // class.DatabaseHelper  

  /**
   * Constructor - takes the context to allow the database to be
   * opened/created
   * @param ctx The Context within which to work
   */
  protected DbEvents(Context ctx) {
    if(Global.DEBUG) {
      logD(TAG,"D01constructor");
    }
    this.mContext = ctx;
  } // constructor DbEvents
  
  /**
   * Open the DbEvents. If it cannot be opened, try to create a new
   * instance of the DbEvents. If it cannot be created, throw an exception to
   * signal the failure
   * @return this (self reference, allowing this to be chained in an initialization call
   * @throws SQLException if the DbEvents could be neither opened or
   * created
   */
  protected DbEvents open() throws SQLException {
    if(Global.DEBUG) {
      logD(TAG,"D02open");
    }
    mDbHelper = new DatabaseHelper(mContext);
    mDb = mDbHelper.getWritableDatabase();
    return this;
  } // open

  protected void close() {
    if(Global.DEBUG) {
      logD(TAG,"D03close");
    }
    mDbHelper.close();
  } //close
  
  /**
   * Returns 0 when the count cannot be read.
   */
  protected int cleanupEventsRowCnt() {
    int iRowCnt = 0;
    try {
      SQLiteStatement sqStmt = mDb.compileStatement("select count(*) from "+DBTBL);
      iRowCnt = (int)sqStmt.simpleQueryForLong();
      if(Global.DEBUG) {
        logD(TAG,"D10cleanupEventsRowCnt Rows Left:"+iRowCnt); //$NON-NLS-1$
      }
    } catch (IllegalStateException e) {
      Log.e(TAG,"cleanupEventsRowCnt failed: "+e); //$NON-NLS-1$
    } // try/catch
    return iRowCnt;
  } // cleanupEventsRowCnt

  /* called to delete all Events rows of every session that has an event older than lDate
   */
  protected int cleanupEventsDate(long lDate) {
    if(Global.DEBUG) {
      logD(TAG,"D04cleanupEvents Date:" + lDate);
    }
    // Deletes every row of any session that has at least one row with Cts before lDate. lDate must
    // be epoch seconds. Example: session 7 has rows at 100 and 200; lDate 150 deletes both.
    String sW = DBSESID+" in (select "+DBSESID+" from "+DBTBL+" where ("+DBCDATE+" < \""+lDate+"\")"+" group by "+DBSESID+" )";
    if(Global.DEBUG) {
      logD(TAG,"D05cleanupEvents where:"+sW); //$NON-NLS-1$
    }
    // Stays -1 when the delete throws.
    int iRowDel = -1;
    try {
      iRowDel = mDb.delete(DBTBL, sW, null);
    } catch (SQLiteException e) {
      Log.e(TAG,"cleanupEvents where:"+sW+"failedSQLiteEx:",e); //$NON-NLS-1$
    } catch (IllegalStateException e) {
      Log.e(TAG,"cleanupEvents where:"+sW+"failedIllegalStateEx:",e); //$NON-NLS-1$
    } // try/catch
    if(Global.DEBUG) {
      logD(TAG,"D06cleanupEvents After purge Rows Deleted:"+iRowDel); //$NON-NLS-1$
    }
    return iRowDel;
  } // cleanupEventsDate

  /* called to delete all Events rows of the session that the row with Id lId belongs to
  */
  protected void cleanupEventsId(long lId) {
    if(Global.DEBUG) {
      logD(TAG,"D07cleanupEvents");
    }
    // Removes the whole session of row lId, not only that row; nothing is deleted if no row has
    // that Id.
    String sW = DBSESID+" in (select "+DBSESID+" from "+DBTBL+" where ("+DBKEYID+" ="+lId+")"+" group by "+DBSESID+" )";
    if(Global.DEBUG) {
      logD(TAG,"D08cleanupEvents where:"+sW); //$NON-NLS-1$
    }
    int iRowDel = -1;
    try {
      iRowDel = mDb.delete(DBTBL, sW, null);
    } catch (SQLiteException e) {
      Log.e(TAG,"cleanupEvents where:"+sW+"failed:",e); //$NON-NLS-1$
    } // try/catch
    if(Global.DEBUG) {
      logD(TAG,"D09cleanupEvents After purge Rows Deleted:"+iRowDel); //$NON-NLS-1$
    }
  } // cleanupEventsId
  
  /**
   * Create a new Events row. If the row is successfully created return the new
   * rowId, otherwise return a -1 to indicate failure.
   * @param sObcv the Obcv value of the event
   * @param sOa the Oa value of the event
   * @param lSessionId the session id of the event
   * @return rowId or -1 if failed
   */
  protected long createEvents(String sObcv, String sOa, Long lSessionId) {
    if(Global.DEBUG) {
      logD(TAG,"D11createEvents sObcv:"+sObcv+" sOa:"+sOa); //$NON-NLS-1$ //$NON-NLS-2$
    }
    Long lDate = System.currentTimeMillis()/1000; // epoch seconds
    ContentValues initialValues = new ContentValues();
    initialValues.put(DBSESID, lSessionId);
    initialValues.put(DBOBCV, sObcv);
    initialValues.put(DBOA, sOa);
    initialValues.put(DBCDATE, lDate);
    // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be inserted.
    return mDb.insert(DBTBL, null, initialValues);
  } // createEvents
  
  protected void insertBatch(LinkedList<DatabaseWriteQueue.DatabaseRecord> writeQueue) {
    Iterator<DatabaseWriteQueue.DatabaseRecord> it = writeQueue.iterator();
    // Serialises batches; each batch opens and closes its own connection.
    synchronized(this) {
      boolean inTransaction = false;
      try {
        open();
        mDb.beginTransaction();
        inTransaction = true;
        DatabaseWriteQueue.DatabaseRecord record;
        while (it.hasNext()) {
          record = it.next();

          // Cts is the time of writing, not the time the record was queued.
          Long lDate = System.currentTimeMillis()/1000; // epoch seconds
          // Create value array 
          ContentValues initialValues = new ContentValues();
          initialValues.put(DBSESID, record.sessionId);
          initialValues.put(DBOBCV, record.sObcv);
          initialValues.put(DBOA, record.sOa);
          initialValues.put(DBCDATE, lDate);
          
          // Insert records into database. 
          mDb.insert(DBTBL, null, initialValues);
        }
        // Reached only if no exception was thrown; otherwise endTransaction rolls back the whole
        // batch, and the error is logged, not rethrown.
        mDb.setTransactionSuccessful();
        
      } catch (Exception e) {
        Utility.zlogE(TAG, "D13Error inserting batch record into database.", e);
      } finally {
        // Runs on success and failure alike, so a begun transaction is always ended and the
        // helper closed.
        if (inTransaction) {
          mDb.endTransaction();
        }
        close();
      } // try/catch
    }
  } // insertBatch

  protected boolean deleteEvents(long rowId) {
    if(Global.DEBUG) {
      logD(TAG,"D12deleteEvents rowId:"+rowId); //$NON-NLS-1$
    }
    // True only if a row with this Id existed.
    return mDb.delete(DBTBL, DBKEYID + "=" + rowId, null) > 0;
  } // deleteEvents

  protected boolean deleteEvents() {
    if(Global.DEBUG) {
      logD(TAG,"D13deleteEvents"); //$NON-NLS-1$
    }
    // Empties the table; false when it was already empty.
    return mDb.delete(DBTBL, null, null) > 0;
  } // deleteEvents

  protected boolean updateEvents(long rowId, String sObcv, String sOa) {
    if(Global.DEBUG) {
      logD(TAG,"D14updateEvents rowId:"+rowId+" sObcv:"+sObcv+" sOa:"+sOa); //$NON-NLS-1$ //$NON-NLS-2$
    }
    ContentValues args = new ContentValues();
    args.put(DBOBCV, sObcv);
    args.put(DBOA, sOa);
      return mDb.update(DBTBL, args, DBKEYID + "=" + rowId, null) > 0;
  } // updateEvents

  // get an Events row of OBCV and OA with a lookup of rowsId
  protected String[] fetchEventsData(long rowId) throws SQLException {
    if(Global.DEBUG) {
      logD(TAG,"D15fetchEventsEventData");
    }
    String[] sRet = null;
    Cursor mCursor = mDb.query(true, DBTBL, new String[] {DBOBCV, DBOA},
        DBKEYID + "=" + rowId, null,
        null, null, null, null);
    if (mCursor != null) {
      mCursor.moveToFirst();
      int iObcv = mCursor.getColumnIndexOrThrow(DBOBCV);
      int iOa = mCursor.getColumnIndexOrThrow(DBOA);
      String sObcv = mCursor.getString(iObcv);
      String sOa = mCursor.getString(iOa);
      // Closed here; the caller receives only the two values, Obcv then Oa.
      mCursor.close();
      sRet = new String[] {sObcv,sOa};
    } // if cursor
    return sRet;
  } // fetchEventsData

  // get all Events rows
  protected Cursor fetchEvents() throws SQLException {
    if(Global.DEBUG) {
      logD(TAG,"D16fetchEvents");
    }
    Cursor mCursor = mDb.query(true, DBTBL, new String[] {
          DBKEYID,
          DBSESID,
          DBOBCV,
          DBOA,
          DBCDATE
        }, null,
        null, null, null, null, null);
    if (mCursor != null) {
      // Cursor is returned positioned on its first row; the caller must close it.
      mCursor.moveToFirst();
    }
    return mCursor;
  } // fetchEvents
  
  protected void logD(String sTag, String sT) {
    // insert the thread id after the 3-character message code
    String sTid = String.format(".%d ",Long.valueOf(Thread.currentThread().getId()));
      // Message must be at least 3 characters. Example: "D02open" on thread 12 becomes "D02.12
      // open".
      Log.d(sTag,sT.substring(0,3)+sTid+sT.substring(3));
  } // logD

} // class DbEvents
