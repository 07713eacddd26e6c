/*
 * Wraps a DatabaseAdapter as the application's data layer. openDataLayer builds the single
 * instance, opens the adapter, fills the activity-code cache and stores the instance on the
 * application object, from which getInstance and isOpen read it back. Most methods forward
 * straight to the adapter; insert methods route the adapter's numeric result through checkResult,
 * which logs a crash for values of zero or less but does not throw. The class also copies the
 * database into a private backup folder, validates a course's waypoint list, and records sync
 * actions when races or courses are removed. openDataLayer must run before getInstance, and
 * methods that use the adapter fail after close drops it.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.database.SQLException;

import com.brivoNia.gpsTrainer.exception.InvalidOperationException;
import com.brivoNia.gpsTrainer.interfaces.DataLayerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class DataLayer {
	
	public  static final int MaxLoginLength = 32;
	/**
	 * Maximum length of a course name
	 */
	public  static final int MaxCourseNameLength = 128;
	public  static final int MaxCommentLength = 256;
	
	public static final Object syncLock = new Object();
	/**
	 * Cache of activity code to name; null until first loaded and reset to null by CreateDatabase
	 * so it is rebuilt from the new tables.
	 */
	private Hashtable<Integer,String> activityHashTable = null;
	/**
	 * Null until openDataLayer opens it and null again after close.
	 */
	private DatabaseAdapter dba = null;
	private Context context = null;
	
	/**
	 * Private so the only way to get an instance is openDataLayer, which publishes it on the
	 * application.
	 */
	private DataLayer() {
		
	}

	public Context getApplicationContext() {
		return context;
	}

	/**
	 * Logs a crash when the adapter is missing but still returns null, so callers must cope with
	 * null.
	 */
	public DatabaseAdapter getDatabaseAdapter() {
		if (dba == null) Logging.getLogErrors(context).LogCrash("Database adapter is null");
		return dba;
	}
	/**
	 * The backup keeps the database file's own name inside the backup folder; getPath goes through
	 * the adapter, so this needs the adapter present.
	 */
	private File getDbBackupFile() {
		return new File(getBackupDir(context), new File(getPath()).getName());
	}
	public boolean backupDatabaseExists() {
		File backupFile = getDbBackupFile();
		return !(backupFile == null || !backupFile.exists());
	}
	/**
	 * A failed delete is logged as a warning only; the method does not report failure to the
	 * caller.
	 */
	public void deleteBackupDatabase() {
		if (backupDatabaseExists()) {
			if (!getDbBackupFile().delete())
				Logging.getLogErrors(context).LogWarning("Unable to delete backup database");
		}
	}
	/**
	 * The path is read before close because close drops the adapter and getPath depends on it.
	 */
	public void deleteDatabase() {
		deleteBackupDatabase();
		final String path = getPath();
		close();
		File dbFile = new File(path);
		if (dbFile.exists()) {
			if (!dbFile.delete()) Logging.getLogErrors(context).LogWarning("Unable to delete database");
		}
	}
	/**
	 * Short-circuit order matters: getInstance is reached only when getDataLayer is non-null, so
	 * its crash log is not triggered from here.
	 */
	public static boolean isOpen(DataLayerInterface applicationContext) {
		return ((applicationContext != null) && (applicationContext.getDataLayer() != null) && (getInstance(applicationContext).getDatabaseAdapter() != null));
	}
	public static boolean isOpen(Context applicationContext) {
		// Casts the application context to GpsTrainerApplication, so any other application class
		// makes this throw ClassCastException.
		return ((applicationContext != null) && (((GpsTrainerApplication) applicationContext.getApplicationContext()).getDataLayer() != null) && (getInstance(applicationContext).getDatabaseAdapter() != null));
	}

	/**
	 * Returns null after logging when openDataLayer has not yet stored an instance.
	 */
	public static DataLayer getInstance(DataLayerInterface applicationContext) {
		DataLayer result = applicationContext.getDataLayer();
		if (result == null) {
			Logging.getLogErrors(applicationContext.getContext()).LogCrash("DataLayer accessed before initialization");
		}
		return result;
	}
	public static DataLayer getInstance(Context applicationContext) {
		DataLayer result = ((GpsTrainerApplication) applicationContext.getApplicationContext()).getDataLayer();
		if (result == null) {
			Logging.getLogErrors(applicationContext).LogCrash("DataLayer accessed before initialization");
		}
		return result;
	}

	public Hashtable<Integer,String> getActivityHashTable() {
				
		// An empty table is treated like a missing one, so with no activity codes in the database
		// every call queries again.
		if ((activityHashTable == null) || (activityHashTable.isEmpty()))
			activityHashTable = dba.SelectActivityCodes();
		
		return activityHashTable;
	}

	/**
	 * The cache is filled before setDataLayer, so the instance is published already warmed; on
	 * SQLException the application's data layer is set to null, which makes isOpen report false.
	 */
	public static void openDataLayer(DataLayerInterface c) {
		try
		{
			DataLayer r = new DataLayer();
			r.context = c.getContext();
			r.dba = new DatabaseAdapter(c.getContext());
			r.dba.open();
			
			// Build cache if possible.
			r.getActivityHashTable();
			
			c.setDataLayer(r);
		}
		catch (SQLException sex){
			Logging.getLogErrors(c.getContext()).LogCrash(sex);
			c.setDataLayer(null);
		}
	}
	
	
	/**
	 * Copies the whole file in one transferTo call and closes both channels in finally even when
	 * the copy throws.
	 */
	void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;

	    try {
	        inChannel = new FileInputStream(src).getChannel();
	        outChannel = new FileOutputStream(dst).getChannel();
	    	inChannel.transferTo(0, inChannel.size(), outChannel);
	    } finally {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}
	
	/**
	 * The database is closed before copying and reopened on both the success path and the
	 * IOException path; the source path is captured before closing. Returns true only when the
	 * copy completed.
	 */
	public Boolean backupDatabase() {
		File backupDir = null;
		Boolean b = null;
		File dbFile = new File(getPath());  
		dba.close();
		// find the backup directory
		backupDir = getBackupDir(context);
		// if there is no backup directory, there's nothing to do
		if (backupDir == null) {
			b = false;
		}
		else
		{
			File f = new File(backupDir, dbFile.getName());
			try {
				// createNewFile leaves an existing backup in place; FileOutputStream then
				// truncates it, so the copy overwrites the old backup.
				f.createNewFile();
				copyFile(dbFile, f);
				dba.open();
				b = true;
			} catch (IOException e) {
				dba.open();
				Logging.getLogErrors(context).LogCrash(e);
				b = false;
			}
		}
		return b;
	}
	/**
	 * Creates the folder on demand; the mkdirs result is ignored, so a folder that cannot be
	 * created shows up later as an IOException during the copy.
	 */
	public static File getBackupDir(Context context) {
		// Backups stay in the app's own storage, which other apps cannot read.
		final File backupDir = new File(context.getFilesDir(),"backup");
		
		if (backupDir != null) backupDir.mkdirs();
		return backupDir;
	}
	/**
	 * Adapter calls return a count or row id; zero or negative is logged as a crash, but execution
	 * continues.
	 */
	private void checkResult(long rc) {
		if (rc <= 0) Logging.getLogErrors(context).LogCrash("DataLayer rc = " + rc);
	}
	/**
	 * Drops and recreates all tables, then seeds one synchronization row with DateTime.MinValue as
	 * both the system and user timestamp.
	 */
	public void CreateDatabase() {
		activityHashTable = null;
		dba.deleteTables();
		dba.createTables();
		DateTime timestamp = DateTime.MinValue;
		checkResult(dba.insertSynchronization(timestamp, timestamp));
	}

	public String selectActivityValue(Integer activityCode) {
		return dba.selectActivityValue(activityCode);
	}

	/**
	 * Loads the Continue-filtered waypoints only when the course has none yet, validates them, and
	 * stores the flag on the course; an invalid list is logged and gives false rather than an
	 * exception.
	 */
	public boolean getWaypointsVerified(Course c) {
		if (c.getWaypoints(this) == null)
		{
			c.setWaypoints(RelevantWaypoints(c.getCourseId()));
		}
		boolean validFlag = false;
		try {
			validFlag = DataLayer.Validate(c.getWaypoints(this));
		} catch (InvalidOperationException e) {
			Logging.getLogErrors(context).LogCrash(e);
		}		
		c.setWaypointsVerified(validFlag);
		return c.getWaypointsVerified();
	}
	
	public Boolean databaseInitialized() {
		if (dba != null && dba.databaseInitialized()) {
			return true;
		}
		return false;
	}
	public String getPath() {
		return dba.getPath();
	}
	
	public List<Waypoint> RelevantWaypoints(UUID courseId) {
		// Passes the enum ordinal, so reordering WaypointType changes the value the adapter
		// filters on.
		return dba.relevantWaypoints(courseId ,WaypointType.Continue.ordinal());
	}

	public List<Waypoint> GenerateWaypoints(UUID CourseId) {
		return dba.GenerateWaypoints(CourseId);
	}

	public List<Split> findSplitTimes(Race race, Distance d) {
		return dba.findSplitTimes(race,d);
	}
	/**
	 * Extract all the waypoints that are a particular type from the set of waypoints passed.
	 * @param waypoints Set of waypoints
	 * @param waypointType Type of waypoint
	 * @return List of waypoints
	 */
	public static List<Waypoint> FindWaypointType(List<Waypoint> waypoints, WaypointType waypointType)
	{
		// Keeps the input order; an empty input gives an empty list.
		List<Waypoint> results = new ArrayList<Waypoint>();
		for (Waypoint wp : waypoints)
		{
			if (wp.getWaypointType() == waypointType)
				results.add(wp);
		}
		return results;
	}	
	/**
	 * Validate a collection of waypoints
	 * @param list Collection of waypoints for validation
	 * @return true or throws exception
	 * @throws InvalidOperationException
	 */
	public static boolean Validate(List<Waypoint> list) throws InvalidOperationException
	{
		// Checks run in this order, so a one-point list reports the missing start and finish, and
		// a short course is reported before any type error.
		if (list.size() < 2) 
			throw new InvalidOperationException("A start and finish waypoint must be specified");
		
		if (list.get(list.size()-1).getElapsedDistance().IsLessThan(RunState.MinCourseDistance))
			throw new InvalidOperationException("Course is too short");
		
		// Check that a start and finish exist and are not duplicated.
		if (list.get(0).getWaypointType() != WaypointType.Start) throw new InvalidOperationException("First waypoint must be start");
		if (list.get(list.size()-1).getWaypointType() != WaypointType.Finish) throw new InvalidOperationException("Last waypoint must be finish");
		// A list that begins with Start and ends with Finish can still fail here if another Start
		// or Finish appears in between.
		if (DataLayer.FindWaypointType(list, WaypointType.Start).size() != 1) throw new InvalidOperationException("There must be only one start waypoint");
		if (DataLayer.FindWaypointType(list, WaypointType.Finish).size() != 1) throw new InvalidOperationException("There must be only one finish waypoint");
		
		List<Waypoint> startIntervalsList = DataLayer.FindWaypointType(list, WaypointType.StartInterval);
		List<Waypoint> finishIntervalsList = DataLayer.FindWaypointType(list, WaypointType.FinishInterval);
		if (startIntervalsList.size() != finishIntervalsList.size()) throw new InvalidOperationException("Must have a matching Finish Interval for each Start Interval");
		// Intervals are paired by position, i-th start with i-th finish. Example: start ticks 50
		// and finish ticks 50 throw, because equal ticks fail the strict ordering; ticks 50 and 60
		// pass.
		for (int i = 0; i < startIntervalsList.size();++i)
		{
			if (startIntervalsList.get(i).getTimestampTicks()
					>= finishIntervalsList.get(i).getTimestampTicks())
					throw new InvalidOperationException("A FinishInterval was found before a StartInterval");
		}
		return true;
	}

	public void insertSynchronization(DateTime systemTimestamp, DateTime userTimestamp) {
		checkResult(dba.insertSynchronization(systemTimestamp,userTimestamp));
	}

	public void insertActivityCode(int id, String name) {
		checkResult(dba.insertActivityCode(id, name));
	}

	public void insertRacingCategory(int categoryId, String displayName, boolean raceGender) {
		checkResult(dba.insertRacingCategory(categoryId, displayName,raceGender));
	}

	public void deleteNonEssentialWaypoints(UUID courseId) {
		dba.deleteNonEssentialWaypoints(courseId);
	}

	public void InsertWaypoint(UUID courseId, Waypoint w) {
		dba.InsertWaypoint(courseId,w);
	}

	public void updateWaypoint(UUID courseId, Waypoint w) {
		dba.updateWaypoint(courseId,w);
	}

	public void deleteCourse(UUID courseId) {
		dba.deleteCourse(courseId);
	}

	public void deleteWaypoints(UUID courseId) {
		dba.deleteWaypoints(courseId);
	}
	public void deleteWaypoint(UUID courseId, long timestampTicks) {
		dba.deleteWaypoint(courseId, timestampTicks);
	}
	public void deleteRace(UUID raceId) {
		dba.deleteRace(raceId);
	}

	/**
	 * Deletes locally, then records a DeleteRace action through RecordAction, whose result goes
	 * through checkResult.
	 */
	public void deleteRaceWithSync(UUID raceId) {
		dba.deleteRace(raceId);
		RecordAction(ActionType.DeleteRace,raceId);
	}

	public void InsertCourse(Course course) {
		dba.insertCourse(course);
	}

	public void InsertRace(Race learnRace) {
		dba.insertRace(learnRace);
	}

	public void ClearAudioCache() {
	}

	public void CreateWaypointFromFinish(UUID CourseId, List<Waypoint> waypoints) {
		dba.CreateWaypointFromFinish(CourseId,waypoints);
	}

	public void InsertPosition(Position p,DateTime dt, Race r) {
		checkResult(dba.InsertPosition(p,dt,r));
	}

	/**
	 * The three transaction methods act on the adapter's database object; callers begin, mark
	 * success, then end the transaction.
	 */
	public void beginTransaction() {
		dba.getDb().beginTransaction();
	}

	public void setTransactionSuccessful() {
		dba.getDb().setTransactionSuccessful();
	}

	public void endTransaction() {
		dba.getDb().endTransaction();
	}

	public void InsertPosition(String longitude, String latitude, String timestamp,String raceId) {
		dba.InsertPosition(longitude,latitude,timestamp,raceId);
	}
	public void InsertPosition(double longitude, double latitude, DateTime dt, String raceId) {
		checkResult(dba.InsertPosition(longitude,latitude,dt,raceId));
	}
	public CheckpointResult Find(Race race, double latitude, double longitude, DateTime start, DateTime current, DateTime end, Distance totalRange) {
		return dba.Find(race,latitude,longitude,start,current,end,totalRange);
	}
	/**
	 * Uses the current time as the end of the window and an empty total range.
	 */
	public CheckpointResult Find(Race race, double latitude, double longitude, DateTime start, DateTime current) {
		return dba.Find(race,latitude,longitude,start,current,current,Distance.Empty);
	}

	public void CacheAudioFiles(UUID CourseId) {
	}
	
	/**
	 * After this, isOpen is false and adapter-backed methods hit a null adapter until
	 * openDataLayer runs again.
	 */
	public void close() {
		if (dba != null) dba.close();
        dba = null;
	}

	public void insertUser(User u) {
		checkResult(dba.insertUser(u));
	}

	public void deleteUnfinishedCourses() {
		dba.deleteUnfinishedCourses();
	}

	public List<ActionRecord> GetActions() {
		return dba.GetActions();
	}

	public int DeleteAction(long id) {
		return dba.deleteAction(id);
	}

	public DateTime userTimestamp() {
		return dba.userTimestamp();
	}

	public Course SelectCourse(UUID CourseId) {
		return dba.SelectCourse(CourseId);
	}
	public Course SelectCourse(String courseName) {
		return dba.SelectCourse(courseName);
	}

	public Race SelectRace(UUID raceId) {
		return dba.SelectRace(raceId);
	}

	public Hashtable<UUID,Race> selectRaces() {
		return dba.SelectRaces();
	}

	public ArrayList<Race> SelectRaces(UUID courseId) {
		return dba.SelectRaces(courseId);
	}

	public Hashtable<UUID,Course> selectCourses() {
		return dba.SelectCourses();
	}

	public void DeleteCourseWithSync(UUID mCourseId) {
		dba.deleteCourse(mCourseId);
		// Records the action directly on the adapter, so its result is not passed through
		// checkResult.
		dba.RecordAction(ActionType.DeleteCourse,mCourseId);
	}
	public void DeleteCourse(UUID courseID) {
		dba.deleteCourse(courseID);
	}

	/**
	 * Get all the positions recorded for a race
	 * @return
	 */
	public ArrayList<Position> selectPositions(UUID raceId) {
		return dba.selectPositions(raceId);
	}

	public ArrayList<Waypoint> selectWaypoints(UUID courseId) {
		return dba.selectWaypoints(courseId);
	}
	public Waypoint selectWaypoint(UUID courseId, long timestampTicks) {
		return dba.selectWaypoint(courseId, timestampTicks);
	}
	public void UpdateUserTimestamp(DateTime timestamp) {
		dba.UpdateUserTimestamp(timestamp);
	}

	public void RecordAction(ActionType a, UUID g) {
		checkResult(dba.RecordAction(a,g));
	}

	/**
	 * Records DeleteDownloadRace before the local delete, then moves the course too once it has no
	 * races left and still exists.
	 */
	public void MoveRaceToServer(UUID mRaceId, UUID mCourseId) {
		if (mRaceId == null || mCourseId == null)
			Logging.getLogErrors(context).LogCrash("MoveRaceToServer passed null");
		else
		{
			RecordAction(ActionType.DeleteDownloadRace, mRaceId);
			deleteRace(mRaceId);
			List<Race> rl = SelectRaces(mCourseId);
			// MoveCourseToServer deletes the course before visiting its races, so this course
			// lookup is what stops the two methods calling each other again, provided deleteCourse
			// removes the course row.
			if (rl.size() == 0 && SelectCourse(mCourseId) != null) MoveCourseToServer(mCourseId);
		}
	}

	public void MoveCourseToServer(UUID mCourseId) {
		// A null id returns silently, unlike MoveRaceToServer, which logs a crash.
		if (mCourseId == null) return;
			RecordAction(ActionType.DeleteDownloadCourse, mCourseId);
			DeleteCourse(mCourseId);
			// Races are read after the course row is deleted, and each one goes through
			// MoveRaceToServer so it gets its own DeleteDownloadRace action.
			List<Race> rl = dba.SelectRaces(mCourseId);
			for (Race r : rl)
			{
				MoveRaceToServer(r.getRaceId(), mCourseId);
			}
	}

	public void updateCourse(UUID courseId, String courseName, int activityCode, String comments, DateTime timestamp) {
		dba.updateCourse(courseId, courseName, activityCode, comments, timestamp);
	}
	public void updateCourse(UUID courseId, DateTime syncTimestamp) {
		dba.updateCourse(courseId, syncTimestamp);
	}

	
	/**
	 * Only the names are returned, in the Hashtable's own iteration order, which is not sorted.
	 */
	public List<CharSequence> getActivities() {

		List<CharSequence> list = new ArrayList<CharSequence>();
		Hashtable<Integer, String> at = getActivityHashTable();
		list.addAll(at.values());
		return list;
	}

	public int selectActivityCode(String activity) {
		return dba.selectActivityCode(activity);
	}

	public Position MoveStartPosition(UUID CourseId, Distance distance)
			throws InvalidOperationException {
		return dba.MoveStartPosition(CourseId, distance);		
	}

	/**
	 * Tries name.date, then name.2.date up to name.99.date until the adapter finds no course with
	 * that name. Example: if both "Run.date" and "Run.2.date" exist, it returns "Run.3.date".
	 * After 99 it returns the last candidate even if that name is taken; the date is recomputed on
	 * each try.
	 */
	public String GenerateCourseName(String courseNameOriginal) {
		
		String courseName = courseNameOriginal + "." + DateTime.Now().toShortDateString();
		
		Integer i = 2;
		while (i < 100 && dba.SelectCourse(courseName) != null)
		{
			courseName = courseNameOriginal + "." + i.toString() + "." + DateTime.Now().toShortDateString();	
			++i;
		}
		return courseName;
	}

	public User selectUser(String login) {
		return dba.selectUser(login);
	}

	public User SignIn(String login, String password) {
		return dba.SignIn(login,password);
	}
}
