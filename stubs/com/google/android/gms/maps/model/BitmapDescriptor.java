// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps),
// which the registry does not serve: the image of a marker, made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
}
