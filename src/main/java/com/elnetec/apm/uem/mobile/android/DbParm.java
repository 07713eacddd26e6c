/*
 * Keeps a one-row SQLite table that holds a visitor id and a session counter. open creates the
 * helper and stores a writable database in mDb, and every query and update method uses that field,
 * so open must be called first and close after the last use. createParm inserts the row with _id 1
 * and zero values, and the increment, update and fetch methods all address that fixed row id.
 * Raising DBVERSION makes the helper's onUpgrade move the old table aside and create an empty one.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Persistent data types managed by this class: - visitorId - sessionId
 *
 * To use: - Construct an instance, passing in the {@link Context} - Call {@link #open}
 * to create the database connection, then use {@link #fetchParmVisitorId}
 * to find it. - Call {@link #close} when done with it.
 */
public class DbParm
    {
        // SQ_Def Column Names
        private static final String             DBKEYID         = "_id";
        private static final String             DBVISID         = "visitorid";
        private static final String             DBSESID         = "sessionid";

        // SQ_Def Defaults
        private static final int                DBVISID_DEF     = 0;
        private static final int                DBSESID_DEF     = 0;

        private static final String             TAG             = "GmParm";

        /**
         * The helper compares DBVERSION with the version stored in the database file, and a higher
         * value here runs onUpgrade on the next open.
         */
        private static final String             DBNAME          = "GmDbP";
        private static final String             DBTBL           = "parm";
        private static final int                DBVERSION       = 4;

        private DatabaseHelper                  mDbHelper;
        private SQLiteDatabase                  mDb;

        /**
         * Both data columns are declared not null, so any insert that leaves out visitorid or
         * sessionid fails.
         */
        private static final String             DATABASE_CREATE =
                                                                    "create table "
                                                                            + DBTBL
                                                                            + " (_id integer primary key autoincrement "
                                                                            + ",visitorid integer not null,sessionid integer not null);";

        /**
         * Builds the table on the first open of the database file and rebuilds it when DBVERSION
         * rises.
         */
        public static class DatabaseHelper extends SQLiteOpenHelper
            {
                DatabaseHelper(Context context)
                {
                    super(context, DBNAME, null, DBVERSION);
                }

                @Override
                public void onCreate(SQLiteDatabase db)
                {
                    if (Global.DEBUG)
                        {
                            Log.d(TAG, "P00onCreate " + DATABASE_CREATE);
                        }

                    db.execSQL(DATABASE_CREATE);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
                {
                    if (Global.DEBUG)
                        {
                            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
                        }
                    if (Global.DEBUG)
                        {
                            Log.w(TAG, "Upgrading Db.Table(" + DBNAME + "." + DBTBL + ") from version " + oldVersion
                                    + " to " + newVersion);
                        }
                    // The upgrade drops any earlier backup, renames the live table to parmBKP,
                    // then creates an empty parm table. The old rows stay in the backup and are
                    // not copied back, so row 1 is missing until createParm runs again. Each step
                    // has its own catch, so a failed step is logged and the next one still runs.
                    try
                        {
                            db.execSQL("DROP TABLE IF EXISTS " + DBTBL + "BKP");
                        }
                    catch (SQLException e)
                        {
                            Log.e(TAG, "DROP TABLE IF EXISTS " + DBTBL + "BKP" + "failed:", e);
                        }
                    try
                        {
                            db.execSQL("ALTER TABLE " + DBTBL + " RENAME TO " + DBTBL + "BKP");
                        }
                    catch (SQLException e)
                        {
                            Log.e(TAG, "ALTER TABLE " + DBTBL + " RENAME TO " + DBTBL + "BKP" + "failed:", e);
                        }
                    try
                        {
                            // Reuses onCreate so that the rebuilt table matches DATABASE_CREATE
                            // exactly.
                            onCreate(db);
                        }
                    catch (SQLException e)
                        {
                            Log.e(TAG, DATABASE_CREATE + "failed:", e);

                        }
                }
            }

        private final Context                   mContext;

        protected DbParm(Context context)
        {
            if (Global.DEBUG)
                {
                    Log.d(TAG, "P01GMDbParm ");
                }

            mContext = context;
        }

        /**
         * Makes a new helper on each call. getWritableDatabase may run onCreate or onUpgrade
         * first, and throws SQLException if the database cannot be opened. Returns this so the
         * call can be chained after the constructor.
         */
        protected DbParm open() throws SQLException
        {
            if (Global.DEBUG)
                {
                    Log.d(TAG, "P02GMDbParm open");
                }

            mDbHelper = new DatabaseHelper(mContext);
            mDb = mDbHelper.getWritableDatabase();
            return this;
        }

        protected void close()
        {
            if (Global.DEBUG)
                {
                    Log.d(TAG, "P03close");
                }

            // Closing the helper also closes the database it returned, so mDb must be refreshed by
            // open before any further use.
            mDbHelper.close();
        }

        /**
         * Inserts an explicit _id of 1 so that the fixed rowId used by the other methods finds
         * this row. insert returns the new row id, or -1 on an error such as a row 1 that already
         * exists.
         */
        protected long createParm()
        {

            ContentValues initialValues = new ContentValues();
            initialValues.put(DBKEYID, 1);
            initialValues.put(DBVISID, DBVISID_DEF);
            initialValues.put(DBSESID, DBSESID_DEF);
            return mDb.insert(DBTBL, null, initialValues);
        }

        protected boolean deleteParm()
        {
            if (Global.DEBUG)
                {
                    Log.d(TAG, "P05deleteParm");
                }
            // A null where clause removes every row, and the result is true when at least one row
            // was deleted.
            return mDb.delete(DBTBL, null, null) > 0;
        }

        /**
         * Reads sessionid from row 1, adds one and writes it back. For example, a stored 5 is
         * written as 6 and 6 is returned. If row 1 is absent, nothing is written and -1 is
         * returned.
         */
        protected long incrParmSessionId()
        {
            // TODO This only applies to the one row table table ... recode
            int rowId = 1;
            if (Global.DEBUG)
                {
                    Log.d(TAG, "P13incrParmSessionId rowId:" + rowId);
                }
            Cursor mCursor =
                    mDb.query(true, DBTBL, new String[] { DBSESID }, DBKEYID + "=" + rowId, null, null, null, null,
                            null);

            long iSessionId = -1; // Default if we could not increment session id.

            if (mCursor != null && mCursor.getCount() > 0)
                {
                    mCursor.moveToFirst();
                    // Get Column id
                    int iColIdx = mCursor.getColumnIndexOrThrow(DBSESID);
                    // The new value is computed before the update, so the value returned does not
                    // depend on iRc; an update that changes no row is only logged.
                    iSessionId = mCursor.getLong(iColIdx) + 1;
                    ContentValues cvArgs = new ContentValues();
                    cvArgs.put(DBSESID, iSessionId);
                    int iRc = mDb.update(DBTBL, cvArgs, DBKEYID + "=" + rowId, null);
                    if (iRc == 1)
                        {
                            if (Global.DEBUG)
                                {
                                    Log.d(TAG, "P14incrParmSessionId rowId:" + rowId + " SessionId:" + iSessionId);
                                }
                        }
                    else
                        {
                            Log.e(TAG, "P15incrParmSessionId failed update.return:" + iRc);
                        }
                    // The cursor is closed on both branches; a null cursor leaves iSessionId at
                    // -1.
                    mCursor.close();
                }
            else if (mCursor != null)
                {
                    mCursor.close();
                }
            return iSessionId;
        }

        /**
         * Changes only an existing row 1 and never inserts one, so the result is false when the
         * row is missing.
         */
        protected boolean updateParmVisitorId(long lVisitorId)
        {
            // TODO This only applies to the one row table table ... recode
            int rowId = 1;
            if (Global.DEBUG)
                {
                    Log.d(TAG, "P16updateParmVisitorId rowId:" + rowId + " VisitorId:" + lVisitorId);
                }
            ContentValues cvArgs = new ContentValues();
            cvArgs.put(DBVISID, lVisitorId);
            return mDb.update(DBTBL, cvArgs, DBKEYID + "=" + rowId, null) > 0;
        }

        /**
         * Returns null when row 1 is absent, which lets callers tell a missing row apart from a
         * stored 0.
         */
        protected Long fetchParmVisitorId() throws SQLException
        {
            // TODO This only applies to the one row table table ... recode
            int rowId = 1;
            if (Global.DEBUG)
                {
                    Log.d(TAG, "P17fetchParmVisitorId");
                }

            Cursor mCursor =
                    mDb.query(true, DBTBL, new String[] { DBVISID }, DBKEYID + "=" + rowId, null, null, null, null,
                            null);
            Long l = null;
            if (mCursor != null && mCursor.getCount() > 0)
                {
                    mCursor.moveToFirst();
                    // Get Column id
                    int iColIdx = mCursor.getColumnIndexOrThrow(DBVISID);

                    l = mCursor.getLong(iColIdx);
                    mCursor.close();
                }
            else if (mCursor != null)
                {
                    // Clean up
                    mCursor.close();
                }
            return l;
        }
    }
