// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Play services maps), which
// the registry does not serve: a rectangle given by its south-west and north-east corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		if (southwest.latitude > northeast.latitude)
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		this.southwest = southwest;
		this.northeast = northeast;
	}

	@Override
	public String toString()
	{
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}
}
