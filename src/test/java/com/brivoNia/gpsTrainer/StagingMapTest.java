/*
 * Builds a fresh database holding one three-waypoint course and a race on it, then opens the
 * staging screen for that race by RaceId. The first half inspects the map: one polyline through
 * every waypoint, and markers only for Start and Finish. The second half feeds GPS fixes through
 * the shadow LocationManager until the distance-to-start text appears, then checks that text and
 * the position marker. StopGps ends the GPS listening at the close of the test.
 */
package com.brivoNia.gpsTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.activity.StagingMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The staging screen for a stored race: its map shows the course's route with Start and Finish
 * markers, and the distance to the start follows the GPS fixes RunState receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StagingMapTest {
	/**
	 * The waypoint offsets are worked from here. At 45.5° latitude, 0.0064° of longitude is about
	 * 0.0064 × 111320 × cos 45.5° ≈ 499 m east. 0.0045° of latitude is about 500 m north.
	 */
	private static final double START_LAT = 45.5, START_LON = -122.6;

	@Test
	public void stagingDrawsCourseAndShowsDistanceToStart() {
		GpsTrainerApplication app = (GpsTrainerApplication) RuntimeEnvironment.getApplication();
		DataLayer.openDataLayer(app);
		DataLayer dl = app.getDataLayer();
		dl.CreateDatabase();
		dl.insertActivityCode(1, "Running");

		Course course = new Course("Loop", 1, "", "runner", 1, Distance.FromMeters(1000),
				Altitude.FromMeters(0), Altitude.FromMeters(0), true);
		dl.InsertCourse(course);
		// Waypoints are given in route order, with elapsed distances 0, 500 and 1000 m to match
		// the course length.
		List<Waypoint> waypoints = Arrays.asList(
				waypoint(1, START_LAT, START_LON, 0, WaypointType.Start),
				waypoint(2, START_LAT, START_LON + 0.0064, 500, WaypointType.Continue),
				waypoint(3, START_LAT + 0.0045, START_LON + 0.0064, 1000, WaypointType.Finish));
		for (Waypoint w : waypoints)
			dl.InsertWaypoint(course.getCourseId(), w);
		Race race = new Race(course);
		// The race must be stored, because the screen loads it, and through it the course, from
		// the RaceId extra.
		dl.InsertRace(race);

		Intent intent = new Intent(app, StagingMapActivity.class).putExtra("RaceId", race.getRaceId().toString());
		StagingMapActivity activity = Robolectric.buildActivity(StagingMapActivity.class, intent).setup().get();
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.mapView)).getMap();

		// The route runs through every waypoint; only Start and Finish get markers.
		assertEquals(1, map.getPolylines().size());
		assertEquals(Arrays.asList(waypoints.get(0).toLatLng(), waypoints.get(1).toLatLng(), waypoints.get(2).toLatLng()),
				map.getPolylines().get(0).getPoints());
		assertEquals(2, map.getMarkers().size());
		// The markers come back in the order they were added, so Start is index 0 and Finish index
		// 1.
		assertMarker(map.getMarkers().get(0), "Start", waypoints.get(0).toLatLng());
		assertMarker(map.getMarkers().get(1), "Finish", waypoints.get(2).toLatLng());

		// Fixes 500 m north of the start, fed to the provider the screen's GPS listens to.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		TextView distToStart = (TextView) activity.findViewById(R.id.StagingDistToStart);
		long now = System.currentTimeMillis();
		// At most ten fixes are sent, stopping as soon as the text appears. Idling after each one
		// delivers the location callback on the main looper.
		for (int i = 0; i < 10 && distToStart.getText().length() == 0; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(START_LAT + 0.0045);
			fix.setLongitude(START_LON);
			fix.setAltitude(50);
			fix.setBearing(180);
			fix.setSpeed(0.5f);
			fix.setAccuracy(5);
			// Each fix is one second after the last, so no two fixes share a timestamp.
			fix.setTime(now + i * 1000L);
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The fix lies 0.0045° north of the start, about 500 m, and is shown rounded to whole
		// meters.
		assertEquals("500 m", distToStart.getText().toString());
		// The position marker pairs are added at the fixed position.
		assertTrue(map.getMarkers().size() > 2);
		// Index 2 is the first marker added after Start and Finish; it sits at the fix.
		assertEquals(new LatLng(START_LAT + 0.0045, START_LON), map.getMarkers().get(2).getPosition());

		RunState.getInstance(app).StopGps();
	}

	private static Waypoint waypoint(long ticks, double lat, double lon, double elapsedMeters, WaypointType type) {
		return new Waypoint(ticks, new Position(lat, lon), Altitude.FromMeters(50), new Azimuth(0),
				Distance.FromMeters(elapsedMeters), type);
	}

	private static void assertMarker(Marker marker, String title, LatLng position) {
		assertEquals(title, marker.getTitle());
		assertEquals(position, marker.getPosition());
	}
}
