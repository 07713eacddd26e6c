package com.brivoNia.gpsTrainer;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.stubs.DirectionsService;
import com.brivoNia.gpsTrainer.stubs.MonitoringCollector;
import com.brivoNia.gpsTrainer.stubs.TrainerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, as Android does: Robolectric creates GpsTrainerApplication from the
 * manifest, then the MAIN/LAUNCHER activity is started, with the local trainer service, monitoring
 * collector and directions stand-in running and the settings pointing at them. Prints what the
 * first screen shows. Run with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		TrainerService trainer = new TrainerService();
		MonitoringCollector collector = new MonitoringCollector();
		DirectionsService directions = new DirectionsService();
		trainer.start();
		collector.start();
		directions.start();
		try {
			android.app.Application app = RuntimeEnvironment.getApplication();
			HostDevice.prepare(app);
			PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("WebServiceUrl", trainer.getUrl())
				.putString("UemServerUrl", collector.getUrl())
				.putString("DirectionsUrl", directions.getUrl())
				.commit();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
			System.out.println(app.getClass().getSimpleName() + " started " + launcher.getSimpleName()
				+ ", titled \"" + first.getTitle() + "\":");
			print(first.getWindow().getDecorView());
		} finally {
			directions.stop();
			collector.stop();
			trainer.stop();
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println("  " + v.getClass().getSimpleName() + " \"" + t.getText() + "\""
				+ (t.getHint() != null ? " (hint \"" + t.getHint() + "\")" : ""));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
