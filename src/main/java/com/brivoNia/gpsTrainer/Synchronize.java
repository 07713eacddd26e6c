package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.brivoNia.gpsTrainer.interfaces.ServiceUpdateUIListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * Moves data between the local database and the trainer web service: builds the local database
 * from the service (RestoreDatabase), sends the recorded SyncActions and takes the newer data
 * (synchronize), and copies the database to the backup directory (backupDatabase).
 * Progress goes to the static listener; a run ends with "Done", or for a sync with
 * "PermissionDenied" or "ServerUnavailable".
 */
public class Synchronize {

	public static final String DONE = "Done";
	public static final String PERMISSION_DENIED = "PermissionDenied";
	public static final String SERVER_UNAVAILABLE = "ServerUnavailable";

	/**
	 * Activity codes seeded on restore; the names are the sports Settings.initialize keys its
	 * per-sport settings by. "Other" is 0, the code selectActivityCode gives for an unknown name.
	 */
	private static final String[] ACTIVITIES = { "Other", "Running", "Trail Running", "Cycling",
		"Mountain Biking", "XCountry Skate", "RaceWalking", "Rowing", "XCountry Classic" };

	public static ServiceUpdateUIListener UI_UPDATE_LISTENER = null;

	public static void setUpdateListener(ServiceUpdateUIListener listener) {
		UI_UPDATE_LISTENER = listener;
	}

	/**
	 * Called back once per item, e.g. by WebService.SelectWaypoints for each waypoint it parses.
	 */
	public interface Callable<T> {
		void call(T t);
	}

	private final Context context;

	public Synchronize(Context context) {
		this.context = context;
	}

	private void updateUI(String message, int current, int max) {
		ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
		if (listener != null) listener.updateUI(message, current, max);
	}

	private DataLayer getDataLayer() {
		if (!DataLayer.isOpen(context))
			DataLayer.openDataLayer((GpsTrainerApplication) context.getApplicationContext());
		return DataLayer.getInstance(context);
	}

	/**
	 * Active and not past its expiration date, by the later of the device clock and the service's
	 * clock, so setting the device date back does not revive an expired account.
	 */
	private static boolean isPermitted(UserStatus status) {
		long now = Math.max(DateTime.Now().getTicks(), status.getSystemTimestamp().getTicks());
		return status.IsActive() && status.getExpirationDate().getTicks() > now;
	}

	/**
	 * Replaces the local database with the account held by the service: the activity codes and
	 * racing categories, the user, the downloaded courses with their waypoints and races with
	 * their positions, and the synchronization timestamps. The database is left as it was when
	 * the service does not answer; courses and races are downloaded only for an account that is
	 * active and not expired. Always ends with "Done": callers check databaseInitialized.
	 */
	public void RestoreDatabase(String login) {
		synchronized (DataLayer.syncLock) {
			try {
				WebService ws = new WebService(context);
				updateUI(context.getString(R.string.DownloadingData), 0, 1);
				User user = ws.GetUser(login);
				UserStatus status = ws.getUserStatus(login);
				if (user == null || status == null) {
					Logging.getLogErrors(context).LogWarning("Restore: no user or status from service for " + login);
					updateUI(SERVER_UNAVAILABLE, 0, 1);
				} else {
					DataLayer dl = getDataLayer();
					dl.CreateDatabase();
					for (int i = 0; i < ACTIVITIES.length; i++)
						dl.insertActivityCode(i, ACTIVITIES[i]);
					dl.insertRacingCategory(0, "Open", true);
					dl.insertRacingCategory(0, "Open", false);
					dl.insertUser(user);
					if (isPermitted(status))
						download(ws, dl, login);
					else
						updateUI(PERMISSION_DENIED, 0, 1);
					storeTimestamps(dl, status);
				}
			} catch (Exception e) {
				Logging.getLogErrors(context).LogCrash(e);
			}
			updateUI(DONE, 1, 1);
		}
	}

	/**
	 * Copies the database file to the backup directory in the app's own storage, where
	 * OpenDatabaseFileTask and ImportDatabaseFileTask read it back.
	 */
	public void backupDatabase() {
		synchronized (DataLayer.syncLock) {
			if (!getDataLayer().backupDatabase())
				Logging.getLogErrors(context).LogWarning("Database backup failed");
		}
	}

	/**
	 * Sends the recorded actions to the service, deleting each one done, then takes the courses
	 * and races downloaded for the user that are not here yet. Nothing is sent for an
	 * account the service reports inactive or expired ("PermissionDenied"), nor when the service
	 * does not answer ("ServerUnavailable"); actions not done stay recorded for the next sync.
	 */
	public void synchronize(String login, boolean sayComplete) {
		synchronized (DataLayer.syncLock) {
			String result;
			try {
				result = synchronizeAll(login);
			} catch (Exception e) {
				Logging.getLogErrors(context).LogCrash(e);
				result = SERVER_UNAVAILABLE;
			}
			if (result.equals(DONE)) {
				updateUI(context.getString(R.string.SynchronizationComplete), 1, 1);
				if (sayComplete)
					TextToSpeech.getInstance(context).Say(R.string.SynchronizationComplete);
			}
			updateUI(result, 1, 1);
		}
	}

	private String synchronizeAll(String login) {
		WebService ws = new WebService(context);
		DataLayer dl = getDataLayer();
		String uploading = context.getString(R.string.UploadingData);
		updateUI(uploading, 0, 1);
		UserStatus status = ws.getUserStatus(login);
		if (status == null) return SERVER_UNAVAILABLE;
		if (!isPermitted(status)) return PERMISSION_DENIED;

		List<ActionRecord> actions = dl.GetActions();
		// Replayed in the order recorded (rowid), e.g. a DeleteCourse before its InsertCourse.
		Collections.sort(actions, new Comparator<ActionRecord>() {
			@Override
			public int compare(ActionRecord a, ActionRecord b) {
				return a.getRowId() < b.getRowId() ? -1 : (a.getRowId() == b.getRowId() ? 0 : 1);
			}
		});
		for (int i = 0; i < actions.size(); i++) {
			updateUI(uploading, i, actions.size());
			if (!send(ws, dl, login, actions.get(i))) return SERVER_UNAVAILABLE;
			dl.DeleteAction(actions.get(i).getRowId());
		}

		download(ws, dl, login);
		status = ws.getUserStatus(login);
		if (status == null) return SERVER_UNAVAILABLE;
		storeTimestamps(dl, status);
		return DONE;
	}

	/**
	 * Sends one action. Returns true when it is done: the course or race sent can be read back
	 * from the service, or the service still answers after the call; an item no longer here has
	 * nothing to send.
	 */
	private boolean send(WebService ws, DataLayer dl, String login, ActionRecord action) {
		UUID id = action.getUuid();
		Course course;
		Race race;
		switch (action.getActionCode()) {
		case InsertCourse:
			course = dl.SelectCourse(id);
			if (course == null) return true;
			ws.insertCourseOnServer(course);
			ws.EnableCourseDownload(id, login);
			return ws.selectCourse(id.toString()) != null;
		case ModifyCourse:
			course = dl.SelectCourse(id);
			if (course == null) return true;
			ws.UpdateCourse(course);
			return ws.selectCourse(id.toString()) != null;
		case InsertRace:
			race = dl.SelectRace(id);
			if (race == null) return true;
			ws.insertRace(race);
			ws.EnableRaceDownload(id.toString(), login);
			return ws.selectRace(id.toString()) != null;
		case ModifyRace:
			race = dl.SelectRace(id);
			if (race == null) return true;
			ws.UpdateRace(race);
			return ws.selectRace(id.toString()) != null;
		case DeleteCourse:
			ws.DeleteCourse(id, login);
			break;
		case DeleteRace:
			ws.DeleteRace(id, login);
			break;
		case DeleteDownloadCourse:
			ws.InhibitCourseDownload(id.toString(), login);
			break;
		case DeleteDownloadRace:
			ws.InhibitRaceDownload(id.toString(), login);
			break;
		case InsertDownloadCourse:
			ws.EnableCourseDownload(id, login);
			break;
		case InsertDownloadRace:
			ws.EnableRaceDownload(id.toString(), login);
			break;
		}
		return ws.getUserStatus(login) != null;
	}

	/**
	 * Takes the courses and races downloaded for the user that are not here yet. A race whose
	 * course is not here brings its course along. Items already here are kept as they are: the
	 * service has no call that takes waypoints or positions, so its copy may lack the track.
	 */
	private void download(WebService ws, DataLayer dl, String login) {
		String downloading = context.getString(R.string.DownloadingData);
		updateUI(downloading, 0, 1);
		Hashtable<UUID, Course> courses = ws.selectDownloadedCourses(login);
		Hashtable<UUID, Race> races = ws.selectDownloadedRaces(login);
		Hashtable<UUID, Course> localCourses = dl.selectCourses();
		Hashtable<UUID, Race> localRaces = dl.selectRaces();
		int count = courses.size() + races.size();
		int i = 0;
		for (Course c : courses.values()) {
			updateUI(context.getString(R.string.DownloadingCourse, c.getName()), i++, count);
			if (!localCourses.containsKey(c.getCourseId()) && downloadCourse(ws, dl, c))
				localCourses.put(c.getCourseId(), c);
		}
		for (Race r : races.values()) {
			updateUI(downloading, i++, count);
			if (localRaces.containsKey(r.getRaceId()))
				continue;
			if (!localCourses.containsKey(r.getCourseId())) {
				Course c = ws.selectCourse(r.getCourseId().toString());
				if (c == null || !downloadCourse(ws, dl, c)) continue;
				localCourses.put(c.getCourseId(), c);
			}
			downloadRace(ws, dl, r);
		}
	}

	/**
	 * Stores the course with the waypoints the service holds for it. Nothing is stored when the
	 * waypoints cannot be had.
	 */
	private boolean downloadCourse(WebService ws, DataLayer dl, Course c) {
		final List<Waypoint> waypoints = new ArrayList<Waypoint>();
		boolean received = ws.SelectWaypoints(c.getCourseId().toString(), new Callable<Waypoint>() {
			@Override
			public void call(Waypoint wp) {
				waypoints.add(wp);
			}
		});
		if (!received) return false;
		dl.beginTransaction();
		try {
			dl.InsertCourse(c);
			for (Waypoint wp : waypoints)
				dl.InsertWaypoint(c.getCourseId(), wp);
			dl.setTransactionSuccessful();
		} finally {
			dl.endTransaction();
		}
		return true;
	}

	/**
	 * Stores the race with the positions the service holds for it.
	 */
	private void downloadRace(WebService ws, DataLayer dl, Race r) {
		List<Position> positions = ws.getPositions(r.getRaceId());
		String raceId = r.getRaceId().toString();
		dl.beginTransaction();
		try {
			dl.InsertRace(r);
			for (Position p : positions)
				dl.InsertPosition(p.getLongitude(), p.getLatitude(), DateTime.fromTicks(p.getTimestampTicks()), raceId);
			dl.setTransactionSuccessful();
		} finally {
			dl.endTransaction();
		}
	}

	/**
	 * Records the service's timestamps; the user timestamp is what a push message is compared with.
	 */
	private void storeTimestamps(DataLayer dl, UserStatus status) {
		if (dl.getDatabaseAdapter().UpdateSystemTimestamp(status.getSystemTimestamp()) == 0)
			dl.insertSynchronization(status.getSystemTimestamp(), status.getUserTimestamp());
		else
			dl.UpdateUserTimestamp(status.getUserTimestamp());
	}
}
