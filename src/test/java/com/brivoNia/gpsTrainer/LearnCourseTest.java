package com.brivoNia.gpsTrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.activity.CourseCreate;
import com.brivoNia.gpsTrainer.activity.InsertWaypoint;
import com.brivoNia.gpsTrainer.activity.RaceEdit;
import com.brivoNia.gpsTrainer.activity.RunningMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Learning a course as a user does: CourseCreate, GPS fixes through the location service, the
 * running screen's finish button, then RaceEdit. The course, its waypoints and its race end up in
 * the database and the summary is spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnCourseTest {
	private Context app;
	private ShadowLocationManager gps;
	private long fixTime;
	private double lat = 45.5, lon = -122.6;
	private CourseCreate create;
	private Intent running;
	private RunningMapActivity map;

	@Before
	public void signedIn() {
		app = RuntimeEnvironment.getApplication();
		// The database as a restore leaves it: sports seeded, a user signed in.
		DataLayer.openDataLayer((GpsTrainerApplication) app);
		DataLayer dl = DataLayer.getInstance(app);
		dl.CreateDatabase();
		String[] sports = { "Other", "Running", "Cycling" };
		for (int i = 0; i < sports.length; i++)
			dl.insertActivityCode(i, sports[i]);
		Globals.getInstance(app).setSignIn("runner").apply();
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		fixTime = System.currentTimeMillis();
	}

	@Test
	public void learnCourse() throws Exception {
		startDelay(2);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		startCourse("River Loop");
		// The first fix's heartbeat opens the running screen.
		fix(0, 0, 0, 5);
		openRunningScreen();
		waitForCountdown();

		for (int i = 0; i < 25; i++)
			fix(5, 0, 5, 5);
		// A feed zone added from the running screen's menu.
		shadowOf(map).clickMenuItem(Menu.FIRST + 2);
		Intent insert = shadowOf(map).getNextStartedActivityForResult().intent;
		InsertWaypoint wpScreen = Robolectric.buildActivity(InsertWaypoint.class, insert).setup().get();
		((Spinner) wpScreen.findViewById(R.id.waypointTypeSpinner)).setSelection(4);
		((EditText) wpScreen.findViewById(R.id.waypointDescription)).setText("Water");
		wpScreen.findViewById(R.id.confirm).performClick();
		shadowOf(map).receiveResult(insert, shadowOf(wpScreen).getResultCode(), shadowOf(wpScreen).getResultIntent());
		for (int i = 0; i < 25; i++)
			fix(0, 5, 5, 5);

		assertEquals("00:00:50", finishAndEdit());
		DataLayer dl = DataLayer.getInstance(app);
		Course course = dl.SelectCourse("River Loop");
		assertEquals(dl.selectActivityCode("Running"), (int) course.getCourseCategoryKey());
		assertEquals(250, course.getElapsedDistance().ToMeters().getValue(), 2);
		assertTrue(course.getWaypointsVerified());
		List<String> wps = new ArrayList<String>();
		for (Waypoint w : dl.selectWaypoints(course.getCourseId()))
			if (w.getWaypointType() != WaypointType.Continue)
				wps.add(w.getWaypointType() + (w.getWaypointType() == WaypointType.FeedZone ? " " + w.getDescription() : ""));
		assertEquals("[Start, TurnRight, FeedZone Water, Finish]", wps.toString());
		List<Race> races = dl.SelectRaces(course.getCourseId());
		assertEquals(1, races.size());
		assertEquals("00:00:50", races.get(0).getElapsedTimeString());
		assertEquals(51, dl.selectPositions(races.get(0).getRaceId()).size());
		// The summary: time, distance (Running speaks miles and pace), pace, altitude gained.
		assertEquals("[time, 50, seconds, distance, point, 1, 5, mile, average pace, 5, minutes, 21, seconds, per mile,"
			+ " altitude, gained, zero, feet]", spoken().toString());
		// What is spoken is also synthesized into the audio cache, for the engine to play back.
		long deadline = System.currentTimeMillis() + 30000;
		while (Globals.getInstance(app).getSettings().GetString("average pace").length() == 0) {
			assertTrue("average pace never cached", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
		assertTrue(new File(Globals.getInstance(app).getSettings().GetString("average pace")).length() > 0);

		// The same name again is refused, and nothing starts.
		startCourse("River Loop");
		assertEquals(app.getString(R.string.duplicate_course_name), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		assertEquals(StateEnum.Finished, RunState.getInstance(app).getCurrentState());
		assertEquals(1, dl.selectCourses().size());
	}

	/** A waypoint that could not be inserted, the screen left with back: the caller is told it was cancelled. */
	@Test
	public void insertWaypointLeftAfterAFailureReportsCancelled() {
		InsertWaypoint wpScreen = Robolectric.buildActivity(InsertWaypoint.class).setup().get();
		// not learning, so no waypoint can be inserted
		wpScreen.findViewById(R.id.confirm).performClick();
		assertEquals("Unable to create waypoint", ShadowToast.getTextOfLatestToast());
		assertFalse(wpScreen.isFinishing());
		wpScreen.onBackPressed();
		assertTrue(wpScreen.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(wpScreen).getResultCode());
	}

	/**
	 * With GPS off the user is asked to turn it on, and turning it on opens the running screen.
	 * With no start delay, learning starts on the first fix once GPS is ready. While learning, a
	 * fix with a wide accuracy is not stored, a jump no runner makes is dropped with the fix after
	 * it, and a rest stop is cut out of the time and told in the summary.
	 */
	@Test
	public void gpsFixesWhileLearning() throws Exception {
		startDelay(0);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startCourse("Hill Repeats");
		AlertDialog enableGps = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.LocationProviderDisabled), shadowOf(enableGps).getMessage());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		openRunningScreen();
		fix(0, 0, 0, 5);
		waitForCountdown();

		for (int i = 0; i < 10; i++)
			fix(5, 0, 5, 5);
		fix(5, 0, 5, 150);      // too wide: time goes on, the position is not stored
		fix(600, 0, 5, 5);      // 600 m in a second: dropped
		fix(-595, 0, 5, 5);     // back on the route: dropped as well, it only seeds the next
		for (int i = 0; i < 20; i++)
			fix(0, 0, 0, 5);    // a rest stop
		for (int i = 0; i < 10; i++)
			fix(5, 0, 5, 5);

		assertEquals("00:00:23", finishAndEdit());
		Race race = DataLayer.getInstance(app).SelectRaces(DataLayer.getInstance(app).SelectCourse("Hill Repeats").getCourseId()).get(0);
		assertEquals(21, DataLayer.getInstance(app).selectPositions(race.getRaceId()).size());
		assertEquals(110, race.getElapsedDistance().ToMeters().getValue(), 2);
		String summary = spoken().toString();
		assertTrue(summary, summary.endsWith("rest time, 20, seconds]"));
	}

	/** Once the course is learned, stopping the GPS, as closing CourseCreate does, returns at once. */
	@Test
	public void stopGpsAfterTheRunReturnsAtOnce() throws Exception {
		startDelay(0);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		startCourse("Track");
		fix(0, 0, 0, 5);
		openRunningScreen();
		waitForCountdown();
		for (int i = 0; i < 20; i++)
			fix(5, 0, 5, 5);
		finishAndEdit();
		long start = System.currentTimeMillis();
		RunState.getInstance(app).StopGps();
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	/** The start delay, stored as the preference screen stores it. */
	private void startDelay(int seconds) {
		Globals.getInstance(app).getSettings().setTimeSpan("StartDelayTime", TimeSpan.FromSeconds(seconds));
		Globals.getInstance(app).getSettings().apply();
	}

	private void startCourse(String name) {
		create = Robolectric.buildActivity(CourseCreate.class).setup().get();
		((EditText) create.findViewById(R.id.new_course_name)).setText(name);
		Spinner sport = create.findViewById(R.id.new_course_spinner);
		sport.setSelection(((ArrayAdapter<CharSequence>) sport.getAdapter()).getPosition("Running"));
		create.findViewById(R.id.new_course_start).performClick();
		idle();
	}

	private void openRunningScreen() {
		running = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals(RunningMapActivity.class.getName(), running.getComponent().getClassName());
		map = Robolectric.buildActivity(RunningMapActivity.class, running).setup().get();
	}

	/** Standing at the start, one fix each 100 ms, until learning starts. */
	private void waitForCountdown() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (RunState.getInstance(app).getCurrentState() != StateEnum.Learning) {
			assertTrue("learning never started", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
			fix(0, 0, 0, 5);
		}
	}

	/**
	 * Finish button, then the running screen ends once speech is done, and RaceEdit is confirmed.
	 * Returns the race time RaceEdit shows.
	 */
	private String finishAndEdit() throws InterruptedException {
		View finish = map.findViewById(R.id.finish_button);
		assertEquals(View.VISIBLE, finish.getVisibility());
		finish.performClick();
		long deadline = System.currentTimeMillis() + 60000;
		while (!map.isFinishing()) {
			assertTrue("running screen never ended", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
			idle();
		}
		shadowOf(create).receiveResult(running, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		Intent edit = shadowOf(create).getNextStartedActivityForResult().intent;
		RaceEdit raceEdit = Robolectric.buildActivity(RaceEdit.class, edit).setup().get();
		String raceTime = ((TextView) raceEdit.findViewById(R.id.race_details_elapsed_time)).getText().toString();
		raceEdit.findViewById(R.id.race_edit_confirm).performClick();
		shadowOf(create).receiveResult(edit, shadowOf(raceEdit).getResultCode(), shadowOf(raceEdit).getResultIntent());
		assertTrue(create.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(create).getResultCode());
		return raceTime;
	}

	/** What the text-to-speech engine has spoken. */
	private List<String> spoken() {
		return shadowOf(TextToSpeech.getInstance(app).getmTts()).getSpokenTextList();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One fix a second later, moved north and east by the given meters. */
	private void fix(double north, double east, float speed, float accuracy) {
		lat += north / 111111.0;
		lon += east / (111111.0 * Math.cos(Math.toRadians(lat)));
		fixTime += 1000;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(30);
		l.setAccuracy(accuracy);
		l.setSpeed(speed);
		l.setBearing((float) ((Math.toDegrees(Math.atan2(east, north)) + 360) % 360));
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(l);
		idle();
	}
}
