/*
 * Restores the database from a backup copy in a background task. The constructor works out the
 * live database file and a backup file of the same name in the backup directory. doInBackground
 * closes the data layer, overwrites the live file with the backup and reopens the data layer.
 * onPostExecute reports the outcome to the activity and finishes it, and a progress dialog stays
 * up in between.
 */
package com.brivoNia.gpsTrainer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ImportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {

    // can use UI thread here
    private final ProgressDialog dialog;
    Activity activity;

    File dbFile;
    File dbBackupFile;

    public ImportDatabaseFileTask(Activity act) {
        super();
        assert(DataLayer.getInstance(act.getApplicationContext()) != null);

        activity = act;
        this.dialog = new ProgressDialog(activity);
        dbFile = new File(DataLayer.getInstance(act.getApplicationContext()).getPath());
        File dbBackupPath = DataLayer.getBackupDir(act.getApplicationContext());
        // With no backup directory the backup file stays null, and doInBackground then returns
        // false before the database is closed or touched.
        if (dbBackupPath == null) {
        	dbBackupFile = null;
        } else {
        	dbBackupFile = new File(dbBackupPath + File.separator + dbFile.getName());
        }
    }

    // can use UI thread here
    protected void onPreExecute() {
        this.dialog.setMessage(activity.getString(R.string.restoring_database));
        this.dialog.show();
    }

    // automatically done on worker thread (separate from UI thread)
    protected Boolean doInBackground(final String... args) {
        if (dbBackupFile == null) return false;
        // The parent directory is created if missing so that createNewFile and the copy have
        // somewhere to write.
        File importDir = new File(dbFile.getParent());
        if (!importDir.exists()) {
            importDir.mkdirs();
        }
        Boolean b;
	    try {
            // The open database is closed before its file is overwritten and reopened after.
            DataLayer.getInstance(activity.getApplicationContext()).close();
            dbFile.createNewFile();
            copyFile(this.dbBackupFile, this.dbFile);
		    b = true;
	    } catch (IOException e) {
		    Logging.getLogErrors(activity.getApplication()).LogCrash(e);
		    b = false;
	    }
	    // The data layer is reopened after both success and failure, so the app has an open
	    // database again whatever the copy did.
	    DataLayer.openDataLayer((GpsTrainerApplication) activity.getApplication());
        return b;
    }

    // can use UI thread here
    protected void onPostExecute(final Boolean success) {
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        if (success) {
            // The result code tells the activity that started this one whether the restore went
            // through.
            activity.setResult(Activity.RESULT_OK, null);
            Toast.makeText(activity.getApplication(), "Import successful!", Toast.LENGTH_LONG).show();
        } else {
            activity.setResult(Activity.RESULT_CANCELED, null);
            Toast.makeText(activity.getApplication(), "Import failed", Toast.LENGTH_LONG).show();
        }
        activity.finish();
    }

    void copyFile(File src, File dst) throws IOException {
	    FileChannel outChannel = null;
	    FileChannel inChannel = null;
	    try {
		    // The source is opened first, so a missing backup leaves the live database as it is.
		    inChannel = new FileInputStream(src).getChannel();

		    // FileOutputStream truncates the destination on opening, so a backup shorter than the
		    // live file leaves none of the old bytes behind.
		    outChannel = new FileOutputStream(dst).getChannel();

		    inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
        finally {
	        if (inChannel != null)
		        inChannel.close();
	        if (outChannel != null)
		        outChannel.close();
        }
    }
}
