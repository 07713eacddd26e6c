package com.brivoNia.gpsTrainer;

import android.app.Application;
import android.preference.PreferenceManager;

import com.brivoNia.gpsTrainer.activity.LoginActivity;
import com.brivoNia.gpsTrainer.stubs.MonitoringCollector;
import com.elnetec.apm.uem.mobile.android.ElnetecUEM;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as Android does, with the "UemServerUrl" setting pointing at a local monitoring
 * collector, and waits until the agent that LoginActivity starts is capturing.
 */
final class MonitoringRun {
	private MonitoringRun() {}

	static LoginActivity startApp(MonitoringCollector collector) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HostDevice.prepare(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("UemServerUrl", collector.getUrl())
			.commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ElnetecUEM.uemCaptureStatus() == 2;
			}
		}, 10000);
		return login;
	}

	static void waitUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			assertTrue("condition not met within " + timeoutMillis + " ms", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
