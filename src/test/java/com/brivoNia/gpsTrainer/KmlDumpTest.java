/*
 * Checks the staging screen's KML dump. The test opens a fresh database without any server, seeds
 * one course whose start and finish are 100 m and 20 s apart, and a race that is its own target.
 * The dump item must be missing until debug mode is on. It is then chosen twice, once before any
 * race positions exist and once after five, and each time the single file in the checkpoint cache
 * is read back.
 */
package com.brivoNia.gpsTrainer;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.brivoNia.gpsTrainer.activity.StagingMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The staging screen's debug menu writes the race's track to a KML file in the checkpoint cache.
 */
@RunWith(RobolectricTestRunner.class)
public class KmlDumpTest {
	@Test
	public void dumpRaceToKml() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DataLayer.openDataLayer((GpsTrainerApplication) app);
		DataLayer dl = DataLayer.getInstance(app);
		dl.CreateDatabase();
		// The database starts empty, so an activity code is seeded under key 1 before the course
		// is stored.
		dl.insertActivityCode(1, "Running");

		// A learned course and its race, stored as RunState.FinishCourse stores them.
		DateTime start = DateTime.Now();
		Course course = new Course("Park Loop", 1, "", "runner", 0);
		course.setElapsedDistance(Distance.FromMeters(100));
		dl.InsertWaypoint(course.getCourseId(), new Waypoint(0, new Position(45.5, -122.6), Altitude.FromMeters(30), Azimuth.Empty, Distance.Empty, WaypointType.Start));
		// 0.0009 degrees of latitude is about 100 m, which matches the elapsed distance set on the
		// course.
		dl.InsertWaypoint(course.getCourseId(), new Waypoint(TimeSpan.FromSeconds(20).Ticks, new Position(45.5009, -122.6), Altitude.FromMeters(30), Azimuth.Empty, Distance.FromMeters(100), WaypointType.Finish));
		dl.InsertCourse(course);
		Race race = new Race(course);
		race.setTargetRaceId(race.getRaceId());
		race.setStartTime(start);
		race.setStartPositionTicks(start.getTicks());
		race.setFinishTime(start.add(TimeSpan.FromSeconds(20)));
		dl.InsertRace(race);

		// The item is offered in debug mode only.
		Intent staging = new Intent(app, StagingMapActivity.class).putExtra("RaceId", race.getRaceId().toString());
		StagingMapActivity screen = Robolectric.buildActivity(StagingMapActivity.class, staging).setup().get();
		Menu menu = new RoboMenu(app);
		screen.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(Menu.FIRST + 2));
		// A fresh RoboMenu is used because onCreateOptionsMenu adds items to the menu it is given.
		Globals.getInstance(app).setDebug(true).apply();
		menu = new RoboMenu(app);
		screen.onCreateOptionsMenu(menu);
		MenuItem dump = menu.findItem(Menu.FIRST + 2);
		assertEquals(app.getString(R.string.menu_dump_race_to_kml), dump.getTitle().toString());
		File dir = new File(app.getExternalCacheDir(), "checkpoint");

		// Before its first fix the race dumps as a document with no placemarks.
		screen.onMenuItemSelected(0, dump);
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		String empty = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(empty, empty.trim().endsWith("</kml>"));
		assertFalse(empty, empty.contains("<Placemark>"));
		// The first file is deleted, so the second dump again leaves exactly one file to read.
		assertTrue(files[0].delete());

		// Five fixes 5 s apart, each 0.000225 degrees (about 25 m) further north; the last, at i =
		// 4, reaches 45.5009 after 20 s.
		for (int i = 0; i <= 4; i++)
			dl.InsertPosition(new Position(45.5 + i * 0.000225, -122.6), start.add(TimeSpan.FromSeconds(5 * i)), race);
		screen.onMenuItemSelected(0, dump);
		files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("MissedCheckpoint.*\\.kml"));
		String kml = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(kml, kml.trim().endsWith("</kml>"));
		// The five fixes, each named by its time, then the first fix again as the target.
		for (int i = 0; i <= 4; i++)
			assertTrue(kml, kml.contains("<name>" + start.add(TimeSpan.FromSeconds(5 * i)).toSoapDateTimeString() + "</name>"));
		// Splitting yields one more piece than there are matches, so 7 pieces mean 6 placemarks.
		assertEquals(6, kml.split("<Placemark>").length - 1);
		// KML writes longitude before latitude.
		assertTrue(kml, kml.contains("<coordinates>-122.6,45.5009</coordinates>"));
		assertTrue(kml, kml.contains("<Data name=\"elapsedTime\"><value>00:00:20</value>"));
	}
}
