/*
 * Synchronizes the database for a login on a background thread, under a partial wake lock held
 * from onCreate to onDestroy. onStart copies the login and sayComplete options from the intent's
 * extras into fields and starts a thread. run takes DataLayer.syncLock, so it never runs alongside
 * other code holding that lock. It optionally backs up the database, synchronizes and stops the
 * service.
 */
package com.brivoNia.gpsTrainer.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.EventClass;
import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.Synchronize;
import com.brivoNia.gpsTrainer.TextToSpeech;

public class SyncDatabaseService extends Service implements Runnable
{
	PowerManager.WakeLock wakeLock;
	Thread thread;
	/**
	 * Set by onStart before each thread starts, and read by run.
	 */
	String login = "";
	String password = "";
	boolean sayComplete= true;
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	@Override
    public void onCreate()
    {
		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE); 
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gpsTrainerRunStateWakeLock");
		wakeLock.acquire();
    }
	@Override
    public void onDestroy()
    {
		wakeLock.release();
		Logging.getLogErrors(getApplicationContext()).LogDebug("RunStateService onDestroy");
    }
	@Override
	public void onStart(Intent intent, int startid)
	{
		// A null intent (a restart by the system) starts no thread and stops the service.
		if (intent!=null)
		{
			Logging.getLogErrors(getApplicationContext()).LogDebug("RunStateService onStart");
			CharSequence seq;
			if (intent.getExtras()==null)
			{
				seq = null;
			}
			else
			{
				seq = intent.getExtras().getCharSequence("login");
			}
			// A missing login becomes an empty string rather than null.
			login = (seq==null?"":seq.toString());
			seq = (intent.getExtras()==null?null:intent.getExtras().getCharSequence("sayComplete"));
			// No flag means true; otherwise only text equal to "true", ignoring case, gives true,
			// so "yes" gives false.
			sayComplete = (seq==null?true:Boolean.parseBoolean(seq.toString())); 
			// A Thread runs only once, so each start gets its own.
			thread = new Thread(this,"Database Sync");
			thread.start();
		}
		else
		{
			stopSelf(startid);
		}
	}
	@Override
	public void run()
	{
		Logging.getLogErrors(getApplicationContext()).LogDebug("RunStateService onCreate");
		synchronized (DataLayer.syncLock)
		{
			Synchronize sync = new Synchronize(getApplicationContext());
			// The backup happens only when the setting is on and external storage is mounted with
			// write access.
			if (Globals.getInstance(getApplicationContext()).getBackupOnExit()&&
					Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				sync.backupDatabase();
			}
			sync.synchronize(login,sayComplete);
		}
		// Done: the service stops, and onDestroy releases the wake lock.
		stopSelf();
	}
	/**
	 * A non-static inner class, so handleUIEvent speaks through the service's application context
	 * rather than the activity's.
	 */
	class SpeechEventHandler extends EventClass<String>		
	{
		public SpeechEventHandler(Activity activity)
		{
			this.a = activity;
		}
		@Override
		public void handleUIEvent(String word)
		{
			TextToSpeech tts = TextToSpeech.getInstance(getApplicationContext());
			tts.InvokeSay(word);
		}
	}
}
