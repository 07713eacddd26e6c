package com.brivoNia.gpsTrainer.driving;

import android.content.Context;

import com.brivoNia.gpsTrainer.driving.impl.GoogleXMLDrivingDirections;

public class DrivingDirectionsFactory
{
	/**
	 * Method for creating the {@link DrivingDirections} implementation.
	 * 
	 * @param c {@link Context} of this method.
	 * @return {@link DrivingDirections} implementation.
	 */
	public static DrivingDirections createDrivingDirections(Context c)
	{
		// Always returns a GoogleXMLDrivingDirections, so callers depend only on the
		// DrivingDirections type.
		return new GoogleXMLDrivingDirections(c);
	}
}
