/*
 * Tests that a checkpoint lookup and an error logged by the data layer reach the local collector
 * as monitoring beacons. startApp waits until the agent is capturing; the data layer is then
 * opened directly, two positions are stored for a race, and Find is called on them. A third insert
 * with a null race logs an error. flushEvents then sends the queued events.
 */
package com.brivoNia.gpsTrainer;

import com.brivoNia.gpsTrainer.activity.LoginActivity;
import com.brivoNia.gpsTrainer.stubs.MonitoringCollector;
import com.elnetec.apm.uem.mobile.android.ElnetecUEM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MonitoringActionErrorTest {
	private final MonitoringCollector collector = new MonitoringCollector();

	@Rule
	public final ExternalResource running = MonitoringRun.running(collector);

	@Test
	public void checkpointLookupActionAndLoggedErrorReachTheCollector() throws Exception {
		LoginActivity login = MonitoringRun.startApp(collector);
		DataLayer.openDataLayer((GpsTrainerApplication) login.getApplication());
		DataLayer data = DataLayer.getInstance(login);

		// a target race that ran 111 m north in 30 s; the runner now stands half way
		Race target = new Race((Course) null);
		DateTime start = DateTime.Now();
		data.InsertPosition(new Position(47.0000, -122.0), start, target);
		data.InsertPosition(new Position(47.0010, -122.0), start.addSeconds(30), target);
		// The search runs from start to start plus 60 s at latitude 47.0005, half way between the
		// two stored positions.
		CheckpointResult found = data.Find(target, 47.0005, -122.0, start, start.addSeconds(60));
		assertNotEquals(DateTime.MinValue, found.getCheckPoint());

		// a position without its race is logged as an error
		data.InsertPosition(new Position(47.0, -122.0), start, null);

		// Sends queued events now; awaitBeacon then polls up to 10 s for a received beacon
		// containing the given text.
		ElnetecUEM.flushEvents();
		assertTrue(collector.awaitBeacon("{o:a|a:Find Checkpoint|e:1|r:11|", 10000));
		assertTrue(collector.awaitBeacon("{o:a|a:InsertPosition called with null parameters|e:6|r:1|", 10000));
	}
}
