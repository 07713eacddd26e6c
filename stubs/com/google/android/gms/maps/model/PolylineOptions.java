// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services maps),
// which the registry does not serve: what GoogleMap.addPolyline puts on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
	private final List<LatLng> points = new ArrayList<LatLng>();
	/** The library's defaults: 10 pixels wide, opaque black. */
	private float width = 10;
	private int color = 0xff000000;

	public PolylineOptions()
	{
	}

	public PolylineOptions addAll(Iterable<LatLng> points)
	{
		for (LatLng p : points)
			this.points.add(p);
		return this;
	}

	public PolylineOptions width(float width)
	{
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color)
	{
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints()
	{
		return points;
	}

	public float getWidth()
	{
		return width;
	}

	public int getColor()
	{
		return color;
	}
}
