/*
 * Opens the app's database off the main thread, falls back to a backup copy when the opened
 * database is not initialized, and reports the outcome to a LoginActivity. doInBackground calls
 * openDatabase, which runs under DataLayer.syncLock and may close and reopen the DataLayer several
 * times. restoreDatabaseFromBackup closes the layer before it copies the backup over the database
 * file, and leaves it closed for openDatabase to reopen. onPostExecute turns the Boolean into
 * either a sign-in or a restore from the server.
 */
package com.brivoNia.gpsTrainer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.brivoNia.gpsTrainer.activity.LoginActivity;

import java.io.File;
import java.io.IOException;

public class OpenDatabaseFileTask extends AsyncTask<String, Void, Boolean>  
{
	GpsTrainerApplication application;
	Activity activity;
	public OpenDatabaseFileTask(GpsTrainerApplication app, Activity activity) 
	{
		this.activity = activity;
		this.application = app;
	}

	@Override
	protected void onPreExecute() 
	{
	}

	/**
	 * Returns true only when external storage is mounted, a backup directory is given, a file with
	 * the database's name exists there and the copy succeeds. The database file's parent directory
	 * is created if it is missing.
	 */
	private Boolean restoreDatabaseFromBackup()
	{

		    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		    {
		        
		        File dbFile = new File( DataLayer.getInstance(application.getApplicationContext()).getPath());

		        File dbBackupPath = DataLayer.getBackupDir(application.getApplicationContext());
		        if (dbBackupPath == null) 
		        {
		            Logging.getLogErrors(application.getApplicationContext()).LogWarning("Unable to get database backup directory");
		        	return false;
		        }
		            
		        
		    	File dbBackupFile = new File(dbBackupPath + File.separator + dbFile.getName());

		        if (dbBackupFile.exists())
		        {
		
			        File importDir = new File(dbFile.getParent());
			        if (!importDir.exists())
			        {
			            if (!importDir.mkdirs())
			            {
			            	Logging.getLogErrors(application.getApplicationContext()).LogWarning("Unable to create database backup directory");
			            	return false;
			            }
			        }
		
					try 
					{
						// The layer is closed before the file is replaced and stays closed on
						// success. On IOException it is reopened and false is returned.
						DataLayer.getInstance(application.getApplicationContext()).close();
						dbFile.createNewFile();
			            Utilities.copyFile(dbBackupFile, dbFile);
						return true;
					} catch (IOException e)
					{
		            	Logging.getLogErrors(application.getApplicationContext()).LogCrash(e);
		            	DataLayer.openDataLayer(application);
					}
		        }
		    }  
		return false;
	}
	
	@Override
	protected Boolean doInBackground(String... args)
	{
		return  openDatabase();
	}

		
	public Boolean openDatabase()
	{
		synchronized (DataLayer.syncLock)
		{
			// Fast path: the database is already open and initialized.
			if (DataLayer.isOpen(application.getApplicationContext()) && DataLayer.getInstance(application.getApplicationContext()).databaseInitialized())
					return true;

			
			DataLayer.openDataLayer(this.application);
			
			File f = new File(DataLayer.getInstance(application.getApplicationContext()).getPath());
			// No database file after opening: the layer is closed and reopened, and false is
			// returned, which onPostExecute turns into a server restore.
			if (!f.exists())
			{
				DataLayer.getInstance(application.getApplicationContext()).close();
				DataLayer.openDataLayer(application);
				return false;
			}
	
			if (DataLayer.getInstance(application.getApplicationContext()).databaseInitialized())
				return true;
			else
			{
				// Not initialized: try the backup, reopen and check again. If the restored copy is
				// still not initialized, it is deleted, and false is returned whether or not the
				// delete works.
				if (this.restoreDatabaseFromBackup())
				{
					DataLayer.openDataLayer(application);
					if (DataLayer.getInstance(application.getApplicationContext()).databaseInitialized())
						return true;
					else
					{
						Logging.getLogErrors(application.getApplicationContext()).LogWarning("Deleting corrupt backup database");
						File dbFile = new File(DataLayer.getInstance(application.getApplicationContext()).getPath()); 
						if (!dbFile.delete())
						{
							Logging.getLogErrors(application.getApplicationContext()).LogCrash("Could not delete corrupt backup database");
							return false;
						}
						else
						{
							DataLayer.getInstance(application.getApplicationContext()).close();
							DataLayer.openDataLayer(application);
							return false;
						}
					}
				}
				return false;
			}
		}
	}
		
    @Override
    protected void onPostExecute(Boolean success) 
    {
        // Any other activity, or a null one, gets no callback.
        if (activity != null  && activity instanceof LoginActivity)
        {
	    	if (success)
	    	{
	            activity.setResult(Activity.RESULT_OK, null);
		    	((LoginActivity)activity).signInWithOpenDatabase();
	    	}
	    	else
	    	{
	            activity.setResult(Activity.RESULT_CANCELED, null);
		    	((LoginActivity)activity).restoreDatabaseFromServer();
	    	}

        }
    }
}
