package com.brivoNia.gpsTrainer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brivoNia.gpsTrainer.stubs.TrainerService;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** What the sign-up, sign-in, data screen, push and course list tests share: the local service, waiting, started services. */
public final class TrainerTestSupport {
	private TrainerTestSupport() {
	}

	/** Starts the local trainer service and points the app's WebServiceUrl setting at it. */
	static TrainerService startTrainerService(Application app) throws Exception {
		TrainerService service = new TrainerService();
		service.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("WebServiceUrl", service.getUrl()).commit();
		return service;
	}

	/** Runs the main looper until the condition holds; background work (AsyncTask, service threads) runs meanwhile. */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting until " + what);
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the service of this class that the app started next, as Android would: created, then given
	 * its start command. Services of other classes started before it are passed over.
	 */
	static <T extends Service> T runNextStartedService(Application app, Class<T> serviceClass) {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				fail(serviceClass.getSimpleName() + " was not started");
		} while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
	}
}
