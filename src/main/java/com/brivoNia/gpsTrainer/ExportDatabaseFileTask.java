package com.brivoNia.gpsTrainer;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * This is the AsyncTask to make a backup copy of the SQLite database file
 *
 */
public class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {

	private Activity activity;

	public ExportDatabaseFileTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	/**
	 * Backup the database files in the background.
	 */
	protected Boolean doInBackground(final String... args) {
		// Holds DataLayer.syncLock so the backup cannot overlap other holders of the lock.
		synchronized (DataLayer.syncLock) {
			Boolean rval;
			// A closed database gives false without a backup being tried.
			if (DataLayer.isOpen(activity.getApplicationContext()))
				rval = DataLayer.getInstance(activity.getApplicationContext()).backupDatabase(); 
			else
				rval = false;
			return rval;
		}
	}

    @Override
    /**
     * Order the activity to exit
     */
    protected void onPostExecute(final Boolean success) {
        // Runs on the UI thread and sets the result code before finishing the activity.
        if (success)
			activity.setResult(Activity.RESULT_OK, null);
		else
			activity.setResult(Activity.RESULT_CANCELED, null);
		activity.finish();
    }
}
