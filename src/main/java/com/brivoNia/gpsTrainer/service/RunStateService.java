/*
 * Holds a partial wake lock from onCreate until onDestroy and runs as a foreground service, so the
 * CPU and process stay up while it is started. onBind returns null, so it can be started but not
 * bound.
 */
package com.brivoNia.gpsTrainer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.activity.LoginActivity;

public class RunStateService extends Service
{
	PowerManager.WakeLock wakeLock;
	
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
    }
	@Override
	public void onStart(Intent intent, int startid)
	{
		Intent toLaunch = new Intent(getApplicationContext(), LoginActivity.class);
	    toLaunch.setAction("android.intent.action.MAIN");
	    toLaunch.addCategory("android.intent.category.LAUNCHER");
	    // The pending intent reopens LoginActivity as the launcher entry. Request code 0 with
	    // FLAG_UPDATE_CURRENT reuses one pending intent across starts.
	    PendingIntent intentBack = PendingIntent.getActivity(getApplicationContext(), 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
	    Notification note = new NotificationCompat.Builder(this)
	        .setSmallIcon(R.drawable.gpstrainer)
	        .setContentTitle("gpsTrainer")
	        .setContentIntent(intentBack)
	        .setContentText("www.runapp.example")
	        .getNotification();
		// The fixed id 123 means each start replaces the same notification.
		startForeground(123, note);
	}
}
