package com.brivoNia.gpsTrainer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM push message (com.google.android.c2dm.intent.RECEIVE) and hands its extras
 * ("timestamp", "login") to {@link GcmIntentService}, which decides whether to synchronize.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver
{
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!ACTION_RECEIVE.equals(intent.getAction()) || intent.getExtras() == null)
			return;
		Intent service = new Intent(context, GcmIntentService.class);
		service.putExtras(intent.getExtras());
		context.startService(service);
	}
}
