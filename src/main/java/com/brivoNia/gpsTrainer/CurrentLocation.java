/*
 * Obtains one location fix synchronously: Locate starts a LocationDirector with this object as its
 * listener and blocks the calling thread until the director stops. Only the two position callbacks
 * act; every other callback of the interface is left empty.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.brivoNia.gpsTrainer.interfaces.GpsEventInterface;

public class CurrentLocation  implements GpsEventInterface {

	private Position pos = Position.Empty;
	private LocationDirector director;
	
	public Position Locate(Context c)
	{
		// This instance receives the GPS callbacks, which store the position and stop the director.
		director = new LocationDirector(c,this);
		// Polls every 100 ms rather than waiting on a signal; an interrupt is swallowed and
		// polling simply continues.
		while (director.isRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		
		// Still Position.Empty if the director stopped without any position callback having fired.
		return pos;
	}

	@Override
	public void gpsStart() {

	}

	@Override
	public void gpsFinish() {

	}

	@Override
	public void gpsPositionReceived(DateTime timestamp, Position p) {
		pos = p;
		director.stop();
	}

	@Override
	public void gpsAltitudeReceived(DateTime timestamp, Altitude a) {

	}

	@Override
	public void gpsSpeedReceived(Speed s) {

	}

	@Override
	public void gpsBearingReceived(Azimuth az) {

	}

	@Override
	public void gpsSatelliteFixObtained(Satellite s) {

	}

	@Override
	public void gpsSatelliteFixLost(Satellite s) {

	}

	@Override
	public void gpsPositionReceivedAtRest(DateTime timestamp, Position pos) {
		this.pos = pos;
		director.stop();
	}

	@Override
	public void gpsLocationProviderEnabled(String provider) {

	}

	@Override
	public void gpsLocationProviderDisabled(String provider) {

	}

	@Override
	public void gpsUtcDateTimeChanged(DateTime dt) {
		
	}

}
