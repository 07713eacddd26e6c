package com.brivoNia.gpsTrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.brivoNia.gpsTrainer.activity.RaceActivity;
import com.brivoNia.gpsTrainer.activity.RunningMapActivity;
import com.brivoNia.gpsTrainer.activity.StagingMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Racing a stored race as a user does: the race list, the staging screen waiting for GPS, fixes
 * through the location service crossing the start, the running screen, fixes along the course and
 * across the finish; speech is read from the text-to-speech engine and the new race from the
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class RaceTest {
	private static final int RUNNING = 1;
	private static final double STORED_SPEED = 5; // m/s of the stored race
	private Context app;
	private ShadowLocationManager gps;
	private long fixTime;
	private Position[] path;

	@Before
	public void signedIn() {
		app = RuntimeEnvironment.getApplication();
		DataLayer.openDataLayer((GpsTrainerApplication) app);
		DataLayer dl = DataLayer.getInstance(app);
		dl.CreateDatabase();
		dl.insertActivityCode(0, "Other");
		dl.insertActivityCode(RUNNING, "Running");
		Globals g = Globals.getInstance(app);
		g.setSignIn("runner");
		g.SetTracker("RunningCheckPoint", Distance.FromMeters(250));
		g.SetTracker("RunningDistance", Distance.FromMeters(400));
		g.SetTracker("RunningTime", TimeSpan.FromSeconds(60));
		g.SetTracker("RunningPace", TimeSpan.FromSeconds(60));
		g.commit();
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fixTime = System.currentTimeMillis();
	}

	@Test
	public void raceStoredRace() throws Exception {
		Position start = new Position(45.5, -122.6);
		path = new Position[] { start, start.TranslateTo(0, Distance.FromMeters(1000)) };
		UUID courseId = storeCourse("Riverside", 0, 1000);
		UUID storedRaceId = storeRace(courseId, 1000);

		StagingMapActivity staging = stage(courseId);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue("staging waits for GPS", waiting.isShowing());
		// Slower than the stored race (4 m/s against 5 m/s): from 60 m before the start to past the finish.
		RunningMapActivity running = null;
		for (double d = -60; d <= 1010; d += 8) {
			fix(d, 4);
			assertFalse(waiting.isShowing());
			if (running == null && RunState.getInstance(app).getCurrentState() == StateEnum.Racing) {
				assertEquals("the race starts on the fix that crosses the start", 4, d, 0);
				running = run(staging);
			}
		}
		assertNotNull("the race never started", running);
		Race raced = DataLayer.getInstance(app).SelectRace(UUID.fromString(finish(running)));

		assertEquals(2, DataLayer.getInstance(app).SelectRaces(courseId).size());
		assertEquals(storedRaceId, raced.getTargetRaceId());
		assertEquals(1000, raced.getElapsedDistance().ToMeters().getValue(), 10);
		assertEquals(250, raced.getElapsedTime().getTotalSeconds(), 3);
		assertTrue(DataLayer.getInstance(app).selectPositions(raced.getRaceId()).size() > 100);

		String said = spoken();
		// Every 250 m (the summary adds one at the end), 50 s behind at the finish.
		assertEquals(said, 4, count(said, "checkpoint, \\d+, seconds, behind"));
		assertTrue(said, said.endsWith("checkpoint, 50, seconds, behind"));
		assertEquals(said, 1, count(said, "water station"));
		// Distance every 400 m (0.25 and 0.5 mile), time and pace every minute.
		assertTrue(said, said.contains("distance, point, 2, 5, mile, water station"));
		assertTrue(said, said.contains("distance, point, 5, mile"));
		assertTrue(said, said.startsWith("time, 1, minute, 1, second, pace, 6, minutes, 43, seconds, per mile"));
	}

	@Test
	public void lappedCourseFinishesAfterItsLaps() throws Exception {
		Position a = new Position(45.5, -122.6), b = a.TranslateTo(0, Distance.FromMeters(250)),
			c = b.TranslateTo(90, Distance.FromMeters(250)), d = a.TranslateTo(90, Distance.FromMeters(250));
		path = new Position[] { a, b, c, d, a, b, c, d, a };
		UUID courseId = storeCourse("Park loop", 2, 2000);
		storeRace(courseId, 2000);

		StagingMapActivity staging = stage(courseId);
		// Faster than the stored race (6 m/s against 5 m/s), twice round the loop.
		RunningMapActivity running = null;
		for (double at = -60; at <= 2010; at += 12) {
			fix(at, 6);
			if (running == null && RunState.getInstance(app).getCurrentState() == StateEnum.Racing)
				running = run(staging);
			if (at > 1000 && at < 2000)
				assertEquals("still racing on the second lap", StateEnum.Racing, RunState.getInstance(app).getCurrentState());
		}
		assertNotNull("the race never started", running);
		Race raced = DataLayer.getInstance(app).SelectRace(UUID.fromString(finish(running)));

		assertEquals(2000, raced.getElapsedDistance().ToMeters().getValue(), 20);
		String said = spoken();
		assertEquals(said, 1, count(said, "1, lap to go"));
		assertTrue(said, said.indexOf("1, lap to go") > said.indexOf("water station"));
		// Ahead of the stored race at every checkpoint, by over a minute at the finish.
		assertEquals(said, 0, count(said, "behind"));
		assertTrue(said, said.endsWith("checkpoint, 1, minute, 7, seconds, ahead"));
	}

	@Test
	public void storedRaceSplitsKeepItsPace() {
		Position start = new Position(45.5, -122.6);
		path = new Position[] { start, start.TranslateTo(0, Distance.FromMeters(1000)) };
		DataLayer dl = DataLayer.getInstance(app);
		Race stored = dl.SelectRace(storeRace(storeCourse("Riverside", 0, 1000), 1000));

		// A fix every 10 m at 5 m/s: 255 m splits end between fixes and take 51 s each; 235 m are left.
		List<Split> splits = dl.findSplitTimes(stored, Distance.FromMeters(255));
		assertEquals(4, splits.size());
		for (int i = 0; i < 3; i++)
			assertEquals(51, splits.get(i).getTimeSpan().getTotalSeconds(), 0.1);
		assertEquals(47, splits.get(3).getTimeSpan().getTotalSeconds(), 0.1);
	}

	@Test
	public void storedRacesCompareByDistanceAndClimbBothWays() {
		Position start = new Position(45.5, -122.6);
		path = new Position[] { start, start.TranslateTo(0, Distance.FromMeters(1000)) };
		DataLayer dl = DataLayer.getInstance(app);
		UUID raceId = storeRace(storeCourse("Riverside", 0, 1000), 1000);

		// Read back, a race has no course.
		Race stored = dl.SelectRace(raceId);
		assertTrue(Race.Equals(stored, dl.SelectRace(raceId)));
		Race shorter = dl.SelectRace(raceId);
		shorter.setElapsedDistance(Distance.FromMeters(500));
		assertFalse(Race.Equals(shorter, stored));
		Race hilly = dl.SelectRace(raceId);
		hilly.setAltitudeGain(Altitude.FromMeters(50));
		assertFalse(Race.Equals(stored, hilly));
	}

	/**
	 * Waypoints are walked in order: a Finish with no distance-to-waypoint before another
	 * waypoint is stepped over, and the waypoint after it is still announced when passed.
	 */
	@Test
	public void waypointAfterAFinishIsAnnounced() throws Exception {
		Position start = new Position(45.5, -122.6);
		path = new Position[] { start, start.TranslateTo(0, Distance.FromMeters(1000)) };
		List<Waypoint> waypoints = Arrays.asList(waypoint(0, WaypointType.Start, null), waypoint(100, WaypointType.Finish, null),
			waypoint(200, WaypointType.Announcement, "water station"));
		WaypointTracker tracker = new WaypointTracker(app);
		DateTime t0 = DateTime.Now();
		for (double d = 5; d < 250; d += 10)
			tracker.Update(null, waypoints, at(d), new Azimuth(0), Speed.FromMetersPerSecond(5), t0.addSeconds(d / 5), t0,
				Distance.FromMeters(d), TimeSpan.FromSeconds(0));
		assertEquals(0, tracker.getNumberWaypointsToGo());
		assertEquals("water station", spoken());
	}

	/**
	 * The fix that crosses a waypoint fires it and sets the detour distance (none here, 8 m past
	 * the waypoint at 108 m covered); the countdown thread then ends without changing it.
	 */
	@Test
	public void crossingAWaypointKeepsItsDetour() throws Exception {
		Position start = new Position(45.5, -122.6);
		path = new Position[] { start, start.TranslateTo(0, Distance.FromMeters(1000)) };
		WaypointDetector detector = new WaypointDetector(app, waypoint(100, WaypointType.Announcement, "water station"), TimeSpan.FromSeconds(0));
		DateTime t0 = DateTime.Now();
		double d = 8;
		while (!detector.Approach(at(d), new Azimuth(0), Speed.FromMetersPerSecond(0.5), t0.addSeconds(2 * d), t0, Distance.FromMeters(d)))
			d += 10;
		assertEquals(108, d, 0);
		countdownsEnd(); // the countdown thread sees the trigger and ends
		assertEquals(0, RunState.getInstance(app).getDetourDistance().ToMeters().getValue(), 0.5);
	}

	/** A race aborted while the runner stands still stops the countdown to the next waypoint. */
	@Test
	public void abortAtRestStopsTheWaypointCountdown() throws Exception {
		Globals.getInstance(app).setIgnoreRestStops(false).apply();
		Position start = new Position(45.5, -122.6);
		path = new Position[] { start, start.TranslateTo(0, Distance.FromMeters(1000)) };
		UUID courseId = storeCourse("Riverside", 0, 1000);
		storeRace(courseId, 1000);
		stage(courseId);
		for (double d = -60; d <= 100; d += 8)
			fix(d, 4);
		fix(100, 0);
		fix(100, 0);
		assertEquals(StateEnum.Racing, RunState.getInstance(app).getCurrentState());
		assertFalse("no countdown started", countdowns().isEmpty());
		RunState.getInstance(app).AbortRace();
		assertTrue("countdown still running", countdownsEnd());
	}

	/** The waypoints' countdown threads now alive. */
	private static List<Thread> countdowns() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().equals("WaypointDetector Countdown Thread"))
				threads.add(t);
		return threads;
	}

	/** Whether every countdown thread ends within two seconds. */
	private static boolean countdownsEnd() throws InterruptedException {
		for (Thread t : countdowns()) {
			t.join(2000);
			if (t.isAlive())
				return false;
		}
		return true;
	}

	/** A waypoint d meters along path. */
	private Waypoint waypoint(double d, WaypointType type, String description) {
		return new Waypoint(ticksAt(d), at(d), Altitude.FromMeters(30), new Azimuth(0), Distance.FromMeters(d), type, description);
	}

	@Test
	public void milesAreSpokenToTheNearestTwentieth() {
		TextToSpeech.getInstance(app).Say(Distance.FromStatuteMiles(4.3));
		assertEquals("4, point, 3, miles", spoken());
	}

	/**
	 * A tracker reset for a new race measures its first average from the new start, and a zero
	 * period reports on every fix instead of hanging the thread that delivers them.
	 */
	@Test
	public void trackersStartAfreshOnReset() throws Exception {
		DateTime t0 = DateTime.Now();
		Distance far = Distance.FromMeters(5000), mute = Distance.FromMeters(50);
		Tracker pace = new Tracker("RunningPace", Distance.FromMeters(400), TimeSpan.FromSeconds(60), "Dist", true);
		pace.Update(StateEnum.Racing, Distance.FromMeters(0), t0, far, mute);
		assertTrue(pace.Update(StateEnum.Racing, Distance.FromMeters(400), t0.add(TimeSpan.FromSeconds(100)), far, mute));
		pace.Reset(t0.add(TimeSpan.FromSeconds(3600)), Distance.FromMeters(400), TimeSpan.FromSeconds(60), "Dist");
		pace.Update(StateEnum.Racing, Distance.FromMeters(0), t0.add(TimeSpan.FromSeconds(3600)), far, mute);
		assertTrue(pace.Update(StateEnum.Racing, Distance.FromMeters(400), t0.add(TimeSpan.FromSeconds(3680)), far, mute));
		assertEquals(18, pace.getAvgSpeed().ToKilometersPerHour().getValue(), 0.01);

		Tracker time = new Tracker("RunningTime", Distance.FromMeters(400), TimeSpan.FromSeconds(0), "Time", true);
		AtomicBoolean reported = new AtomicBoolean();
		Thread fixes = new Thread(() -> {
			time.Update(StateEnum.Racing, Distance.FromMeters(0), t0, far, mute);
			reported.set(time.Update(StateEnum.Racing, Distance.FromMeters(5), t0.add(TimeSpan.FromSeconds(1)), far, mute));
		});
		fixes.setDaemon(true);
		fixes.start();
		fixes.join(5000);
		assertFalse("a zero period hangs the tracker", fixes.isAlive());
		assertTrue(reported.get());
	}

	/** Opens the course's race list, taps the race and builds the staging screen it starts. */
	private StagingMapActivity stage(UUID courseId) {
		Intent list = new Intent(app, RaceActivity.class).putExtra("CourseId", courseId.toString());
		RaceActivity races = Robolectric.buildActivity(RaceActivity.class, list).setup().get();
		ListView lv = races.getListView();
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(0);
		Intent intent = shadowOf(races).getNextStartedActivityForResult().intent;
		assertEquals(StagingMapActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(StagingMapActivity.class, intent).setup().get();
	}

	private RunningMapActivity run(StagingMapActivity staging) {
		Intent intent = shadowOf(staging).getNextStartedActivityForResult().intent;
		assertEquals(RunningMapActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RunningMapActivity.class, intent).setup().get();
	}

	/** Waits until the running screen ends after the last word is spoken; returns its RaceId. */
	private String finish(RunningMapActivity running) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!running.isFinishing()) {
			assertTrue("running screen never finished", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(running).getResultCode());
		return shadowOf(running).getResultIntent().getStringExtra("RaceId");
	}

	/** All that was spoken, comma separated. */
	private String spoken() {
		TextToSpeech.getInstance(app).waitForAudioToFinish();
		return String.join(", ", shadowOf(TextToSpeech.getInstance(app).getmTts()).getSpokenTextList());
	}

	private static int count(String said, String regex) {
		Matcher m = Pattern.compile(regex).matcher(said);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	/** The course along path: Start, Continue every 50 m, an announcement half way, Finish. */
	private UUID storeCourse(String name, int laps, double length) {
		DataLayer dl = DataLayer.getInstance(app);
		Course c = new Course(name, RUNNING, "", "runner", laps);
		c.setElapsedDistance(Distance.FromMeters(length));
		c.setWaypointsVerified(true);
		for (double d = 0; d <= length; d += 50) {
			WaypointType type = d == 0 ? WaypointType.Start : d == length ? WaypointType.Finish : d == 500 ? WaypointType.Announcement : WaypointType.Continue;
			dl.InsertWaypoint(c.getCourseId(), new Waypoint(ticksAt(d), at(d), Altitude.FromMeters(30), new Azimuth(at(d).bearingTo(at(d + 1))),
				Distance.FromMeters(d), type, type == WaypointType.Announcement ? "water station" : null));
		}
		dl.InsertCourse(c);
		return c.getCourseId();
	}

	/** The stored race: a day ago at STORED_SPEED, a position every 2 s. */
	private UUID storeRace(UUID courseId, double length) {
		DataLayer dl = DataLayer.getInstance(app);
		DateTime t0 = DateTime.Now().subtract(TimeSpan.FromSeconds(86400));
		Race r = new Race(dl.SelectCourse(courseId));
		r.setTargetRaceId(r.getRaceId());
		r.setStartTime(t0);
		r.setStartPositionTicks(t0.getTicks());
		r.setFinishTime(t0.add(TimeSpan.FromTicks(ticksAt(length))));
		r.setElapsedDistance(Distance.FromMeters(length));
		r.setLogin("runner");
		for (double d = 0; d <= length; d += 2 * STORED_SPEED)
			dl.InsertPosition(at(d), t0.add(TimeSpan.FromTicks(ticksAt(d))), r);
		dl.InsertRace(r);
		return r.getRaceId();
	}

	private static long ticksAt(double d) {
		return TimeSpan.FromSeconds(d / STORED_SPEED).Ticks;
	}

	/** The point d meters along path (before its start: back along the first leg). */
	private Position at(double d) {
		for (int i = 1; i < path.length; i++) {
			double leg = path[i - 1].distanceTo(path[i]);
			if (d <= leg || i == path.length - 1)
				return d < 0 ? path[0].TranslateTo(path[1].bearingTo(path[0]), Distance.FromMeters(-d))
					: path[i - 1].TranslateTo(path[i - 1].bearingTo(path[i]), Distance.FromMeters(d));
			d -= leg;
		}
		throw new IllegalStateException();
	}

	/** One fix 2 s after the last, d meters along the path, at the given speed. */
	private void fix(double d, double speed) {
		Position p = at(d);
		fixTime += 2000;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(p.getLatitude());
		l.setLongitude(p.getLongitude());
		l.setAltitude(30);
		l.setAccuracy(5);
		l.setSpeed((float) speed);
		l.setBearing((float) at(d).bearingTo(at(d + 1)));
		l.setTime(fixTime);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(l);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
