/*
 * Builds and shows a two-button alert at once. OK opens the system location-source settings screen
 * from the given activity, and Cancel just closes the alert.
 */
package com.brivoNia.gpsTrainer.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.brivoNia.gpsTrainer.R;

/**
 * Tells the user that the GPS location provider is off and offers to open the location settings.
 */
public final class EnableGpsDialog {

	/**
	 * No instances: the static show is the only entry point.
	 */
	private EnableGpsDialog() {
	}

	public static void show(final Activity activity) {
		new android.app.AlertDialog.Builder(activity)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.warning_title)
				.setMessage(R.string.LocationProviderDisabled)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.show();
	}
}
