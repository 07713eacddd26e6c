// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services), which
// the registry does not serve. The stand-ins in stubs/com/google/android/gms are the services, so
// they are always present: isGooglePlayServicesAvailable answers SUCCESS unless a test sets
// another code with setAvailability.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class GooglePlayServicesUtil
{
	/** The library's codes for services that are missing, out of date, disabled or invalid. */
	private static final int SERVICE_MISSING = 1;
	private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	private static final int SERVICE_DISABLED = 3;
	private static final int SERVICE_INVALID = 9;

	private static int availability = ConnectionResult.SUCCESS;

	private GooglePlayServicesUtil()
	{
	}

	/** Test only: the code isGooglePlayServicesAvailable answers from now on. */
	public static void setAvailability(int code)
	{
		availability = code;
	}

	public static int isGooglePlayServicesAvailable(android.content.Context context)
	{
		return availability;
	}

	public static boolean isUserRecoverableError(int errorCode)
	{
		return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == SERVICE_DISABLED || errorCode == SERVICE_INVALID;
	}

	/**
	 * As in the library, null when the error cannot be fixed by the user; otherwise a dialog whose
	 * button opens the services' store page for a result with requestCode.
	 */
	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode)
	{
		if (!isUserRecoverableError(errorCode))
			return null;
		return new AlertDialog.Builder(activity)
				.setMessage("This app needs Google Play services (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.google.android.gms")), requestCode);
					}
				})
				.create();
	}
}
