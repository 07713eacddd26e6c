// Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services maps), which the
// registry does not serve: a line the GoogleMap stand-in keeps after addPolyline. Nothing is drawn;
// a run reads the line through its getters.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
	private List<LatLng> points;
	private final float width;
	private final int color;

	/** Made by the GoogleMap stand-in's addPolyline. */
	public Polyline(PolylineOptions options)
	{
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.width = options.getWidth();
		this.color = options.getColor();
	}

	/** As in the library, a copy: changing it does not change the line. */
	public List<LatLng> getPoints()
	{
		return new ArrayList<LatLng>(points);
	}

	public void setPoints(List<LatLng> points)
	{
		this.points = new ArrayList<LatLng>(points);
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
