/*
 * Shows a settings row with the preference title on the left and a DistancePicker on the right,
 * and keeps the chosen distance in the app's shared settings under the preference key. The
 * constructor parses the XML defaultValue as a fallback, and onSetInitialValue and onCreateView
 * then reload the stored distance so the picker opens on the saved value. Each picker change
 * reaches onDistanceChanged, which writes through updatePreference and keeps initialValue current
 * for the next time the view is built.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.exception.ArgumentException;
import com.brivoNia.gpsTrainer.view.DistancePicker;

public class DistancePreference extends Preference implements DistancePicker.OnDistanceChangedListener {

	private static final String androidns = "http://schemas.android.com/apk/res/android";
	private Distance initialValue;

	public DistancePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		String def;
		
		def = attrs.getAttributeValue(androidns,"defaultValue");
		// A defaultValue that the Distance constructor rejects is logged and replaced by zero
		// statute miles, so later reads still have a fallback.
		try {
			initialValue = new Distance(context, def);
		} catch (ArgumentException e) {
			Logging.getLogErrors(context).LogCrash(e);
			initialValue = Distance.FromStatuteMiles(0);
		}
		return;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout=new LinearLayout(getContext());
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.gravity=Gravity.LEFT;
		params1.weight=1.0f;
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity=Gravity.RIGHT;

		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		TextView view = new TextView(getContext());
		view.setText(getTitle());
		view.setTextSize(18);
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		view.setGravity(Gravity.LEFT);
		view.setLayoutParams(params1);

		DistancePicker tsp = new DistancePicker(getContext());
		tsp.setOnDistanceChangedListener(this);
		tsp.setLayoutParams(params2);
		// The stored value is re-read on every view build so a rebuilt row shows the saved
		// distance, with initialValue as the fallback when nothing is stored.
		if (shouldPersist()){
			initialValue = Globals.getInstance(getContext()).getSettings().GetDistance(getKey(), initialValue);
		}
		tsp.setDistance(initialValue);
		
		layout.addView(view);
		layout.addView(tsp);
		layout.setId(android.R.id.widget_frame);
		return layout;
	}

	@Override 
	protected Parcelable onSaveInstanceState() { 
		Parcelable superState = super.onSaveInstanceState(); 
		// No picker state goes into the Parcelable, because the distance is restored from settings
		// instead, so the settings are applied here.
		if (isPersistent()) {
			Globals.getInstance(getContext()).getSettings().apply();
			return superState;
		} else
			return superState; 
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		return ta.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		super.onSetInitialValue(restorePersistedValue,  defaultValue);
		if (restorePersistedValue) {
			initialValue = shouldPersist()?Globals.getInstance(getContext()).getSettings().GetDistance(getKey(), initialValue):initialValue;
		} else {
			// The value lives under key.Units/key.Value, never the bare key, so this branch runs on
			// every start: a stored value is kept, and the constructor's default written otherwise.
			initialValue = Globals.getInstance(getContext()).getSettings().GetDistance(getKey(), initialValue);
			Globals.getInstance(getContext()).getSettings().setDistance(getKey(), initialValue);
		}
	}

	/**
	 * Writes the new value to settings first, then mirrors it in initialValue so onCreateView
	 * starts from it.
	 */
	private void updatePreference(Distance newValue) {
		Globals.getInstance(getContext()).getSettings().setDistance(getKey(), newValue);
		initialValue = newValue;
	} 

	@Override
	public void onDistanceChanged(DistancePicker view, Distance d) {
		updatePreference(d);
		// notifyChanged lets the preference framework refresh this row.
		notifyChanged();
	}
}
