// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps), which the
// registry does not serve: a marker the GoogleMap stand-in keeps after addMarker. Nothing is drawn;
// a run reads the marker's state through its getters.
package com.google.android.gms.maps.model;

public final class Marker
{
	private LatLng position;
	private final String title;
	private boolean visible = true;

	/** Made by the GoogleMap stand-in's addMarker. */
	public Marker(MarkerOptions options)
	{
		if (options.getPosition() == null)
			throw new IllegalArgumentException("no position is set for this marker");
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setPosition(LatLng position)
	{
		if (position == null)
			throw new IllegalArgumentException("latlng cannot be null - a position is required.");
		this.position = position;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}
}
