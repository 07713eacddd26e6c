/*
 * Read-only view of a route point: location, instruction and distance text.
 */
package com.brivoNia.gpsTrainer.driving;

import com.google.android.gms.maps.model.LatLng;

public interface Placemark
{
	public LatLng getLocation();
	public String getInstructions();
	public String getDistance();
}
