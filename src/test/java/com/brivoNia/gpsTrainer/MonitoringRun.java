package com.brivoNia.gpsTrainer;

import android.app.Application;
import android.preference.PreferenceManager;

import com.brivoNia.gpsTrainer.activity.LoginActivity;
import com.brivoNia.gpsTrainer.stubs.MonitoringCollector;
import com.elnetec.apm.uem.mobile.android.ElnetecUEM;

import org.junit.rules.ExternalResource;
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

	/** A rule that starts the collector before each test and stops it after. */
	static ExternalResource running(final MonitoringCollector collector) {
		return new ExternalResource() {
			@Override
			protected void before() throws Throwable {
				collector.start();
			}

			@Override
			protected void after() {
				collector.stop();
			}
		};
	}

	/** Gives the device a battery and a network, which the agent reads, and points "UemServerUrl" at the collector. */
	static void pointAgentAt(Application app, MonitoringCollector collector) {
		HostDevice.prepare(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("UemServerUrl", collector.getUrl())
			.commit();
	}

	/** Launches the app with the agent pointed at the collector, without waiting for it. */
	static LoginActivity launch(MonitoringCollector collector) {
		pointAgentAt(RuntimeEnvironment.getApplication(), collector);
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static LoginActivity startApp(MonitoringCollector collector) throws Exception {
		LoginActivity login = launch(collector);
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
