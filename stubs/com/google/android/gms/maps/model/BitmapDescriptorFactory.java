// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services
// maps), which the registry does not serve.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	/**
	 * Keeps the bitmap as the marker image. A null bitmap (MapController gives one for Continue
	 * waypoints) is kept as "no image".
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image)
	{
		return new BitmapDescriptor(image);
	}
}
