package com.brivoNia.gpsTrainer;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Point in time held as ticks of 100 ns, counted from the Java epoch.
 */
public class DateTime implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Tick 0, the epoch. Both parse methods also return this value when they fail.
	 */
	public static final DateTime MinValue = new DateTime(0);
	
	private static SimpleDateFormat shortDateFormat = new SimpleDateFormat("M/d/yyyy",Locale.US);
	private static SimpleDateFormat soapUTCDateTimeFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",Locale.US);
	private static SimpleDateFormat soapUTCDateTimeFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
	private static SimpleDateFormat soapUTCDateTimeFormat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.US);
	private static SimpleDateFormat soapUTCDateTimeFormat4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.US);
	final static Calendar calendar = Calendar.getInstance();
	static {
		// A trailing 'Z' names UTC, so the formats that read it as a literal must not use the local zone.
		soapUTCDateTimeFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
		soapUTCDateTimeFormat4.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	// 10,000 ticks per millisecond
	private long ticks;

	/**
	 * Ten thousand ticks per millisecond, so 1 ms is 10,000 ticks and 1 s is 10,000,000 ticks.
	 */
	DateTime (long ticks){
		this.ticks = ticks;
	}
	
	DateTime (Date d){
		this.ticks = d.getTime() * TimeSpan.TicksPerMillisecond;
	}
	
	/**
	 * Rounds to the nearest tick, so 1.23456 ms becomes 12,346 ticks.
	 */
	public static DateTime fromMilliseconds(double ms){
		return new DateTime(Math.round(ms * TimeSpan.TicksPerMillisecond)); 
	}
	
	public static DateTime fromTicks(long ticks) {
		return new DateTime(ticks);
	}
	
	public long getTicks(){
		return this.ticks;
	}
	
	public static DateTime Now (){
		return new DateTime(System.currentTimeMillis() * TimeSpan.TicksPerMillisecond);
	}
	
	/**
	 * Truncates toward zero and drops anything below one millisecond.
	 */
	public long getTotalMilliseconds(){
		return this.ticks / TimeSpan.TicksPerMillisecond;
	}
	
	public long getTotalSeconds(){
		return this.ticks / TimeSpan.TicksPerSecond;
	}
	
	public int getYear(){
		
		// Date.getYear counts from 1900. The result is in the JVM's default time zone.
		return new Date(getTotalMilliseconds()).getYear() + 1900;
	}
	
	public int getMonth (){
		// Zero-based: January is 0.
		return new Date(getTotalMilliseconds()).getMonth();		
	}
	
	/**
	 * Date.getDay gives the day of the week, with Sunday as 0, not the day of the month.
	 */
	public int getDay(){
		return new Date(getTotalMilliseconds()).getDay();
	}
	
	public static DateTime fromDate(Date d) {
		return new DateTime(d.getTime() * TimeSpan.TicksPerMillisecond);
	}
	
	public String toShortDateString(){
		return shortDateFormat.format(new Date(this.getTotalMilliseconds()));
	}
	
	public String toString(String pattern, Locale locale) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
		return formatter.format(new Date(this.getTotalMilliseconds()));
	}
	
	public TimeSpan subtract(DateTime startTime) {
		return TimeSpan.FromTicks(this.ticks - startTime.ticks);
	}

	public DateTime add(TimeSpan timeSpan){
		return new DateTime(this.ticks + timeSpan.Ticks);
	}

	public DateTime add(long ticks) {
		return DateTime.fromTicks(this.ticks + ticks);
	}

	@Override
	public String toString(){
		return this.toSoapDateTimeString();
	}
	
	public DateTime subtract(TimeSpan clockDelta) {
		return new DateTime(this.ticks - clockDelta.Ticks);
	}

	public DateTime addSeconds(double seconds) {
		//Round here to the nearest tick rather than truncate
		return new DateTime(Math.round(this.getTicks() + (TimeSpan.TicksPerSecond * seconds)));
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj)
			result = true;
		else if (obj == null)
			result = false;
		else if (this.getClass() != obj.getClass())
			result = false;
		else {
			if (this.ticks != ((DateTime)obj).getTicks())
				result = false;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes the ticks alone, matching equals.
		return Long.valueOf(ticks).hashCode();
	}

	public String toSoapDateTimeString() {
		String s = soapUTCDateTimeFormat1.format(new Date(this.getTotalMilliseconds()));
		// Z prints the offset as "-0600"; a colon goes before the last two digits, giving
		// "-06:00".
		return s.substring(0,s.length() - 2) + ":" + s.substring(s.length() - 2);
	}

	public static DateTime soapParse(String datestring) {
		Date d = new Date();
		int dIndex;
		int tzIndex;
		String firstpart;
		String secondpart;
		
		//Find the timezone
		tzIndex = datestring.lastIndexOf('-');
		// Dashes before index 11 separate parts of the date, so only a later dash can start an
		// offset. Otherwise a '+' is tried.
		if (tzIndex < 11)
			tzIndex = datestring.lastIndexOf('+');
		if (tzIndex < 0) {
			tzIndex = datestring.lastIndexOf('Z');
			if (tzIndex < 0){
				// There's no timezone info, so default to GMT
				SimpleDateFormat formatter;
				if (datestring.contains(".")) {
					//Decimal point in the seconds
					dIndex = datestring.indexOf('.');
					firstpart = datestring.substring(0,dIndex);
					secondpart = datestring.substring(dIndex + 1);
					//Cap the digits to 3 digits. 7 digit dates are supported in xml, but cause problems in java 
					if (secondpart.length() > 3)
						secondpart = secondpart.substring(0,3);
					else if (secondpart.length() == 1)
						secondpart += "00";
					else if (secondpart.length() == 2)
						secondpart += "0";
					datestring = firstpart + "." + secondpart;
					formatter = soapUTCDateTimeFormat1;
				}else {
					//No milliseconds at all
					formatter = soapUTCDateTimeFormat3;
				}
				try {
					// With no zone given, "-0000" is appended so the text is read as UTC.
					d = formatter.parse(datestring + "-0000");
				} catch (ParseException e) {
					// Unparseable input yields the epoch, the same value as MinValue.
					d = new Date(0);
				}
				return new DateTime(d);
			}
		}else{
			// Capture the timezone
			firstpart = datestring.substring(0,tzIndex);
			secondpart = datestring.substring(tzIndex);
			// If the timezone is formatted with a colon, remove it
			if (secondpart.contains(":"))
				secondpart = secondpart.substring(0, secondpart.indexOf(':')) + secondpart.substring(secondpart.indexOf(':')+1);
			datestring = firstpart + secondpart;
		}

		// Cap the seconds to 3 digits
		SimpleDateFormat formatter;
		if (datestring.contains(".")) {
			//Decimal point in the seconds
			dIndex = datestring.indexOf('.');
			firstpart = datestring.substring(0,dIndex);
			// The fraction runs up to tzIndex, which points at the sign or at the trailing 'Z'.
			secondpart = datestring.substring(dIndex + 1,tzIndex);
			
			if (secondpart.length() > 3)
				secondpart = secondpart.substring(0,3);
			else if (secondpart.length() == 1)
				secondpart += "00";
			else if (secondpart.length() == 2)
				secondpart += "0";
			
			datestring = firstpart + "." + secondpart + datestring.substring(tzIndex);
			if (datestring.endsWith("Z"))
				formatter = soapUTCDateTimeFormat2;
			else
				formatter = soapUTCDateTimeFormat1;
		} else {
			//No milliseconds at all
			if (datestring.endsWith("Z")) {
				formatter = soapUTCDateTimeFormat4;
			} else {
				formatter = soapUTCDateTimeFormat3;
			}
		}
		
	    try {
			d = formatter.parse(datestring);
		} catch (ParseException e) {
			d = new Date(0);
		}
		return new DateTime(d);
	}
	
	public static DateTime oldsoapParse(String s){
		DateTime rval;
		//Very careful here, format says 7 seconds precision,
		//but it turns out there are cases of full tick precision (13 decimal places)
		//So here we just read what we can, and chuck in all the excess
		//It turns out that if the xsd specifies 7 decimal places, they might send
		//1, but they won't send more than 7
		//So here we make the assumption that there are never more than 13 (which is
		//hopefully an immensely safe assumption)
		try {
			// Accepts 19 to 33 characters and indexes the fields at fixed positions.
			if (s.length() > ("2009-09-03T08:22:03.9257092-06:00").length() || s.length() < ("2009-09-03T08:22:03.9257092-06:00").length() - 14)
				throw new Exception("Illegal format in Date Time String\n" + s);
			
			char[] date = s.toCharArray();
			
			//Get the date and time
			int year = (date[0] - 48) * 1000 + (date[1] - 48) * 100 + (date[2] - 48) * 10 + (date[3] - 48);
			int month = (date[5] - 48) * 10 + (date[6] - 48);
			int day = (date[8] - 48) * 10 + (date[9] - 48);
			int hh = (date[11] - 48) * 10 + (date[12] - 48);
			int mm = (date[14] - 48) * 10 + (date[15] - 48);
			Double seconds;
			long pms;
			long timeZone = 0;
			long ticks;
			
			String secondsString;
			// A colon third from the end marks a "+hh:mm" or "-hh:mm" offset.
			if (s.substring(s.length() - 3,s.length() - 2).equals(":") && s.length() > 19) {
				//There is a timezone with colon format
				int tzo = s.lastIndexOf(":") - 3;
				String tzs = s.substring(tzo);
				timeZone = TimeSpan.Parse(tzs.replace("+", "") +":00").Ticks;
				// Index 17 is the first digit of the seconds.
				secondsString = s.substring(17,tzo);
			} else {
				if (s.endsWith("Z")){
					secondsString = s.substring(17,s.length() - 1);
				} else if (s.charAt(s.length() - 5) == '-' || s.charAt(s.length() - 5) == '+') {
					//timezone in plain format
					timeZone = TimeSpan.Parse(s.substring(s.length() - 5, s.length() - 2).replace("+", "") + ":" + s.substring(s.length() - 2) + ":00").Ticks;
					secondsString = s.substring(17, s.length() - 5);
				} else {
					//no timezone
					secondsString = s.substring(17);
				}
			}
			if (secondsString.contains(".")){ //Cap seconds to 3 decimal places. We're not storing
				//morethan milliseconds because there's plenty of chances for bad data
				secondsString = secondsString.split("\\.")[0] +"." + (secondsString.split("\\.")[1] + "00").substring(0,3);
			}
			seconds = Double.parseDouble(secondsString);
			// Seconds are left out here and added as ticks below, which keeps the fraction.
			pms = Date.UTC(year - 1900, month - 1, day, hh, mm, 0);
			// The offset is local time minus UTC, so it is taken away to give UTC.
			ticks = pms * TimeSpan.TicksPerMillisecond + Math.round(seconds * TimeSpan.TicksPerSecond) - timeZone;
			rval = new DateTime(ticks);
		} catch (Exception e) {
			rval = new DateTime(0);
		}
		return rval;
	}
}
