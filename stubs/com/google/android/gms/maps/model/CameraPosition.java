// Stand-in for com.google.android.gms.maps.model.CameraPosition and its Builder (Google Play
// services maps), which the registry does not serve: where the map camera points and how far it
// is zoomed in.
package com.google.android.gms.maps.model;

public final class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom)
	{
		if (target == null)
			throw new NullPointerException("null camera target");
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString()
	{
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}

	public static final class Builder
	{
		private LatLng target;
		private float zoom;

		public Builder()
		{
		}

		public Builder target(LatLng location)
		{
			this.target = location;
			return this;
		}

		public Builder zoom(float zoom)
		{
			this.zoom = zoom;
			return this;
		}

		public CameraPosition build()
		{
			return new CameraPosition(target, zoom);
		}
	}
}
