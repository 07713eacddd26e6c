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

import com.brivoNia.gpsTrainer.view.TimeSpanPicker;

/**
 * The Class TimeSpanPreference for allowing user to view and change a time span.
 * Any combination of HH:MM:SS is allowed.
 */
public class TimeSpanPreference extends Preference implements TimeSpanPicker.OnTimeChangedListener {
	/**
	 * Namespace of the standard android:defaultValue attribute read by the constructor.
	 */
	private static final String androidns = "http://schemas.android.com/apk/res/android";

	/** The initial value. */
	private TimeSpan initialValue = TimeSpan.FromSeconds(0);

	/**
	 * Instantiates a new time span preference.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public TimeSpanPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		String x = attrs.getAttributeValue(androidns, "defaultValue");
		// A missing or unreadable default becomes MinValue; no fallback is applied here.
		this.initialValue = TimeSpan.Parse(x);
	}

	/**
	 * on save current preference.
	 * 
	 * @return the parcelable
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable x = super.onSaveInstanceState();
		if (isPersistent()) {
			// Settings are flushed only for persistent preferences.
			Globals.getInstance(getContext()).getSettings().apply();
		}
		return x;
	}

	/**
	 * Called when a view is requested for the preference.
	 * 
	 * @param parent
	 *            the parent
	 * @return the corresponding created view for the time span picker
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {

		LinearLayout result = new LinearLayout(getContext());

		LinearLayout.LayoutParams v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		v.gravity = Gravity.LEFT;
		// Weight 1 lets the title take the spare width, which pushes the picker to the right edge.
		v.weight = 1;

		LinearLayout.LayoutParams v2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		v2.gravity = Gravity.RIGHT;

		result.setPadding(15, 5, 10, 5);
		result.setOrientation(LinearLayout.HORIZONTAL);

		TextView title = new TextView(getContext());
		title.setText(getTitle());
		title.setTextSize(18.0f);
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setGravity(Gravity.LEFT);
		title.setLayoutParams(v);

		// Re-reads the stored value each time the view is built, so the picker shows the latest
		// saved time.
		if (shouldPersist()) {
			this.initialValue = Globals.getInstance(getContext()).getSettings()
					.GetTimeSpan(getKey(), this.initialValue);
		}

		TimeSpanPicker tsp = new TimeSpanPicker(getContext());
		tsp.setOnTimeChangedListener(this);
		tsp.setLayoutParams(v2);
		tsp.setCurrentTime(this.initialValue);

		result.addView(title);
		result.addView(tsp);
		result.setId(android.R.id.widget_frame);
		return result;
	}

	/**
	 * Get the Default Value.
	 * 
	 * @param ta
	 *            the ta
	 * @param index
	 *            the index
	 * @return the default value
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		return (ta.getString(index));
	}

	/**
	 * on set initial value (of time span).
	 * 
	 * @param restoreValue
	 *            the restore value
	 * @param defaultValue
	 *            the default value
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);

		if (restoreValue) {
			this.initialValue = shouldPersist() ? Globals.getInstance(getContext()).getSettings()
					.GetTimeSpan(getKey(), this.initialValue) : this.initialValue;
		} else {
			// defaultValue is the string from onGetDefaultValue. An unparsable one is stored as
			// MinValue.
			this.initialValue = TimeSpan.Parse(defaultValue.toString());
			Globals.getInstance(getContext()).getSettings().setTimeSpan(getKey(), this.initialValue);
		}
	}

	/**
	 * Update preference in memory.
	 * 
	 * @param time
	 *            the time
	 */
	private void updatePreference(TimeSpan time) {

		/* Store the new value */
		Globals.getInstance(getContext()).getSettings().setTimeSpan(getKey(), time);
	}

	/* Preference Listener - Time Span Picker has been changed */
	@Override
	public void onTimeChanged(TimeSpanPicker view, int hours, int minutes, int seconds) {
		// Written to settings on every picker change, not only when the screen closes.
		this.initialValue = new TimeSpan(hours, minutes, seconds);
		updatePreference(this.initialValue);
	}
}
