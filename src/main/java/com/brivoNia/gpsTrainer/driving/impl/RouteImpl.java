package com.brivoNia.gpsTrainer.driving.impl;

import com.google.android.maps.GeoPoint;
import com.brivoNia.gpsTrainer.driving.Placemark;
import com.brivoNia.gpsTrainer.driving.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder filled while a directions answer is read; the lists start empty and the total
 * distance starts as null.
 */
public class RouteImpl implements Route
{
	/**
	 * {@link Placemark}s of this {@link Route}, one per step, in travel order.
	 */
	private List<Placemark> placemarks = new ArrayList<Placemark>();
	/**
	 * Points along this {@link Route}, in travel order.
	 */
	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
	/**
	 * Text of the whole distance of this {@link Route}.
	 */
	private String totalDistance;

	/**
	 * @param placemark {@link Placemark} appended to this {@link Route}.
	 */
	public void addPlacemark(Placemark placemark)
	{
		placemarks.add(placemark);
	}
	/**
	 * @return {@link Placemark}s of this {@link Route}.
	 */
	@Override
	public List<Placemark> getPlacemarks()
	{
		return placemarks;
	}
	/**
	 * @param geoPoint Point appended to the path of this {@link Route}.
	 */
	public void addGeoPoint(GeoPoint geoPoint)
	{
		geoPoints.add(geoPoint);
	}
	/**
	 * @return Points along this {@link Route}.
	 */
	@Override
	public List<GeoPoint> getGeoPoints()
	{
		return geoPoints;
	}
	/**
	 * @param totalDistance Text of the whole distance of this {@link Route}.
	 */
	public void setTotalDistance(String totalDistance)
	{
		this.totalDistance = totalDistance;
	}
	/**
	 * @return Text of the whole distance of this {@link Route}.
	 */
	@Override
	public String getTotalDistance()
	{
		return totalDistance;
	}
}
