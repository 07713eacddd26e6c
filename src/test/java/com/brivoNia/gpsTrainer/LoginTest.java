/*
 * Tests signing in through LoginActivity, run under Robolectric against a trainer service started
 * for each test and a local monitoring collector. Before each test, setUp points the monitoring
 * agent at the collector, starts the service and registers one user there; the tests sign in with
 * the password "secret". login() builds the screen, answers its speech-data check, fills in name
 * and password and clicks the button. The started activity then shows the outcome: Preferences
 * means a local sign-in, and DataActivity with the restore action means the account is fetched
 * from the service. tearDown stops the service and resets the Play services availability, which is
 * static state.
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
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.brivoNia.gpsTrainer.activity.DataActivity;
import com.brivoNia.gpsTrainer.activity.LoginActivity;
import com.brivoNia.gpsTrainer.activity.Preferences;
import com.brivoNia.gpsTrainer.service.RestoreDatabaseService;
import com.brivoNia.gpsTrainer.stubs.MonitoringCollector;
import com.brivoNia.gpsTrainer.stubs.TrainerService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Sign in through LoginActivity, from the local database or, on a new device, from the trainer service. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Started in setUp and stopped in tearDown; signsInFromLocalDatabase also stops it early so
	 * that only the local database can answer.
	 */
	private TrainerService service;
	private final MonitoringCollector collector = new MonitoringCollector();
	/**
	 * Starts the collector before each test and stops it after, so the agent that LoginActivity
	 * starts has somewhere to send.
	 */
	@Rule
	public final ExternalResource running = MonitoringRun.running(collector);
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Has to run before any LoginActivity is built, because the screen starts the agent with
		// the "UemServerUrl" setting it finds.
		MonitoringRun.pointAgentAt(app, collector);
		service = TrainerTestSupport.startTrainerService(app);
		// The user exists only on the service, so a device with no restored database goes to the
		// service to sign in.
		new WebService(app).insertUser(WebServiceTest.user("ann", "ann@example.com"));
	}

	@After
	public void tearDown() {
		service.stop();
		// outdatedPlayServicesShowOneRepairDialogThatKeepsTheScreen sets availability 2; without
		// this reset, later tests in the same JVM would see it too.
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
	}

	private LoginActivity login(String login, String password) {
		// setup() runs create, start and resume, so the screen has already started its speech-data
		// check when this returns.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The speech data check answers that the voice data is there.
		Intent check = shadowOf(a).getNextStartedActivity();
		// Skips any other started activities until the check is found; if the screen never started
		// one, check becomes null and getAction() throws a NullPointerException.
		while (!android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(check.getAction()))
			check = shadowOf(a).getNextStartedActivity();
		// Passing CHECK_VOICE_DATA_PASS lets the screen go on without asking to install voice
		// data.
		shadowOf(a).receiveResult(check, android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		((EditText) a.findViewById(R.id.input_username)).setText(login);
		a.getPasswordTextView().setText(password);
		// The click starts the sign-in, which may finish on another thread; callers poll for the
		// result with waitUntil.
		a.findViewById(R.id.login_button).performClick();
		return a;
	}

	/** The next activity started for a result of this class, passing over others (e.g. the TTS check). */
	private static Intent nextStarted(Activity a, Class<?> activityClass) {
		// Each call removes intents from the shadow's queue, including the ones it skips, so a
		// skipped intent is gone for later calls; returns null once the queue is empty.
		Intent i;
		do {
			i = shadowOf(a).getNextStartedActivity();
		} while (i != null && (i.getComponent() == null || !activityClass.getName().equals(i.getComponent().getClassName())));
		return i;
	}

	/** The login failed alert, as LoginActivity shows it when the local database refuses the password. */
	private boolean refusalShown() {
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null-safe, so it can be polled before any dialog exists; it only matches the
		// sign-in-failed message, not the no-connection alert.
		return d != null && shadowOf(d).getMessage() != null
				&& app.getString(R.string.signin_failed).equals(shadowOf(d).getMessage().toString());
	}

	@Test
	public void signsInFromLocalDatabase() throws Exception {
		// The account was restored on this device before; now the service is away and the app starts afresh.
		new Synchronize(app).RestoreDatabase("ann");
		// With the service stopped and the data layer cleared, the only way to succeed is from the
		// database restored on the line above.
		service.stop();
		((GpsTrainerApplication) app).setDataLayer(null);

		final LoginActivity a = login("ann", "secret");
		// Polling drains the started-activity queue until Preferences appears or the wait times
		// out.
		TrainerTestSupport.waitUntil("Preferences is started", () -> nextStarted(a, Preferences.class) != null);
		assertEquals("ann", Globals.getInstance(app).getSignIn());
		// No refusal or error alert may appear on the way.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newDeviceVerifiesWithServiceAndRestoresCoursesAndRaces() throws Exception {
		WebService ws = new WebService(app);
		UUID courseId = UUID.randomUUID();
		// A 1.2 km course whose ID is used below for its waypoints and for enabling its download.
		Course c = new Course("Lake loop", 1, "", "ann", 1, Distance.FromKilometers(1.2),
				Altitude.FromKilometers(0), Altitude.FromKilometers(0), true, courseId);
		ws.insertCourseOnServer(c);
		service.putWaypoint(courseId.toString(), 1000, -88.10, 42.10, 0.2, 90, 0, "Start", null);
		service.putWaypoint(courseId.toString(), 6000, -88.11, 42.10, 0.2, 90, 1.2, "Finish", "Finish line");
		ws.EnableCourseDownload(courseId, "ann");
		Race r = new Race(c);
		ws.insertRace(r);
		// Milliseconds times 10,000 gives ticks of 100 ns, the same unit as TimeSpan.Ticks, so the
		// second position lies exactly 300 s after the first.
		long ticks = System.currentTimeMillis() * 10000L;
		service.putPosition(r.getRaceId().toString(), ticks, -88.10, 42.10);
		service.putPosition(r.getRaceId().toString(), ticks + TimeSpan.FromSeconds(300).Ticks, -88.11, 42.10);
		ws.EnableRaceDownload(r.getRaceId().toString(), "ann");

		final LoginActivity a = login("ann", "secret");
		// A one-element array lets the lambda hand the found intent back out, because captured
		// locals must be effectively final.
		final Intent[] restore = new Intent[1];
		TrainerTestSupport.waitUntil("the restore screen is started", () ->
				(restore[0] = nextStarted(a, DataActivity.class)) != null);
		// getIntExtra returns 0 when "Action" is missing, so a missing extra fails this check as
		// well.
		assertEquals(DataActivity.ACTION_RESTORE_FROM_SERVER, restore[0].getIntExtra("Action", 0));

		final DataActivity data = Robolectric.buildActivity(DataActivity.class, restore[0]).setup().get();
		// The restore runs as a started service, which this helper runs so that DataActivity can
		// finish.
		TrainerTestSupport.runNextStartedService(app, RestoreDatabaseService.class);
		TrainerTestSupport.waitUntil("the restore is done", () -> data.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());

		// Hands DataActivity's result back to LoginActivity, which only then moves on to
		// Preferences.
		shadowOf(a).receiveResult(restore[0], shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
		assertNotNull(nextStarted(a, Preferences.class));

		DataLayer dl = DataLayer.getInstance(app);
		// The restored local database now accepts the password, then holds the course, both
		// waypoints, the race and both positions.
		assertNotNull(dl.SignIn("ann", "secret"));
		assertEquals("Lake loop", dl.SelectCourse(courseId).getName());
		assertEquals(2, dl.selectWaypoints(courseId).size());
		assertEquals(courseId, dl.SelectRace(r.getRaceId()).getCourseId());
		assertEquals(2, dl.selectPositions(r.getRaceId()).size());
	}

	@Test
	public void otherUsersDeviceRestoresFromServiceNotFromTheirBackup() throws Exception {
		// Bob used this device before; his database and its backup are here.
		new WebService(app).insertUser(WebServiceTest.user("bob", "bob@example.com"));
		// A mounted external storage lets backupDatabase write the other user's backup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new Synchronize(app).RestoreDatabase("bob");
		new Synchronize(app).backupDatabase();

		// Ann is unknown to Bob's database: refused, and his database is dropped.
		final LoginActivity a = login("ann", "secret");
		TrainerTestSupport.waitUntil("the refusal is shown", () -> refusalShown());
		// A refusal from the local database must not lead to Preferences.
		assertNull(nextStarted(a, Preferences.class));

		// Her next try goes to the service.
		final LoginActivity b = login("ann", "secret");
		// A DataActivity start shows the second try went to the service rather than signing in
		// from the other user's backup.
		TrainerTestSupport.waitUntil("the restore screen is started", () -> nextStarted(b, DataActivity.class) != null);
	}

	@Test
	public void localDatabaseKeepsNoPlainPasswordAndStillSignsIn() throws Exception {
		new Synchronize(app).RestoreDatabase("ann");
		DataLayer dl = DataLayer.getInstance(app);
		SQLiteDatabase db = dl.getDatabaseAdapter().getDb();
		// Reads the raw Password column directly, bypassing DataLayer, so the check sees what is
		// stored on disk.
		String stored = DatabaseUtils.stringForQuery(db, "SELECT Password FROM Users WHERE Login = 'ann'", null);
		assertFalse(stored.contains("secret"));
		assertNotNull(dl.SignIn("ann", "secret"));
		// SignIn returns null for a wrong password, both for the hashed value and for the plain
		// one set below.
		assertNull(dl.SignIn("ann", "guess"));

		// A database written before passwords were hashed still signs in.
		db.execSQL("UPDATE Users SET Password = 'secret' WHERE Login = 'ann'");
		// Stored as plain text, the password still signs in.
		assertNotNull(dl.SignIn("ann", "secret"));
		assertNull(dl.SignIn("ann", "guess"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// New device: the service says no, and nothing is restored.
		final LoginActivity a = login("ann", "guess");
		String refused = app.getString(R.string.signin_failed);
		// On a new device the service's refusal comes as a toast, while the restored-device case
		// below uses an alert dialog.
		TrainerTestSupport.waitUntil("the refusal is shown", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// After a refusal the password field is cleared and the button enabled again, so the user
		// can retry right away.
		assertEquals("", a.getPasswordTextView().getText().toString());
		assertTrue(a.findViewById(R.id.login_button).isEnabled());
		assertNull(nextStarted(a, DataActivity.class));

		// Restored device: the local database says no.
		new Synchronize(app).RestoreDatabase("ann");
		final LoginActivity b = login("ann", "guess");
		TrainerTestSupport.waitUntil("the refusal is shown", () -> refusalShown());
		assertEquals("", b.getPasswordTextView().getText().toString());
		assertTrue(b.findViewById(R.id.login_button).isEnabled());
		assertNull(nextStarted(b, Preferences.class));
		// A wrong password for a known user keeps the user's row, unlike the other-user case,
		// where the database is dropped.
		assertNotNull(DataLayer.getInstance(app).selectUser("ann"));
	}

	@Test
	public void loginStaysAvailableAfterEmptyNameOrNoConnection() throws Exception {
		LoginActivity a = login("", "secret");
		// Runs the main looper's pending work so that the toast is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.please_enter_your_login_name), ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.login_button).isEnabled());

		// A new device without a connection cannot ask the service now, but can once it is back.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final LoginActivity b = login("ann", "secret");
		final String offline = app.getString(R.string.no_internet_connection);
		TrainerTestSupport.waitUntil("the missing connection is shown", () -> {
			android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && offline.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		// The button is enabled again, so a retry works once the connection is back.
		assertTrue(b.findViewById(R.id.login_button).isEnabled());
	}

	@Test
	public void outdatedPlayServicesShowOneRepairDialogThatKeepsTheScreen() {
		// 2: the services need an update, which the user can make.
		GooglePlayServicesUtil.setAvailability(2);
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		// Pausing and resuming runs the availability check again; the dialog count below shows it
		// is not shown a second time.
		c.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This app needs Google Play services (error 2).", shadowOf(d).getMessage().toString());
		// The repair dialog leaves the login screen open.
		assertFalse(c.get().isFinishing());
	}
}
