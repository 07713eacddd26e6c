/*
 * Read-only view of a route: its placemarks, points and total distance text.
 */
package com.brivoNia.gpsTrainer.driving;

import com.google.android.maps.GeoPoint;

import java.util.List;

public interface Route
{
	public List<Placemark>getPlacemarks();
	public List<GeoPoint>getGeoPoints();
	public String getTotalDistance();
}
