/*
 * Holds an immutable speed as a value plus a SpeedUnit. Conversion and cross-unit comparison go
 * through meters per second, and formatting reuses Distance.format with the abbreviations below.
 */
package com.brivoNia.gpsTrainer;

import java.io.Serializable;

import android.content.Context;

/**
 * A speed with its unit. Conversions give a new Speed; comparisons work across units.
 */
public class Speed implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final Speed AtRest = new Speed(0, SpeedUnit.KilometersPerHour);

	private final double value;
	private final SpeedUnit units;

	public Speed(double value, SpeedUnit units)
	{
		this.value = value;
		this.units = units;
	}

	public static Speed FromKilometersPerSecond(double v) { return new Speed(v, SpeedUnit.KilometersPerSecond); }
	public static Speed FromMetersPerSecond(double v) { return new Speed(v, SpeedUnit.MetersPerSecond); }
	public static Speed FromStatuteMilesPerHour(double v) { return new Speed(v, SpeedUnit.StatuteMilesPerHour); }

	public Double getValue() { return value; }
	public SpeedUnit getUnits() { return units; }

	private static double metersPerSecondPer(SpeedUnit u)
	{
		switch (u) {
		case Knots: return 1852 / 3600.0;
		case StatuteMilesPerHour: return 1609.344 / 3600.0;
		case KilometersPerHour: return 1000 / 3600.0;
		case KilometersPerSecond: return 1000;
		case FeetPerSecond: return 0.3048;
		// MetersPerSecond, and any unit not listed, counts as 1 m/s per unit. Example: 36 km/h ×
		// 1000 / 3600 = 10 m/s.
		default: return 1;
		}
	}

	/** Abbreviation used by toString. */
	public static String Abbreviation(SpeedUnit u)
	{
		switch (u) {
		case Knots: return "kn";
		case StatuteMilesPerHour: return "mph";
		case KilometersPerHour: return "km/h";
		case KilometersPerSecond: return "km/s";
		case FeetPerSecond: return "ft/s";
		default: return "m/s";
		}
	}

	private double metersPerSecond() { return value * metersPerSecondPer(units); }

	private Speed ToUnitType(SpeedUnit u)
	{
		// Example: 10 m/s in mph is 10 / 0.44704 ≈ 22.37.
		return u == units ? this : new Speed(metersPerSecond() / metersPerSecondPer(u), u);
	}
	public Speed ToKilometersPerHour() { return ToUnitType(SpeedUnit.KilometersPerHour); }
	public Speed ToKilometersPerSecond() { return ToUnitType(SpeedUnit.KilometersPerSecond); }
	public Speed ToStatuteMilesPerHour() { return ToUnitType(SpeedUnit.StatuteMilesPerHour); }

	/**
	 * True for -0.0 as well.
	 */
	public boolean IsEmpty() { return value == 0; }
	/**
	 * Same units compare raw values, so conversion rounding cannot change the result.
	 */
	public boolean IsLessThan(Speed s) { return units == s.units ? value < s.value : metersPerSecond() < s.metersPerSecond(); }
	public boolean IsMetric()
	{
		return units == SpeedUnit.KilometersPerHour || units == SpeedUnit.KilometersPerSecond || units == SpeedUnit.MetersPerSecond;
	}
	/**
	 * Separate from equals(Object), which Speed does not override, so equals and hash-based
	 * collections compare Speed objects by identity.
	 */
	public boolean Equals(Speed s) { return units == s.units ? value == s.value : metersPerSecond() == s.metersPerSecond(); }

	/** pattern: a DecimalFormat pattern in which "u" stands for the unit abbreviation, e.g. "#0.0 u". */
	public String ToString(Context c, String pattern)
	{
		// Pattern "#0.0 u" with 36 km/h gives "36.0 km/h".
		return Distance.format(value, Abbreviation(units), pattern);
	}

	@Override
	public String toString()
	{
		// Double.toString may give an exponent form, e.g. "1.0E-4 m/s".
		return Double.toString(value) + " " + Abbreviation(units);
	}
}
