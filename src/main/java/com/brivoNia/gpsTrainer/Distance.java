/*
 * Holds an immutable length as a value plus a DistanceUnit, converting through meters whenever two
 * units differ. Parse splits text into a number and unit words with one regular expression, then
 * maps the words to a unit by abbreviation, unit name or a few English aliases. Failures become an
 * ArgumentException, with the message taken from string resources when a Context is given.
 */
package com.brivoNia.gpsTrainer;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;

import com.brivoNia.gpsTrainer.exception.ArgumentException;

/**
 * A length with its unit. Arithmetic keeps the receiver's unit; comparisons work across units.
 * toString() gives "value abbreviation" (e.g. "1.5 mi"), which Parse and the (Context, String)
 * constructor read back.
 */
public class Distance implements Comparable<Distance>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Empty and Minimum are both zero meters; Maximum is the largest finite double, in meters.
	 */
	public static final Distance Empty = new Distance(0, DistanceUnit.Meters);
	public static final Distance Maximum = new Distance(Double.MAX_VALUE, DistanceUnit.Meters);
	public static final Distance Minimum = new Distance(0, DistanceUnit.Meters);

	/**
	 * Group 1 is an optional signed decimal with an optional exponent, and group 2 is the rest
	 * with its spaces trimmed. Both groups are optional, so blank text also matches.
	 */
	private static final Pattern FORMAT = Pattern.compile("^\\s*([-+0-9.]+(?:[eE][-+]?[0-9]+)?)?\\s*(.*?)\\s*$");

	private final double value;
	private final DistanceUnit units;

	public Distance(double value, DistanceUnit units)
	{
		this.value = value;
		this.units = units;
	}

	public Distance(Context context, String s) throws ArgumentException
	{
		Distance d = Parse(context, s);
		this.value = d.value;
		this.units = d.units;
	}

	public static Distance Parse(Context context, String s) throws ArgumentException
	{
		if (s == null)
			throw new ArgumentException(message(context, R.string.distance_invalid_format, "Invalid distance: "), "null");
		Matcher m = FORMAT.matcher(s);
		// The trim check rejects blank or whitespace-only text, which the regex alone accepts.
		if (!m.matches() || s.trim().length() == 0)
			throw new ArgumentException(message(context, R.string.distance_invalid_format, "Invalid distance: "), s);
		double v;
		try {
			// Group 1 is null when the text has no number, e.g. "km", and parseDouble then throws;
			// "1.2.3" passes the character class but throws NumberFormatException here.
			v = Double.parseDouble(m.group(1));
		} catch (RuntimeException e) { // no number, or a malformed one
			throw new ArgumentException(message(context, R.string.distance_invalid_numeric_portion, "Invalid distance number: "), s);
		}
		DistanceUnit u = unitFromText(m.group(2));
		if (u == null)
			throw new ArgumentException(message(context, R.string.distance_invalid_unit_portion, "Invalid distance unit: "), s);
		return new Distance(v, u);
	}

	private static String message(Context context, int id, String fallback)
	{
		try {
			// A null context, or a resource lookup that throws, falls back to the English text.
			return context == null ? fallback : context.getString(id);
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** Abbreviation used by toString and accepted by Parse. */
	public static String Abbreviation(DistanceUnit u)
	{
		switch (u) {
		case Kilometers: return "km";
		case Meters: return "m";
		case Centimeters: return "cm";
		case NauticalMiles: return "nmi";
		case StatuteMiles: return "mi";
		case Feet: return "ft";
		case Inches: return "in";
		default: return u.toString();
		}
	}

	private static DistanceUnit unitFromText(String t)
	{
		// Case and surrounding spaces are ignored, and the first unit in declaration order whose
		// abbreviation or lower-cased name matches wins. barg, which metersPer has no factor for,
		// is never returned.
		String s = t.trim().toLowerCase(Locale.US);
		for (DistanceUnit u : DistanceUnit.values())
			if (u != DistanceUnit.barg && (s.equals(Abbreviation(u)) || s.equals(u.toString().toLowerCase(Locale.US))))
				return u;
		// "10 miles" gives StatuteMiles, "2 feet" gives Feet and "3 nm" gives NauticalMiles; any
		// other unmatched text returns null.
		if (s.equals("mile") || s.equals("miles") || s.equals("nm") || s.equals("feet") || s.equals("foot"))
			return s.startsWith("f") ? DistanceUnit.Feet : s.equals("nm") ? DistanceUnit.NauticalMiles : DistanceUnit.StatuteMiles;
		return null;
	}

	private static double metersPer(DistanceUnit u)
	{
		switch (u) {
		case Kilometers: return 1000;
		case Meters: return 1;
		case Centimeters: return 0.01;
		case NauticalMiles: return 1852;
		case StatuteMiles: return 1609.344;
		case Feet: return 0.3048;
		case Inches: return 0.0254;
		// Any unit not listed here, such as barg, makes conversion, cross-unit comparison and
		// equality, and hashing throw.
		default: throw new IllegalArgumentException(u + " is not a length unit");
		}
	}

	public static Distance FromMeters(double v) { return new Distance(v, DistanceUnit.Meters); }
	public static Distance FromKilometers(double v) { return new Distance(v, DistanceUnit.Kilometers); }
	public static Distance FromFeet(double v) { return new Distance(v, DistanceUnit.Feet); }
	public static Distance FromStatuteMiles(double v) { return new Distance(v, DistanceUnit.StatuteMiles); }
	public static Distance FromCentimeters(double v) { return new Distance(v, DistanceUnit.Centimeters); }

	public Double getValue() { return value; }
	public DistanceUnit getDistanceUnit() { return units; }

	private double meters() { return units == DistanceUnit.Meters ? value : value * metersPer(units); }

	public Distance ToUnitType(DistanceUnit u)
	{
		if (u == units) return this;
		// Converts through meters: 1.5 mi is 2414.016 m, and dividing by 1000 gives 2.414016 km.
		// Returning this for the same unit is fine because the fields are final.
		return new Distance(meters() / metersPer(u), u);
	}
	public Distance ToKilometers() { return ToUnitType(DistanceUnit.Kilometers); }
	public Distance ToMeters() { return ToUnitType(DistanceUnit.Meters); }
	public Distance ToFeet() { return ToUnitType(DistanceUnit.Feet); }
	public Distance ToStatuteMiles() { return ToUnitType(DistanceUnit.StatuteMiles); }

	/**
	 * The argument is converted to the receiver's unit, so 1 km plus 500 m is 1.5 km.
	 */
	public Distance Add(Distance d) { return new Distance(value + d.ToUnitType(units).value, units); }
	public Distance Subtract(Distance d) { return new Distance(value - d.ToUnitType(units).value, units); }
	public Distance Multiply(double f) { return new Distance(value * f, units); }
	public Distance Divide(double f) { return new Distance(value / f, units); }
	/** The ratio of this distance to d. */
	public double Divide(Distance d) { return meters() / d.meters(); }

	public boolean IsGreaterThan(Distance d) { return compareTo(d) > 0; }
	public boolean IsLessThan(Distance d) { return compareTo(d) < 0; }
	public boolean IsGreaterThanOrEqualTo(Distance d) { return compareTo(d) >= 0; }
	public boolean IsLessThanOrEqualTo(Distance d) { return compareTo(d) <= 0; }

	public boolean IsMetric()
	{
		return units == DistanceUnit.Kilometers || units == DistanceUnit.Meters || units == DistanceUnit.Centimeters;
	}

	/**
	 * Also true for negative zero, since -0.0 == 0 in Java.
	 */
	public boolean isEmpty() { return value == 0; }

	@Override
	public int compareTo(Distance d)
	{
		// Same units compare the stored values directly, so conversion rounding cannot split two
		// equal readings.
		if (units == d.units) return Double.compare(value, d.value);
		return Double.compare(meters(), d.meters());
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof Distance)) return false;
		Distance d = (Distance) o;
		return units == d.units ? value == d.value : meters() == d.meters();
	}

	@Override
	public int hashCode()
	{
		// Hashes the meter value so that equal distances in different units hash alike. Adding 0.0
		// turns -0.0 into 0.0, which equals treats as equal.
		return Double.valueOf(meters() + 0.0).hashCode();
	}

	/** pattern: a DecimalFormat pattern in which "u" stands for the unit abbreviation, e.g. "#0.0 u". */
	public String toString(Context c, String pattern)
	{
		return format(value, Abbreviation(units), pattern);
	}

	/** Formats value by pattern, with abbreviation in place of the pattern's last "u"; Speed formats this way too. */
	static String format(double value, String abbreviation, String pattern)
	{
		int i = pattern.lastIndexOf('u');
		// Without a "u", only the number is formatted. DecimalFormat uses the default locale, so a
		// comma decimal separator can appear, and Parse does not accept that.
		if (i < 0) return new DecimalFormat(pattern).format(value);
		// Example: 1.5 km with "#0.0 u" formats 1.5 by "#0.0 " and appends "km", giving "1.5 km".
		return new DecimalFormat(pattern.substring(0, i)).format(value) + abbreviation + pattern.substring(i + 1);
	}

	@Override
	public String toString()
	{
		// Double.toString keeps full precision and may use an exponent, e.g. "1.0E7 m", which
		// FORMAT's exponent group reads back.
		return Double.toString(value) + " " + Abbreviation(units);
	}
}
