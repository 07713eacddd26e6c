// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps), which the
// registry does not serve: a camera move made by CameraUpdateFactory, either to a given camera
// position or to fit a rectangle into the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate
{
	/** The zoom range of the library's normal map type. */
	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;
	/** One tile of the Web Mercator world is 256 density-independent pixels at zoom 0. */
	private static final double TILE_DP = 256.0;

	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(CameraPosition position)
	{
		this.position = position;
		this.bounds = null;
		this.padding = 0;
	}

	CameraUpdate(LatLngBounds bounds, int padding)
	{
		this.position = null;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The camera position this update moves to on a map view of the given size in pixels: for a
	 * rectangle, its centre at the highest zoom at which it fits inside the view less the padding.
	 */
	CameraPosition resolve(int widthPx, int heightPx, float density)
	{
		if (position != null)
			return position;
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (lngSpan < 0)
			lngSpan += 360.0; // the rectangle crosses the 180th meridian
		double centerLat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2.0;
		double centerLng = bounds.southwest.longitude + lngSpan / 2.0;

		double widthDp = (widthPx - 2.0 * padding) / density;
		double heightDp = (heightPx - 2.0 * padding) / density;
		if (widthDp <= 0 || heightDp <= 0)
			throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
		double lngFraction = lngSpan / 360.0;
		double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
		double zoom = MAX_ZOOM;
		if (lngFraction > 0)
			zoom = Math.min(zoom, log2(widthDp / TILE_DP / lngFraction));
		if (latFraction > 0)
			zoom = Math.min(zoom, log2(heightDp / TILE_DP / latFraction));
		zoom = Math.max(MIN_ZOOM, zoom);
		return new CameraPosition.Builder()
				.target(new LatLng(centerLat, centerLng))
				.zoom((float) zoom)
				.build();
	}

	private static double mercatorY(double latitude)
	{
		double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	private static double log2(double x)
	{
		return Math.log(x) / Math.log(2);
	}
}
