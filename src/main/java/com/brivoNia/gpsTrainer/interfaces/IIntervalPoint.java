/*
 * Contract for a point that moving positions are checked against. Approach takes position,
 * bearing, speed, a time span and a time, and returns a boolean. Getters expose an interpolated
 * position and time, the target, the direction and an Integer event source.
 */
package com.brivoNia.gpsTrainer.interfaces;

import com.brivoNia.gpsTrainer.Azimuth;
import com.brivoNia.gpsTrainer.DateTime;
import com.brivoNia.gpsTrainer.Position;
import com.brivoNia.gpsTrainer.Speed;
import com.brivoNia.gpsTrainer.TimeSpan;
import com.brivoNia.gpsTrainer.events.EventHandler;

public interface IIntervalPoint
{
	public Position getInterpolatedPosition();
	public DateTime getInterpolatedDateTime();
	public boolean Approach(Position position,Azimuth azimuth,Speed speed,TimeSpan hdop,DateTime d);
	public void SetStandingStart();
	public Position getTargetPosition();
	public void setTargetPosition(Position target);
	public Azimuth getDirection();
	public String getPositionString();
	public EventHandler<Integer> getLapsToGoEvent();
}
