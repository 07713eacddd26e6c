package com.brivoNia.gpsTrainer.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.brivoNia.gpsTrainer.Debug;
import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.R;

import java.util.ArrayList;
import java.util.List;

public class Preferences extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private static final String ACTIVITIES = "ACTIVITIES";
	private ArrayList<Preference> deleted = new ArrayList<Preference>();
	private ListPreference lpSpeed;
	private ListPreference lpLaps;
	private ListPreference lpUnits;
	
	public static void setInput(Intent i, List<CharSequence> list) {
		Bundle b = new Bundle();
		// Send the list of activities that are available
		b.putStringArray(ACTIVITIES, list.toArray(new String[0]));
		i.putExtras(b);
	}

    public void onStop(){
    	super.onStop();
    	Debug.Msg(this, "Preferences: onStop");
    }
    
	protected void onPause() {
        super.onPause();
    	Debug.Msg(this, "Preferences: onPause");
        // This is all globals that have changed.
        Globals.getInstance( getApplicationContext() ).apply();  
	}
    
	// These are initialized lazily So it is important
	// to reset the values when the page is resumed
	   protected void onResume(){
	    	super.onResume();
	  
	    	String sport = Globals.getInstance( getApplicationContext() ).getDefaultSport();
	        this.onPreferenceChange(null,sport);
	    }
	   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the list of activities that are available
		String[] activities = getIntent().getExtras().getStringArray(ACTIVITIES);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		addPreferencesFromResource(R.xml.preferences);
		ListPreference lp = (ListPreference) findPreference("DefaultSport");
	    lp.setEntries(activities);
	    lp.setEntryValues(activities);
	    lp.setValue(Globals.getInstance( getApplicationContext() ).getDefaultSport());

	    PreferenceScreen ps = (PreferenceScreen) findPreference("Developer Options");
	    PreferenceScreen sap = (PreferenceScreen) findPreference("SelectAudioPrompts");
	    sap.setSummary("Choose " + lp.getValue() + " audio prompts"); //$NON-NLS-1$
	    
	    if(!Globals.getInstance( getApplicationContext() ).getDebug()){
	    	getPreferenceScreen().removePreference(ps);
	    }

	    // Add and set the on change listener for the list of sports
	    lp.setOnPreferenceChangeListener(this);
	    lp.setSummary(lp.getValue());
	    
	    // Remember these list preferences so that their keys can follow
	    // the selected activity
	    lpSpeed = (ListPreference) findPreference("CyclingSpeed");
	    lpLaps = (ListPreference) findPreference("CyclingLaps");
	    lpUnits = (ListPreference) findPreference("CyclingUnits");
	    
	    // The first time that the activity is created no on change will happen
	    // therefore I have to explicitly set the key.
	    initializeKeys(lp.getEntry());
	    	
	    deleted.clear();
	    if(activities != null) {
		    for(int i = 0; i < activities.length; i++){
		    	String s = activities[i].toString();
		    	if(!s.startsWith(lp.getValue())){
		    	    deleted.add(this.findPreference(s + "CheckPoint"));
		    	    deleted.add(this.findPreference(s + "AltGain"));
		    	    deleted.add(this.findPreference(s + "Pace"));
		    	    deleted.add(this.findPreference(s + "Time"));
		    	    deleted.add(this.findPreference(s + "Distance"));
		    	    sap.removePreference(this.findPreference(s + "CheckPoint"));
		    	    sap.removePreference(this.findPreference(s + "AltGain"));
		    	    sap.removePreference(this.findPreference(s + "Pace"));
		    	    sap.removePreference(this.findPreference(s + "Time"));
		    	    sap.removePreference(this.findPreference(s + "Distance"));
		    	}
		    }
	    }

	    // We only care apply the settings when we are initializing for the
	    // first time after a sign in. This way we don't have to match
	    // any specific value.
	    boolean initialize = getIntent().getBooleanExtra("INITIALIZE", false);
		if (initialize) {
			// Save the defaults of activity speed and settings
			// for key pairs that make sense.
			Globals.getInstance(getApplicationContext()).getSettings().apply();
			finish();
		}
	}
		
	private void initializeKeys(Object newValue){
	    if(newValue != null){
	    	lpSpeed.setKey(newValue + "Speed");
	    	lpLaps.setKey(newValue + "Laps");
	    	lpUnits.setKey(newValue + "Units");
	    	// When a new choice of sport is made the Speed, Laps and Units are updated
	    	// from string pairs that make sense for the activity.
	    	lpSpeed.setValue(Globals.getInstance( getApplicationContext() ).getSettings().GetString(newValue + "Speed"));
	    	lpSpeed.setSummary("Choose " + newValue + " Speed vs Pace"); 
	    	lpLaps.setValue(Globals.getInstance( getApplicationContext() ).getSettings().GetString(newValue + "Laps"));
	    	lpLaps.setSummary("Choose " + newValue + " Splits vs Laps"); 
	    	lpUnits.setValue(Globals.getInstance( getApplicationContext() ).getSettings().GetString(newValue + "Units"));
	    	lpUnits.setSummary("Choose " + newValue + " Units"); 
	    }
  	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Rekey and reload the per-activity settings
		initializeKeys(newValue);
		
		// Update the summary of the sport list
		ListPreference lp = (ListPreference) findPreference("DefaultSport");
	    lp.setSummary(newValue.toString());

	    PreferenceScreen sap = (PreferenceScreen) findPreference("SelectAudioPrompts");
	    sap.setSummary("Choose " + newValue + " audio prompts"); //$NON-NLS-1$
	    
	    // Prompts of other activities were removed before,
	    // therefore we have to add them back first.
	    for(int i = 0; i < deleted.size(); i++){
	    	sap.addPreference(deleted.get(i));
	    }
	    
	    // Iterate over the list of activities that we know of
	    // and remove the prompts of those that don't match the selected activity
	    for(int i = 0; i < lp.getEntries().length; i++){
	    	String s = lp.getEntries()[i].toString();
	    	if(!s.startsWith(newValue.toString())){
	    	    deleted.add(findPreference(s + "CheckPoint"));
	    	    deleted.add(findPreference(s + "AltGain"));
	    	    deleted.add(findPreference(s + "Pace"));
	    	    deleted.add(findPreference(s + "Time"));
	    	    deleted.add(findPreference(s + "Distance"));
	    	    sap.removePreference(findPreference(s + "CheckPoint"));
	    	    sap.removePreference(findPreference(s + "AltGain"));
	    	    sap.removePreference(findPreference(s + "Pace"));
	    	    sap.removePreference(findPreference(s + "Time"));
	    	    sap.removePreference(findPreference(s + "Distance"));
	    	}
	    }
		return true;
	}

}
