/*
 * Runs on the IntentService worker thread, so its blocking waits stall only later messages. It
 * waits for a network connection and makes sure the database is open. Only when the message's
 * timestamp is newer and no sync is running does it wait for the run state to settle, then hand
 * the login to DataActivity.
 */
package com.brivoNia.gpsTrainer.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.DateTime;
import com.brivoNia.gpsTrainer.GpsTrainerApplication;
import com.brivoNia.gpsTrainer.OpenDatabaseFileTask;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.StateEnum;
import com.brivoNia.gpsTrainer.Utilities;
import com.brivoNia.gpsTrainer.activity.DataActivity;

/**
 * This {@link IntentService} handles the GCM message and starts a
 * synchronization when the server holds newer data.
 */
public class GcmIntentService extends IntentService
{
	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Polls once a second with no limit, and an interrupt is swallowed so polling goes on.
		while (!Utilities.isOnline(this))
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
		if (!DataLayer.isOpen(getApplicationContext()))
		{
			if (!(new OpenDatabaseFileTask((GpsTrainerApplication)getApplication(),null)).openDatabase())
			{
				return;
			}
		}
		// Rechecked after the open attempt; if the database still isn't open, the message is
		// dropped.
		if (!DataLayer.isOpen(getApplicationContext()))
		{
			return;
		}
		Bundle b = intent.getExtras();
		String time = b.getString("timestamp");
		String login = b.getString("login");
		DateTime lastServerMod = DateTime.soapParse(time);
		DateTime ut = DataLayer.getInstance(getApplicationContext()).userTimestamp();
		// Compares tick counts, so equal timestamps start nothing: 500 against 500 is not newer.
		if (lastServerMod.getTicks() > ut.getTicks())
		{
			StateEnum state = RunState.getInstance(getApplicationContext()).getCurrentState();
			if (RunState.getInstance(getApplicationContext()).getCurrentState() != StateEnum.Synchronizing)
			{
				// Starts from the state read before the check above, then rereads it every five
				// seconds.
				while (state == StateEnum.WaitingForStart||
					   state == StateEnum.Learning||
					   state == StateEnum.Racing)
				{
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
					}
					state = RunState.getInstance(getApplicationContext()).getCurrentState();
				}
				// DataActivity sets Synchronizing itself; setting it here made it refuse to sync.
				DataActivity.startSynchronization(getApplicationContext(), login);
			}
		}
	}
}
