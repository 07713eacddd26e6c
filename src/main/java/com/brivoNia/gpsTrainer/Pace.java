/*
 * Represents a pace in minutes per mile or per kilometre, backed by a Speed kept in miles per hour
 * or kilometres per hour. A pace given as h:m:s becomes a speed by inverting its hours, and it
 * turns back into minutes as 60 divided by the speed.
 */
package com.brivoNia.gpsTrainer;

import java.text.DecimalFormat;

public class Pace
{
	private static final TimeSpan MAX_PACE  = new TimeSpan(0,59,59);
	private static final DecimalFormat formatter = new DecimalFormat("00");

	private Speed s;
	
	public Pace(Speed s)
	{
		// Feet per second and miles per hour become miles per hour; any other unit becomes
		// kilometres per hour, which getUnits maps to minutes per kilometre.
		if (s.getUnits() == SpeedUnit.FeetPerSecond || s.getUnits() == SpeedUnit.StatuteMilesPerHour)
			this.s = s.ToStatuteMilesPerHour();
		else
			this.s= s.ToKilometersPerHour();
		
	}
	
	public Pace(int h, int m, int s, PaceUnit units)
	{
		// Times above 59:59 are capped first. For example, 7:30 per mile is 0.125 h, stored as 8
		// mph.
		this(new Speed(1 / Math.min(new TimeSpan(h,m,s).getTotalHours(), MAX_PACE.getTotalHours()), units == PaceUnit.MinPerMile ? SpeedUnit.StatuteMilesPerHour : SpeedUnit.KilometersPerHour));
	}

	public PaceUnit getUnits()
	{
		return (s.getUnits() == SpeedUnit.KilometersPerHour ? PaceUnit.MinPerKilo : PaceUnit.MinPerMile);
	}
	
	public Boolean AtRest()
	{
		return s.IsEmpty();
	}

	public TimeSpan ToTimeSpan()
	{
		// Zero speed, or a pace of an hour or more, yields the 59:59 cap instead of an infinite pace.
		if (s.getValue() == 0 || getValue() >= 60)
			return MAX_PACE;
		// Whole minutes plus the fraction times 60, rounded: 8 mph gives 7.5, which shows as
		// 07:30.
		int min = Math.min( (int)getValue(), 59);
		int sec = (int)Math.round((getValue() - (int)getValue()) * 60);
		return new TimeSpan(0,min,sec);
	}
	
	private double getValue()
	{
		return s.getValue() == 0 ? Double.POSITIVE_INFINITY : 60 / s.getValue();
	}

	public enum PaceUnit
	{
		MinPerMile,
		MinPerKilo,
	}

	public String getUnitsString()
	{
		return getUnits() == PaceUnit.MinPerKilo ? "mpk" : "mpm";
	}
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(11);
		sb.append(toStringWoUnits());
		sb.append(getUnitsString());
		
		return sb.toString();
	}

	public String toStringWoUnits()
	{
		TimeSpan ts = ToTimeSpan();
		StringBuffer sb = new StringBuffer(8);
		if (ts.getHours() > 1)
		{
			sb.append(formatter.format(ts.getHours()));
			sb.append(":");
		}
		sb.append(formatter.format(ts.getMinutes()));
		sb.append(":");
		sb.append(formatter.format(ts.getSeconds()));
		return sb.toString();

	}
}
