/*
 * Wraps the app's default shared preferences. Reads go straight to the stored values, while every
 * setter stages its change in one shared editor and marks the object dirty, so nothing takes
 * effect until commit or apply runs. The constructor calls initialize, which writes each known
 * setting back with its stored value or a default and then applies, so after construction every
 * listed key exists. A distance is stored under two keys, a float value and a unit name, whose
 * names are built once per base key and cached.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class Settings {

    // preference key names under which a distance's units and value are stored
    private class UnitsValue {
        public String Units;
        public String Value;
    }

    /**
     * Static, so all Settings instances share one cache; an entry is added the first time a base
     * key is used and is never removed.
     */
    private static HashMap<String, UnitsValue> distanceKeys = new HashMap<String, UnitsValue>();
    private android.content.SharedPreferences preferences;
    private android.content.SharedPreferences.Editor editor;
    /**
     * Set by every staging method so that commit and apply skip the write when nothing was staged.
     */
    private boolean isDirty = false;

    public Settings(Context c) {
        preferences = PreferenceManager.getDefaultSharedPreferences(c);
        // One editor is kept for the object's lifetime, so changes from any setter accumulate
        // until the next commit or apply.
        editor = preferences.edit();
        initialize();
    }

    /**
     * Reading each key with a default and writing the result back keeps any stored value and fills
     * in missing ones: an unset CyclingUnits becomes English, while a stored Metric stays Metric.
     * Per-sport keys are the sport name followed by Speed, Units or Laps.
     */
    public void initialize() {
        setDistance("AnnouncementEvery", GetDistance("AnnouncementEvery", Distance.FromStatuteMiles(0)));
        setDistance("AnnouncementFor", GetDistance("AnnouncementFor", Distance.FromStatuteMiles(0)));
        SetString("AnnouncementMode", GetString("AnnouncementMode", "Every"));
        setDistance("FinishIntervalEvery", GetDistance("FinishIntervalEvery", Distance.FromStatuteMiles(0)));
        setDistance("FinishIntervalFor", GetDistance("FinishIntervalFor", Distance.FromStatuteMiles(0)));
        SetString("FinishIntervalMode", GetString("FinishIntervalMode", "Every"));
        SetString("OtherSpeed", GetString("OtherSpeed", "Speed"));
        SetString("OtherUnits", GetString("OtherUnits", "English"));
        SetString("OtherLaps", GetString("OtherLaps", "Lap"));
        SetString("RunningSpeed", GetString("RunningSpeed", "Pace"));
        SetString("RunningUnits", GetString("RunningUnits", "English"));
        SetString("RunningLaps", GetString("RunningLaps", "Lap"));
        SetString("Trail RunningSpeed", GetString("Trail RunningSpeed", "Pace"));
        SetString("Trail RunningUnits", GetString("Trail RunningUnits", "English"));
        SetString("Trail RunningLaps", GetString("Trail RunningLaps", "Lap"));
        SetString("CyclingSpeed", GetString("CyclingSpeed", "Speed"));
        SetString("CyclingUnits", GetString("CyclingUnits", "English"));
        SetString("CyclingLaps", GetString("CyclingLaps", "Lap"));
        SetString("Mountain BikingSpeed", GetString("Mountain BikingSpeed", "Speed"));
        SetString("Mountain BikingUnits", GetString("Mountain BikingUnits", "English"));
        SetString("Mountain BikingLaps", GetString("Mountain BikingLaps", "Lap"));
        SetString("XCountry SkateSpeed", GetString("XCountry SkateSpeed", "Pace"));
        SetString("XCountry SkateUnits", GetString("XCountry SkateUnits", "Metric"));
        SetString("XCountry SkateLaps", GetString("XCountry SkateLaps", "Lap"));
        SetString("RaceWalkingSpeed", GetString("RaceWalkingSpeed", "Pace"));
        SetString("RaceWalkingUnits", GetString("RaceWalkingUnits", "English"));
        SetString("RaceWalkingLaps", GetString("RaceWalkingLaps", "Lap"));
        SetString("RowingSpeed", GetString("RowingSpeed", "Pace"));
        SetString("RowingUnits", GetString("RowingUnits", "Metric"));
        SetString("RowingLaps", GetString("RowingLaps", "Lap"));
        SetString("XCountry ClassicSpeed", GetString("XCountry ClassicSpeed", "Pace"));
        SetString("XCountry ClassicUnits", GetString("XCountry ClassicUnits", "Metric"));
        SetString("XCountry ClassicLaps", GetString("XCountry ClassicLaps", "Lap"));
        // Every call above stages a write, so isDirty is set and this apply always persists the
        // defaults in the background.
        apply();
    }


    /**
     * Like each setter below, this only stages the value; getters keep returning the old value
     * until commit or apply runs.
     */
    public void SetInt(final String key, final int value) {
        isDirty = true;
        editor.putInt(key, value);
    }

    public void SetLong(final String key, final long value) {
        isDirty = true;
        editor.putLong(key, value);
    }

    public void SetFloat(final String key, final float value) {
        isDirty = true;
        editor.putFloat(key, value);
    }

    public float GetFloat(final String key, final float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public void SetString(final String key, final String value) {
        isDirty = true;
        editor.putString(key, value);
    }

    public String GetString(final String key) {
        return GetString(key, "");
    }

    public String GetString(final String key, final String defValue) {
        return preferences.getString(key, defValue);
    }

    public int GetInt(final String key) {
        return preferences.getInt(key, 0);
    }

    public int GetInt(final String key, final int def) {
        return preferences.getInt(key, def);
    }

    public long GetLong(final String key, final long def) {
        return preferences.getLong(key, def);
    }

    public long GetLong(final String key) {
        return preferences.getLong(key, 0);
    }

    public boolean GetBoolean(final String key, final boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void SetBoolean(final String key, final boolean value) {
        isDirty = true;
        editor.putBoolean(key, value);
    }


    /**
     * Writes the staged changes synchronously and clears the dirty flag; with nothing staged it
     * does nothing.
     */
    public void commit() {
        if (isDirty) {
            editor.commit();
            isDirty = false;
        }
    }

    /**
     * Like commit, but hands the write to the platform to finish in the background and returns at
     * once.
     */
    public void apply() {
        if (isDirty) {
            editor.apply();
            isDirty = false;
        }
    }

    /**
     * Stages removal of all keys and marks the settings dirty, so the next commit or apply writes
     * it.
     */
    public void clear() {
        editor.clear();
        isDirty = true;
    }


    /**
     * A span is stored as its tick count in a long; def must not be null, because its Ticks are
     * read even when the key exists.
     */
    public TimeSpan GetTimeSpan(final String key, final TimeSpan def) {
        return TimeSpan.FromTicks(GetLong(key, def.Ticks));
    }

    public void setTimeSpan(final String key, final TimeSpan ts) {
        editor.putLong(key, ts.Ticks);
        isDirty = true;
    }

    /**
     * Builds the pair of storage key names for a distance, for example AnnouncementEvery gives
     * AnnouncementEvery.Value and AnnouncementEvery.Units, and caches the pair so later lookups
     * reuse it.
     */
    private UnitsValue getUnitsValue(final String key) {
        UnitsValue uv;

        if (distanceKeys.containsKey(key)) {
            uv = distanceKeys.get(key);
        } else {
            uv = new UnitsValue();
            uv.Units = key + ".Units";
            uv.Value = key + ".Value";
            distanceKeys.put(key, uv);
        }
        return uv;
    }

    /**
     * Reads the value and the unit name separately, each falling back to the matching part of def.
     * The unit name is turned back with valueOf, the reverse of the toString used when writing,
     * and the value comes back as a float.
     */
    public Distance GetDistance(final String key, final Distance def) {
        UnitsValue uv = getUnitsValue(key);
        float value = preferences.getFloat(uv.Value, new Float(def.getValue().doubleValue()));
        String units = GetString(uv.Units, def.getDistanceUnit().toString());
        return new Distance(value, DistanceUnit.valueOf(units));
    }

    /**
     * Stages both keys together so a later GetDistance sees a matching value and unit; the value
     * is narrowed from double to float.
     */
    public void setDistance(final String key, final Distance d) {
        UnitsValue uv = getUnitsValue(key);
        editor.putFloat(uv.Value, new Float(d.getValue().doubleValue()));
        editor.putString(uv.Units, d.getDistanceUnit().toString());
        isDirty = true;
    }

    /**
     * Returns a fixed XML configuration skeleton with an empty appSettings section, so no stored
     * settings appear in it.
     */
    public String ToString() {
        String result = "<?xml version=\"1.0\"?>" + "\n";
        result += "<configuration>" + "\n";
        result += "\t<appSettings>" + "\n";
        result += "\t</appSettings>" + "\n";
        result += "</configuration>" + "\n";
        return result;
    }
}
