package com.brivoNia.gpsTrainer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.Synchronize;

/**
 * Started service that compacts the tables on its own thread while a partial wake lock keeps the
 * CPU running.
 */
public class CompactDatabaseService extends Service implements Runnable
{
	PowerManager.WakeLock wakeLock;
	Thread thread;
	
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
		Logging.getLogErrors(getApplicationContext()).LogDebug("CompactDatabaseService onDestroy");
		// The lock is released when the service is destroyed, which run asks for when it finishes.
		wakeLock.release();
    }
	@Override
	public void onStart(Intent intent, int startid)
	{
		Logging.getLogErrors(getApplicationContext()).LogDebug("CompactDatabaseService onStart");
		// A Thread can be started only once, so each start gets its own.
		thread = new Thread(this,"Database Compact");
		thread.start();
	}
	@Override
	public void run()
	{
		Logging.getLogErrors(getApplicationContext()).LogDebug("CompactDatabaseService run");
		DataLayer.getInstance(getApplicationContext()).getDatabaseAdapter().compactTables();
		// Reports 10 of 10 so that a listening progress display shows completion.
		if (Synchronize.UI_UPDATE_LISTENER!=null) Synchronize.UI_UPDATE_LISTENER.updateUI(Synchronize.DONE,10,10);
		stopSelf();
	}
}
