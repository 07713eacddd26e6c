/*
 * Grows a latitude/longitude box one point at a time. Each call widens the stored edges to take in
 * the new point, with the infinite starting values letting the first point set all four edges. The
 * bounds are returned only once the corner-to-corner distance exceeds minDistInMeters; until then
 * the call returns null.
 */
package com.brivoNia.gpsTrainer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class BoundingRectange {
	private double minLat = Double.POSITIVE_INFINITY;
	private double minLng = Double.POSITIVE_INFINITY;
	private double maxLat = Double.NEGATIVE_INFINITY;
	private double maxLng = Double.NEGATIVE_INFINITY;
	float minDistInMeters = 0;

	public BoundingRectange(float minDistInMeters) {
		this.minDistInMeters = minDistInMeters;
	}

	public LatLngBounds getBoundingRectange(LatLng point) {
		if (point.latitude < minLat)
			minLat = point.latitude;
		if (point.longitude < minLng)
			minLng = point.longitude;
		if (point.latitude > maxLat)
			maxLat = point.latitude;
		if (point.longitude > maxLng)
			maxLng = point.longitude;
		
		LatLng sw = new LatLng(minLat, minLng);
		LatLng ne = new LatLng(maxLat, maxLng);
		
		float dist = (new Position(sw)).distanceTo(new Position(ne));

		return dist > minDistInMeters ? new LatLngBounds(sw, ne) : null;
	}
}
