// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps), which the
// registry does not serve. Nothing is rendered: the map keeps the markers, polylines and camera
// position the app gives it, so that a run can read what it drew (getMarkers, getPolylines,
// getCameraPosition). A camera animation completes at once: the camera moves, the camera-change
// listener hears of it and the callback's onFinish runs, all before animateCamera returns.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap
{
	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback
	{
		void onFinish();

		void onCancel();
	}

	/** The view the map is shown in; its size decides the zoom of newLatLngBounds. */
	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	/** Before any move the library shows the whole world: (0,0) at the lowest zoom. */
	private CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(new LatLng(0, 0)).zoom(CameraUpdate.MIN_ZOOM).build();
	private OnCameraChangeListener onCameraChangeListener;

	/** Made by the SupportMapFragment stand-in with its view. */
	GoogleMap(View view)
	{
		this.view = view;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		this.onCameraChangeListener = listener;
	}

	public void animateCamera(CameraUpdate update)
	{
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback)
	{
		// A view not laid out yet is taken to fill the screen.
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		int width = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		int height = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		cameraPosition = update.resolve(width, height, dm.density);
		if (onCameraChangeListener != null)
			onCameraChangeListener.onCameraChange(cameraPosition);
		if (callback != null)
			callback.onFinish();
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public CameraPosition getCameraPosition()
	{
		return cameraPosition;
	}

	/** Stand-in only: the markers added so far, in the order they were added. */
	public List<Marker> getMarkers()
	{
		return Collections.unmodifiableList(markers);
	}

	/** Stand-in only: the polylines added so far, in the order they were added. */
	public List<Polyline> getPolylines()
	{
		return Collections.unmodifiableList(polylines);
	}
}
