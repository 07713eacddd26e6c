/*
 * Tests that an "off" answer from the monitoring server stops capture and sending. The collector
 * is set to answer off before the app launches. The test then waits until lifecycle capture is
 * turned off, checks that there was exactly one status request, and opens a screen and logs a
 * warning. No beacon may reach the collector within 2 s.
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

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MonitoringServerOffTest {
	private final MonitoringCollector collector = new MonitoringCollector();

	@Rule
	public final ExternalResource running = MonitoringRun.running(collector);

	@Test
	public void serverOffAnswerStopsCaptureAndSending() throws Exception {
		// The first argument, false, is the off answer this test is about; the rest are passed as
		// they stand.
		collector.setState(false, 60, 1, 1, 1);
		// launch does not wait for capture, because with an off answer startApp's wait for a
		// capture status of 2 would not succeed.
		LoginActivity login = MonitoringRun.launch(collector);
		// startup turns lifecycle capture on; the server's answer turns it off
		MonitoringRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !LcContext.getInstance().getCaptureMode();
			}
		}, 10000);
		// Exactly one status request: the agent asked once at startup and got the off answer.
		assertEquals(1, collector.statusRequests().size());
		assertEquals(1, ElnetecUEM.uemCaptureStatus());

		Robolectric.buildActivity(AboutActivity.class, new Intent(login, AboutActivity.class)).setup();
		Logging.getLogErrors(login).LogWarning("Unable to get database backup directory");
		// Flushing still sends nothing, so the off state holds even for a forced send.
		ElnetecUEM.flushEvents();

		// nothing is sent while the server says off: neither the screens nor the error
		assertFalse(collector.awaitBeacon("{o:a", 2000));
	}
}
