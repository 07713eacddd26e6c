/*
 * Kinds of course waypoint; the tracker branches on Start, Finish, StartInterval and
 * FinishInterval.
 */
package com.brivoNia.gpsTrainer;

import java.io.Serializable;

public enum WaypointType implements Serializable
{
	Arrive, BearLeft, BearRight, TurnAround, TurnLeft, TurnRight, Reserved1, Reserved2, Reserved3, Reserved4, Reserved5, Start, Finish, StartInterval, FinishInterval, Continue, Summit, FeedZone, Announcement;

}
