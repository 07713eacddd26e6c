package com.brivoNia.gpsTrainer;

import com.brivoNia.gpsTrainer.activity.LoginActivity;
import com.brivoNia.gpsTrainer.stubs.MonitoringCollector;
import com.elnetec.apm.uem.mobile.android.ElnetecUEM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MonitoringDeliveryTest {
	private final MonitoringCollector collector = new MonitoringCollector();

	@Rule
	public final ExternalResource running = MonitoringRun.running(collector);

	@Test
	public void eachEventIsSentOnce() throws Exception {
		LoginActivity login = MonitoringRun.startApp(collector);

		// one error per send; the sender handles the next one only after it is done with the last
		for (int i = 1; i <= 6; i++) {
			Logging.getLogErrors(login).LogWarning("Find failed after " + i + " s");
			ElnetecUEM.flushEvents();
			assertTrue(collector.awaitBeacon("|a:Find failed after " + i + " s|", 10000));
		}
		for (int i = 1; i <= 5; i++) {
			int copies = 0;
			for (String beacon : collector.beacons())
				if (beacon.contains("|a:Find failed after " + i + " s|"))
					copies++;
			assertEquals("copies of error " + i, 1, copies);
		}
	}
}
