/*
 * Extends Location with an IsEmpty flag, conversions to and from micro-degrees, map LatLng and
 * tick timestamps, and spherical helpers for distance, destination point and travel time. The
 * LatLng, micro-degree and Latitude/Longitude constructors all funnel into the latitude/longitude
 * one, which marks the point empty when both values are exactly 0.
 */
package com.brivoNia.gpsTrainer;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class Position extends Location{
	
	public static final Position Empty = new  Position();
	public boolean IsEmpty = true;
	public Position()
	{
		// no provider
		super("");
		IsEmpty = true;
	}

	public Position(double lat, double lon)
	{
		// no provider
		super("");
		IsEmpty = (lat == 0 && lon == 0);
		setLatitude(lat);
		setLongitude(lon);
	}

	public Position(Location l)
	{
		super(l);
		IsEmpty = (l.getLatitude() == 0 && l.getLongitude() == 0);
	}

	public Position(LatLng gp)
	{
		this(gp.latitude, gp.longitude);
	}

	/**
	 * Micro-degrees: 45123456 becomes 45.123456.
	 */
	public Position(int latE6, int lonE6)
	{
		this(latE6/1000000.0, lonE6/1000000.0);
	}

	public Position(Latitude lat, Longitude lon)
	{
		this(lat.getDecimalDegrees(), lon.getDecimalDegrees());
	}

	public Position(Longitude lon, Latitude lat)
	{
		this(lat.getDecimalDegrees(), lon.getDecimalDegrees());
	}

	public int getLatitudeE6()
	{
		// The cast truncates toward zero: 45.1234567 gives 45123456.
		return (int)(getLatitude() * 1000000);
	}
	
	public int getLongitudeE6()
	{
		return (int)(getLongitude() * 1000000);
	}

	public Distance DistanceTo(Position curPosition, boolean b)
	{
		return Distance.FromMeters(this.distanceTo(curPosition));
	}

	public Distance DistanceTo(Position curPosition)
	{
		return Distance.FromMeters(this.distanceTo(curPosition));
	}


	 /**
	  * Bearing is in degrees clockwise from north, and distance is converted to kilometres on a
	  * 6371 km sphere. From 0,0 at bearing 90, 111.19 km gives roughly longitude 1.
	  */
	 public Position TranslateTo(double bearingTo, Distance fromMeters)
	 {
		 // Destination point from start point, bearing and distance on a sphere
		 double brng = Math.PI*bearingTo/180;
		 double d = fromMeters.ToKilometers().getValue();

		 double lat1 = getLatitude() * Math.PI / 180;
		 double lon1 = getLongitude() * Math.PI / 180;
		 double R = 6371; // = earth's mean radius in km
		 double lat2 = Math.asin( Math.sin(lat1)*Math.cos(d/R) + Math.cos(lat1)*Math.sin(d/R)*Math.cos(brng) );
		 double lon2 = lon1 + Math.atan2(Math.sin(brng)*Math.sin(d/R)*Math.cos(lat1), Math.cos(d/R)-Math.sin(lat1)*Math.sin(lat2));
		 
		 lat2 = 180* lat2 / Math.PI;
		 lon2 = 180* lon2 / Math.PI;

		 
		 return new Position(new Longitude(lon2), new Latitude(lat2));
	 }
	 
	 public double bearingTo(Position p2)
	 {
		 return super.bearingTo(p2);
	 }

	public TimeSpan TimeTo(Position startPosition, Speed currentSpeed)
	{
		 double kilos = this.DistanceTo(startPosition).ToKilometers().getValue();
		 double kilosPerHour = currentSpeed.ToKilometersPerHour().getValue();
		 // For example, 5 km at 10 km/h is 0.5 h, which gives 1800 seconds.
		 double hours = kilos / kilosPerHour;
		 
		 return TimeSpan.FromSeconds(hours * 3600);
	}

	public void setTimestampTicks(long ticks)
	{
		// Integer division drops sub-millisecond ticks, so getTimestampTicks may not return the
		// value that was set.
		setTime(ticks / TimeSpan.TicksPerMillisecond);
	}

	public long getTimestampTicks()
	{
		return getTime() * TimeSpan.TicksPerMillisecond;
	}
	
	@Override
	public String toString()
	{
		return "lon:" + getLongitude() + "lat:" + getLatitude();
	}

	public LatLng toLatLng()
	{
		return new LatLng(getLatitude(), getLongitude());
	}

	/**
	 * getFinish and isFinish share -999 for both coordinates, which is outside valid latitude and
	 * longitude, as a marker value.
	 */
	public static Location getFinish()
	{
		Location l = new Location("gpsSim");
		l.setLatitude(-999);
		l.setLongitude(-999);
		return l;
	}

	public boolean isFinish()
	{
		return getLatitude() == -999 && getLongitude() == -999;
	}

}
