package com.brivoNia.gpsTrainer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.Distance;
import com.brivoNia.gpsTrainer.DistanceUnit;
import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.Settings;
import com.brivoNia.gpsTrainer.TimeSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The settings screen as CourseActivity opens it: the sports come from the database, the audio
 * prompts shown are those of the chosen sport, and values set with the pickers land under the keys
 * Globals, Settings, RunState and DatabaseAdapter read, and survive closing and reopening.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private DataLayer dl;

	@Before
	public void database() {
		dl = ScreensDb.open();
	}

	private ActivityController<Preferences> open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Preferences.class);
		Preferences.setInput(i, dl.getActivities());
		ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class, i).setup();
		idle();
		return c;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int position(ListView list, String key) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey()))
				return i;
		fail(key + " is not listed");
		return -1;
	}

	/** The row the list shows for the preference with this key. */
	private static View row(ListView list, String key) {
		int i = position(list, key);
		return list.getAdapter().getView(i, null, list);
	}

	/** Opens a sub-screen by tapping its row, as the user does, and gives the list it shows. */
	private static ListView openScreen(Preferences p, String key) {
		ListView list = p.getListView();
		int i = position(list, key);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		idle();
		Dialog d = ((PreferenceScreen) p.findPreference(key)).getDialog();
		assertNotNull(key + " did not open", d);
		return (ListView) d.findViewById(android.R.id.list);
	}

	private static void plus(View picker, int selectorId) {
		picker.findViewById(selectorId).findViewById(R.id.increment).performClick();
		idle();
	}

	private static String[] promptKeys(Preferences p) {
		PreferenceScreen sap = (PreferenceScreen) p.findPreference("SelectAudioPrompts");
		String[] keys = new String[sap.getPreferenceCount()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = sap.getPreference(i).getKey();
		return keys;
	}

	@Test
	public void opensWithThePromptsOfTheDefaultSportAndFollowsTheChosenSport() {
		Preferences p = open().get();
		ListPreference sport = (ListPreference) p.findPreference("DefaultSport");
		assertEquals(ScreensDb.SPORTS.length, sport.getEntries().length);
		assertEquals("Cycling", sport.getValue());
		assertArrayEquals(new String[] { "CyclingCheckPoint", "CyclingAltGain", "CyclingPace",
			"CyclingTime", "CyclingDistance" }, promptKeys(p));
		// the speed and units lists are keyed by the sport and show the values Settings seeded
		assertEquals("Speed", ((ListPreference) p.findPreference("CyclingSpeed")).getValue());
		assertEquals("English", ((ListPreference) p.findPreference("CyclingUnits")).getValue());
		assertNull(p.findPreference("Developer Options")); // Debug is off

		// choose Running in the sport list
		ListView list = p.getListView();
		int i = position(list, "DefaultSport");
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(Arrays.asList(sport.getEntries()).indexOf("Running"));
		idle();

		assertEquals("Running", sport.getValue());
		assertArrayEquals(new String[] { "RunningCheckPoint", "RunningAltGain", "RunningPace",
			"RunningTime", "RunningDistance" }, promptKeys(p));
		assertEquals("Pace", ((ListPreference) p.findPreference("RunningSpeed")).getValue());
		p.finish();
		idle();
		assertEquals("Running", Globals.getInstance(p).getDefaultSport());
	}

	@Test
	public void pickerValuesAreStoredWhereTheAppReadsThemAndKeptOnReopening() {
		ActivityController<Preferences> c = open();
		Preferences p = c.get();

		// Start delay 00:00:30 -> 00:01:30
		View startDelay = row(p.getListView(), "StartDelayTime");
		plus(startDelay, R.id.minute);
		// Mute within 50 m of the finish -> 1.05 km
		View mute = row(p.getListView(), "MuteWithinFinishDistance");
		plus(mute, R.id.whole_part);
		// Cycling pace announced every 1 mi instead of every 5 minutes -> every 2 mi
		View pace = row(openScreen(p, "SelectAudioPrompts"), "CyclingPace");
		((Button) pace.findViewById(R.id.modeButton)).performClick();
		assertEquals(View.VISIBLE, pace.findViewById(R.id.distance_picker).getVisibility());
		plus(pace.findViewById(R.id.distance_picker), R.id.whole_part);
		// Turn left: said every 100 m instead of for 500 m
		View turnLeft = row(openScreen(p, "WaypointPrompts"), "TurnLeft");
		((Button) turnLeft.findViewById(R.id.modeButton)).performClick();
		plus(turnLeft.findViewById(R.id.every_distance_picker), R.id.fraction_part);

		c.pause().stop().destroy();
		assertStored();

		// and the rows show the stored values
		ActivityController<Preferences> again = open();
		p = again.get();
		startDelay = row(p.getListView(), "StartDelayTime");
		assertEquals("01", ((TextView) startDelay.findViewById(R.id.minute).findViewById(R.id.timepicker_input)).getText().toString());
		mute = row(p.getListView(), "MuteWithinFinishDistance");
		assertEquals("km", ((Button) mute.findViewById(R.id.units)).getText().toString());
		assertEquals("1", ((TextView) mute.findViewById(R.id.whole_part).findViewById(R.id.timepicker_input)).getText().toString());
		pace = row(openScreen(p, "SelectAudioPrompts"), "CyclingPace");
		assertEquals("Dist", ((Button) pace.findViewById(R.id.modeButton)).getText().toString());
		turnLeft = row(openScreen(p, "WaypointPrompts"), "TurnLeft");
		assertEquals("Every", ((Button) turnLeft.findViewById(R.id.modeButton)).getText().toString());
		again.pause().stop().destroy();
		assertStored();
	}

	/**
	 * A prompt row that is not persisted keeps its mode in the saved state, which outlives the
	 * process only as a parcel.
	 */
	@Test
	public void anUnpersistedPromptRowIsRestoredFromItsParcel() {
		Preferences p = open().get();
		((Button) row(openScreen(p, "WaypointPrompts"), "TurnLeft").findViewById(R.id.modeButton)).performClick();
		Preference turnLeft = p.findPreference("TurnLeft");
		turnLeft.setPersistent(false);
		Bundle saved = new Bundle();
		turnLeft.saveHierarchyState(saved);
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		restored.setClassLoader(Preferences.class.getClassLoader());

		p = open().get();
		p.findPreference("TurnLeft").restoreHierarchyState(restored);
		View turnLeftRow = row(openScreen(p, "WaypointPrompts"), "TurnLeft");
		assertEquals("Every", ((Button) turnLeftRow.findViewById(R.id.modeButton)).getText().toString());
	}

	/** What the app sets in code is read back from the same keys, and clearing removes it all. */
	@Test
	public void settingsSetInCodeAreReadBackAndCleared() {
		Globals g = Globals.getInstance(RuntimeEnvironment.getApplication());
		g.setDefaultTimeToStart(TimeSpan.FromSeconds(10)).commit();
		assertEquals(TimeSpan.FromSeconds(10).Ticks, g.getStartDelayTime().Ticks);

		g.getSettings().clear();
		g.getSettings().commit();
		assertEquals(TimeSpan.FromSeconds(30).Ticks, g.getStartDelayTime().Ticks);
		assertEquals("", g.getSettings().GetString("RunningSpeed"));
	}

	private void assertStored() {
		Globals g = Globals.getInstance(RuntimeEnvironment.getApplication());
		Settings s = g.getSettings();
		assertEquals(TimeSpan.FromSeconds(90).Ticks, g.getStartDelayTime().Ticks);

		Distance mute = s.GetDistance("MuteWithinFinishDistance", Distance.Empty);
		assertEquals(DistanceUnit.Kilometers, mute.getDistanceUnit());
		assertEquals(1.05, mute.getValue(), 1e-6);

		// the keys RunState.CreateTracker reads for the Cycling pace tracker
		assertEquals("Dist", s.GetString("CyclingPaceMode"));
		Distance pace = s.GetDistance("CyclingPaceDistance", Distance.Empty);
		assertEquals(DistanceUnit.StatuteMiles, pace.getDistanceUnit());
		assertEquals(2.0, pace.getValue(), 1e-6);
		assertEquals(TimeSpan.FromSeconds(300).Ticks, s.GetTimeSpan("CyclingPacePeriod", TimeSpan.MinValue).Ticks);

		// the keys DatabaseAdapter reads for a TurnLeft waypoint
		assertEquals("Every", s.GetString("TurnLeftMode", "Off"));
		Distance every = s.GetDistance("TurnLeftEvery", Distance.Empty);
		assertEquals(0.11, every.ToKilometers().getValue(), 1e-6);
		assertEquals(0.5, s.GetDistance("TurnLeftFor", Distance.Empty).ToKilometers().getValue(), 1e-6);
	}
}
