package com.brivoNia.gpsTrainer.driving.impl;

import com.google.android.gms.maps.model.LatLng;
import com.brivoNia.gpsTrainer.driving.Placemark;

/**
 * Mutable holder filled through its setters; every field starts as null, and each getter returns
 * whatever was last set, without checks.
 */
public class PlacemarkImpl implements Placemark
{
	/**
	 * Location of this {@link Placemark}.
	 */
	private LatLng location;
	/**
	 * Text describing the {@link Placemark}
	 */
	private String instructions;
	/**
	 * Text of distance traveled to reach this {@link Placemark}.
	 */
	private String distance;

	/**
	 * @param linkLocation {@link LatLng} of this {@link Placemark}.
	 */
	public void setLocation(LatLng linkLocation)
	{
		// The reference is stored as given, and null is accepted.
		location = linkLocation;
	}
	/**
	 * @return {@link LatLng} of this {@link Placemark}.
	 */
	@Override
	public LatLng getLocation()
	{
		return location;
	}
	/**
	 * @param instructions Instructions to reach this {@link Placemark}.
	 */
	public void setInstructions(String instructions)
	{
		this.instructions=instructions;
	}
	/**
	 * @return Instructions to reach this {@link Placemark}.
	 */
	@Override
	public String getInstructions()
	{
		return instructions;
	}
	/**
	 * @param distance Distance traveled to reach this {@link Placemark}.
	 */
	public void setDistance(String distance)
	{
		this.distance=distance;
	}
	/**
	 * @return Distance traveled to reach this {@link Placemark}.
	 */
	@Override
	public String getDistance()
	{
		return distance;
	}
}
