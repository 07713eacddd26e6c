package com.brivoNia.gpsTrainer.driving;

import com.google.android.gms.maps.model.LatLng;

/**
 * Finds a {@link Route} between two points.
 */
public interface DrivingDirections
{
	public enum Mode
	{
		DRIVING, WALKING
	}

	/**
	 * Receives the answer of {@link DrivingDirections#driveTo}.
	 */
	public interface IDirectionsListener
	{
		public void onDirectionsAvailable(Route route, Mode mode);
		public void onDirectionsNotAvailable();
	}

	/**
	 * Asks for the route from one point to another; the answer arrives later through the listener.
	 * 
	 * @param from Start of the route.
	 * @param to End of the route.
	 * @param mode Driving or walking.
	 * @param listener Told of the {@link Route}, or that there is none.
	 */
	public void driveTo(LatLng from, LatLng to, Mode mode, IDirectionsListener listener);
}
