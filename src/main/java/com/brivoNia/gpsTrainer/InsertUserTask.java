/*
 * Registers a new user with the web service in the background. On success it replaces the local
 * database, stores the login and password in Globals, restores the user's data through Synchronize
 * and signs in with the new credentials. Synchronize's progress messages reach the progress dialog
 * through updateUI. The final result string decides in onPostExecute whether the activity closes
 * or the offending input field is focused.
 */
package com.brivoNia.gpsTrainer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Toast;

import com.brivoNia.gpsTrainer.interfaces.DataLayerInterface;
import com.brivoNia.gpsTrainer.interfaces.ServiceUpdateUIListener;

public class InsertUserTask extends AsyncTask<User, String, String> implements ServiceUpdateUIListener {

	// can use UI thread here
	private final ProgressDialog dialog;
	Activity activity;
	DataLayerInterface dli;
	/**
	 * While this is false, the location lookup and nearest-course download after a successful
	 * registration are skipped.
	 */
	private final static Boolean DOWNLOAD_CLOSEST_COURSE = false;
	
	public InsertUserTask(Activity a) {
		super();
		activity = a;
		this.dialog = new ProgressDialog(a);
		// The application context must be a GpsTrainerApplication, or this cast throws
		// ClassCastException.
		this.dli = (GpsTrainerApplication)a.getApplicationContext();
	}

	// can use UI thread here
	protected void onPreExecute() {
		this.dialog.setMessage("Creating new user and database...");
		this.dialog.show();
	}

	// automatically done on worker thread (separate from UI thread)
	protected String doInBackground(final User... args) {
		final User u = args[0];
		
		WebService ws = new WebService(activity.getApplicationContext());
		String result = ws.insertUser(args[0]);
		// Any reply other than "ok" is returned unchanged and shown as the toast text.
		// "DuplicateUserName" and "DuplicateEmail" also select the matching input field.
		if (result.equals("ok")) {
			if (DOWNLOAD_CLOSEST_COURSE) {
				CurrentLocation cl = new CurrentLocation();
				Position p = cl.Locate(activity);
				ws.downloadNearestCourse(u.getLogin(), p.getLongitude(), p.getLatitude());
			}
			// The data layer is opened if needed so that deleteDatabase has an instance to act on,
			// and it is opened again after the deletion.
			if (!(DataLayer.isOpen(activity.getApplicationContext())))
				DataLayer.openDataLayer(dli);
			DataLayer.getInstance(activity.getApplicationContext()).deleteDatabase();
			DataLayer.openDataLayer(dli);
			// The new credentials are set before the restore and sign-in that follow.
			Globals.getInstance(activity.getApplicationContext()).setSignIn(u.getLogin());
			Globals.getInstance(activity.getApplicationContext()).setPassword(u.getPassword());
			Globals.getInstance(activity.getApplicationContext()).apply();
			Synchronize sync = new Synchronize(activity);
			// Registering this task as the listener routes Synchronize's progress messages into
			// updateUI.
			Synchronize.setUpdateListener(this);
			sync.RestoreDatabase(args[0].getLogin());
			// Even after registration succeeds, the task reports failure with the signin_failed
			// text unless signing in with the new login and password returns a user.
			User currentUser = DataLayer.getInstance(activity.getApplicationContext()).SignIn(u.getLogin(), u.getPassword());
			if (currentUser == null)
				result = activity.getResources().getString(R.string.signin_failed);
			else 
				result = "ok";
		}
		
		return result;
	}

	// can use UI thread here
	protected void onPostExecute(final String result) {
		super.onPostExecute(result);
		if (this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		if (result.equals("ok")) {
			activity.setResult(Activity.RESULT_OK, null);
			Toast.makeText(activity.getApplicationContext(), "User and database created successfully!", Toast.LENGTH_SHORT).show();
			activity.finish();
		}
		else {
			activity.setResult(Activity.RESULT_CANCELED, null);
			if (result.equals("DuplicateUserName")) {
				EditText userNameTextView = (EditText) activity.findViewById(R.id.UserName);
				userNameTextView.requestFocus();
				userNameTextView.selectAll();
			}
			else if (result.equals("DuplicateEmail")) {
				EditText emailTextView = (EditText) activity.findViewById(R.id.Email);
				emailTextView.requestFocus();
				emailTextView.selectAll();
			}
			Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Progress update from Synchronize
	 * @see ServiceUpdateUIListener#updateUI(java.lang.String, int, int)
	 */
	@Override
	public void updateUI(String data, int position, int count) {
		// publishProgress hands the message to onProgressUpdate, which shows it on the dialog from
		// the UI thread. The position and count are ignored.
		publishProgress(data);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		this.dialog.setMessage(values[0]);
	}
}
