package com.brivoNia.gpsTrainer.activity;

import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.GpsTrainerApplication;

import org.robolectric.RuntimeEnvironment;

/** Opens the app's database as the app does and seeds it like a restore from the server. */
final class ScreensDb {
	/** The activity codes Synchronize.RestoreDatabase seeds, in its order. */
	static final String[] SPORTS = { "Other", "Running", "Trail Running", "Cycling", "Mountain Biking",
		"XCountry Skate", "RaceWalking", "Rowing", "XCountry Classic" };

	private ScreensDb() {
	}

	static DataLayer open() {
		GpsTrainerApplication app = (GpsTrainerApplication) RuntimeEnvironment.getApplication();
		if (DataLayer.isOpen((android.content.Context) app))
			DataLayer.getInstance((android.content.Context) app).close(); // the previous test's
		DataLayer.openDataLayer(app);
		DataLayer dl = DataLayer.getInstance((android.content.Context) app);
		dl.CreateDatabase();
		for (int i = 0; i < SPORTS.length; i++)
			dl.insertActivityCode(i, SPORTS[i]);
		return dl;
	}
}
