/*
 * Checks a login against the server off the UI thread. A progress dialog is shown first, then the
 * background step fetches the user record and compares its password with the typed one. The result
 * step either starts the restore for that login or shows a failure message and resets the form.
 */
package com.brivoNia.gpsTrainer;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.brivoNia.gpsTrainer.activity.DataActivity;
import com.brivoNia.gpsTrainer.activity.LoginActivity;

public class VerifyLoginTask extends AsyncTask<String, Void, Boolean>
{
	private final ProgressDialog dialog;
	private LoginActivity activity;
	private final String login;
	private final String password;

	public VerifyLoginTask(LoginActivity activity, String login, String password)
	{
		this.activity = activity;

		this.login = login;
		this.password = password;

		dialog = new ProgressDialog(this.activity);
	}

	@Override
	protected void onPreExecute()
	{
		dialog.setMessage("Verifying login and password with server...");
		dialog.show();
	}

	@Override
    protected Boolean doInBackground(final String... args)
	{
		WebService ws = new WebService(activity.getApplicationContext());

		User u = ws.GetUser(login);

		// A missing user counts as a failed sign-in.
		return u != null && u.getPassword().equals(password);
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}

		if (success)
		{
			DataActivity.startRestore(activity, LoginActivity.ACTIVITY_REQUEST_RESTORE_FROM_SERVER, login);
		}
		else
		{
			Toast.makeText(activity, R.string.signin_failed, Toast.LENGTH_LONG).show();
			// Clears the password and turns the login button back on so that the user can try
			// again.
			activity.getPasswordTextView().setText("");
			activity.findViewById(R.id.login_button).setEnabled(true);
		}		
	}

}
