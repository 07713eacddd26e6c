package com.brivoNia.gpsTrainer;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * C# compatible TimeSpan struct.
 */
public class TimeSpan {

	/**
	 * One tick is 100 nanoseconds, as the constructor documents.
	 */
	public static final long TicksPerMillisecond = 10000;
	public static final long TicksPerSecond = TicksPerMillisecond * 1000; /*
																		 * 10
																		 * 000
																		 * 000
																		 */
	public static final long TicksPerMinute = TicksPerSecond * 60; /*
																	 * 600 000 000
																	 */
	public static final long TicksPerHour = TicksPerMinute * 60; /*
																	 * 36 000 000
																	 * 000
																	 */
	public static final long TicksPerDay = TicksPerHour * 24; /*
																 * 864 000 000
																 * 000
																 */

	/* MinValue - maximum elapsed time in the negative direction */
	public static final TimeSpan MinValue = TimeSpan.FromTicks(Long.MIN_VALUE);

	/* MaxValue - maximum elapsed time in the positive direction */
	public static final TimeSpan MaxValue = TimeSpan.FromTicks(Long.MAX_VALUE);

	/* Time Format */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/* Value format (00 vs 0) */
	private static final DecimalFormat formatter = new DecimalFormat("00");

	/**
	 * This datetimes ticks.
	 * */
	public long Ticks;

	/**
	 * Helper constructor.
	 * 
	 * @param ticks
	 *            Number of ticks (100 nanosecond intervals)
	 */
	public TimeSpan(long ticks) {
		this.Ticks = ticks;
	}

	/**
	 * Helper constructor.
	 * 
	 * @param hour
	 *            the hour
	 * @param minute
	 *            the minute
	 * @param second
	 *            the second
	 */
	public TimeSpan(final int hour, final int minute, final int second) {
		// The multiplication with long constants widens the int arguments, so the sum is computed
		// in long; e.g. 1:02:03 gives 3723 s = 37 230 000 000 ticks.
		this(hour * TicksPerHour + minute * TicksPerMinute + second * TicksPerSecond);
	}

	/**
	 * Helper constructor.
	 * 
	 * @param hour
	 *            the hour
	 * @param minute
	 *            the minute
	 * @param second
	 *            the second
	 * @param millisecond
	 *            the millisecond
	 */
	public TimeSpan(final int hour, final int minute, final int second, final int millisecond) {
		this(hour * TicksPerHour + minute * TicksPerMinute + second * TicksPerSecond + millisecond
				* TicksPerMillisecond);

	}

	/**
	 * Retrieve an instance of TimeSpan without exceptions thrown if it has
	 * negative values.
	 * 
	 * @param milliseconds
	 *            Number of milliseconds.
	 * @return the TimeSpan
	 */
	public static TimeSpan FromMilliseconds(final double milliseconds) {
		return new TimeSpan(Math.round(milliseconds * TicksPerMillisecond));
	}

	/**
	 * Retrieve an instance of TimeSpan without exceptions thrown if it has
	 * negative values.
	 * 
	 * @param d
	 *            Number of seconds (fraction allowed).
	 * @return the TimeSpan
	 */
	public static TimeSpan FromSeconds(final double d) {
		// Rounds to whole milliseconds first; e.g. 1.0006 s becomes 1001 ms, then 10 010 000
		// ticks.
		return FromMilliseconds(Math.round(d * 1000.00));
	}

	/**
	 * Standard CompareTo method.
	 * 
	 * @param elapsedTime
	 *            the t2
	 * @return the int
	 */
	public int CompareTo(final TimeSpan elapsedTime) {
		return new Long(Ticks).compareTo(elapsedTime.Ticks);
	}

	/**
	 * Standard Negate method.
	 * 
	 * @return the time span
	 */
	public TimeSpan Negate() {
		return TimeSpan.FromTicks(-Ticks);
	}

	/**
	 * Standard Add method.
	 * 
	 * @param timeSpan
	 *            the time span to add
	 * @return the time span
	 */
	public TimeSpan Add(final TimeSpan timeSpan) {
		return TimeSpan.FromTicks(Ticks + timeSpan.Ticks);
	}

	/**
	 * Standard FromTicks method C#.
	 * 
	 * @param ticks
	 *            Number of ticks (100 nanosecond intervals)
	 * @return the time span
	 */
	public static TimeSpan FromTicks(final long ticks) {
		return new TimeSpan(ticks);
	}

	/**
	 * Gets the millisecond portion of the TimeSpan.
	 * 
	 * @return the milliseconds
	 */
	public int getMilliSeconds() {
		// Rounds to the nearest millisecond before taking the remainder; a negative span gives a
		// zero or negative result.
		float total = (Ticks / (float) TicksPerMillisecond);
		return (Math.round(total) % 1000);
	}

	/**
	 * Gets the hours.
	 * 
	 * @return the hours
	 */
	public int getHours() {
		// Truncates toward zero, so -90 minutes gives -1 hour, while getMinutes and getSeconds
		// report positive magnitudes (30 and 0).
		if (Ticks < 0) {
			return (int) Math.ceil((double) Ticks / (double) TicksPerHour);
		} else {
			return (int) Math.floor((double) Ticks / (double) TicksPerHour);
		}
	}

	/**
	 * Gets the minutes.
	 * 
	 * @return the minutes
	 */
	public int getMinutes() {
		long ticks = Ticks < 0 ? -Ticks : Ticks;
		// Removes whole hours from the magnitude; e.g. 1:02:03 leaves 123 s, giving 2 minutes.
		ticks -= (int) Math.floor((double) ticks / (double) TicksPerHour) * TicksPerHour;
		return (int) Math.floor((double) ticks / (double) TicksPerMinute);
	}

	/**
	 * Gets the seconds portion of the elapsed time.
	 * 
	 * @return the seconds
	 */
	public int getSeconds() {
		long ticks = Ticks < 0 ? -Ticks : Ticks;
		// The long division truncates to whole seconds, so 59.9 s reports 59.
		return Math.round(ticks / TicksPerSecond) % 60;
	}

	/**
	 * Gets the number of days in the time frame.
	 * 
	 * @return the days
	 */
	public int getDays() {
		// Derived from truncated hours; e.g. 49 hours gives 2 days.
		return (int) Math.floor(this.getHours() / 24.0);
	}

	/**
	 * Gets the total hours.
	 * 
	 * @return the total hours
	 */
	public double getTotalHours() {
		return (Ticks / (double) TicksPerHour);
	}

	/**
	 * Gets the total minutes.
	 * 
	 * @return the total minutes
	 */
	public double getTotalMinutes() {
		return (Ticks / (double) TicksPerMinute);
	}

	/**
	 * Gets the total seconds.
	 * 
	 * @return the total seconds
	 */
	public double getTotalSeconds() {
		// Works from whole milliseconds, so any sub-millisecond ticks are dropped, unlike
		// getTotalHours and getTotalMinutes.
		return (getTotalMilliseconds() / 1000.0);
	}

	/**
	 * Standard Subtract method.
	 * 
	 * @param subtract
	 *            the subtract
	 * @return the time span
	 */
	public TimeSpan Subtract(TimeSpan subtract) {
		return TimeSpan.FromTicks(Ticks - subtract.Ticks);
	}

	/**
	 * Gets the total milliseconds.
	 * 
	 * @return the total milliseconds
	 */
	public long getTotalMilliseconds() {
		return (Ticks / TicksPerMillisecond);
	}

	/**
	 * Equivalent C# function.
	 * 
	 * @param text
	 *            the text to parse
	 * @return the time span
	 */
	public static TimeSpan Parse(String text) {
		// MinValue signals failure for both null and unreadable input; callers compare against it.
		if (text == null) {
			return MinValue;
		}
		// A leading minus is stripped before parsing and applied again to the tick count.
		boolean negative = text.startsWith("-");
		Date parsed;
		try {
			if (negative) {
				// SimpleDateFormat is lenient by default and needs only a leading match. Hours
				// past 23 roll into the date and are lost, e.g. "25:00:00" reads as 1:00:00.
				parsed = timeFormat.parse(text.substring(1));
				TimeSpan res = new TimeSpan(parsed.getHours(), parsed.getMinutes(), parsed.getSeconds());
				return TimeSpan.FromTicks(-res.Ticks);
			} else {
				parsed = timeFormat.parse(text);
				return new TimeSpan(parsed.getHours(), parsed.getMinutes(), parsed.getSeconds());
			}
		} catch (ParseException e) {
			return MinValue;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		/* Special handling for the extreme values */
		if (Ticks == MinValue.Ticks) {
			// The extremes are checked before the negative branch, because negating Long.MIN_VALUE
			// yields Long.MIN_VALUE again.
			return "-99:59:59";
		}
		if (Ticks == MaxValue.Ticks) {
			return "99:59:59";
		}

		/* Handle negative times */
		if (Ticks < 0) {
			return "-" + TimeSpan.FromTicks(-Ticks).toString();
		}

		/* Generate the output string */
		StringBuffer time = new StringBuffer(8);
		// Hours are not wrapped at 24. Above 99 they print with more than two digits.
		time.append(formatter.format(this.getHours()));
		time.append(":");
		time.append(formatter.format(this.getMinutes()));
		time.append(":");
		time.append(formatter.format(this.getSeconds()));
		return time.toString();
	}
}
