// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services), which the
// registry does not serve. There is no messaging server: register() derives the registration id
// from the app package and the sender ids, so the same app and senders always get the same id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	public String register(String... senderIds) throws IOException
	{
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		StringBuilder key = new StringBuilder(context.getPackageName());
		for (String id : senderIds)
			key.append('\n').append(id);
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.toString().getBytes(StandardCharsets.UTF_8));
			return "APA91" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}
}
