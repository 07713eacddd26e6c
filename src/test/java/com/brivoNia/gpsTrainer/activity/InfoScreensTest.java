/*
 * Drives three screens under Robolectric. The GPS info test enables the shadow GPS provider,
 * starts RunState's GPS and feeds locations until the screen shows the latest latitude. It then
 * pauses the screen and checks that a location RunState has received no longer reaches it, with
 * StopGps in a finally block because RunState is the shared instance from getInstance. The About
 * test switches the Debug flag held in Globals by tapping the icon, and checks that the flag
 * carries over to a new About screen. The last test checks the text the time span picker screen
 * shows after two taps.
 */
package com.brivoNia.gpsTrainer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.Position;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.interfaces.EventInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The GPS info screen shows the position RunState has from the location service; the About screen
 * shows the version and its icon turns Debug on and off; the time span picker screen shows what is
 * picked.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static void idle() {
		// Runs the tasks queued on the main looper, so posted UI updates land before a view is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a GPS-provider location with fixed altitude, accuracy and bearing; only position and
	 * time vary between calls.
	 */
	private static Location fix(double latitude, double longitude, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAltitude(30);
		l.setAccuracy(5);
		l.setBearing(0);
		l.setTime(time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void gpsInfoShowsThePositionOfRunState() throws InterruptedException {
		ScreensDb.open();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// The provider is enabled before StartGps is called.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the staging screen, from whose menu GPS info is opened, has started the GPS
		RunState.getInstance(app).StartGps();
		try {
			ActivityController<GpsInfoActivity> c = Robolectric.buildActivity(GpsInfoActivity.class,
					new Intent(app, GpsInfoActivity.class)).setup();
			GpsInfoActivity a = c.get();
			// Nothing is shown before the first location arrives.
			assertEquals("", text(a, R.id.GpsStatusLatitude));

			// One 20 s deadline bounds both waiting loops.
			long end = System.currentTimeMillis() + 20000;
			double latitude = 47.6062;
			double longitude = -122.3321;
			long time = System.currentTimeMillis();
			// Each pass sends a location one second later and a little further north, so the loop
			// ends only when the screen shows the latitude of the latest one, as the text
			// Double.toString gives.
			while (!text(a, R.id.GpsStatusLatitude).equals(Double.toString(latitude))) {
				if (System.currentTimeMillis() > end)
					fail("GPS info never showed the position, it shows \"" + text(a, R.id.GpsStatusLatitude) + "\"");
				latitude += 0.00001; // about a metre north each second
				time += 1000;
				gps.simulateLocation(fix(latitude, longitude, time));
				idle();
				// Sleeping between two idles gives work posted in the meantime a chance to reach
				// the looper before the next read.
				Thread.sleep(10);
				idle();
			}
			assertEquals(Double.toString(longitude), text(a, R.id.GpsStatusLongitude));

			// once paused the screen no longer follows RunState
			c.pause();
			String shown = text(a, R.id.GpsStatusLatitude);
			Location l = fix(latitude + 0.00001, longitude, time + 1000);
			final java.util.concurrent.atomic.AtomicReference<Position> seen = new java.util.concurrent.atomic.AtomicReference<Position>();
			// The observer shows when RunState has taken the new location, so an unchanged screen
			// afterwards comes from the pause and not from a location that never arrived.
			RunState.getInstance(app).PositionChangedEvent.addObserver(new EventInterface<Position>() {
				public void handleEvent(Position p) {
					seen.set(p);
				}
			});
			gps.simulateLocation(l);
			while (seen.get() == null || seen.get().getLatitude() != l.getLatitude()) {
				if (System.currentTimeMillis() > end)
					fail("RunState never took the last fix");
				idle();
				Thread.sleep(10);
			}
			idle();
			// The text read before the last location must still be shown.
			assertEquals(shown, text(a, R.id.GpsStatusLatitude));
			c.stop().destroy();
		} finally {
			// Stops the GPS even after a failed assertion, so the shared RunState does not keep it
			// running into later tests.
			RunState.getInstance(app).StopGps();
		}
	}

	@Test
	public void aboutShowsTheVersionAndThreeTapsOnTheIconToggleDebug() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
		assertEquals("1.0", text(a, R.id.rev_number)); // android:versionName of the manifest
		assertEquals("20131013", text(a, R.id.build_number));
		View debug = a.findViewById(R.id.debug);
		assertEquals(View.INVISIBLE, debug.getVisibility());

		View icon = a.findViewById(R.id.icon);
		// Two taps leave Debug off and its label hidden; the third turns Debug on and shows the
		// label.
		icon.performClick();
		icon.performClick();
		assertFalse(Globals.getInstance(app).getDebug());
		assertEquals(View.INVISIBLE, debug.getVisibility());
		icon.performClick();
		assertTrue(Globals.getInstance(app).getDebug());
		assertEquals(View.VISIBLE, debug.getVisibility());
		assertEquals("Debug", text(a, R.id.debug));
		a.findViewById(R.id.about_ok_button).performClick();
		assertTrue(a.isFinishing());

		// the next About screen shows Debug on, and three taps turn it off
		a = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
		// Debug is kept in the Globals instance, so a fresh About screen starts with the label
		// visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.debug).getVisibility());
		for (int i = 0; i < 3; i++)
			a.findViewById(R.id.icon).performClick();
		assertFalse(Globals.getInstance(app).getDebug());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.debug).getVisibility());
	}

	@Test
	public void timeSpanPickerScreenShowsThePickedTime() {
		PickTimeSpanActivity a = Robolectric.buildActivity(PickTimeSpanActivity.class,
				new Intent(app, PickTimeSpanActivity.class)).setup().get();
		View picker = a.findViewById(R.id.time_span_picker);
		picker.findViewById(R.id.second).findViewById(R.id.decrement).performClick(); // wraps to 59
		picker.findViewById(R.id.hour).findViewById(R.id.increment).performClick();
		// With the seconds wrapped to 59 and the hour raised to 1, the display reads "1:0:59",
		// with no padding on its fields.
		assertEquals("1:0:59", text(a, R.id.current_time_span));
	}
}
