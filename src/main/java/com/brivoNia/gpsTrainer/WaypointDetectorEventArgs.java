/*
 * Carries the reached waypoint plus the elapsed time and distance at arrival to event observers;
 * the one-argument constructor leaves both values null.
 */
package com.brivoNia.gpsTrainer;

public class WaypointDetectorEventArgs
{
	private Waypoint waypoint = null;
	private TimeSpan elapsedTime = null;
	private Distance elapsedDistance = null;

	public WaypointDetectorEventArgs(Waypoint wp)
	{
		this.waypoint = wp;
	}

	public WaypointDetectorEventArgs(Waypoint wp, TimeSpan et, Distance ed)
	{
		this(wp);
		this.elapsedTime = et;
		this.elapsedDistance = ed;
	}

	public Waypoint getWaypoint()
	{
		return this.waypoint;
	}

	public Distance getElapsedDistance()
	{
		return this.elapsedDistance;
	}

	public TimeSpan getElapsedTime()
	{
		return this.elapsedTime;
	}
}
