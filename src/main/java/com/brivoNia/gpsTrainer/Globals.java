/*
 * Wraps the app-wide Settings store in typed getters and setters, each tied to a fixed key and to
 * a default used when the key is unset. One instance is held by the application object and reached
 * through getInstance, which casts the application context. Setters return the Settings so a
 * caller can chain commit or apply. Per-sport options build their key from a course category or
 * sport name plus a suffix such as Units, Speed or Laps.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

public class Globals 
{
	public static final String DefaultLogin = "gpsTrainer";
	
	private Globals()
	{
	}
	
	private Context context = null;
	private Settings settings = null;
	
	/**
	 * Creates the Settings for the given context; the context is kept for the version lookups in
	 * the registration id methods.
	 */
	public Globals(Context c)
	{
		context = c;
		settings = new Settings(c);
	}
	
	public static Distance getDefaultSplit() { return new Distance(1.0, DistanceUnit.StatuteMiles); }

	public Settings getSettings() { return settings; }
	
	/**
	 * The application context must be a GpsTrainerApplication, or the cast throws
	 * ClassCastException.
	 */
	public static Globals getInstance(Context context)
	{
		return ((GpsTrainerApplication) context.getApplicationContext()).getGlobals();
	}
	
	public static String getProgramName() { return "gpsTrainer"; }

	public void setTrackerSpeed(String key, boolean b)
	{
		getSettings().SetBoolean(key + "Speed", b);
	}
	
	/**
	 * Distance tracking writes Dist under key plus Mode and the distance under key plus Distance.
	 * The TimeSpan overload writes Time instead and stores Ticks under key plus Period.
	 */
	public Settings SetTracker(String key, Distance d)
	{
		getSettings().SetString(key + "Mode", "Dist");
		getSettings().setDistance(key + "Distance", d);
		return getSettings();
	}

	public Settings SetTracker(String key, TimeSpan ts)
	{
		getSettings().SetString(key + "Mode", "Time");
		getSettings().SetLong(key + "Period", ts.Ticks);
		return getSettings();
	}

	public Distance getSplitDistance(String courseCategory)
	{
		// A null category gets the default split of one statute mile without touching Settings;
		// otherwise category plus Splits is read with that default.
		return courseCategory == null ? getDefaultSplit() : getSettings().GetDistance(courseCategory + "Splits", getDefaultSplit());
	}
	
	/**
	 * The setters store time spans as their Ticks in a long setting, and GetTimeSpan reads the
	 * same key, giving 20 seconds here when it is unset.
	 */
	public TimeSpan getPositionReceivedTimeout() { return getSettings().GetTimeSpan("PositionReceivedTimeout", TimeSpan.FromSeconds(20)); }

	public Settings setPositionReceivedTimeout(TimeSpan value) { getSettings().SetLong("PositionReceivedTimeout", value.Ticks); return getSettings(); }

	public TimeSpan getEnableTimerResetTimeout() { return getSettings().GetTimeSpan("EnableTimerResetTimeout", TimeSpan.FromSeconds(8)); }

	public Settings setEnableTimerResetTimeout(TimeSpan value) { getSettings().SetLong("EnableTimerResetTimeout", value.Ticks); return getSettings(); }

	public Boolean getKeepAudioHeadphonesAlive() { return getSettings().GetBoolean("KeepAudioHeadphonesAlive", false); }

	public Boolean getMute() { return getSettings().GetBoolean("Mute", false); }

	public Boolean getIgnoreRestStops() { return getSettings().GetBoolean("IgnoreRestStops", true);  }

	public Settings setIgnoreRestStops(Boolean value) { getSettings().SetBoolean("IgnoreRestStops", value); return getSettings(); }

	public Boolean getTuning() { return getSettings().GetBoolean("Tuning", false);  }

	public Settings setTuning(Boolean value) { getSettings().SetBoolean("Tuning", value); return getSettings(); }

	public Boolean getDevelopmentMode() { return getSettings().GetBoolean("DevelopmentMode", false); }

	public Settings setDevelopmentMode(boolean value) { getSettings().SetBoolean("DevelopmentMode", value); return getSettings(); }

	public Boolean getBackupOnExit() { return getSettings().GetBoolean("BackupOnExit", true); }

	public Settings setMute(boolean value) { getSettings().SetBoolean("Mute", value); return getSettings(); }

	/**
	 * Read from Settings on the first call and then held in a static field, so later changes to
	 * the stored value are not returned by this getter.
	 */
	private static Distance MuteWithinFinishDistance = null;
	private static final Distance DefaultMuteWithinFinishDistance = new Distance(50, DistanceUnit.Meters);

	public Distance getMuteWithinFinishDistance() 
	{ 
		if (MuteWithinFinishDistance == null)
		{
			MuteWithinFinishDistance = getSettings().GetDistance("MuteWithinFinishDistance", DefaultMuteWithinFinishDistance);
		}
		return MuteWithinFinishDistance;
	}

	public TimeSpan getStartDelayTime() { return getSettings().GetTimeSpan("StartDelayTime", TimeSpan.FromSeconds(30)); }

	public Settings setDefaultTimeToStart(TimeSpan value) { getSettings().SetLong("StartDelayTime", value.Ticks); return getSettings(); }

	/**
	 * The stored float is widened to double; an unset value reads as 0.
	 */
	public Double getCalConstant() { return (double)getSettings().GetFloat("CalConstant", 0); }

	public Settings setCalConstant(float value) { getSettings().SetFloat("CalConstant", value); return getSettings(); }
	
	/**
	 * Unset, this reads as 10.55 seconds per megabyte.
	 */
	public float getCompactDatabaseSecPerMegaByte() { return getSettings().GetFloat("CompactDatabaseSecPerMegaByte", (float) 10.55); } // QQQQ Hardcoded

	public Settings setCompactDatabaseSecPerMegaByte(float d) { getSettings().SetFloat("CompactDatabaseSecPerMegaByte", d); return getSettings(); }

	// The registration id is only valid for the app version it was stored with
	public String getRegistrationId() { return Revision.getVersionCode(context) != getSettings().GetInt("RegistrationIdVersion", Integer.MIN_VALUE) ? "" : getSettings().GetString("RegistrationId", ""); }

	/**
	 * Saves the id together with the current version code, which getRegistrationId compares, so an
	 * id saved under another app version reads as empty.
	 */
	public Settings setRegistrationId(String value)
	{
		getSettings().SetString("RegistrationId", value);
		getSettings().SetInt("RegistrationIdVersion",Revision.getVersionCode(context));
		return getSettings(); 
	}

	public String getSignIn() { return getSettings().GetString("SignIn"); }

	public Settings setSignIn(String value) { getSettings().SetString("SignIn", value); return getSettings(); }

	public String getDefaultSport() { return getSettings().GetString("DefaultSport", "Cycling"); }

	public Settings setDefaultSport(String value) { getSettings().SetString("DefaultSport", value); return getSettings(); }

	public String getPassword() {	return getSettings().GetString("Password"); }

	public Settings setPassword(String value) { getSettings().SetString("Password", value); return getSettings(); }

	public Boolean getSavePassword() { return getSettings().GetBoolean("SavePassword", true); }

	public Settings setSavePassword(boolean value) { getSettings().SetBoolean("SavePassword", value); return getSettings(); }

	public Boolean getDebug() { return getSettings().GetBoolean("Debug", false); }

	public Settings setDebug(boolean value) { getSettings().SetBoolean("Debug", value); return getSettings(); }
	
	/**
	 * The setting is a string and a missing key defaults to Speed, so speed display is on unless
	 * another value is stored; a null category uses the Other key.
	 */
	public boolean Speed(CourseCategory cc)
	{
		String s = cc == null ? "OtherSpeed" : cc.getSpeed();
		return getSettings().GetString(s, "Speed").equals("Speed");
	}
	/**
	 * Missing values default to Splits, so this is true only when the stored text is exactly Laps.
	 */
	public boolean getLaps(CourseCategory cc)
	{
		String s = cc == null ? "OtherLaps" : cc.getLaps();
		return getSettings().GetString(s , "Splits") .equals("Laps");
	}

	public Boolean getVerbose() { return getSettings().GetBoolean("Verbose", true); }

	public Settings setVerbose(boolean value) { getSettings().SetBoolean("Verbose", value); return getSettings(); }

	public String getDefaultGpsInputFilename() 
	{ 
		return getSettings().GetString("DefaultGpsInputFilename", Utilities.GetPath() + "PathIn.gps"); 
	}

	public Settings setDefaultGpsInputFilename(String value) { getSettings().SetString("DefaultGpsInputFilename", value); return getSettings(); }

	public boolean getHighResolution() { return getSettings().GetBoolean ("HighResolution", false); }

	public Settings setHighResolution(Boolean value) { getSettings().SetBoolean ("HighResolution", value); return getSettings(); }

	public Boolean isSimulating() { return getSettings().GetBoolean ("Simulate", false); }

	public Settings setSimulating(Boolean value) { getSettings().SetBoolean("Simulate", value); return getSettings(); }

	public Boolean getLogging() { return getSettings().GetBoolean("Logging", false); }

	public Settings setLogging(boolean value) { getSettings().SetBoolean("Logging", value); return getSettings(); }

	/**
	 * True only when the stored unit string is English. The sport overload builds the key as sport
	 * plus Units, and a null sport falls back to OtherUnits.
	 */
	public boolean EnglishUnits(CourseCategory cc)
	{
		String s = cc == null ? "OtherUnits" : cc.getUnits();
		return getSettings().GetString(s).equals("English");
	}

	public boolean EnglishUnits(String sport)
	{
		String s = sport == null ? "OtherUnits" : sport + "Units";
		return getSettings().GetString(s).equals("English");
	}
	
	public void commit() { getSettings().commit(); }

	public void apply() { getSettings().apply();	}

	public final int MaxDemoCourseCount=3;
}
