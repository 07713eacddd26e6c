package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.database.Cursor;

/**
 * A support-library CursorLoader whose subclass runs its own query in loadInBackground; the base
 * keeps, redelivers and closes the cursors.
 */
public abstract class CursorLoader extends android.support.v4.content.CursorLoader
{
	public CursorLoader(Context context)
	{
		super(context);
	}

	@Override
	public abstract Cursor loadInBackground();
}
