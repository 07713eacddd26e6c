/*
 * Tests how opening a screen is reported through the agent's lifecycle capture. After startApp,
 * building AboutActivity through its whole lifecycle and flushing must produce its display beacon
 * at the collector. A second test only creates the screen, resets the lifecycle data while its
 * display action is still open, and checks that no action is left current.
 */
package com.brivoNia.gpsTrainer;

import android.content.Intent;

import com.brivoNia.gpsTrainer.activity.AboutActivity;
import com.brivoNia.gpsTrainer.activity.LoginActivity;
import com.brivoNia.gpsTrainer.stubs.MonitoringCollector;
import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.ElnetecUEM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MonitoringScreenTest {
	private final MonitoringCollector collector = new MonitoringCollector();

	@Rule
	public final ExternalResource running = MonitoringRun.running(collector);

	@Test
	public void openingAScreenSendsItsDisplayAction() throws Exception {
		LoginActivity login = MonitoringRun.startApp(collector);

		// setup() runs create, start and resume, which completes the screen's display action, so
		// it can be sent.
		Robolectric.buildActivity(AboutActivity.class, new Intent(login, AboutActivity.class)).setup();
		ElnetecUEM.flushEvents();

		assertTrue(collector.awaitBeacon("{o:a|a:Display_AboutActivity|e:1|r:6|", 10000));
	}

	@Test
	public void actionsClosedByALifecycleResetAreNoLongerCurrent() throws Exception {
		LoginActivity login = MonitoringRun.startApp(collector);

		// the screen is created, so its display action is open, when the lifecycle data is reset
		Robolectric.buildActivity(AboutActivity.class, new Intent(login, AboutActivity.class)).create();
		LcContext.getInstance().resetLifecycleData();

		// After the reset, getCurrentAction returns null rather than the action the reset closed.
		assertNull(LcContext.getInstance().getCurrentAction());
	}
}
