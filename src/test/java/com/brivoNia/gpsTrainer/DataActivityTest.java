/*
 * Robolectric tests that drive DataActivity the way a user does, through its Action extra, buttons
 * and menu items. Each test runs the data service the screen starts, waits for the screen to
 * finish, then checks the result code, the status text, the stub server's records and the local
 * database. setUp puts a user on a stub trainer service, restores the local database from it and
 * signs that user in, so every test starts signed in with restored data. courseCreatedOffline adds
 * a course with a pending InsertCourse action, which a sync either sends or keeps.
 */
package com.brivoNia.gpsTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.activity.CourseActivity;
import com.brivoNia.gpsTrainer.activity.DataActivity;
import com.brivoNia.gpsTrainer.service.CompactDatabaseService;
import com.brivoNia.gpsTrainer.service.RestoreDatabaseService;
import com.brivoNia.gpsTrainer.service.SyncDatabaseService;
import com.brivoNia.gpsTrainer.stubs.TrainerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

/** The data screen: synchronize, the expired account, compact, and the debug backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {
	/**
	 * The stub server, started in setUp and stopped in tearDown; tests read courses, downloaders
	 * and user fields from it.
	 */
	private TrainerService service;
	private Application app;
	private DataLayer dl;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Storage is reported mounted, so the later check that no backup lands in the public
		// Downloads folder does not pass just because storage is missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = TrainerTestSupport.startTrainerService(app);
		// The user must exist on the stub before RestoreDatabase asks for that login.
		new WebService(app).insertUser(WebServiceTest.user("ann", "ann@example.com"));
		// Signed in on this device: the database was restored from the service.
		new Synchronize(app).RestoreDatabase("ann");
		Globals.getInstance(app).setSignIn("ann").commit();
		dl = DataLayer.getInstance(app);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/** A course learned offline, stored and recorded for the next sync as RunState.FinishCourse does. */
	private UUID courseCreatedOffline() {
		Course c = new Course("Hill repeat", 1, "", "ann", 1, Distance.FromKilometers(2),
				Altitude.FromKilometers(0.05), Altitude.FromKilometers(0.05), true, UUID.randomUUID());
		// Milliseconds times 10000 gives 100 ns ticks, so the finish at ticks + 6000000000 is 600
		// seconds after the start, 0.02 degrees of latitude further north.
		long ticks = System.currentTimeMillis() * 10000L;
		dl.InsertWaypoint(c.getCourseId(), new Waypoint(ticks, new Position(new Longitude(-88.1), new Latitude(42.1)),
				Altitude.FromKilometers(0.2), new Azimuth(0), Distance.FromKilometers(0), WaypointType.Start));
		dl.InsertWaypoint(c.getCourseId(), new Waypoint(ticks + 6000000000L, new Position(new Longitude(-88.1), new Latitude(42.12)),
				Altitude.FromKilometers(0.2), new Azimuth(0), Distance.FromKilometers(2), WaypointType.Finish));
		dl.InsertCourse(c);
		// Queues the insert for the next sync: a successful sync empties the action list, and a
		// refused one leaves this single action.
		dl.RecordAction(ActionType.InsertCourse, c.getCourseId());
		return c.getCourseId();
	}

	/**
	 * With action 0 no Action extra is sent and the screen waits for a button or menu item; any
	 * other value starts that action as soon as the screen is set up.
	 */
	private DataActivity dataScreen(int action) {
		Intent i = new Intent(app, DataActivity.class).putExtra("login", "ann");
		if (action != 0)
			i.putExtra("Action", action);
		return Robolectric.buildActivity(DataActivity.class, i).setup().get();
	}

	/**
	 * Polls until the activity is finishing, since the service reports back on another thread,
	 * then checks the result code it set.
	 */
	private static void finished(final Activity a, int resultCode) throws InterruptedException {
		TrainerTestSupport.waitUntil("the data screen finishes", () -> a.isFinishing());
		assertEquals(resultCode, shadowOf(a).getResultCode());
	}

	/**
	 * Items are found by their visible title, so a renamed string changes which item is chosen; an
	 * unknown title fails the test with that title.
	 */
	private static void selectMenu(Activity a, String title) {
		Menu menu = shadowOf(a).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				// Dispatched through the options panel feature, as the framework does for a real
				// menu tap.
				a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
				return;
			}
		}
		throw new AssertionError("No menu item " + title);
	}

	@Test
	public void synchronizeSendsCourseCreatedOffline() throws Exception {
		UUID courseId = courseCreatedOffline();

		DataActivity a = dataScreen(DataActivity.ACTION_SYNCHRONIZE_TO_SERVER);
		// Robolectric only records started services, so the test runs the service that the screen
		// started.
		TrainerTestSupport.runNextStartedService(app, SyncDatabaseService.class);
		finished(a, Activity.RESULT_OK);

		assertEquals(app.getString(R.string.SynchronizationComplete),
				((TextView) a.findViewById(R.id.TextViewStatus)).getText().toString());
		assertEquals("Hill repeat", service.course(courseId.toString()).get("Name"));
		assertTrue(service.downloaders(courseId.toString()).contains("ann"));
		assertTrue(dl.GetActions().isEmpty());
	}

	@Test
	public void expiredAccountIsDeniedAndCourseListShowsLicenceMessage() throws Exception {
		UUID courseId = courseCreatedOffline();
		// An expiry date already in the past, stored on the server's user record.
		service.putUserField("ann", "ExpirationDate", "2020-01-01T00:00:00.000+00:00");

		// Opened from the course list's data menu, so the denial can be handed back to the list,
		// which shows the licence dialog.
		CourseActivity list = Robolectric.buildActivity(CourseActivity.class).setup().get();
		selectMenu(list, app.getString(R.string.menu_data));
		Intent started = shadowOf(list).getNextStartedActivity();
		DataActivity a = Robolectric.buildActivity(DataActivity.class, started).setup().get();
		a.findViewById(R.id.DataSynchronizeButton).performClick();
		TrainerTestSupport.runNextStartedService(app, SyncDatabaseService.class);
		finished(a, DataActivity.RESULT_NO_PERMISSION);

		shadowOf(list).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals(app.getString(R.string.license_expired),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refused sync sent nothing, and the InsertCourse action stays queued for a later
		// sync.
		assertNull(service.course(courseId.toString()));
		assertEquals(1, dl.GetActions().size());
	}

	@Test
	public void compactRunsVacuumAndReportsDone() throws Exception {
		// A change of the auto-vacuum mode of a database with tables takes effect only when it is vacuumed.
		long mode = autoVacuum();
		// Flips the mode: 0 becomes 1, and any other value becomes 0.
		long changed = mode == 0 ? 1 : 0;
		dl.getDatabaseAdapter().getDb().execSQL("PRAGMA auto_vacuum = " + changed);
		assertEquals(mode, autoVacuum());

		DataActivity a = dataScreen(0);
		a.findViewById(R.id.DataCompactButton).performClick();
		TrainerTestSupport.runNextStartedService(app, CompactDatabaseService.class);
		finished(a, Activity.RESULT_OK);

		assertEquals("Done", ((TextView) a.findViewById(R.id.TextViewStatus)).getText().toString());
		assertEquals(changed, autoVacuum());
	}

	private long autoVacuum() {
		SQLiteDatabase db = DataLayer.getInstance(app).getDatabaseAdapter().getDb();
		return DatabaseUtils.longForQuery(db, "PRAGMA auto_vacuum", null);
	}

	@Test
	public void debugBackupAndRestoreCopyTheDatabaseOutAndBack() throws Exception {
		UUID courseId = courseCreatedOffline();
		// Debug mode is set before the screen is built; the backup and restore items are used only
		// after that.
		Globals.getInstance(app).setDebug(true).commit();

		DataActivity a = dataScreen(0);
		selectMenu(a, app.getString(R.string.menu_backup_database));
		finished(a, Activity.RESULT_OK);
		File backup = new File(app.getFilesDir(), "backup/gpsTrainer.db");
		assertTrue(backup.length() > 0);
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"backup/gpsTrainer.db").exists());

		// The course is deleted after the backup, so only the restore can bring it back.
		dl.DeleteCourse(courseId);
		assertNull(dl.SelectCourse(courseId));

		DataActivity b = dataScreen(0);
		selectMenu(b, app.getString(R.string.menu_restore_database));
		finished(b, Activity.RESULT_OK);
		assertNotNull(DataLayer.getInstance(app).SelectCourse(courseId));
	}

	@Test
	public void debugRestoreWithoutBackupKeepsTheDatabase() throws Exception {
		UUID courseId = courseCreatedOffline();
		Globals.getInstance(app).setDebug(true).commit();

		DataActivity a = dataScreen(0);
		selectMenu(a, app.getString(R.string.menu_restore_database));
		// Without a backup file the restore finishes cancelled and the course is still there.
		finished(a, Activity.RESULT_CANCELED);
		assertNotNull(DataLayer.getInstance(app).SelectCourse(courseId));
	}

	@Test
	public void syncRefusedDuringRaceGivesTheButtonsBack() {
		// The state passes through WaitingForStart to reach Racing; a sync refused in that state
		// must enable both buttons again.
		RunState.getInstance(app).setCurrentState(StateEnum.WaitingForStart);
		RunState.getInstance(app).setCurrentState(StateEnum.Racing);
		DataActivity a = dataScreen(0);
		a.findViewById(R.id.DataSynchronizeButton).performClick();
		assertTrue(a.findViewById(R.id.DataSynchronizeButton).isEnabled());
		assertTrue(a.findViewById(R.id.DataCompactButton).isEnabled());
	}

	@Test
	public void dataServicesRunEveryStartAndStopWhenDone() throws Exception {
		// The app makes its RunState on the main thread at start; the service threads only use it.
		RunState.getInstance(app);
		// A one-element array, so the lambda can count "Done" messages.
		final int[] done = new int[1];
		Synchronize.setUpdateListener((message, current, max) -> {
			if ("Done".equals(message))
				done[0]++;
		});
		try {
			for (Class<? extends Service> c : Arrays.asList(SyncDatabaseService.class, CompactDatabaseService.class,
					RestoreDatabaseService.class)) {
				done[0] = 0;
				// Each service is started twice on one controller: the first run must stop itself,
				// and the second start, with startId 2, must run it again, so the count reaches 2.
				final ServiceController<? extends Service> s = Robolectric.buildService(c,
						new Intent(app, c).putExtra("login", "ann")).create().startCommand(0, 1);
				TrainerTestSupport.waitUntil(c.getSimpleName() + " stops itself", () -> shadowOf(s.get()).isStoppedBySelf());
				s.startCommand(0, 2);
				TrainerTestSupport.waitUntil(c.getSimpleName() + " runs again", () -> done[0] == 2);
			}
			// A restore without a login is refused and stops at once.
			Service refused = Robolectric.buildService(RestoreDatabaseService.class).create().startCommand(0, 1).get();
			assertTrue(shadowOf(refused).isStoppedBySelf());
		} finally {
			// The listener is static, so it is cleared even when a wait fails, and later tests do
			// not count into this array.
			Synchronize.setUpdateListener(null);
		}
	}
}
