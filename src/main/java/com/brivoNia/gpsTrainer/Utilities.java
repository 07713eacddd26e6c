/*
 * Collects static helpers used across the app: network and intent checks, stream reading and file
 * copying, unit-aware distance rounding and formatting, planar geometry on positions, heading
 * arithmetic that handles the wrap at 0/360 degrees, time-span text, coordinate rounding and
 * object serialization to the backup folder. The geometry methods treat longitude as x and
 * latitude as y in plain degrees, and Magnitude supplies the segment length that Intersection and
 * Project divide by. TimeSpanString uses the shared UTC date formats and relies on Round(TimeSpan)
 * for whole seconds. The formatter fields are static and shared by formatDistance and
 * TimeSpanString.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utilities
{
	// The tenths digit, which no pattern letter gives, is appended after the high resolution point
	final static SimpleDateFormat longHighRes = new SimpleDateFormat("HH:mm:ss.", Locale.US);
	final static SimpleDateFormat shortHighRes = new SimpleDateFormat("mm:ss.", Locale.US);
	final static SimpleDateFormat longLoRes = new SimpleDateFormat("HH:mm:ss", Locale.US);
	final static SimpleDateFormat shortLoRes = new SimpleDateFormat("mm:ss", Locale.US);
	static {
		// A span is formatted as a time of day from the epoch, so the formats use UTC; a local zone
		// with a half-hour offset would add its minutes.
		for (SimpleDateFormat f : new SimpleDateFormat[] { longHighRes, shortHighRes, longLoRes, shortLoRes })
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Prints whole hours as two digits followed by a colon, e.g. 1 becomes "01:", so it can be put
	 * in front of an mm:ss text.
	 */
	final static DecimalFormat hhFormat = new DecimalFormat("00:");
	final static DecimalFormat ssFormat = new DecimalFormat("00");
	/**
	 * Kilometers and miles show two decimals (3.14159 gives "3.14"), while formatter2 shows meters
	 * as whole numbers.
	 */
	final static DecimalFormat formatter = new DecimalFormat("##0.00");
    final static DecimalFormat formatter2 = new DecimalFormat("##0");

	public static boolean isOnline(Context context)
	{
		// True only when there is an active network and it is connected or connecting; with no
		// active network the result is false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * Reads line by line with the platform default charset and joins the lines with no separator,
	 * so line breaks are lost; closing the reader also closes the stream.
	 */
	public static String getStringFromInputStream(InputStream stream) throws IOException
	{
		BufferedReader reader = null;
		StringBuilder text = new StringBuilder();

		try
		{
			reader = new BufferedReader(new InputStreamReader(stream));
			String line;

			while ((line = reader.readLine()) != null)
			{
				text.append(line);
			}
		}
		catch (IOException ex)
		{
			throw ex;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
					throw ex;
				}
			}
		}

		return text.toString();
	}
	
	/**
	 * Unlike getStringFromInputStream, this keeps line breaks by copying raw UTF-8 characters in
	 * 1024-char chunks; a null stream yields an empty string, and the stream is closed even when
	 * reading fails.
	 */
	public static String convertStreamToString(InputStream is) throws IOException
	{
		if (is != null)
		{
			Writer writer = new StringWriter();
	
			char[] buffer = new char[1024];
			
			try
			{
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				int n;

				while ((n = reader.read(buffer)) != -1)
				{
					writer.write(buffer, 0, n);
				}
			}
			finally
			{
				is.close();
			}

			return writer.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Copies with one channel transfer from offset 0 for the source's size, overwriting the
	 * target; the finally block closes whichever channels were opened, including when opening the
	 * target fails.
	 */
	public static void copyFile(File source, File target) throws IOException
	{
		FileChannel inChannel, outChannel;

		outChannel = null;
		inChannel = null;
		try
		{
			inChannel = new FileInputStream(source).getChannel();
			outChannel = new FileOutputStream(target).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * Private so that the class is used only through its static members.
	 */
	private Utilities()
	{

	}

	/**
	 * True when at least one activity answers the action with the default category.
	 */
	public static boolean isIntentAvailable(Context context, String action)
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Straight-line length in degrees, with longitude as x and latitude as y and no account of
	 * earth curvature.
	 */
	private static double Magnitude(Position p, Position p0)
	{
		return Math.sqrt((Math.pow((p0.getLongitude() - p.getLongitude()), 2) + Math.pow((p0.getLatitude() - p.getLatitude()), 2)));
	}

	/**
	 * Same as Round(d, 2), so meter distances round to the nearest 100 m.
	 */
	public static Distance Round(Distance d)
	{
		return Round(d, 2);
	}

    /**
     * Meters show as a whole number with " m", and kilometers and statute miles show two decimals;
     * any other unit gives an empty string.
     */
    public static String formatDistance(Distance d)
    {
        StringBuilder sb = new StringBuilder();

        if (d.getDistanceUnit() == DistanceUnit.Meters)
        {
            sb.append(formatter2.format(d.getValue()));
            sb.append(" m");
        }

        if (d.getDistanceUnit() == DistanceUnit.Kilometers)
        {
            sb.append(formatter.format(d.getValue()));
            sb.append(" km");
        }
        else if (d.getDistanceUnit() == DistanceUnit.StatuteMiles)
        {
            sb.append(formatter.format(d.getValue()));
            sb.append(" mi");
        }

        return sb.toString();
    }


	/**
	 * Rounds a meter distance to the nearest multiple of 10^numDigits meters; e.g. 1234 m with 2
	 * digits uses factor 100, 12.34 rounds to 12, and the result is 1200 m. Other units and
	 * numDigits outside 1..19 return d unchanged.
	 */
	public static Distance Round(Distance d, int numDigits)
	{
		if (numDigits > 0 && numDigits < 20 && d.getDistanceUnit() == DistanceUnit.Meters)
		{
			double factor = Math.pow(10, numDigits);

			double x = (int) Math.round(d.getValue() / factor);

			x *= factor;

			d = Distance.FromMeters(x);

		}
	
		return d;
	}	

	// Finds the point on the line long_start->long_end closest to the pick.
	// Returns Position.Empty if that point lies outside the segment, and the
	// matching end point if the pick equals one of the line's ends.
	public static Position Intersection(Position long_start, Position long_end, Position pick)
	{
		Position I = null;
		
		if (long_start == null)
		{
			I = Position.Empty;
		}
		else if (long_end == null)
		{
			I = Position.Empty;
		}
		else if (pick == null)
		{
			I = Position.Empty;
		}
		else
		{
		if (pick.equals(long_start))
		{
			I = long_start;
		}
		else
			if (pick.equals(long_end))
		{
			I = long_end;
		}
		else
		{
			// Segments shorter than 1e-8 degrees count as points and give Empty, which also keeps
			// the later division by the squared length away from zero.
			double length = Magnitude(long_start, long_end);
			
			if (length < 1e-8)
			{
				I = Position.Empty;
			}
			else
			{
				// u is the projection of start->pick onto start->end divided by the squared
				// length, so 0 is the start and 1 the end; e.g. start (0,0), end (2,0), pick (1,1)
				// in (lon, lat) gives u = 2/4 = 0.5 and the point (1,0).
				double u = (pick.getLongitude() - long_start.getLongitude()) * (long_end.getLongitude() - long_start.getLongitude())
						 + (pick.getLatitude() - long_start.getLatitude()) * (long_end.getLatitude() - long_start.getLatitude());
				u /= Math.pow(length, 2);
	
				// beyond either end of the segment long_start->long_end?
				if (u < 0.00001 || u > 1.0)
				{
					// Because the lower bound is 0.00001 rather than 0, a pick whose foot falls
					// exactly on the start gives Empty unless the pick equals the start.
					I = Position.Empty;
				}
				else
				{
					// otherwise, solve for the x, y of the point I intersecting the
					// line long_start->long_end
					I = new Position(
										new Longitude(long_start.getLongitude() + u * (long_end.getLongitude() - long_start.getLongitude())),
										new Latitude(long_start.getLatitude() + u * (long_end.getLatitude() - long_start.getLatitude())) );
				}
			}
		}
		}

		return I;
	}

	/**
	 * Same computation as Intersection but without the range test, so the result may lie on the
	 * line extended past either end; e.g. start (0,0), end (2,0), pick (3,1) gives u = 6/4 = 1.5
	 * and the point (3,0).
	 */
	public static Position Project(Position long_start, Position long_end, Position pick)
	{
		Position I = null;
		
		if (long_start == null)
		{
			I = Position.Empty;
		}
		else if (long_end == null)
		{
			I = Position.Empty;
		}
		else if (pick == null)
		{
			I = Position.Empty;
		}
		else
		{
			if (pick.equals(long_start))
		{
			I = long_start;
		}
		else
			if (pick.equals(long_end))
		{
			I = long_end;
		}
		else
		{
			double length = Magnitude(long_start, long_end);
			
			if (length < 1e-8)
			{
				I = Position.Empty;
			}
			else
			{
				double u = (pick.getLongitude() - long_start.getLongitude()) * (long_end.getLongitude() - long_start.getLongitude())
						 + (pick.getLatitude() - long_start.getLatitude()) * (long_end.getLatitude() - long_start.getLatitude());
				u /= Math.pow(length, 2);
	
	
				// solve for the x, y of the point I on the
				// line long_start->long_end
				I = new Position(
									new Longitude(long_start.getLongitude() + u * (long_end.getLongitude() - long_start.getLongitude())),
									new Latitude(long_start.getLatitude() + u * (long_end.getLatitude() - long_start.getLatitude())) );
			}
		}
		}

		return I;
	}

	/**
	 * Inclusive bounding-box test: true when the pick lies inside the rectangle spanned by the two
	 * ends, not necessarily on the line itself; any null argument gives false.
	 */
	public static Boolean Intersects(Position long_start, Position long_end, Position pick)
	{
		Boolean is_in = false;
		
		if (long_start == null)
		{
			is_in = false;
		}
		else if (long_end == null)
		{
			is_in = false;
		}
		else if (pick == null)
		{
			is_in = false;
		}
		else
		{
			double latcheck = Math.min(long_start.getLatitude(), long_end.getLatitude());
			double latMaxCheck = Math.max(long_start.getLatitude(), long_end.getLatitude());

			double lngcheck = Math.min(long_start.getLongitude(), long_end.getLongitude());
			double lngMaxCheck = Math.max(long_start.getLongitude(), long_end.getLongitude());

			is_in = pick.getLatitude() >= latcheck 
				&& pick.getLatitude() <= latMaxCheck 
				&& pick.getLongitude() >= lngcheck 
				&& pick.getLongitude() <= lngMaxCheck;
		}

		return is_in;
	}

	/**
	 * When the headings are more than 180 degrees apart, both are shifted by 180 modulo 360 so
	 * that the gap is measured across north; e.g. 350 and 10 become 170 and 190, giving 20 rather
	 * than 340.
	 */
	public static Azimuth Difference(Azimuth first, Azimuth second)
	{
		double x = first.DecimalDegrees;
		double y = second.DecimalDegrees;

		if (Math.abs(x - y) > 180.0F)
		{
			x += 180.0F;
			x = x % 360.0F;

			y += 180.0F;
			y = y % 360.0F;
		}

		return new Azimuth(Math.abs(x - y));
	}

	/**
	 * Applies the same shift as Difference and then reports TurnRight when the second heading is
	 * larger; e.g. 350 then 10 become 170 and 190, so the result is TurnRight. Equal headings give
	 * TurnLeft.
	 */
	public static WaypointType GetDirection(Azimuth a1, Azimuth a2)
	{
		double x = a1.DecimalDegrees;
		double y = a2.DecimalDegrees;

		if (Math.abs(x - y) > 180.0F)
		{
			x += 180.0F;
			x = x % 360.0F;

			y += 180.0F;
			y = y % 360.0F;
		}

		return (y > x) ? WaypointType.TurnRight : WaypointType.TurnLeft;
	}

	public static Azimuth Average(Azimuth a1, Azimuth a2, Azimuth a3)
	{
		double x = a1.DecimalDegrees;
		double y = a2.DecimalDegrees;
		double z = a3.DecimalDegrees;

		// If the three headings span more than 180 degrees, they are shifted by 180, averaged and
		// shifted back; e.g. 350, 10 and 0 become 170, 190 and 180, their average is 180, and the
		// result is (180+180)%360 = 0.
		if (Math.max(Math.max(x, y), z) - Math.min(Math.min(x, y), z) > 180.0F)
		{
			x += 180.0F;
			x = x % 360.0F;

			y += 180.0F;
			y = y % 360.0F;

			z += 180.0F;
			z = z % 360.0F;
			
			return new Azimuth((((x + y + z) / 3) + 180.0f) % 360);
		}

		return new Azimuth((x + y + z) / 3);
	}

	public static String PositionString(Position p)
	{
		return (p == null) ? "" : p.toString();
	}

	/**
	 * Adds half a second and rebuilds the span from hours, minutes and seconds, which drops the
	 * sub-second part; e.g. 1.6 s becomes 2.1 s and then 2 s.
	 */
	public static TimeSpan Round(TimeSpan ts)
	{
		TimeSpan temp = ts.Add(TimeSpan.FromSeconds(0.5));

		return new TimeSpan(temp.getHours(), temp.getMinutes(), temp.getSeconds());
	}

	/**
	 * Default text uses whole seconds and puts a "00:" hour prefix on spans under an hour.
	 */
	public static String TimeSpanString(TimeSpan ts)
	{
		return TimeSpanString(ts, true, false);
	}

	public static String TimeSpanString(TimeSpan ts, Boolean pad, Boolean highResolution)
	{
		String sign = "";

		// A negative span is formatted by its magnitude with a leading minus sign.
		if (ts.getTotalMilliseconds() < 0)
		{
			sign = "-";
			ts = ts.Negate();
		}

		String result = "";

		if (highResolution)
		{
			// Adding 50 ms makes the truncated tenths digit round to nearest; e.g. 65,432 ms
			// becomes 65,482 ms and prints as "01:05." plus 482/100 = 4, giving "01:05.4".
			ts = ts.Add(TimeSpan.FromMilliseconds(50.0));

			Date date = new Date(ts.getTotalMilliseconds());

			if (ts.getTotalHours() >= 1)
			{
                // Hours come from integer division of total milliseconds by 3600000 and can exceed
                // 23; the UTC date supplies only the minutes and seconds within the hour.
                result = sign + hhFormat.format(ts.getTotalMilliseconds() / 3600000) + shortHighRes.format(date) + date.getTime() % 1000 / 100;
			}
			else
				result = sign + shortHighRes.format(date) + date.getTime() % 1000 / 100;

		}
		else
		{
			ts = Round(ts);

			Date date = new Date(ts.getTotalMilliseconds());

			// e.g. 3,725,000 ms is at least an hour and gives "01:" + "02:05", while 125,000 ms
			// gives "00:02:05" with pad and "02:05" without.
			if (ts.getTotalHours() < 1)
			{
				String hour = (pad) ? "00:" : "";

				result = sign + hour + shortLoRes.format(date);
	
			}
			else
				result = sign + hhFormat.format(ts.getTotalMilliseconds() / 3600000) + shortLoRes.format(date);
	
		}
		return result;
	}

	/**
	 * Snaps the value to the nearest multiple of 1/600000 degree, which is 0.0001 arc minute
	 * because a degree has 60 minutes.
	 */
	private static double RoundToNMEA(double decimalDegrees)
	{
		double invConstant = 1.0 / 600000.0;
		
		double d = 600000.0;
		d *= decimalDegrees;

		d = Math.round(d);

		d = Math.floor(d);

		d *= invConstant;

		return d;
	}

	/**
	 * A null position stays null.
	 */
	public static Position RoundToNmea(Position p)
	{
		return 
			( p == null ) ? null :  new Position(
				new Latitude(RoundToNMEA(p.getLatitude())),
				new Longitude(RoundToNMEA(p.getLongitude() ) ) );
	}

	public static Boolean HardwareKeyboardPresent()
	{
		return false;
	}

	public static int ScreenWidth()
	{
		return 240;
	}

	public static Boolean SquareScreen()
	{
			return true;
	}

	public static String GetSoundPath()
	{
		return "";
	}

	public static String GetPath()
	{
		return "/";
	}

	/**
	 * Writes the object with Java serialization to filename inside the backup directory, replacing
	 * any existing file; when DataLayer returns no directory, nothing is written and no error is
	 * raised.
	 */
	public static void Serialize(Context context, Object object, String filename) throws IOException
	{
		try
		{
			File backupDir = DataLayer.getBackupDir(context);

			if (backupDir != null)
			{
				File file = new File(backupDir, filename);

				FileOutputStream fileOut = new FileOutputStream(file);

				ObjectOutputStream out = new ObjectOutputStream(fileOut);

				out.writeObject(object);

				out.close();
			}
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Removes everything from each '<' through the next '>' and keeps the rest; e.g. "a<b>c" gives
	 * "ac". An unclosed '<' drops all remaining text, and a lone '>' is simply removed. The output
	 * buffer is sized to the input because the text can only shrink.
	 */
	public static String stripHtml(String html)
	{
		// strip html tags
		char[] chars = new char[html.length()];

		boolean inHtmlTag = false;
		int index = 0;

		for (int i = 0; i < html.length(); i++)
		{
			char let = html.charAt(i);

			if (let == '<')
			{
				inHtmlTag = true;
			}
			else
				if (let == '>')
			{
				inHtmlTag = false;
			}
			else
				if (!inHtmlTag)
			{
				chars[index] = let;
				index++;
			}
		}

		return new String(chars, 0, index);
	}

}
