package com.brivoNia.gpsTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.brivoNia.gpsTrainer.activity.StagingMapActivity;
import com.brivoNia.gpsTrainer.driving.DrivingDirections;
import com.brivoNia.gpsTrainer.driving.impl.GoogleXMLDrivingDirections;
import com.brivoNia.gpsTrainer.stubs.DirectionsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * The staging screen's debug "add turns" button runs TurnDescriptionTask: a turn without a
 * description gets one from the directions service's walking route between its neighbours and
 * keeps it in the database; while the service does not answer, the course stays as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class TurnDescriptionTest {
	private static final long TIMEOUT_MS = 20000;

	@Test
	public void turnsWithoutDescriptionGetOneFromTheDirectionsService() throws Exception {
		GpsTrainerApplication app = (GpsTrainerApplication) RuntimeEnvironment.getApplication();
		// A service that does not answer: nothing listens at its address any more.
		DirectionsService directions = new DirectionsService();
		directions.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DirectionsUrl", directions.getUrl()).commit();
		directions.stop();
		Globals.getInstance(app).setDebug(true).commit();

		Course course = storeCourse(app, 1500);
		DataLayer dl = app.getDataLayer();
		UUID courseId = course.getCourseId();
		// East to the corner, where the walker turns left (north); the later right turn is
		// already described.
		dl.InsertWaypoint(courseId, waypoint(1, 45.5, -122.6, 0, WaypointType.Start, null));
		dl.InsertWaypoint(courseId, waypoint(2, 45.5, -122.595, 390, WaypointType.TurnLeft, null));
		dl.InsertWaypoint(courseId, waypoint(3, 45.505, -122.595, 946, WaypointType.Continue, null));
		dl.InsertWaypoint(courseId, waypoint(4, 45.506, -122.595, 1057, WaypointType.TurnRight, "Keep right at the fountain"));
		dl.InsertWaypoint(courseId, waypoint(5, 45.506, -122.593, 1213, WaypointType.Continue, null));
		dl.InsertWaypoint(courseId, waypoint(6, 45.506, -122.59, 1446, WaypointType.Finish, null));
		Race race = new Race(course);
		dl.InsertRace(race);

		StagingMapActivity staging = Robolectric.buildActivity(StagingMapActivity.class,
				new Intent(app, StagingMapActivity.class).putExtra("RaceId", race.getRaceId().toString())).setup().get();
		View addTurns = staging.findViewById(R.id.add_turns_button);
		try {
			runTask(addTurns);
			assertNull(dl.selectWaypoint(courseId, 2).getDescription());
			assertEquals(6, dl.selectWaypoints(courseId).size());

			directions.start();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DirectionsUrl", directions.getUrl()).commit();
			runTask(addTurns);
			assertEquals("Turn left", dl.selectWaypoint(courseId, 2).getDescription());
			assertEquals("Keep right at the fountain", dl.selectWaypoint(courseId, 4).getDescription());
			assertEquals(6, dl.selectWaypoints(courseId).size());
		} finally {
			directions.stop();
			RunState.getInstance(app).StopGps();
		}
	}

	/**
	 * A turn that no step of the route starts near keeps its waypoint and no description, both from
	 * TurnDescriptionTask and from a TurnDescriptions listener given the route.
	 */
	@Test
	public void turnTheRouteDoesNotConfirmStaysInTheCourse() throws Exception {
		GpsTrainerApplication app = (GpsTrainerApplication) RuntimeEnvironment.getApplication();
		DirectionsService directions = new DirectionsService();
		directions.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DirectionsUrl", directions.getUrl()).commit();
		Globals.getInstance(app).setDebug(true).commit();

		Course course = storeCourse(app, 1100);
		DataLayer dl = app.getDataLayer();
		UUID courseId = course.getCourseId();
		dl.InsertWaypoint(courseId, waypoint(1, 45.5, -122.6, 0, WaypointType.Start, null));
		// About 270 m from the route's corner and 320 m from its start.
		dl.InsertWaypoint(courseId, waypoint(2, 45.502, -122.597, 390, WaypointType.TurnLeft, null));
		dl.InsertWaypoint(courseId, waypoint(3, 45.505, -122.595, 946, WaypointType.Continue, null));
		dl.InsertWaypoint(courseId, waypoint(4, 45.506, -122.595, 1057, WaypointType.Finish, null));
		Race race = new Race(course);
		dl.InsertRace(race);

		StagingMapActivity staging = Robolectric.buildActivity(StagingMapActivity.class,
				new Intent(app, StagingMapActivity.class).putExtra("RaceId", race.getRaceId().toString())).setup().get();
		try {
			runTask(staging.findViewById(R.id.add_turns_button));
			assertEquals(4, dl.selectWaypoints(courseId).size());
			assertNull(dl.selectWaypoint(courseId, 2).getDescription());

			DrivingDirections.Mode mode = DrivingDirections.Mode.DRIVING;
			new TurnDescriptions(app, courseId, dl.selectWaypoint(courseId, 2)).onDirectionsAvailable(
					new GoogleXMLDrivingDirections(app).getRoute(mode, dl.selectWaypoint(courseId, 1).toLatLng(),
							dl.selectWaypoint(courseId, 3).toLatLng()), mode);
			assertEquals(4, dl.selectWaypoints(courseId).size());
			assertNull(dl.selectWaypoint(courseId, 2).getDescription());
		} finally {
			directions.stop();
			RunState.getInstance(app).StopGps();
		}
	}

	/** A new database holding the course "Corner" of the given length, with no waypoints yet. */
	private static Course storeCourse(GpsTrainerApplication app, double meters) {
		DataLayer.openDataLayer(app);
		DataLayer dl = app.getDataLayer();
		dl.CreateDatabase();
		dl.insertActivityCode(1, "Running");
		Course course = new Course("Corner", 1, "", "walker", 1, Distance.FromMeters(meters),
				Altitude.FromMeters(0), Altitude.FromMeters(0), true);
		dl.InsertCourse(course);
		return course;
	}

	/** Clicks the button and waits until the task's onPostExecute has shown it again. */
	private static void runTask(View addTurns) throws Exception {
		assertEquals(View.VISIBLE, addTurns.getVisibility());
		addTurns.performClick();
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		do {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (addTurns.getVisibility() != View.VISIBLE);
	}

	private static Waypoint waypoint(long ticks, double lat, double lon, double elapsedMeters, WaypointType type,
			String description) {
		return new Waypoint(ticks, new Position(lat, lon), Altitude.FromMeters(50), new Azimuth(0),
				Distance.FromMeters(elapsedMeters), type, description);
	}
}
