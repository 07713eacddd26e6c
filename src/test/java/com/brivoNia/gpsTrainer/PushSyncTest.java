/*
 * The test runs against a trainer service started before it, whose URL goes into the
 * "WebServiceUrl" setting. It registers a user on the service and builds a closed local database
 * whose timestamp is an hour older than the server's. It then sends two push broadcasts, an older
 * one and a newer one. After the newer push, it drives DataActivity and SyncDatabaseService by
 * hand, then checks that the local timestamp now equals the server's.
 */
package com.brivoNia.gpsTrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brivoNia.gpsTrainer.activity.DataActivity;
import com.brivoNia.gpsTrainer.service.GcmIntentService;
import com.brivoNia.gpsTrainer.service.SyncDatabaseService;
import com.brivoNia.gpsTrainer.stubs.TrainerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * A push message (com.google.android.c2dm.intent.RECEIVE) naming a server change newer than the
 * user's last synchronization starts one through the receiver, GcmIntentService, DataActivity and
 * SyncDatabaseService; an older one starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSyncTest {
	/**
	 * Used both for the registered user and for the "login" extra of each push, so the pushes
	 * refer to that user.
	 */
	private static final String LOGIN = "pushed";

	private final TrainerService trainer = new TrainerService();
	private GpsTrainerApplication app;

	@Before
	public void setUp() throws Exception {
		trainer.start();
		app = (GpsTrainerApplication) RuntimeEnvironment.getApplication();
		// commit() writes the setting at once, before WebService reads it to reach the service.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("WebServiceUrl", trainer.getUrl())
				.commit();
	}

	@After
	public void tearDown() {
		trainer.stop();
	}

	@Test
	public void newerPushSynchronizesOlderDoesNot() throws Exception {
		User user = new User(LOGIN, "secret", "Pat", "Push", "US", "1 Main St", "Portland", "OR",
				"pushed@example.com", DateTime.Now().addSeconds(-30 * 365 * 86400.0), true, 0, true, "5035550100",
				false, DateTime.Now().addSeconds(365 * 86400.0));
		assertEquals(WebService.INSERT_USER_SUCCESSFUL, new WebService(app).insertUser(user));
		// The server's timestamp for the user, read after the insert; it is the change that the
		// newer push names.
		DateTime serverTimestamp = new WebService(app).getUserStatus(LOGIN).getUserTimestamp();

		// The device last synchronized an hour before the server's change; the database is closed.
		DateTime localTimestamp = serverTimestamp.addSeconds(-3600);
		DataLayer.openDataLayer(app);
		DataLayer dl = app.getDataLayer();
		dl.CreateDatabase();
		dl.insertUser(user);
		dl.UpdateUserTimestamp(localTimestamp);
		dl.close();
		// With the data layer closed and cleared, GcmIntentService has to open the database
		// itself, which the next check confirms.
		app.setDataLayer(null);

		// An older message: the service opens the database and starts nothing.
		push(localTimestamp.addSeconds(-60));
		assertNotNull(app.getDataLayer());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The older push leaves the local timestamp unchanged, so nothing was synchronized.
		assertEquals(localTimestamp.getTicks(), app.getDataLayer().userTimestamp().getTicks());

		// A newer message starts the synchronization screen, which runs the sync service.
		push(serverTimestamp);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(DataActivity.class.getName(), started.getComponent().getClassName());
		// DataActivity gets the login from the push so it knows whose data to sync.
		assertEquals(LOGIN, started.getStringExtra("login"));
		ActivityController<DataActivity> screen = Robolectric.buildActivity(DataActivity.class, started).setup();
		Intent sync = shadowOf(app).getNextStartedService();
		assertNotNull("the screen started no sync", sync);
		assertEquals(SyncDatabaseService.class.getName(), sync.getComponent().getClassName());
		// The service is only queued by the screen; here it is created and given one start command
		// so the sync runs.
		Robolectric.buildService(SyncDatabaseService.class, sync).create().startCommand(0, 1);

		final DataActivity activity = screen.get();
		TrainerTestSupport.waitUntil("the data screen finishes", () -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// After the sync the local timestamp equals the server's, so a repeat of this push would
		// count as not newer.
		assertEquals(serverTimestamp.getTicks(), app.getDataLayer().userTimestamp().getTicks());
	}

	/** Sends the push message and waits until GcmIntentService has handled it. */
	private void push(DateTime timestamp) throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("timestamp", timestamp.toSoapDateTimeString())
				.putExtra("login", LOGIN));
		// Runs the main looper so the broadcast reaches its receiver, which then queues
		// GcmIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver started no service", intent);
		assertEquals(GcmIntentService.class.getName(), intent.getComponent().getClassName());
		final Service service = Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1).get();
		// Waits until the service stops itself, which shows it is done with the push before the
		// caller checks the result.
		TrainerTestSupport.waitUntil("GcmIntentService stops", () -> shadowOf(service).isStoppedBySelf());
	}
}
