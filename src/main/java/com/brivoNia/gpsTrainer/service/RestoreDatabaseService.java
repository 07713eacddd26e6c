/*
 * Restores the database for a login on a background thread. A partial wake lock, taken in onCreate
 * and released in onDestroy, keeps the CPU running meanwhile. onStart reads the login extra and
 * starts a thread that calls Synchronize.RestoreDatabase and then stops the service. Without a
 * login it logs, shows a toast, beeps and stops that start instead.
 */
package com.brivoNia.gpsTrainer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.Synchronize;
import com.brivoNia.gpsTrainer.TextToSpeech;

public class RestoreDatabaseService extends Service implements Runnable
{
	PowerManager.WakeLock wakeLock;
	Thread thread;
	/**
	 * Written by onStart just before the thread starts, and read by run.
	 */
	String login = "";
	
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
		Logging.getLogErrors(getApplicationContext()).LogDebug("RunStateService onDestroy");
		// Released on destroy, which a finished or refused restore asks for.
		wakeLock.release();
    }
	@Override
	public void onStart(Intent intent, int startid)
	{
		Logging.getLogErrors(getApplicationContext()).LogDebug("RunStateService onStart");
		CharSequence cs;
		// A null intent or missing extras counts the same as no login.
		if (intent==null||intent.getExtras()==null)
		{
			cs=null;
		}
		else
		{
			cs = intent.getExtras().getCharSequence("login");
		}
		if (cs==null)
		{
			Logging.getLogErrors(getApplicationContext()).LogCrash("Attempt to restore database with no login");
			Toast.makeText(this, "Attempt to restore database with no login", Toast.LENGTH_LONG).show();
			TextToSpeech.getInstance(getApplicationContext()).Beep();
			// stopSelf with this start id stops the service only if no later start has arrived.
			stopSelf(startid);
		}
		else
		{
			login = cs.toString();
			// A Thread can be started only once, so each start gets its own.
			thread = new Thread(this,"Database Restore");
			thread.start();
		}
	}
	@Override
	public void run()
	{
		Logging.getLogErrors(getApplicationContext()).LogDebug("RunStateService onCreate");
		Synchronize sync = new Synchronize(getApplicationContext());
		sync.RestoreDatabase(login);
		stopSelf();
	}
}
