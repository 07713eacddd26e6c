/*
 * Serializable track point that holds a position, altitude, heading, elapsed distance, distance to
 * the waypoint, type and optional description. Two kinds of equality coexist: equals and hashCode
 * compare all nine fields, while Equals checks identity and GetHashCode hashes the timestamp only.
 * compareTo orders waypoints by elapsed distance alone. The bearing, translation and distance
 * helpers build a Position from the stored longitude and latitude and delegate to it.
 */
package com.brivoNia.gpsTrainer;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Waypoint implements Comparable<Waypoint>, Serializable
{
	/**
	 * Fixed stream version; changing it makes waypoints serialized earlier fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Combines every field with the multiplier 31 and treats null as 0, so it agrees with equals
	 * over the same fields.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((altitude == null) ? 0 : altitude.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((distanceToWaypoint == null) ? 0 : distanceToWaypoint.hashCode());
		result = prime * result + ((elapsedDistance == null) ? 0 : elapsedDistance.hashCode());
		result = prime * result + ((heading == null) ? 0 : heading.hashCode());
		result = prime * result + ((latitude == null) ? 0 : latitude.hashCode());
		result = prime * result + ((longitude == null) ? 0 : longitude.hashCode());
		result = prime * result + Long.valueOf(timestampTicks).hashCode();
		result = prime * result + ((waypointType == null) ? 0 : waypointType.hashCode());
		return result;
	}

	/**
	 * Requires exactly the same class, then compares each field null-safely; the timestamp is
	 * compared by value.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Waypoint other = (Waypoint) obj;
		if (altitude == null)
		{
			if (other.altitude != null)
				return false;
		}
		else
			if (!altitude.equals(other.altitude))
				return false;
		if (description == null)
		{
			if (other.description != null)
				return false;
		}
		else
			if (!description.equals(other.description))
				return false;
		if (distanceToWaypoint == null)
		{
			if (other.distanceToWaypoint != null)
				return false;
		}
		else
			if (!distanceToWaypoint.equals(other.distanceToWaypoint))
				return false;
		if (elapsedDistance == null)
		{
			if (other.elapsedDistance != null)
				return false;
		}
		else
			if (!elapsedDistance.equals(other.elapsedDistance))
				return false;
		if (heading == null)
		{
			if (other.heading != null)
				return false;
		}
		else
			if (!heading.equals(other.heading))
				return false;
		if (latitude == null)
		{
			if (other.latitude != null)
				return false;
		}
		else
			if (!latitude.equals(other.latitude))
				return false;
		if (longitude == null)
		{
			if (other.longitude != null)
				return false;
		}
		else
			if (!longitude.equals(other.longitude))
				return false;
		if (timestampTicks != other.timestampTicks)
			return false;
		if (waypointType == null)
		{
			if (other.waypointType != null)
				return false;
		}
		else
			if (!waypointType.equals(other.waypointType))
				return false;
		return true;
	}

	private Altitude altitude;
	private String description;
	private Distance distanceToWaypoint;
	private Distance elapsedDistance;
	private Azimuth heading;
	private Latitude latitude;
	private Longitude longitude;
	private long timestampTicks;
	private WaypointType waypointType;

	/**
	 * Starts elapsed distance at -1 m and distance to waypoint at Distance.Empty; all other fields
	 * stay null or zero.
	 */
	public Waypoint()
	{
		elapsedDistance = Distance.FromMeters(-1);
		distanceToWaypoint = Distance.Empty;
	}

	/**
	 * Keeps the defaults of the no-argument constructor except for the two given values.
	 */
	public Waypoint(Distance distToWaypoint, WaypointType waypointType)
	{
		this();

		this.distanceToWaypoint = distToWaypoint;
		this.waypointType = waypointType;
	}

	/**
	 * Does not call the default constructor; a null position leaves longitude and latitude null,
	 * and otherwise their values are copied into new objects.
	 */
	public Waypoint(long timestampTicks, Position position, Altitude altitude, Azimuth heading, Distance elapsedDistance, WaypointType waypointType)
	{
		this.timestampTicks = timestampTicks;

		if (position != null)
		{
			this.longitude = new Longitude(position.getLongitude());
			this.latitude = new Latitude(position.getLatitude());
		}
		this.altitude = altitude;

		this.heading = heading;
		this.elapsedDistance = elapsedDistance;

		this.waypointType = waypointType;

		this.distanceToWaypoint = Distance.Empty;

		this.description = null;
	}

	public Waypoint(long timestampTicks, Position position, Altitude altitude, Azimuth heading, Distance elapsedDistance, WaypointType waypointType, String description)
	{
		this(timestampTicks, position, altitude, heading, elapsedDistance, waypointType);
		this.description = description;
	}

	public Waypoint(long timestampTicks, Position position, Altitude altitude, Azimuth heading, Distance elapsedDistance, WaypointType waypointType, String description, Distance distToWaypoint)
	{
		this(timestampTicks, position, altitude, heading, elapsedDistance, waypointType, description);

		this.distanceToWaypoint = distToWaypoint;
	}

	/**
	 * Hashes the timestamp only and pairs with Equals, which is true only for the very same
	 * instance.
	 */
	public int GetHashCode()
	{
		return new Long(timestampTicks).hashCode();
	}

	public Boolean Equals(Object obj)
	{
		return (obj instanceof Waypoint) ? this == obj : false;
	}

	/**
	 * Throws NullPointerException when latitude or longitude is unset.
	 */
	public LatLng toLatLng()
	{
		return new LatLng(getLatitude().getDecimalDegrees(), getLongitude().getDecimalDegrees());
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String value)
	{
		description = value;
	}

	/**
	 * Negates the identity-based Equals; a null left argument throws.
	 */
	public static Boolean NotEquals(Waypoint left, Waypoint right)
	{
		return !left.Equals(right);
	}

	public long getTimestampTicks()
	{
		return timestampTicks;
	}

	public void setTimestampTicks(long value)
	{
		timestampTicks = value;
	}

	public Altitude getAltitude()
	{
		return altitude;
	}

	public void setAltitude(Altitude value)
	{
		altitude = value;
	}

	public double getAltitudeKM()
	{
		return altitude.getDistance().ToKilometers().getValue();
	}

	/**
	 * Builds a new Position from the stored longitude and latitude on each call.
	 */
	public Position getPosition()
	{
		return new Position(getLongitude(), getLatitude());
	}

	public Longitude getLongitude()
	{
		return longitude;
	}

	public void setLongitude(Longitude value)
	{
		longitude = value;
	}

	public void setLongitude(double value)
	{
		longitude = new Longitude(value);
	}

	public Latitude getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double value)
	{
		latitude = new Latitude(value);
	}

	public void setLatitude(Latitude value)
	{
		latitude = value;
	}

	public Azimuth getHeading()
	{
		return heading;
	}

	public void setHeading(Azimuth value)
	{
		heading = value;
	}

	public Distance getElapsedDistance()
	{
		return elapsedDistance;
	}

	public void setElapsedDistance(Distance value)
	{
		elapsedDistance = value;
	}

	public Distance getElapsedDistanceKM()
	{
		return elapsedDistance.ToKilometers();
	}

	/**
	 * Stores the value after ToKilometers, so getElapsedDistance returns the converted distance.
	 */
	public void setElapsedDistanceKM(Distance value)
	{
		elapsedDistance = value.ToKilometers();
	}

	public Distance getDistanceToWaypoint()
	{
		return distanceToWaypoint;
	}

	public void setDistanceToWaypoint(Distance value)
	{
		distanceToWaypoint = value;
	}

	public WaypointType getWaypointType()
	{
		return waypointType;
	}

	public void setWaypointType(WaypointType value)
	{
		waypointType = value;
	}

	/**
	 * A null waypoint gives Angle.Empty instead of a bearing.
	 */
	public Angle BearingTo(Waypoint wp)
	{
		return (wp == null) ? Angle.Empty : new Angle(getPosition().bearingTo(wp.getPosition()));
	}

	public Position TranslateTo(Angle bearing, Distance d)
	{
		return getPosition().TranslateTo(bearing.decimalDegrees(), d);
	}

	/**
	 * A null waypoint gives a distance of zero.
	 */
	public Distance DistanceTo(Waypoint wp)
	{
		Distance distance;

		if (wp == null)
		{
			distance = Distance.FromCentimeters(0);
		}
		else
		{
			Position here = new Position(longitude, latitude);
			Position there = new Position(wp.getLongitude(), wp.getLatitude());

			distance = here.DistanceTo(there);
		}

		return distance;
	}

	/**
	 * True for BearLeft, BearRight, TurnAround, TurnLeft and TurnRight; any other type, including
	 * null, gives false.
	 */
	public Boolean IsTurn()
	{
		return waypointType == WaypointType.BearLeft ? true : (waypointType == WaypointType.BearRight ? true : (waypointType == WaypointType.TurnAround ? true : (waypointType == WaypointType.TurnLeft ? true : (waypointType == WaypointType.TurnRight ? true : false))));
	}

	/**
	 * Orders by elapsed distance alone, so waypoints at equal distances compare as 0 even when
	 * equals is false; it throws when wp is null or this waypoint's elapsed distance is null.
	 */
	@Override
	public int compareTo(Waypoint wp)
	{
		return elapsedDistance.compareTo(wp.elapsedDistance);
	}
}
