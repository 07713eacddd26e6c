/*
 * Wraps the app's SQLite database. It defines the schema for courses, waypoints, races, recorded
 * positions, users, activity codes, racing categories and sync bookkeeping, and provides insert,
 * query, update and delete methods over those tables. It also computes from stored rows: the split
 * times of a race, the moment a race passed a checkpoint, a start position moved along a course,
 * and the announcement waypoints for a course, which are built by expanding, sorting, pruning and
 * then locating stored waypoints. Most instance methods work through the mDb handle that open()
 * sets through the nested helper, so open() must run first and close() releases the handle.
 * Raising DATABASE_VERSION makes the helper drop and recreate all the tables it defines on the
 * next open.
 */
package com.brivoNia.gpsTrainer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnetec.apm.uem.mobile.android.ElnetecUEM;
import com.elnetec.apm.uem.mobile.android.UemAction;
import com.brivoNia.gpsTrainer.exception.GpsTrainerException;
import com.brivoNia.gpsTrainer.exception.InvalidOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * One adapter holds one helper and one database handle. The database methods share mDb and do no
 * locking of their own. The pruning and default-insertion helpers near the end work only on the
 * lists passed to them.
 */
public class DatabaseAdapter
{
	
	/**
	 * Column types use SQL Server names such as nvarchar, uniqueidentifier, bit and nchar. SQLite
	 * accepts any type name, derives a column affinity from it and does not enforce declared
	 * lengths. As a result, UUIDs are stored as text and bits as integers. This table has no key,
	 * so the same ActKey can be inserted more than once.
	 */
	private static final String DATABASE_CREATE_ACTIVITY_CODES =
        "CREATE TABLE ActivityCodes ( "
        		+ " ActKey integer NOT NULL,"
		        + " ActValue nvarchar(50) NOT NULL"
		        + ")";
	
	/**
	 * CourseId is the primary key, so inserting a course whose id already exists is rejected.
	 * Distances and altitudes are stored in kilometres. Timestamp and WaypointTimestamp hold text
	 * written by toSoapDateTimeString and read back with DateTime.soapParse.
	 */
	private static final String DATABASE_CREATE_COURSE =
        "CREATE TABLE Course ("
        + "\tCourseId uniqueidentifier NOT NULL,"
        + "\tName nvarchar(128) NOT NULL," 
        + "\tElapsedDistanceKM float NOT NULL," 
        + "\tComments nvarchar(256) NULL,"
        + "\tAltitudeGainKM float NOT NULL," 
        + "\tActivityCode int NOT NULL," 
        + "\tPublish bit NOT NULL,"
        + "Login nvarchar(32) NOT NULL,"
        + "Laps int NOT NULL,"
        + "AltitudeLossKM float NOT NULL,"
        + "WaypointsVerified bit NOT NULL,"
        + "Timestamp nchar(34),"
        + "WaypointTimestamp nchar(34),"
        + "CONSTRAINT PK_Course PRIMARY KEY(" 
        + "\tCourseId"
        + ") " 
        + ")";
      
       
	/**
	 * Queue of pending sync actions: an ActionType ordinal plus the id it applies to. The table
	 * declares no key, so GetActions reads the implicit rowid and deleteAction removes a single
	 * entry by that rowid.
	 */
	private static final String DATABASE_CREATE_SYNCACTION = 
		"CREATE TABLE SyncAction ("
		+ "\tActionCode int NOT NULL,"
        + "Id uniqueidentifier NOT NULL "
		+ ")" ;
        
        /**
         * The key (RaceId, TimestampTicks) allows only one fix per race per tick value. The column
         * order here (Latitude, Longitude, TimestampTicks, RaceID) is the order that the
         * positional INSERT in InsertPosition(String...) relies on.
         */
        private static final String DATABASE_CREATE_POSITION =
        "CREATE TABLE Position("
        + "\tLatitude float NOT NULL,"
        + "\tLongitude float NOT NULL,"
        + " TimestampTicks bigint NOT NULL,"
        + "\tRaceID uniqueidentifier NOT NULL,"
        + "CONSTRAINT PK_Position PRIMARY KEY(RaceId,TimestampTicks)" 
        + ") " ;

        /**
         * RaceId is the key. Durations and the start position are kept as tick counts in bigint
         * columns. StartTime, FinishTime and Timestamp are SOAP-format text parsed by
         * MapCursorToRace.
         */
        private static final String DATABASE_CREATE_RACE =
        "CREATE TABLE Race("
        + "ElapsedTimeTicks bigint NOT NULL," 
        + "CourseId uniqueidentifier NOT NULL,"
        + "RaceId uniqueidentifier   NOT NULL" 
        + " CONSTRAINT DF_Race_RaceId " 
        + " DEFAULT (newid())," 
        + "Comments nvarchar(256) NULL,"
        + "GoalTimeTicks bigint NOT NULL," 
        + "StartTime nchar(34) NOT NULL,"
        + "FinishTime nchar(34) NOT NULL,"  
        + "StartPositionTicks bigint NOT NULL,"
        + "ElapsedDistanceKM float NOT NULL,"
        + "AltitudeGainKM float NOT NULL," 
        + "TargetRaceId uniqueidentifier NOT NULL,"
        + "Publish bit NOT NULL,"
        + "Login nvarchar(32) NOT NULL," 
        + "AltitudeLossKM float NOT NULL,"
        + "Timestamp nchar(34) NOT NULL," 
        + " CONSTRAINT PK_Race PRIMARY KEY (RaceId )"
        + " ) " ;
      
   private static final String DATABASE_CREATE_DEFAULT_RACE =
        "CREATE TABLE DefaultRace("
        + "CourseId uniqueidentifier NOT NULL,"
        + " RaceId uniqueidentifier NOT NULL"
        + ") " ;
        
	   

	/**
	 * Filled by insertRacingCategory. Users.RacingCategory holds a CatKey value from this table.
	 */
	private static final String DATABASE_CREATE_RACING_CATEGORIES =
        "CREATE TABLE RacingCategories("
	    + "CatKey int NOT NULL,"
	    + "CatValue nvarchar(50) NOT NULL,"
	    + "Sex nchar(1) NOT NULL" 
	    + ")";

	/**
	 * Login is the primary key, so a second user with the same login is rejected by insertUser.
	 * Password receives the salted hash produced by hashPassword. That string is longer than the
	 * declared 16 characters, and SQLite stores it without truncating.
	 */
	private static final String DATABASE_CREATE_USERS =
        "CREATE TABLE Users("
	    + "Login nvarchar(32) NOT NULL,"
	    + "Password nvarchar(16) NOT NULL,"
	    + "FirstName nvarchar(30) NOT NULL,"
	    + "LastName nvarchar(50) NOT NULL,"
	    + "Street nvarchar(50) NOT NULL,"
	    + "City nvarchar(50) NOT NULL,"
	    + "State nchar(2) NOT NULL,"
	    + "Country nchar(2) NOT NULL,"
	    + " email nvarchar(50) NOT NULL,"
	    + "PhoneNumber nvarchar(14) NOT NULL,"
	    + " Sex nchar(1) NOT NULL," 
	    + "BirthDate nchar(34) NOT NULL," 
	    + "RacingCategory int NOT NULL," 
	    + "Longitude float NULL," 
	    + "Latitude float NULL," 
	    + "IsActive bit NOT NULL,"
	    + "WantsEmails bit NULL,"
	    + " ExpirationDate nchar(34) NOT NULL," 
	    + " CONSTRAINT PK_Users PRIMARY KEY (Login)" 
	    + ")";

	/**
	 * The pair (CourseId, TimestampTicks) identifies a waypoint within its course; updateWaypoint,
	 * selectWaypoint and deleteWaypoint all address rows by that pair. WaypointType holds the enum
	 * ordinal, and fillWaypointFromCursor turns it back into a constant.
	 */
	private static final String DATABASE_CREATE_WAYPOINT =
        "CREATE TABLE Waypoint("
        + "Longitude float NOT NULL," 
        + "Latitude float NOT NULL," 
        + "Heading float NOT NULL," 
        + "CourseId uniqueidentifier NOT NULL," 
        + "WaypointType int NOT NULL," 
        + "AltitudeKM float NOT NULL," 
        + "TimestampTicks bigint NOT NULL," 
        + "ElapsedDistanceKM float NOT NULL,"
        + "TextDescription nvarchar(1024)NULL,"
        + "CONSTRAINT PK_Waypoint PRIMARY KEY(" 
        + "CourseId," 
        + "TimestampTicks" 
        + "))";
	
	/**
	 * Treated as a single-row table. UpdateSystemTimestamp and UpdateUserTimestamp update with no
	 * WHERE clause and so change every row, while userTimestamp reads only the first row.
	 */
	private static final String DATABASE_CREATE_SYNCHRONIZATION =
    	"CREATE TABLE Synchronization(SystemTimestamp nchar(34) NOT NULL, UserTimestamp nchar(34) NOT NULL)";
	
    
    /**
     * File name that SQLiteOpenHelper opens in the app's private databases directory.
     */
    private static final String DATABASE_NAME = "gpsTrainer.db";
    private static final String DATABASE_ACTIVITIES_TABLE = "ActivityCodes";
    private static final String COURSE_TABLE = "Course";

    /**
     * When the file's stored version is lower than this number, SQLiteOpenHelper calls onUpgrade.
     * That drops every table, so raising the number discards all stored courses, races and users.
     */
    private static final int DATABASE_VERSION = 9;
    
    // Course column names
    public static final String KEY_COURSEID = "CourseId";
    public static final String KEY_COURSE_NAME = "Name";
    public static final String KEY_ELAPSED_DISTANCE_KM = "ElapsedDistanceKM";
    public static final String KEY_COURSE_COMMENTS = "Comments";
    public static final String KEY_COURSE_ACTIVITY_CODE = "ActivityCode";
    public static final String KEY_COURSE_TIMESTAMP = "Timestamp";
    public static final String KEY_COURSE_WAYPOINTTIMESTAMP = "WaypointTimestamp";
    
    // Race column names
    public static final String KEY_RACE_COMMENTS = "Comments";
    public static final String KEY_RACEID = "RaceId";
    public static final String KEY_ELAPSED_TIME_TICKS = "ElapsedTimeTicks";
    
    /**
     * Both stay null until open() runs. mDb is the writable handle used by almost every query, and
     * mDbHelper is kept so that close() can release the handle.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
	/**
	 * Used to build the helper and, later, for crash logging, settings lookups and spoken tuning
	 * output.
	 */
	private final Context context;     
    
    /**
     * SQLiteOpenHelper creates the file on the first getWritableDatabase call and then calls
     * onCreate. When the file exists with an older version number, it calls onUpgrade instead.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
    	/**
    	 * Kept so the onCreate and onUpgrade callbacks can reach the logger.
    	 */
    	private Context context;
    	
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs once, for a freshly created database file. An exception from table creation is
         * logged through LogCrash and not passed on to the caller of getWritableDatabase.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try
            {
            	createTables(db);
            	
            }
            catch (Exception ex)
            {
            	Logging.getLogErrors(context).LogCrash(ex);
            }
        }

        /**
         * Create tables in Database
         * @param db
         */
        protected static void createTables(SQLiteDatabase db)
        {
        	// Static so that DatabaseAdapter.createTables can run the same statements on an
        	// already open handle. Each plain CREATE TABLE fails if its table exists. execSQL
        	// throws at the first failure, and the tables created before it remain.
        	db.execSQL(DATABASE_CREATE_ACTIVITY_CODES);
            db.execSQL(DATABASE_CREATE_COURSE);
            db.execSQL(DATABASE_CREATE_SYNCACTION);
            db.execSQL(DATABASE_CREATE_POSITION);
            db.execSQL(DATABASE_CREATE_RACE);
            db.execSQL(DATABASE_CREATE_RACING_CATEGORIES);
            db.execSQL(DATABASE_CREATE_USERS);
            db.execSQL(DATABASE_CREATE_WAYPOINT);
            db.execSQL(DATABASE_CREATE_DEFAULT_RACE);
            db.execSQL(DATABASE_CREATE_SYNCHRONIZATION);
        }

        /**
         * No migration is attempted: every table is dropped and the schema is built again,
         * whatever the old and new version numbers are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logging.getLogErrors(this.context).LogWarning("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            DatabaseAdapter.deleteTables(db);
            onCreate(db);
        }
    }    
    
	/**
	 * Valid only after open(), because mDb is null until then.
	 */
	public String getPath()
	{
		return (mDb.getPath());
	}
    
	/** 
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DatabaseAdapter(Context ctx) 
	{
		// Only stores the context. Nothing touches the database until open() is called.
		this.context = ctx;
	}
	
	/**
	 * Creates the schema on the open handle. Because the statements lack IF NOT EXISTS, this fails
	 * when the tables are already present, so deleteTables has to run first to rebuild.
	 */
	public void createTables()
	{
		DatabaseHelper.createTables(mDb);
	}
	
	/**
	 * Drops the schema on the open handle. All stored data is lost, and createTables is needed
	 * before the adapter is usable again.
	 */
	public void deleteTables()
	{
		deleteTables(mDb);
	}
	
	/**
	 * VACUUM rebuilds the database file to reclaim the space left by deleted rows. SQLite refuses
	 * to run it while a transaction is open on the connection.
	 */
	public void compactTables()
	{
		 mDb.execSQL("VACUUM;");
	}
	
	/**
	 * Delete tables from database
	 * @param db - SQLiteDatabase pointer
	 */
	public static void deleteTables(SQLiteDatabase db)
	{
        // DROP TABLE IF EXISTS succeeds even when a table is absent, so this also works on a
        // schema that was only partly created. No foreign keys are declared, so the drop order
        // does not matter.
        db.execSQL("DROP TABLE IF EXISTS ActivityCodes");
        db.execSQL("DROP TABLE IF EXISTS Course");
        db.execSQL("DROP TABLE IF EXISTS SyncAction");
        db.execSQL("DROP TABLE IF EXISTS Position");
        db.execSQL("DROP TABLE IF EXISTS Race");
        db.execSQL("DROP TABLE IF EXISTS RacingCategories");
        db.execSQL("DROP TABLE IF EXISTS Users");
        db.execSQL("DROP TABLE IF EXISTS Waypoint");
        db.execSQL("DROP TABLE IF EXISTS DefaultRace");
        db.execSQL("DROP TABLE IF EXISTS Synchronization");
	}
	
	/**
	 * Open the database.  If it cannot be opened, try to create a new
	 * instance of the database. 
	 * If it cannot be created, throw an exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public DatabaseAdapter open() throws SQLException 
	{
		// getWritableDatabase is the call that may run onCreate or onUpgrade. It throws an
		// SQLiteException if the file cannot be opened. The returned adapter allows chaining, for
		// example new DatabaseAdapter(ctx).open().
		mDbHelper = new DatabaseHelper(context);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	
	/**
	 * Close the database
	 */
	public void close() 
	{
		// Closes the helper's database. mDb still refers to the closed handle, so calling open()
		// again is the way to use the adapter afterwards.
		mDbHelper.close();
	}
	
	/**
	 * Returns the new rowid on success. SQLiteDatabase.insert returns -1 when SQLite rejects the
	 * row, for example for a duplicate CourseId. The result stays 0 when building the values
	 * throws first, such as when a getter returns null; that exception is logged and not rethrown.
	 */
	public long insertCourse(Course c)
	{
		ContentValues initialValues = new ContentValues();
		long result =0;
		try{
        initialValues.put(DatabaseAdapter.KEY_COURSEID, c.getCourseId().toString());
        initialValues.put(DatabaseAdapter.KEY_COURSE_NAME, c.getName());
        // Distances and altitudes are converted to kilometres before storing, matching the
        // FromKilometers reads in MapCursorToCourse.
        initialValues.put(DatabaseAdapter.KEY_ELAPSED_DISTANCE_KM, c.getElapsedDistance().ToKilometers().getValue());
        initialValues.put(DatabaseAdapter.KEY_COURSE_COMMENTS, c.getComments());
        initialValues.put("AltitudeGainKM", c.getAltitudeGain().ToKilometers().getValue());
        initialValues.put("ActivityCode", c.getActivityCode());
        // ContentValues stores a boolean as SQLite integer 1 or 0, which is why MapCursorToCourse
        // reads WaypointsVerified by comparing with 1.
        initialValues.put("Publish", c.getPublish());
        initialValues.put("Login", c.getLogin());
        initialValues.put("Laps", c.getLaps());
        initialValues.put("AltitudeLossKM", c.getAltitudeLoss().ToKilometers().getValue());
        initialValues.put("WaypointsVerified", c.getWaypointsVerified());
        initialValues.put(DatabaseAdapter.KEY_COURSE_TIMESTAMP, c.getTimestamp().toSoapDateTimeString());
        initialValues.put(DatabaseAdapter.KEY_COURSE_WAYPOINTTIMESTAMP, c.getWaypointTimestamp().toSoapDateTimeString());
        result =  mDb.insert(COURSE_TABLE, null, initialValues);
		}
		catch (Exception ex)
		{
			Logging.getLogErrors(context).LogCrash(ex);
		}
        return result;
	}
	
	/**
	 * Adds one waypoint under courseId, keyed by its TimestampTicks. A second waypoint with the
	 * same timestamp in the same course violates the key, so insert returns -1. An exception while
	 * building the values leaves the result at 0 and is logged.
	 */
	public long InsertWaypoint(UUID courseId, Waypoint wp)
	{
		ContentValues initialValues = new ContentValues();
		long result =0;
		try{
        initialValues.put("CourseId", courseId.toString());
        initialValues.put("TimestampTicks", wp.getTimestampTicks());
        initialValues.put("Longitude",  wp.getLongitude().getDecimalDegrees());
        initialValues.put("Latitude", wp.getLatitude().getDecimalDegrees());
        initialValues.put("AltitudeKM", wp.getAltitudeKM());
        initialValues.put("Heading", wp.getHeading().DecimalDegrees);
        initialValues.put("ElapsedDistanceKM", wp.getElapsedDistanceKM().ToKilometers().getValue());
        
        // The type is stored as its enum ordinal, so reordering the WaypointType constants would
        // change the meaning of rows already stored.
        initialValues.put("WaypointType", wp.getWaypointType().ordinal());
        initialValues.put("TextDescription", wp.getDescription());
        result = mDb.insert("Waypoint", null, initialValues);
		}
		catch(Exception ex)
		{
			Logging.getLogErrors(context).LogCrash(ex);
		}
		// Any negative result is reported as -1, so callers can test for that one value.
		if (result< 0)
		{
			result=-1;
		}
        return result;
	}
	
	/**
	 * Rewrites every column of the waypoint found by (courseId, timestamp). The key columns are
	 * written back with the same values, so the row keeps its identity. Returns the number of rows
	 * changed: 1 when the waypoint exists, and 0 when it does not or when an exception was logged.
	 */
	public long updateWaypoint(UUID courseId, Waypoint wp)
	{
		ContentValues initialValues = new ContentValues();
		long result=0;
		try{
        initialValues.put("CourseId", courseId.toString());
        initialValues.put("TimestampTicks", wp.getTimestampTicks());
        initialValues.put("Longitude",  wp.getLongitude().getDecimalDegrees());
        initialValues.put("Latitude", wp.getLatitude().getDecimalDegrees());
        initialValues.put("AltitudeKM", wp.getAltitudeKM());
        initialValues.put("Heading", wp.getHeading().DecimalDegrees);
        initialValues.put("ElapsedDistanceKM", wp.getElapsedDistanceKM().ToKilometers().getValue());
        initialValues.put("WaypointType", wp.getWaypointType().ordinal());
        initialValues.put("TextDescription", wp.getDescription());

            // The tick count is bound as its decimal string, for example 635000000000000000
            // becomes "635000000000000000". SQLite's integer affinity on the column makes it
            // compare as a number.
            result = mDb.update("Waypoint", initialValues, "CourseId = ? AND TimestampTicks = ?", 
            		new String[]{courseId.toString() , new StringBuilder().append(wp.getTimestampTicks()).toString()});
        }catch(Exception ex)
		{
			Logging.getLogErrors(context).LogCrash(ex);
		}
		return result;
	}
	
	/**
	 * Adds a row of system and user timestamps in SOAP text form. Returns the rowid, -1 when
	 * SQLite rejects the row, or 0 when an exception is logged.
	 */
	public long insertSynchronization(DateTime systemTimestamp, DateTime userTimestamp)
	{
		ContentValues initialValues = new ContentValues();
		long result =0;
		try{
        initialValues.put("SystemTimestamp", systemTimestamp.toSoapDateTimeString());
        initialValues.put("UserTimestamp", userTimestamp.toSoapDateTimeString());
        result = mDb.insert("Synchronization", null, initialValues);
		}
		catch(Exception ex)
		{
			Logging.getLogErrors(context).LogCrash(ex);
		}
        return result;
	}

	
	/**
	 * Insert a new RacingCategory into the database
	 * @param key - KEY
	 * @param name - Racing category name
	 * @param isMale - Male = true, Female = false
	 * @return rowId of inserted reccord
	 */
	public long insertRacingCategory(int key, String name, boolean isMale)
	{
		// Returns the rowid, -1 when SQLite rejects the row, or 0 when an exception is logged.
		// CatKey has no uniqueness constraint, so inserting the same key twice yields two rows.
		ContentValues initialValues = new ContentValues();
		long result =0;
		try{
        initialValues.put("CatKey", key);
        initialValues.put("CatValue", name);
        initialValues.put("Sex", isMale);
        result = mDb.insert("RacingCategories", null, initialValues);
		}
		catch(Exception ex)
		{
			Logging.getLogErrors(context).LogCrash(ex);
		}
		return result;
	}

	
	/**
	 * Insert a new activity code into the database
	 * @param code - KEY
	 * @param value - Activity name
	 * @return rowId of inserted record
	 */
	public long insertActivityCode(int code, String value)
	{
		ContentValues initialValues = new ContentValues();
		long result = 0;
		try
		{
	        initialValues.put("ActKey", code);
	        initialValues.put("ActValue", value);
	        // ActKey is not unique, so duplicates are stored. SelectActivityCodes then keeps
	        // whichever of them it reads last, and selectActivityValue takes the first row it
	        // finds.
	        result = mDb.insert("ActivityCodes", null, initialValues);
		}
		catch (Exception ex)
		{
			Logging.getLogErrors(context).LogCrash(ex);
		}
		return result;
	}
	
	/** 
	 * Delete the waypoint with the given courseId and timestamp
	 * 
	 * @return number of deleted rows
	 */
	public int deleteWaypoint(UUID courseId, Long timestamp)
	{
		// A null courseId returns 0 without querying. When courseId is given, timestamp must be
		// non-null because its toString supplies the second bound argument.
		int result = 0;
		if (courseId != null)
		{
			result = mDb.delete("Waypoint", "CourseId =? AND TimestampTicks=?", new String[]{courseId.toString() , timestamp.toString()});
		}
		return result;
	}

	

	/**
	 * Delete the waypoints for the given course
	 * @return number of deleted waypoints
	 */
	public int deleteWaypoints(UUID courseID)
	{
		// Removes all waypoints of the course and returns how many there were. A null id deletes
		// nothing and returns 0.
		int result = 0;
		if (courseID != null)
		{
			result = mDb.delete("Waypoint", "CourseId=?", new String[]{courseID.toString()});
		}
        return result;
	}
	

	public int deleteCourse(UUID courseID)
	{
		// Removes only the Course row. Its waypoints stay until deleteWaypoints or
		// deleteUnfinishedCourses removes rows whose course is gone. A null id returns 0.
		int result = 0;
		if (courseID != null)
		{
			result = mDb.delete("Course", "CourseId=?", new String[]{courseID.toString()});
		}
        return result;
	}
	
	public int deleteRace(UUID raceID)
	{
		// Deletes the race row and every recorded position of that race. The result is the sum of
		// both row counts, for example 1 race plus 1200 positions gives 1201. raceID must be
		// non-null.
		int res1 = mDb.delete("Race", "RaceId=?", new String[]{raceID.toString()});
		int res2 = mDb.delete("Position", "RaceId=?", new String[]{raceID.toString()});
		return res1+res2;
	}
	
	/**
	 * Splits a race's recorded track into consecutive pieces of length d. For each piece it adds a
	 * Split that carries the cumulative distance at its end and the time taken to cover it.
	 * Boundary times are found by linear interpolation between the two fixes that straddle each
	 * boundary.
	 */
	public List<Split> findSplitTimes(Race r, Distance d)
	{
		List<Split> results = new ArrayList<Split>();
		// Only fixes between the race's start and finish position ticks are used, in time order.
		// The bound values are decimal strings of the tick counts.
		String command = "Select Latitude, Longitude, TimestampTicks FROM Position where RaceId = ?" +
				" AND TimestampTicks BETWEEN ? and ? ORDER BY TimestampTicks";
		Cursor cursor = mDb.rawQuery(command, new String[]{r.getRaceId().toString(), 
				new StringBuilder().append(r.getStartPositionTicks()).toString(), 
				new StringBuilder().append((r.getFinishPositionTicks())).toString()});
		if (cursor!= null)
		{
			Position prevPos=null;
			Distance prevToCurDistance;
			// distanceSinceLastSplit is the distance covered since the last boundary.
			// splitDistance is the running total written into each Split. prevPos and prevTime
			// mark the last point reached, which is either a fix or an interpolated boundary.
			Distance distanceSinceLastSplit = Distance.FromMeters(0);
			Distance splitDistance = new Distance(0.0, d.getDistanceUnit());
			DateTime splitStartTime = DateTime.MinValue;
			DateTime prevTime = DateTime.MinValue;
			DateTime curTime = DateTime.MinValue;
			
			int latIndex = cursor.getColumnIndex("Latitude");
			int lonIndex = cursor.getColumnIndex("Longitude");
			int tsIndex = cursor.getColumnIndex("TimestampTicks");
			
			while(cursor.moveToNext())
			{
				Position pos = new Position(new Latitude(cursor.getDouble(latIndex)), new Longitude(cursor.getDouble(lonIndex)));
				curTime = new DateTime(cursor.getLong(tsIndex));
				// The first fix only anchors the first split's start time and position; no
				// distance can be measured yet.
				if (prevPos == null)
				{
					distanceSinceLastSplit = Distance.FromMeters(0);
					prevPos = pos;
					prevTime = curTime;
					splitStartTime = curTime;
					continue;
				}
				prevToCurDistance = prevPos.DistanceTo(pos, true);
				Distance distanceSinceLastSplitPlusPrevToCur = distanceSinceLastSplit.Add(prevToCurDistance);
				// Emits one split per boundary crossed in this segment, so a long gap between
				// fixes can produce several splits. Example with d = 1 km: 0.6 km is carried, and
				// the next segment is 0.8 km long over 80 s. The boundary is 0.4 km in, ratio
				// 0.4/0.8 = 0.5, so it falls 40 s after the previous fix. The loop then restarts
				// from that interpolated point with the 0.4 km that remains.
				while (distanceSinceLastSplitPlusPrevToCur.IsGreaterThanOrEqualTo(d))
				{
					Position mid = prevPos.TranslateTo(prevPos.bearingTo(pos), d.Subtract(distanceSinceLastSplit));
					double ratio = d.Subtract(distanceSinceLastSplit).Divide(prevToCurDistance);
					double td = curTime.subtract(prevTime).Ticks*ratio;
					DateTime midDt = prevTime.add((long)td);
					splitDistance = splitDistance.Add(d);
					results.add(new Split(splitDistance, midDt.subtract(splitStartTime)));
					splitStartTime = midDt;
					distanceSinceLastSplit = Distance.Empty;
					prevPos = mid;
					prevTime = splitStartTime;
					prevToCurDistance = prevPos.DistanceTo(pos, true);
					distanceSinceLastSplitPlusPrevToCur = distanceSinceLastSplit.Add(prevToCurDistance);
				}
				distanceSinceLastSplit = distanceSinceLastSplitPlusPrevToCur;
				prevPos = pos;
				prevTime = curTime;
			}
			cursor.close();
			// The leftover distance is added to the total in d's unit. With an empty cursor, the
			// result is a single split of zero distance spanning DateTime.MinValue to
			// DateTime.MinValue.
			splitDistance = splitDistance.Add(distanceSinceLastSplit).ToUnitType(d.getDistanceUnit());
			// A remainder under 100 m is folded into the last split, extending its distance and
			// its time. For example, 5.05 km with d = 1 km becomes five splits, the last one
			// ending at 5.05 km. A longer remainder, or having no full split yet, adds a final
			// partial Split.
			if (distanceSinceLastSplit.IsLessThan(Distance.FromMeters(100)) && results.size()>=1)
			{
				Split last = results.get(results.size()-1);
				last.setDistance(splitDistance);
				last.setTimeSpan(last.getTimeSpan().Add(curTime.subtract(splitStartTime)));
			}
			else
			{
				results.add(new Split(splitDistance, curTime.subtract(splitStartTime)));
			}
		}
		return results;
	}

	
	/**
	 * Return the list of all CourseIDs in the database
	 * 
	 * @return ArrayList containing courseIds
	 */
	public List<UUID> getCourses()
	{
		// Reads every CourseId text back into a UUID. On any exception, including a row that
		// UUID.fromString cannot parse, it logs the error and returns the ids collected so far.
		List<UUID> results = new ArrayList<UUID>();
		Cursor cursor = null;
		try
		{
	        cursor = mDb.rawQuery("SELECT CourseId FROM " + COURSE_TABLE, null);
	        if (cursor == null)
	        {
	        	return results;
	        }
	        
	        while (cursor.moveToNext())
	        {
	        	UUID id = UUID.fromString(cursor.getString(cursor.getColumnIndex("CourseId")));
	        	results.add(id);
	        }
		}catch(Exception ex)
		{
			if (cursor!= null)
			{
				cursor.close();
			}
			Logging.getLogErrors(context).LogCrash(ex);
			return results;
		}
        cursor.close();
        return results;
	}
	
	
	/**
	 * Return the list of all Activities
	 * 
	 * @return ArrayList containing activities
	 */
	public List<CharSequence> getActivities()
	{
		// Returns the ActValue names in whatever order SQLite yields them. Duplicates appear if
		// the same name was inserted twice. Errors are logged, and the partial list is returned.
		List<CharSequence> results = new ArrayList<CharSequence>();
		Cursor cursor = null;
		try
		{
	        cursor = mDb.rawQuery("SELECT ActValue FROM " + DATABASE_ACTIVITIES_TABLE, null);
	        if (cursor == null)
	        {
	        	return results;
	        }
	        
	        while (cursor.moveToNext())
	        {
	        	String activity = cursor.getString(cursor.getColumnIndex("ActValue"));
	        	results.add(activity);
	        }
		}catch(Exception ex)
		{
			if (cursor!= null)
			{
				cursor.close();
			}
			Logging.getLogErrors(context).LogCrash(ex);
			return results;
		}
        cursor.close();
        return results;
	}
	
	
	
	
	/**
	 * Return a Cursor over the list of all courses in the database
	 * 
	 * @return Cursor over all courses
	 */
	public Cursor fetchAllCourses() 
	{
		// CourseId is aliased to _id because Android's CursorAdapter requires a column with that
		// name. The cursor is sorted by Name. The caller owns it and must close it, and it is null
		// if the query threw.
		Cursor c = null;
		try
		{
			c= mDb.rawQuery("SELECT CourseId as _id,Name,ActivityCode,Comments FROM Course ORDER BY Name", null);
		} catch (Exception ex)
		{
			Logging.getLogErrors(context).LogCrash(ex);
		}
		return c;
	}
	
	/**
	 * Return a sorted Cursor by ElapsedTimeTicks containing all races with the given CourseId
	 * @param courseId
	 */
	public Cursor fetchAllRaces(UUID courseId)
	{
		// Lists the races of one course for display, aliased to _id and ordered by elapsed time
		// ticks, so the fastest race comes first. Returns null if the query threw; otherwise the
		// caller must close the cursor.
		Cursor c = null;
		try
		{
			c = mDb.rawQuery("SELECT RaceId as _id,ElapsedTimeTicks,Comments FROM Race WHERE CourseId='" 
		        + courseId.toString() + "' ORDER BY ElapsedTimeTicks", null);
		}catch (Exception ex)
		{
			Logging.getLogErrors(context).LogCrash(ex);
		}
		return c;
	}
	
		
	
	
	/**
	 * Returns all columns of every race on the course, unpositioned, for the caller to iterate and
	 * close. Null is returned only if the query threw.
	 */
	public Cursor selectRace(UUID courseId)
	{
		Cursor c = null;
		try
		{
		    c =  mDb.rawQuery("SELECT * FROM Race WHERE CourseId='" 
		        + courseId.toString() + "'", null);
		}catch(Exception ex)
		{
			Logging.getLogErrors(context).LogCrash(ex);
		}
	    return c;
	}
	
	/**
	 * Builds Race objects through MapCursorToRace. That requires every column it reads, which
	 * SELECT * supplies. Returns an empty list when the course has no races.
	 */
	public ArrayList<Race> SelectRaces(UUID courseId)
	{
		ArrayList<Race> races = new ArrayList<Race>();
		Cursor cursor = mDb.rawQuery("SELECT * FROM Race WHERE CourseId='" 
		        + courseId.toString() + "'", null);
	        if (cursor != null)
	        {
	        	Race r;
	        	while (cursor.moveToNext())
	        	{
	        		r = MapCursorToRace(cursor);
	        		races.add(r);
	        	}
	        cursor.close();
	        return races;
	        }
	        else
	        {
	        	return races;
	        }
	}
	

	/**
	 * Select the waypoints for a course filtered based on waypoint type
	 * 
	 * @param courseId - course to get waypoints
	 * @param filter ordinal of the WaypointType to leave out
	 * @return ArrayList of waypoints for the given course
	 */
	public List<Waypoint> relevantWaypoints(UUID courseId, int filter)
	{
		// Same read as selectWaypoints, but rows whose type ordinal equals filter are excluded.
		// GenerateWaypoints uses this to drop Continue points before building announcements.
		List<Waypoint> wpl = new ArrayList<Waypoint>();
		
        Cursor cursor = mDb.query(true, "Waypoint",
        		new String[]{"TimestampTicks",
        			"Longitude", 
        			"Latitude", 
        			"AltitudeKM", 
        			"Heading",
        			"ElapsedDistanceKM",
        			"WaypointType",
        			"TextDescription"}, "CourseId='" + courseId + "' AND WaypointType <> " + filter, null, null, 
        			null, "TimestampTicks ASC", null);
        if (cursor != null)
        {
        	Waypoint wp;
        	while(cursor.moveToNext())
        	{
            	wp = fillWaypointFromCursor(cursor);
            	wpl.add(wp);
        	}
        
        	cursor.close();
        	return wpl;	
        }
        else
        {
        	return wpl;
        }
    }
	
	
	/**
	 * Returns the recorded fixes of one race in ascending time, holding only timestamp, longitude
	 * and latitude. Returns an empty list for an unknown race.
	 */
	public ArrayList<Position> selectPositions(UUID raceId)
	{
		ArrayList<Position> wpl = new ArrayList<Position>();
        Cursor cursor = mDb.query(true, "Position", new String[]
        		{"TimestampTicks",
        		"Longitude",
        		"Latitude"}, 
        		"RaceId='" + raceId + "'", null, null, 
        		null, "TimestampTicks ASC", null);
        if (cursor != null)
        {
        	Position wp;
        	while(cursor.moveToNext())
        	{
        		wp = new Position();
        		wp.setTimestampTicks(cursor.getLong(cursor.getColumnIndex("TimestampTicks")));
        		wp.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
        		wp.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
        		wpl.add(wp);
        	}
            cursor.close();
            return wpl;	
        }
        else
        {
        	return wpl;
        }
    }
	
	
	/**
	 * Looks a waypoint up by its key pair. Returns null when no row matches or the cursor is null.
	 */
	public Waypoint selectWaypoint(UUID courseId, long timestampTicks)
	{
		Waypoint wp = null;
        Cursor cursor = mDb.query(true, "Waypoint", 
        		new String[]{"TimestampTicks",
        			"Longitude", 
        			"Latitude", 
        			"AltitudeKM", 
        			"Heading",
        			"ElapsedDistanceKM",
        			"WaypointType",
        			"TextDescription"}, 
        			"CourseId = ? AND TimestampTicks = ?", 
        			new String[]{courseId.toString(),new StringBuilder().append(timestampTicks).toString()}, null, 
        			null, null, null);
        if (cursor == null)
        {
        	return wp;
        }
        else if (cursor.moveToFirst())
        {
            wp = fillWaypointFromCursor(cursor);
        }
        cursor.close();
		return wp;
	}

	/**
	 * Select all waypoints from the the given course
	 * @param courseId - course from which to select waypoints
	 * @return ArrayList of waypoints for the given course
	 */
	public ArrayList<Waypoint> selectWaypoints(UUID courseId)
	{
		// Every waypoint of the course in ascending timestamp order, each built through
		// fillWaypointFromCursor.
		ArrayList<Waypoint> wpl = new ArrayList<Waypoint>();
        Cursor cursor = mDb.query(true, "Waypoint",
        		new String[]{"TimestampTicks",
        			"Longitude", 
        			"Latitude", 
        			"AltitudeKM", 
        			"Heading",
        			"ElapsedDistanceKM",
        			"WaypointType",
        			"TextDescription"}, "CourseId='" + courseId + "'", null, null, 
        			null, "TimestampTicks ASC", null);
        if (cursor != null)
        {
        	Waypoint wp;
        	while(cursor.moveToNext())
        	{
            	wp = fillWaypointFromCursor(cursor);
        		wpl.add(wp);
        	}
            cursor.close();
            return wpl;	
        }
        else
        {
        	return wpl;
        }
    }
	
	
	/**
	 * Expects the cursor on a row and expects all eight waypoint columns in the projection, as the
	 * select methods here provide. A stored type ordinal outside WaypointType.values() throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Waypoint fillWaypointFromCursor(Cursor cursor)
	{
		Waypoint wp = new Waypoint();
		wp.setTimestampTicks(cursor.getLong(cursor.getColumnIndex("TimestampTicks")));
		wp.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
		wp.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
		wp.setAltitude(Altitude.FromKilometers(cursor.getDouble(cursor.getColumnIndex("AltitudeKM"))));
		wp.setHeading(new Azimuth(cursor.getDouble(cursor.getColumnIndex("Heading"))));
		wp.setElapsedDistanceKM(Distance.FromKilometers(cursor.getDouble(cursor.getColumnIndex("ElapsedDistanceKM"))));
		wp.setWaypointType(WaypointType.values()[cursor.getInt(cursor.getColumnIndex("WaypointType"))]);
		wp.setDescription(cursor.getString(cursor.getColumnIndex("TextDescription")));
		return wp;
	}
	
	/**
	 * Fill in position, timestamp, altitude and heading of the given waypoints by
	 * interpolating between the stored course waypoints at their elapsed distance.
	 * @param courseId
	 * @param waypoints List of waypoints, ordered by elapsed distance
	 */
	public void CreateWaypointFromFinish(UUID courseId, List<Waypoint> waypoints)
	{
		// Requires the targets to be sorted by elapsed distance. The course rows are read sorted
		// the same way, so one forward pass with a single index is enough. For each stored segment
		// [prev, curr], every consecutive target whose elapsed distance falls inside it is placed
		// on the line from prev toward curr. Its time and altitude are then interpolated.
		if (waypoints.size() > 0)
		{
			Cursor cursor = mDb.query(true, "Waypoint",
	        		new String[]{"TimestampTicks",
	        			"Longitude", 
	        			"Latitude", 
	        			"AltitudeKM",
	        			"Heading",
	        			"ElapsedDistanceKM",
	        			"WaypointType"}, "CourseId='" + courseId + "'", null, null, 
	        			null, "ElapsedDistanceKM ASC", null);
	        if (cursor != null)
	        {
	        	int index=0;
	        	Position prev = null;
	        	Position curr;
	        	Position p;
	        	Distance d;
	        	// Altitude, time and distance state for the previous stored waypoint. These values
	        	// become meaningful once the first row has been read.
	        	double prevAltitude = Altitude.UnknownAltitude.ToKilometers().getValue();
	        	double altitude = Altitude.UnknownAltitude.ToKilometers().getValue();
	        	double prevElapsedDistanceKM = 0.0;
	        	double currElapsedDistanceKM = 0.0;
	        	DateTime prevTimestamp=DateTime.MinValue;
	        	DateTime time=DateTime.MinValue;
	        	Waypoint target;
	        	Longitude longitude;
	        	Latitude latitude;
	        	double ratio;
	        	while(cursor.moveToNext())
	        	{
		        	longitude = new Longitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
		        	latitude = new Latitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
		        	altitude = cursor.getDouble(cursor.getColumnIndex("AltitudeKM"));
		        	time = DateTime.fromTicks(cursor.getLong(cursor.getColumnIndex("TimestampTicks")));
		        	currElapsedDistanceKM = cursor.getDouble(cursor.getColumnIndex("ElapsedDistanceKM"));
		        	// On the first row, prev is set to curr, so the first segment has zero length.
		        	// Targets at exactly that elapsed distance are counted as handled but stay
		        	// unchanged, because the length check below skips them.
		        	if (prev == null)
		        	{
		        		prev = new Position(longitude, latitude);
		        		prevAltitude = altitude;
		        		prevTimestamp = time;
		        		prevElapsedDistanceKM= currElapsedDistanceKM;
		        	}
		        	curr = new Position(longitude,latitude);
		        	do
		        	{
		        		target = waypoints.get(index);
		        		// Targets are consumed while they lie inside the current segment. The
		        		// first target beyond curr ends the inner loop, and the outer loop moves
		        		// to the next stored segment.
		        		if (prevElapsedDistanceKM <= target.getElapsedDistance().ToKilometers().getValue() 
		        				&& currElapsedDistanceKM >= target.getElapsedDistance().ToKilometers().getValue())
		        		{
		    				d = target.getElapsedDistance().Subtract(Distance.FromKilometers(prevElapsedDistanceKM));
		    				p = prev.TranslateTo(prev.bearingTo(curr), d);
		    				if ( currElapsedDistanceKM-prevElapsedDistanceKM != 0)
		    				{
			    				// Example: prev at 2.0 km, 100 s and 0.10 km altitude; curr at 2.5
			    				// km, 150 s and 0.12 km altitude; target at 2.2 km. Then d = 0.2
			    				// km and ratio = 0.4, giving 120 s and 0.108 km. The heading is
			    				// taken from the new point toward curr.
			    				ratio = d.ToKilometers().getValue() / (currElapsedDistanceKM-prevElapsedDistanceKM);
			    				target.setTimestampTicks(prevTimestamp.add(TimeSpan.FromSeconds(time.subtract(prevTimestamp).getTotalSeconds()*ratio)).getTicks());
	    						target.setAltitude(new Altitude(new Distance((altitude-prevAltitude)*ratio+prevAltitude, DistanceUnit.Kilometers)));
			    					    						
			    				target.setHeading(new Azimuth(p.bearingTo(curr)));
			    				target.setLatitude(p.getLatitude());
			    				target.setLongitude(p.getLongitude());
			    				// The elapsed distance is recomputed from the point actually
			    				// reached, measured back from curr, so it agrees with the placed
			    				// position rather than with the requested distance.
			    				target.setElapsedDistance(Distance.FromKilometers(currElapsedDistanceKM-target.getPosition().DistanceTo(curr).ToKilometers().getValue()));
		    				}
		    				
		        			index++;
		        		}
		        		else
		        		{
		        			break;
		        		}
		        	} while(index<=waypoints.size()-1);
		        	// Once every target is placed, the remaining course rows are not read. Targets
		        	// lying past the last stored waypoint keep their original values.
		        	if (index>waypoints.size()-1)
		        	{
		        		break;
		        	}
		        	prev = curr;
	        		prevAltitude = altitude;
	        		prevTimestamp = time;
	        		prevElapsedDistanceKM=currElapsedDistanceKM;
	        	}
	        
	        	cursor.close();
	        	return ;	
	        }
	        else
	        {
	        	Logging.getLogErrors(context).LogCrash(new GpsTrainerException("CreateWaypointFromFinish"));
	        }
		}
	}
	

	/**
	 * Return a Cursor positioned at the Course that matches the given CourseId
	 * 
	 * @param courseId Id of Course to retrieve
	 * @return Cursor positioned to matching Course, if found
	 * @throws SQLException if Course could not be found/retrieved
	 */
	public Cursor fetchCourse(UUID courseId) throws SQLException 
	{
		// Returns a cursor already moved to the first match. When no course matches, the cursor is
		// simply empty, so callers should check getCount or isAfterLast. Its projection lacks
		// columns that MapCursorToCourse needs, so it cannot be passed there.
		Cursor mCursor =
			mDb.query(true, COURSE_TABLE, new String[] {KEY_COURSEID,
				KEY_COURSE_NAME, 
				KEY_COURSE_ACTIVITY_CODE, 
				KEY_COURSE_COMMENTS,
				KEY_ELAPSED_DISTANCE_KM,
				"AltitudeGainKM"
				}, 
				"CourseId='" + 
      			              courseId+ "'", null, null, null, null, null);
	  if (mCursor != null) {
	         mCursor.moveToFirst();
	  }
	  return mCursor;
	}
	
	/**
	 * Reads the current row by column name; a missing column gives index -1, and reading it
	 * throws. Times are parsed from SOAP text and ids from UUID text. Elapsed time ticks are not
	 * read here.
	 */
	public Race MapCursorToRace(Cursor mCursor)
	{
		Race r = new Race();
        r.setRaceId( UUID.fromString(mCursor.getString(
                mCursor.getColumnIndex("RaceId"))));
        r.setCourseId(UUID.fromString(mCursor.getString(
                mCursor.getColumnIndex("CourseId"))));
        r.setComments(mCursor.getString(
                mCursor.getColumnIndex("Comments")));
        r.setGoalTime(TimeSpan.FromTicks(mCursor.getLong(
                mCursor.getColumnIndex("GoalTimeTicks"))));
        r.setStartTime(DateTime.soapParse(mCursor.getString(
                mCursor.getColumnIndex("StartTime"))));
        r.setStartPositionTicks(mCursor.getLong(
                mCursor.getColumnIndex("StartPositionTicks")));
        r.setFinishTime(DateTime.soapParse(mCursor.getString(
                mCursor.getColumnIndex("FinishTime"))));
        r.setElapsedDistance( Distance.FromKilometers(mCursor.getDouble(
                mCursor.getColumnIndex("ElapsedDistanceKM"))));
        r.setAltitudeGain(Altitude.FromKilometers(mCursor.getDouble(
                mCursor.getColumnIndex("AltitudeGainKM"))));
        r.setAltitudeLoss(Altitude.FromKilometers(mCursor.getDouble(
                mCursor.getColumnIndex("AltitudeLossKM"))));
        r.setTargetRaceId(UUID.fromString(mCursor.getString(
                mCursor.getColumnIndex("TargetRaceId"))));
        r.setLogin(mCursor.getString(
                mCursor.getColumnIndex("Login")));
        r.setTimestamp(DateTime.soapParse(mCursor.getString(
                mCursor.getColumnIndex("Timestamp"))));
        // Publish is set to false whatever the row holds.
        r.setPublish(false);
		return r;
	}
	
	// Select the Race with the given raceId
    public Race SelectRace(UUID raceId)
    {
		// The projection lists exactly the columns MapCursorToRace reads. Returns null when the id
		// is unknown.
		Race r = null;
        Cursor mCursor =
	            mDb.query(true, "Race", 
	            		new String[] {
	            		"RaceId",
	            		"CourseId",
	            		"Comments",
	            		"GoalTimeTicks",
	            		"StartTime",
	            		"StartPositionTicks",
	            		"FinishTime",
	            		"ElapsedDistanceKM",
	            		"AltitudeGainKM",
	            		"AltitudeLossKM",
	            		"TargetRaceId",
	            		"Login",
	            		"Timestamp"
	            		}, 
	            		"RaceId ='" + raceId + "'", 
	            		null, null, null, null, null);
	    if (mCursor != null) {
	    	if ( mCursor.moveToFirst() ) {
	    		r = MapCursorToRace(mCursor);
	    	}
	    	mCursor.close();
	    }
		return r;
    }
    
    /*
     * Retrieve all of the races into a Hashtable
     */
	public Hashtable<UUID, Race> SelectRaces()
    {
		// Keyed by RaceId, so each race appears once. Returns an empty table when there are no
		// races.
		Hashtable<UUID, Race> races = new Hashtable<UUID,Race>();
		Cursor cursor = mDb.rawQuery("SELECT * FROM Race", null);
        if (cursor != null)
        {
        	Race r;
        	while (cursor.moveToNext())
        	{
        		r = MapCursorToRace(cursor);
        		races.put(r.getRaceId(), r);
        	}
        	cursor.close();
        	return races;
        }
        else
        {
        	return races;
        }
    }
    
	// Builds a Course from the current row of the cursor
	public Course MapCursorToCourse(Cursor cursor)
	{
		// Needs all twelve Course columns on the cursor's current row. WaypointsVerified counts as
		// true only when the stored integer is 1.
		Course c = new Course();
		c.setCourseId(UUID.fromString(cursor.getString(cursor.getColumnIndex("CourseId"))));
		c.setName(cursor.getString(cursor.getColumnIndex("Name")));
		c.setElapsedDistance(Distance.FromKilometers(cursor.getDouble(cursor.getColumnIndex("ElapsedDistanceKM"))));
		c.setComments(cursor.getString(cursor.getColumnIndex("Comments")));
		c.setAltitudeGain(Altitude.FromKilometers(cursor.getDouble(cursor.getColumnIndex("AltitudeGainKM"))));
		c.setAltitudeLoss(Altitude.FromKilometers(cursor.getDouble(cursor.getColumnIndex("AltitudeLossKM"))));
		c.setActivityCode(cursor.getInt(cursor.getColumnIndex("ActivityCode")));
		c.setLogin(cursor.getString(cursor.getColumnIndex("Login")));
		c.setLaps(cursor.getInt(cursor.getColumnIndex("Laps")));
		c.setWaypointsVerified(cursor.getInt(cursor.getColumnIndex("WaypointsVerified"))==1);
		c.setTimestamp(DateTime.soapParse(cursor.getString(cursor.getColumnIndex("Timestamp"))));
		c.setWaypointTimestamp(DateTime.soapParse(cursor.getString(cursor.getColumnIndex("WaypointTimestamp"))));
		return c;
	}
	
	// Select the course with the given courseId
    public Course SelectCourse(UUID courseId)
    {
		// Returns the course with this id, or null.
		Cursor mCursor =
            mDb.query(true, "Course", 
            		new String[] {
            		"CourseId",
            		"Name",
            		"ElapsedDistanceKM",
            		"Comments",
            		"AltitudeGainKM",
            		"AltitudeLossKM",
            		"ActivityCode",
            		"Login",
            		"Laps",
            		"WaypointsVerified",
            		"Timestamp",
            		"WaypointTimestamp"
            		}, 
            		"CourseId='" + courseId+ "'", null, null, null, null, null);
    	Course course = null;
        if (mCursor != null) {
        	if ( mCursor.moveToFirst() ) {
        		course = MapCursorToCourse(mCursor);
        	}
        	mCursor.close();
        }
		return course;
    }
    
	// Select the course with the given name
    public Course SelectCourse(String name)
    {
		// Names are not unique in the schema, so this returns whichever matching row SQLite yields
		// first, or null when none matches. The name is passed as a bound argument.
		Cursor mCursor =
            mDb.query(
            		true, "Course", 
            		new String[] {
            		"CourseId",
            		"Name",
            		"ElapsedDistanceKM",
            		"Comments",
            		"AltitudeGainKM",
            		"AltitudeLossKM",
            		"ActivityCode",
            		"Login",
            		"Laps",
            		"WaypointsVerified",
            		"Timestamp",
            		"WaypointTimestamp"
            		}, 
            		"Name = ?", new String[]{name}, null, null, null, null);
    	Course course = null;
        if (mCursor != null) {
        	if ( mCursor.moveToFirst() ) {
        		course = MapCursorToCourse(mCursor);
        	}
        	mCursor.close();
        }
		return course;
    }
    
    
    public Hashtable<UUID, Course> SelectCourses()
    {
		// Maps every stored course through MapCursorToCourse into a table keyed by CourseId.
		Hashtable<UUID, Course> courses = new Hashtable<UUID,Course>();
		Cursor cursor = mDb.rawQuery("SELECT * FROM Course", null);
        if (cursor != null)
        {
        	Course c;
        	while (cursor.moveToNext())
        	{
        		c = MapCursorToCourse(cursor);
        		courses.put(c.getCourseId(), c);
        	}
        	cursor.close();
        	return courses;
        }
        else
        {
        	return courses;
        }
    }
        
    public Hashtable<Integer, String> SelectActivityCodes()
    {
    	// Returns null only when the cursor itself is null; an empty table gives an empty map.
    	// With duplicate ActKey rows, the one read last overwrites the earlier ones.
    	Hashtable<Integer, String> codes = null;
		Cursor cursor = mDb.rawQuery("SELECT * FROM ActivityCodes", null);
        if (cursor != null)
        {
        	codes = new Hashtable<Integer, String>();
        	while (cursor.moveToNext())
        	{
        		int key = cursor.getInt(cursor.getColumnIndex("ActKey"));
        		String value = cursor.getString(cursor.getColumnIndex("ActValue"));
        		codes.put(key, value);
        	}
        	cursor.close();
        	return codes;
        }
        else
        {
        	return codes;
        }    	
    }
	
	
	/**
	 * Update the course using the details provided. The course to be
	 * updated is specified using the courseId, and it is altered to match
	 * the other parameters
	 * 
	 * @param courseId identifier of course to update
	 * 
	 * @return true if the course was successfully updated, false otherwise
	 */
	public boolean updateCourse(UUID courseId, String name, int activityCode, String comments, DateTime timestamp) 
	{
        // Changes name, activity code, comments and the course timestamp, leaving the distances
        // and waypoint timestamp as they are. Returns true when at least one row changed.
        ContentValues args = new ContentValues();
        args.put(KEY_COURSE_NAME, name);
        args.put(KEY_COURSE_ACTIVITY_CODE, activityCode);
        args.put(KEY_COURSE_COMMENTS, comments);
        args.put(KEY_COURSE_TIMESTAMP, timestamp.toSoapDateTimeString());
        return mDb.update(COURSE_TABLE, args, "CourseId='" + courseId + "'", null) > 0;
	}
	
	/**
	 * Update the course Waypoint timestamp using the details provided. The Course to be
	 * updated is specified using the courseId, and it is altered to match
	 * the other parameters
	 * 
	 * @param courseId identifier of Course to update
	 * @param waypointTimestamp timestamp of latest change to waypoints for downloading
	 * 
	 * @return true if the course was successfully updated, false otherwise
	 */
	public boolean updateCourse(UUID courseId, DateTime waypointTimestamp) 
	{
        // Changes only WaypointTimestamp. Returns false when no course has that id.
        ContentValues args = new ContentValues();
        args.put(KEY_COURSE_WAYPOINTTIMESTAMP, waypointTimestamp.toSoapDateTimeString());
        return mDb.update(COURSE_TABLE, args, "CourseId='" + courseId + "'", null) > 0;
	}
	
	public String selectActivityValue(Integer activityCode)
    {
    	// Returns "" when the code is unknown. The key is compared with a quoted literal, and
    	// SQLite's integer affinity on ActKey converts that text to a number before comparing.
    	Cursor c = mDb.query("ActivityCodes", new String[]{"ActValue"}, "ActKey='" + activityCode + "'", 
    			null, null, null, null);
    	String result = "";
		if (c.moveToFirst())
		{
    		result = c.getString(0);
		}
        c.close();
        return result;
    }

    public Integer selectActivityCode(String activityValue)
    {
    	// Returns 0 when no name matches. A null value becomes the text "null" through
    	// String.valueOf.
    	Cursor c = mDb.query("ActivityCodes", new String[]{"ActKey"}, "ActValue = ?", 
    			new String[]{String.valueOf(activityValue)}, null, null, null);
    	int result = 0;
		if (c.moveToFirst())
		{
    		result = c.getInt(0);
		}
        c.close();
        return result;
    }

	/**
	 * Update the system timestamp of the Synchronization table
	 * @param timestamp - Timestamp stored in SOAP format
	 * @return number of rows that were updated
	 */
    public long UpdateSystemTimestamp(DateTime timestamp)
    {
        // Updates every row, since the WHERE clause is null. Returns the count changed, which is 0
        // when insertSynchronization has never run.
        ContentValues args = new ContentValues();
        args.put("SystemTimestamp", timestamp.toSoapDateTimeString());
        return mDb.update("Synchronization", args, null, null);
    }
    
    public long UpdateUserTimestamp(DateTime timestamp)
    {
        // Like UpdateSystemTimestamp, but for the user timestamp.
        ContentValues args = new ContentValues();
        args.put("UserTimestamp", timestamp.toSoapDateTimeString());
        return mDb.update("Synchronization", args, null, null);
    }
    
    public DateTime userTimestamp()
    {
    	// Reads the first row's user timestamp, or returns DateTime.MinValue when the table is
    	// empty.
    	Cursor c = mDb.query("Synchronization", new String[]{"UserTimestamp"}, null, 
    			null, null, null, null);
    	DateTime result=DateTime.MinValue;
    	if (c.moveToFirst())
    	{
    		result = DateTime.soapParse(c.getString(c.getColumnIndex("UserTimestamp")));
    	}
    	c.close();
    	return result;
    }
    
    
    /**
     * Exposes the raw handle, for example for transactions; it is null before open().
     */
    public SQLiteDatabase getDb() {
        return mDb;
    }

       
    
    public long InsertPosition(Position p, DateTime t, Race r)
    {
    	// The DateTime argument rules out the String overload, so the call goes to the
    	// ContentValues overload below. If any argument is null, -1 is returned and the call is
    	// logged.
    	long l = -1;
    	if (p!=null && t!= null && r!=null)
    	{
    		l= InsertPosition(p.getLongitude(), p.getLatitude(), t, r.getRaceId().toString());
    	}
    	else
    	{
        	Logging.getLogErrors(context).LogCrash("InsertPosition called with null parameters");
    	}
    	return l;
    }
    
    public void  InsertPosition(String longitude, String latitude, String timestamp, String raceId)
    {
        // Positional VALUES binds to the table's declared column order: latitude, longitude,
        // ticks, race. execSQL throws SQLException when the insert fails, for example on a
        // duplicate (race, tick) pair.
        mDb.execSQL("INSERT INTO Position VALUES (?,?,?,?)",
        		new Object[]{latitude, longitude, timestamp, raceId});
    }
    
    public long InsertPosition(
            double longitude, 
            double latitude, 
            DateTime timestamp,
            String raceId)
     {
    	// Stores one fix. insert returns -1 on a rejected row, such as a second fix at the same
    	// tick for the same race; that case is logged and the -1 is returned.
    	ContentValues initialValues = new ContentValues();
    	long result = 0;
         initialValues.put("Longitude", longitude);
         initialValues.put("Latitude", latitude);
         initialValues.put("TimestampTicks", timestamp.getTicks());
         initialValues.put("RaceID", raceId);
         result = mDb.insert("Position", null, initialValues);
         if (result < 0)
         {
         	Logging.getLogErrors(context).LogCrash("InsertPosition");
         }
         return result;
     }
    
    
    public long insertUser(User u)
    {
    	// Returns -1 for a null user and for a row SQLite rejects, such as an existing Login;
    	// otherwise it returns the new rowid.
    	long result = 0;
    	
    	if (u ==null)
    	{
    		result = -1;
    		Logging.getLogErrors(context).LogCrash("insertUser called with null parameter");
    	}
    	else
    	{
    		ContentValues initialValues = new ContentValues();
    		initialValues.put("Login", u.getLogin());
    		// Passing null as the stored value makes hashPassword draw a fresh random salt, so the
    		// same password hashes differently for each user.
    		initialValues.put("Password", hashPassword(u.getPassword(), null));
    		initialValues.put("FirstName", u.getFirstName());
    		initialValues.put("LastName", u.getLastName());
    		initialValues.put("Street", u.getStreet());
    		initialValues.put("City", u.getCity());
    		initialValues.put("State", u.getState());
    		initialValues.put("Country", u.getCountry());
    		initialValues.put("email", u.getEmail());
    		initialValues.put("PhoneNumber", u.getPhoneNumber());
    		initialValues.put("ExpirationDate", u.getExpirationDate().toSoapDateTimeString());
    		initialValues.put("Sex", u.getGender());
    		initialValues.put("BirthDate", u.getBirthDate().toSoapDateTimeString());
    		initialValues.put("RacingCategory", u.getRacingCategoryKey());
    		initialValues.put("IsActive", u.IsActive());
    		result = mDb.insert("Users", null, initialValues);

    		if (result < 0)
    		{
    			Logging.getLogErrors(context).LogCrash("Insert Users"); 
    		}
    	}
		return result;
    }
    
    // Returns true if the database has been initialized, false otherwise
    public Boolean databaseInitialized()
    {
		Boolean b;
        // Treats the database as initialized once the Users table holds at least one row. A null
        // cursor counts as not initialized.
        Cursor cursor = mDb.query("Users", null, null, null, null, null, null);
        if (cursor == null)
        {
        	b = false;
        }
        else
        {
        	int count = cursor.getCount();
        	cursor.close();
        	if (count >0)
        	{
        		b = true;
        	}
        	else{
        		b = false;
        	}
        }
        return b;
    }
    

    public User selectUser(String login)
    {
    	User u = null;
        // Login is the primary key, so the loop sees at most one row. It returns null for an
        // unknown login.
        Cursor cursor = mDb.query("Users",
        		new String[]{
        			"Login", 
        			"Password", 
        			"FirstName", 
        			"LastName", 
        			"Street", 
        			"City", 
        			"State", 
        			"Country", 
        			"email", 
        			"PhoneNumber", 
        			"ExpirationDate",
        			"Sex", 
        			"BirthDate", 
        			"RacingCategory", 
        			"IsActive"
        			}, 
        		"Login = ?", 
        		new String[]{login}, null, null, null);
        if (cursor != null)
        {
        	while (cursor.moveToNext())
        	{
                u = new User();
                u.setLogin(
                	cursor.getString(cursor.getColumnIndex("Login")));
                // Trimmed so that padding around the stored value does not affect the string
                // comparison in SignIn.
                u.setPassword(
                	cursor.getString(
                	cursor.getColumnIndex("Password")).trim());
                u.setFirstName(
                	cursor.getString(
                	cursor.getColumnIndex("FirstName")));
                u.setLastName(  
                	cursor.getString(
                	cursor.getColumnIndex("LastName")));
                u.setStreet(  
                	cursor.getString(
                	cursor.getColumnIndex("Street")));
                u.setCity(  
                	cursor.getString(
                	cursor.getColumnIndex("City")));
                u.setState(  
                	cursor.getString(
                	cursor.getColumnIndex("State")));
                u.setCountry(  
                	cursor.getString(
                	cursor.getColumnIndex("Country")));
                u.setEmail(  
                	cursor.getString(
                	cursor.getColumnIndex("email")));
                u.setPhoneNumber(  
                	cursor.getString(
                	cursor.getColumnIndex("PhoneNumber")));
                u.setExpirationDate(DateTime.soapParse(  
                	cursor.getString(
                	cursor.getColumnIndex("ExpirationDate"))));
                // A user counts as male only when Sex is exactly "M"; any other value, including
                // "m", gives false.
                u.setIsMale(
                		cursor.getString(
                				cursor.getColumnIndex("Sex")).equals("M"));
                u.setBirthDate(DateTime.soapParse(  
                	cursor.getString(
                	cursor.getColumnIndex("BirthDate"))));
                u.setRacingCategoryKey(  
                	cursor.getInt(
                	cursor.getColumnIndex("RacingCategory")));
                u.setIsActive(
                	cursor.getInt(
                	cursor.getColumnIndex("IsActive")) == 1);
            }
    		cursor.close();
        	return u;
        }
        else
        {
        	return u;
        }
    }
    
    /**
     * Prefix that marks a stored password as hashed. SignIn checks for it to choose between
     * comparing hashes and comparing plain text.
     */
    private static final String PASSWORD_HASH = "pbkdf2:";

    // The password is stored as "pbkdf2:" salt ":" key (PBKDF2 with HMAC-SHA1, Base64), never as
    // typed. stored gives the salt to hash with; null takes a new random one.
    private static String hashPassword(String password, String stored)
    {
    	try
    	{
    		// A new 16-byte salt comes from SecureRandom. When verifying, the salt is instead
    		// taken from the stored value.
    		byte[] salt = new byte[16];
    		if (stored == null)
    			new java.security.SecureRandom().nextBytes(salt);
    		else
    			salt = android.util.Base64.decode(stored.substring(PASSWORD_HASH.length()).split(":")[0], android.util.Base64.NO_WRAP);
    		// 10,000 iterations and a 256-bit derived key. Changing either value would make every
    		// stored hash fail to match.
    		byte[] key = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
    				new javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
    		// 16 salt bytes encode to 24 Base64 characters and 32 key bytes to 44, so a stored
    		// value is "pbkdf2:" followed by 24 characters, ':' and 44 characters.
    		return PASSWORD_HASH + android.util.Base64.encodeToString(salt, android.util.Base64.NO_WRAP)
    				+ ":" + android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP);
    	}
    	catch (java.security.GeneralSecurityException e)
    	{
    		// A missing algorithm is wrapped in an unchecked exception, so callers need no throws
    		// clause.
    		throw new IllegalStateException(e);
    	}
    }

    // A user stored before passwords were hashed still holds the typed password, compared as is.
    public User SignIn(String login, String password)
    {
    	// For a hashed entry, the typed password is hashed with the stored salt and the whole
    	// strings are compared. An unknown login or a mismatch returns null.
    	User u = selectUser(login);
    	if ((u == null) || !(u.getPassword().startsWith(PASSWORD_HASH)
    			? hashPassword(password, u.getPassword()) : password).equals(u.getPassword()))
    	{
    		u =null;
    	}
    	return u;
    }
    
    public long insertRace(Race r)
    {
    	// Returns -1 for a null race or a rejected row, such as an existing RaceId, and the new
    	// rowid otherwise.
    	long result = 0;
    	if (r==null)
    	{
        	Logging.getLogErrors(context).LogCrash("insertRace called with null parameter");
    		result = -1;
    	}
    	else
    	{
	    	ContentValues initialValues = new ContentValues();
	    	initialValues.put("ElapsedTimeTicks", r.getElapsedTime().Ticks);
	    	// SQLite column names are case-insensitive, so "CourseID" fills the CourseId column.
	    	initialValues.put("CourseID", r.getCourseId().toString());
	        initialValues.put("RaceId", r.getRaceId().toString());
	        initialValues.put("Comments", r.getComments());
	        initialValues.put("GoalTimeTicks", r.getGoalTime().Ticks);
	        initialValues.put("StartTime", r.getStartTime().toSoapDateTimeString());
	        initialValues.put("FinishTime", r.getFinishTime().toSoapDateTimeString());
	        initialValues.put("ElapsedDistanceKM", r.getElapsedDistance().ToKilometers().getValue());
	        initialValues.put("AltitudeGainKM", r.getAltitudeGain().ToKilometers().getValue());
	        initialValues.put("AltitudeLossKM", r.getAltitudeLoss().ToKilometers().getValue());
	        initialValues.put("TargetRaceId", r.getTargetRaceId().toString());
	        initialValues.put("Publish", r.getPublish());
	        initialValues.put("Login", r.getLogin());
	        initialValues.put("Timestamp", r.getTimestamp().toSoapDateTimeString());
	        initialValues.put("StartPositionTicks", r.getStartPositionTicks());
	        result= mDb.insert("Race", null, initialValues);
	        
	        if (result < 0)
	        {
	        	Logging.getLogErrors(context).LogCrash("InsertRace");
	        }
    	}
    	return result;
    }
    
    public long RecordAction(ActionType a, UUID g)
    {
    	// Appends a pending sync action by its ordinal. Returns the rowid that GetActions later
    	// reports for it.
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("ActionCode", a.ordinal());
    	initialValues.put("Id", g.toString());
    	return mDb.insert("SyncAction", null, initialValues);
    }
    
    public void updateRace(UUID raceId, String comments)
    {
        // Changes only the comments of the race with this id; it does nothing when no race
        // matches.
        ContentValues args = new ContentValues();
        args.put("Comments", comments);
        mDb.update("Race", args, "RaceId='" + raceId + "'", null);
    }

    public List<ActionRecord> GetActions()
    {
		// Returns every queued action with its rowid, so each one can be removed with deleteAction
		// once it has been handled. A stored ordinal outside ActionType.values() throws.
		List<ActionRecord> al = new ArrayList<ActionRecord>();
		String[] columns = {"Id", "ROWID", "ActionCode"};
        Cursor cursor = mDb.query(true, "SyncAction", 
        		columns, 
        		null, null, null, null, null, null);
        if (cursor != null)
        {
        	int actionCode;
        	ActionType at;
        	UUID id;
        	long rowId;
        	ActionRecord ar;
        	while (cursor.moveToNext())
        	{
        		actionCode =cursor.getInt(cursor.getColumnIndex("ActionCode"));
        		at = ActionType.values()[actionCode];
        		id  = UUID.fromString(cursor.getString(cursor.getColumnIndex("Id")));
        		rowId = cursor.getLong(
        				cursor.getColumnIndex("rowid"));
        		ar =new ActionRecord(at, id, rowId);
        		al.add(ar);
        	}
        	cursor.close();
        	return al;
        }
        else
        {
        	return al;
        }
    }
    
    
    /*
     * Deletes any timestamped positions for which there is no matching race and 
     * Deletes all waypoints for courses which are no longer present
     */
    public void deleteUnfinishedCourses()
    {
    	try
    	{
    		// Removes positions whose race no longer exists, then waypoints whose course no longer
    		// exists, for example after deleteCourse. SQL errors are logged.
    		String command = "DELETE FROM Position where RaceID NOT IN (select RaceID from Race)";
    		mDb.execSQL(command);
    		command = "DELETE FROM Waypoint where CourseID NOT IN (select CourseID from Course)";
    		mDb.execSQL(command);
    	}catch(SQLException ex)
    	{
    		Logging.getLogErrors(context).LogCrash(ex);
    	}
    }
    
    public int deleteAction(long rowId)
    {
    	int rowCount=0;
    	
    	try
    	{
    		// Removes one queued action by rowid and returns 1 when it existed. An SQL error is
    		// logged and 0 is returned.
    		rowCount= mDb.delete("SyncAction", "ROWID=" + rowId, null);
    	}catch(SQLException ex)
    	{
    		Logging.getLogErrors(context).LogCrash(ex);
    	}
    	return rowCount;
    }
    
    /*
     * Returns the position that lies the given distance along the course from its first waypoint
     */
    public Position MoveStartPosition(UUID courseId, Distance increment)
		throws InvalidOperationException
	{
        // Walks the course waypoints in time order, summing segment distances until the running
        // total reaches increment. The result lies on that segment, increment minus the distance
        // before it past the segment's start.
        Position prev = Position.Empty;
        Position next = Position.Empty;
		Distance d = Distance.Empty;
        Cursor cursor = mDb.query(true, "Waypoint", new String[]
        		{"Longitude",
        		 "Latitude"}, 
        		"CourseId='" + courseId + "'", null, null, 
        		null, "TimestampTicks ASC", null);
        if (cursor != null)
        {
	        while(cursor.moveToNext())
	        {
	        	next = new Position(new Latitude(
	        			cursor.getDouble(
	        					cursor.getColumnIndex("Latitude"))),
	        					new Longitude(
	        			cursor.getDouble(
	        					cursor.getColumnIndex("Longitude"))));
	        	// The comparison is by reference, so only the initial Empty instance marks the
	        	// first waypoint. That first waypoint just becomes prev.
	        	if (prev != Position.Empty)
	        	{
	        		Distance nextDistance = d.Add(prev.DistanceTo(next, true));
	        		if (nextDistance.IsGreaterThanOrEqualTo(increment))
	        		{
	        			cursor.close();
	        			// Example: segments of 0.3 km and 0.5 km with increment 0.6 km. After the
	        			// first segment d = 0.3, the second segment reaches 0.8 ≥ 0.6, so the
	        			// result is 0.3 km past the second waypoint toward the third.
	        			return prev.TranslateTo(prev.bearingTo(next), increment.Subtract(d));
	        		}
	        		else
	        		{
	        			d = nextDistance;
	        		}
	        	}
        		prev = next;
	        }
	        cursor.close();
	        // Thrown when the whole course is shorter than increment, or when it has fewer than
	        // two waypoints. A null cursor returns null instead.
	        throw new InvalidOperationException("The course is too short to race");
        }
        else
        {
        	return null;
        }
	}
    
    public CheckpointResult Find(Race race, double latitude, 
    		double longitude, 
    		DateTime low, 
    		DateTime high, 
    		DateTime max, 
    		Distance distToQuit)
    {
    	// Finds when the race track passed position (latitude, longitude). It scans fixes from low
    	// up to max in time order and interpolates each consecutive pair. The named action opened
    	// here is left exactly once: in finally when race is non-null, and in the else branch
    	// otherwise.
    	UemAction action = ElnetecUEM.enterAction("Find Checkpoint");
    	double startMillis = System.currentTimeMillis();
    	CheckpointResult result = new CheckpointResult();
        // With no match the result keeps checkpoint DateTime.MinValue and start window low. On a
        // match the start window becomes the time of the fix just before the checkpoint.
        result.setCheckPoint(DateTime.MinValue);
        result.setStartWindow(low);
        InterpolatePosition ip;
        if (race != null)
        {
	        Position p = new Position(new Latitude(latitude), 
	        		new Longitude(longitude));
	        Cursor cursor = null;
	        try
	        {
		        cursor = mDb.query("Position", 
		           	new String[]
		           	{"Latitude", 
		           		"Longitude", 
		           		"TimestampTicks"}, 
		        		"RaceID = ? AND TimestampTicks BETWEEN ? and ?",
		        		new String[]{race.getRaceId().toString(), 
		        				new StringBuilder().append(low.getTicks()).toString(), 
		        				new StringBuilder().append(max.getTicks()).toString()}, 
		        				null, null, "TimestampTicks ASC");
		        if (cursor == null)
		        {
		        	return null;
		        }
		        Position prevPosition = Position.Empty;
		        DateTime prevTime = DateTime.MinValue;
		        Position curPositon = Position.Empty;
		        DateTime curTime = DateTime.MinValue;
	        	Distance distancePastTimeWindow = Distance.Empty;
		        ip = new InterpolatePosition();
		        while(cursor.moveToNext())
		        {
		        	if (prevPosition == Position.Empty)
		        	{
		        		prevTime = DateTime.fromTicks(
		        				cursor.getLong(cursor.getColumnIndex("TimestampTicks")));
		            	prevPosition = new Position(
		            			new Latitude(
		            					cursor.getDouble(
		            							cursor.getColumnIndex("Latitude"))), 
		            			new Longitude(
		            					cursor.getDouble(
		            							cursor.getColumnIndex("Longitude"))));
		            }
		        	else
		        	{
		        		curTime = DateTime.fromTicks(
		        				cursor.getLong(cursor.getColumnIndex("TimestampTicks")));
		        		curPositon = new Position(new Latitude(
		        				cursor.getDouble(
		        						cursor.getColumnIndex("Latitude"))), 
		        				new Longitude(
		        						cursor.getDouble(
		        								cursor.getColumnIndex("Longitude"))));
		        		// Fixes later than high still count, but the distance travelled past high
		        		// is summed. Once it exceeds distToQuit the search stops and returns the
		        		// unmatched result, without interpolating that segment.
		        		if (curTime.getTicks() > high.getTicks())
		        		{
		        			distancePastTimeWindow = distancePastTimeWindow.Add(curPositon.DistanceTo(prevPosition));
		        			if (distancePastTimeWindow.IsGreaterThan(distToQuit))
		        			{
					        	cursor.close();
								return result;
		        			}
		        		}
		        		// InterpolatePosition reports MinValue when the target is not matched
		        		// between these two fixes. Any other value is taken as the checkpoint
		        		// time.
		        		result.setCheckPoint(ip.Interpolate(prevPosition, curPositon, p, prevTime, curTime));
		        		if (result.getCheckPoint() != DateTime.MinValue)
		        		{
		        			result.setStartWindow(prevTime);
		        			cursor.close();
		        			return result;
		        		}
		            	prevPosition = curPositon;
		            	prevTime = curTime;
		        	}
		        }
		        cursor.close();
	        }
	        catch (Exception ex)
	        {
	        	Logging.getLogErrors(context).LogCrash(ex);
	        	if (cursor != null)
	        	{
	        		cursor.close();
	        	}
	        	return result;
	        }
	        finally
	        {
	        	action.leaveAction();
	        }
	        // Reached only when the scan ends without a match, because the earlier returns leave
	        // before this point. With tuning enabled, the elapsed search time is spoken.
	        double sec = (System.currentTimeMillis()-startMillis)/1000.0;
	        if (Globals.getInstance(context.getApplicationContext()).getTuning())
	        {
	        	TextToSpeech.getInstance(context).Say("Found checkpoint in ");
	        	TextToSpeech.getInstance(context).Say(TimeSpan.FromSeconds(sec));
	        }
        }
        else
        {
        	action.leaveAction();
        }
        return result;
    }
        
	private List<Waypoint> GenerateWaypoints(Distance prevTurnElapsedDistance, Waypoint wp)
	{
		// Example: Every 100 m, For 300 m, a waypoint at 2.0 km and the previous turn at 1.75 km.
		// Reminders are made at 1.9 km and 1.8 km. The 1.7 km one is skipped because it does not
		// lie past the turn, and 400 m exceeds the limit. Each reminder carries its distance to
		// the waypoint as the last argument.
		List<Waypoint> result = new ArrayList<Waypoint>();
		Waypoint nwp;
		Distance d;
		// when the waypoint type is enabled, add the waypoint plus the configured
		// "Every"/"For" reminder waypoints ahead of it, but not before the previous turn
		Distance dEvery = Globals.getInstance(context.getApplicationContext()).getSettings().GetDistance(wp.getWaypointType() + "Every", Distance.Empty);
		Distance dFor = Globals.getInstance(context.getApplicationContext()).getSettings().GetDistance(wp.getWaypointType() + "For", Distance.Empty);
		if (!Globals.getInstance(context.getApplicationContext()).getSettings().GetString(wp.getWaypointType() + "Mode", "Off").equals("Off") || wp.getWaypointType() == WaypointType.Finish)
		{
			result.add(wp);
			if (dEvery.IsGreaterThan(Distance.Empty))
			{
				d = dEvery;
				// The extra metre keeps d equal to For inside the loop despite floating-point
				// rounding, so For = 300 m still yields the 300 m reminder.
				while (d.IsLessThanOrEqualTo(dFor.Add(Distance.FromMeters(1))))
				{
					if (wp.getElapsedDistance().Subtract(d).IsGreaterThan(prevTurnElapsedDistance))
					{
						nwp = new Waypoint(0L, Position.Empty, 
								Altitude.FromKilometers(Altitude.UnknownAltitude.ToKilometers().getValue()), Azimuth.Empty, 
								wp.getElapsedDistance().Subtract(d).ToUnitType(d.getDistanceUnit()), 
								wp.getWaypointType(),
								wp.getDescription(), d);
						result.add(nwp);
					}
					d= d.Add(dEvery);
				}
			}
		}
		return result;
	}
	

	private boolean Pruned(Waypoint last, Waypoint curr)
	{
		// Tracks one waypoint type. After sorting, reminders of that type must shrink in
		// distance-to-waypoint until the waypoint itself, which has distance 0 and resets the
		// tracker to Maximum. A reminder not closer than the last one kept, for example 300 m
		// after 200 m, is dropped.
		if (curr.getWaypointType() == last.getWaypointType())
		{
			if (curr.getDistanceToWaypoint().IsGreaterThanOrEqualTo(last.getDistanceToWaypoint()))
			{
				return true;
			}
			else if (curr.getDistanceToWaypoint().ToMeters().getValue() == 0)
			{
				last.setDistanceToWaypoint(Distance.Maximum);
			}
			else
			{
				last.setDistanceToWaypoint(curr.getDistanceToWaypoint());
			}
		}
		return false;
	}
	
	private boolean TurnPruned(Waypoint last, Waypoint curr)
	{
		// One tracker is shared by all turn types. A Start marker adopts the first turn type it
		// meets. A reminder of a different turn type while a sequence is open is dropped, and
		// reaching a turn itself (distance 0) resets the tracker to Start with Maximum distance.
		// Here an equal distance is kept, because only a strictly larger one is rejected.
		boolean result = false;
		if (last.getWaypointType() == WaypointType.Start)
		{
			last.setWaypointType(curr.getWaypointType());
		}
		else if (curr.getWaypointType() != last.getWaypointType() && !curr.getDistanceToWaypoint().isEmpty())
		{
			result = true;
		}
		else if (curr.getDistanceToWaypoint().IsGreaterThan(last.getDistanceToWaypoint()))
		{
			result = true;
		}
		else if (curr.getDistanceToWaypoint().ToMeters().getValue() == 0)
		{
			last.setDistanceToWaypoint(Distance.Maximum);
			last.setWaypointType(WaypointType.Start);
		}
		else
		{
			last.setDistanceToWaypoint(curr.getDistanceToWaypoint());
		}
		return result;
	}
	
	private List<Waypoint> PruneWaypoints(List<Waypoint> waypoints)
	{
		// The input must already be sorted, because every tracker compares against the last
		// waypoint of its kind that was kept. The trackers begin at Maximum distance, so the first
		// reminder of each kind is always accepted.
		List<Waypoint> result = new ArrayList<Waypoint>();
		Waypoint lastStartInterval = new Waypoint(Distance.Maximum, WaypointType.StartInterval);
		Waypoint lastSummit = new Waypoint(Distance.Maximum, WaypointType.Summit);
		Waypoint lastFeedZone = new Waypoint(Distance.Maximum, WaypointType.FeedZone);
		Waypoint lastTurn = new Waypoint(Distance.Maximum, WaypointType.Start);
		boolean insideInterval = false;
		
		for (Waypoint wp: waypoints)
		{
			// Once an interval start has been kept, further StartInterval entries are ignored
			// until the matching FinishInterval point itself, the one with an empty distance, ends
			// the interval.
			if (insideInterval && wp.getWaypointType() == WaypointType.StartInterval)
			{
				continue;
			}
			if (wp.getWaypointType() == WaypointType.FinishInterval && wp.getDistanceToWaypoint().equals(Distance.Empty))
			{
				insideInterval = false;
			}

			// The && chain short-circuits, so the trackers after the first one that prunes are
			// neither consulted nor updated for this waypoint.
			if (!Pruned(lastStartInterval, wp) && !Pruned(lastSummit, wp) &&
					!Pruned(lastFeedZone, wp) && !(wp.IsTurn() && TurnPruned(lastTurn, wp)))
			{
				result.add(wp);
				if (wp.getWaypointType() == WaypointType.StartInterval && wp.getDistanceToWaypoint().equals(Distance.Empty))
				{
					insideInterval = true;
				}
			}
		}
		return result;
	}
	
	private List<Waypoint> InsertDefaultWaypoints(List<Waypoint> waypoints)
	{
		// prev follows the input list, not the waypoints inserted here, so an inserted default
		// never counts as the previous point.
		List<Waypoint> results = new ArrayList<Waypoint> ();
		Waypoint prev = null;
		for (Waypoint wp: waypoints)
		{
			if (prev == null)
			{
				prev = wp;
				results.add(wp);
				continue;
			}
			if (wp.getDistanceToWaypoint().isEmpty() && wp.IsTurn() && prev.getDistanceToWaypoint().isEmpty())
			{
				// if turn with no distances and previous point has no distance to waypoint, then create a default
				// about half way from the previous point, rounded up to 10 meters
				Distance d = Distance.FromMeters(10*Math.ceil(wp.getElapsedDistance().Subtract(prev.getElapsedDistance()).ToMeters().getValue()/20));
				Waypoint nwp = new Waypoint(0L, Position.Empty, 
						Altitude.FromKilometers(Altitude.UnknownAltitude.ToKilometers().getValue()), Azimuth.Empty, 
						wp.getElapsedDistance().Subtract(d).ToUnitType(d.getDistanceUnit()), 
						wp.getWaypointType(),
						wp.getDescription(), d);
				results.add(nwp);
			}
			prev = wp;
			results.add(wp);
		}
		
		return results;
	}
	
	public List<Waypoint> GenerateWaypoints(UUID courseId)
	{
		// Returns null only for a null courseId. Otherwise the pipeline runs in order: expand each
		// non-Continue waypoint into reminders, sort, prune, add default turn reminders, then fill
		// in positions and times with CreateWaypointFromFinish, which needs the list sorted by
		// elapsed distance.
		List<Waypoint> result = null;
		if (courseId != null)
		{
			List<Waypoint> waypoints=relevantWaypoints(courseId, WaypointType.Continue.ordinal());
			List<Waypoint> additional = new ArrayList<Waypoint>();
			if (waypoints != null)
			{
				Distance prevTurnElapsedDistance = Distance.Empty;
				for (Waypoint wp: waypoints)
				{
					additional.addAll(GenerateWaypoints(prevTurnElapsedDistance, wp));
					if (wp.IsTurn())
					{
						// Only turns move this bound, so reminders for any waypoint stop at the
						// most recent turn before it.
						prevTurnElapsedDistance = wp.getElapsedDistance();
					}
				}
				// Uses the natural ordering of Waypoint. The pruning that follows depends on this
				// order.
				Collections.sort(additional);
				result = new ArrayList<Waypoint>(PruneWaypoints(additional));
				result = InsertDefaultWaypoints(result);
				CreateWaypointFromFinish(courseId, result);
				return result;
			}
		}
		return result;
	}

	public void deleteNonEssentialWaypoints(UUID courseId)
	{
		// The deletes run inside one transaction, so either all of the thinning is committed or,
		// if the cursor is null, nothing is. Rows come back without an ORDER BY, so "previous"
		// means the last row kept in cursor order.
		mDb.beginTransaction();
		Cursor cursor = mDb.query(true, "Waypoint",
        		new String[]{"TimestampTicks",
        			"Heading",
        			"ElapsedDistanceKM",
        			"WaypointType"}, 
        			"CourseId = ?", new String[]{courseId.toString()}, 
        			null, null, null, null);
		if (cursor!= null)
		{
        	int tsIndex = cursor.getColumnIndex("TimestampTicks");
        	int hIndex = cursor.getColumnIndex("Heading");
        	int edIndex = cursor.getColumnIndex("ElapsedDistanceKM");
        	int wtIndex = cursor.getColumnIndex("WaypointType");
        	
        	Azimuth prevAddedHeading = Azimuth.Empty;
        	double prevAddedElapsedDistance=0;
        	Azimuth currHeading=Azimuth.Empty;
        	double currElapsedDistance;
        	double deltaHeading;
        	double deltaDist;
        	WaypointType currWaypointType;
        	while(cursor.moveToNext()){
        		currHeading = new Azimuth(cursor.getDouble(hIndex));
        		currElapsedDistance = cursor.getDouble(edIndex);
        		currWaypointType = WaypointType.values()[cursor.getInt(wtIndex)];
        		// The first row only becomes the reference point. The check is by reference
        		// against the Empty instance, so it holds only until a real heading has been
        		// stored.
        		if (prevAddedHeading == Azimuth.Empty)
        		{
            		prevAddedHeading = currHeading;
            		prevAddedElapsedDistance = currElapsedDistance;
            		continue;
        		}
        		deltaHeading = Utilities.Difference(prevAddedHeading, currHeading).DecimalDegrees;
        		deltaDist = currElapsedDistance-prevAddedElapsedDistance;
        		
        		// keep waypoints that are not plain Continue points, that lie at least 0.25 km past the
        		// last kept one, or where the heading changed by more than 6 degrees
        		if (currWaypointType != WaypointType.Continue || deltaDist >= 0.25 || deltaHeading > 6 )
        		{
            		prevAddedHeading = currHeading;
            		prevAddedElapsedDistance = currElapsedDistance;
        		}
        		else
        		{
        			// Example: with the last kept row at 1.00 km heading 90°, a Continue row at
        			// 1.10 km heading 93° is deleted, because 0.10 km is less than 0.25 km and 3°
        			// is at most 6°. A row at 1.30 km is kept and becomes the new reference.
        			deleteWaypoint(courseId, cursor.getLong(tsIndex));
        		}
        	}
        	cursor.close();
    		// Without this call, endTransaction rolls back every delete made above.
    		mDb.setTransactionSuccessful();
		}
		mDb.endTransaction();

	}
}
