/*
 * Callbacks a GPS source calls for its lifecycle, satellite fix changes, time and position updates
 * with their timestamps, motion readings and provider state changes.
 */
package com.brivoNia.gpsTrainer.interfaces;

import com.brivoNia.gpsTrainer.Altitude;
import com.brivoNia.gpsTrainer.Azimuth;
import com.brivoNia.gpsTrainer.DateTime;
import com.brivoNia.gpsTrainer.Position;
import com.brivoNia.gpsTrainer.Satellite;
import com.brivoNia.gpsTrainer.Speed;

public interface GpsEventInterface
{
	/**
	 * Interface methods are implicitly public and abstract, so these modifiers change nothing.
	 */
	abstract void gpsStart();
	abstract void gpsFinish();
	abstract void gpsSatelliteFixObtained(Satellite g);
	abstract void gpsSatelliteFixLost(Satellite g); 
	abstract void gpsUtcDateTimeChanged(DateTime d);
	/**
	 * Position and altitude each come with the time they belong to.
	 */
	abstract void gpsPositionReceived(DateTime d,Position position);
	abstract void gpsAltitudeReceived(DateTime d,Altitude altitude);
	abstract void gpsSpeedReceived(Speed speed);
	abstract void gpsBearingReceived(Azimuth newAzimuth);
	abstract void gpsLocationProviderDisabled(String providerName);
	abstract void  gpsLocationProviderEnabled(String providerName);
	public abstract void gpsPositionReceivedAtRest(DateTime time, Position pos);
}
