package com.brivoNia.gpsTrainer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brivoNia.gpsTrainer.R;

/**
 * Yes/no confirmation. OK calls permissionGranted; Cancel only closes the dialog. A plain class,
 * because android.app.Dialog already has a create() that returns void.
 */
public abstract class AskPermissionDialog {

	private final Context context;
	private final int titleResourceId;

	public AskPermissionDialog(Context context, int titleResourceId) {
		this.context = context;
		this.titleResourceId = titleResourceId;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Called when the user confirms with OK.
	 */
	public abstract void permissionGranted();

	/**
	 * Each call builds a new dialog.
	 */
	public Dialog create() {
		return new android.app.AlertDialog.Builder(context)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(titleResourceId)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						permissionGranted();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.create();
	}
}
