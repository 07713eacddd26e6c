// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps), which
// the registry does not serve.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition)
	{
		return new CameraUpdate(cameraPosition);
	}

	/** padding: pixels kept free between the rectangle and each edge of the map view. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
	{
		return new CameraUpdate(bounds, padding);
	}
}
