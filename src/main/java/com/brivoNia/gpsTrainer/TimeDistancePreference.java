package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivoNia.gpsTrainer.exception.ArgumentException;
import com.brivoNia.gpsTrainer.view.DistancePicker;
import com.brivoNia.gpsTrainer.view.TimeSpanPicker;

/**
 * The Class TimeDistancePreference provides either distance or time preference
 * according to whether timespan or distance is requested.
 */
public class TimeDistancePreference extends Preference implements TimeSpanPicker.OnTimeChangedListener,
		DistancePicker.OnDistanceChangedListener {

	/**
	 * Namespace of the app's own XML attributes; defaultMode, defaultDist and defaultPeriod are
	 * read from it, so the layout XML must declare this same URI.
	 */
	private static final String gpsTrainerns = "http://gpsTrainer.brivoNia.com";

	/** Default Time Distance Mode. "Off", "Time" or "Dist" */
	private String initialMode = "Time";

	/** Default Time Period. HH:MM:SS */
	private TimeSpan initialPeriod = TimeSpan.FromSeconds(0);

	/** Default Distance. */
	private Distance initialDistance = Distance.FromStatuteMiles(1);

	/** The time span picker. */
	private TimeSpanPicker tsp = null;

	/** The distance picker. */
	private DistancePicker dp = null;

	/** The mode button. */
	private Button button = null;

	/** The title of the preference. */
	private TextView title = null;

	/**
	 * Instantiates a new time distance preference.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public TimeDistancePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Only "Off", "Time" and "Dist" are accepted. A missing attribute silently keeps "Time";
		// any other value is logged and shown, and also keeps "Time".
		String x = attrs.getAttributeValue(gpsTrainerns, "defaultMode");
		if ((x != null) && (x.equals("Off") || x.equals("Time") || x.equals("Dist"))) {
			this.initialMode = x;
		} else if (x != null) {
			Logging.getLogErrors(getContext()).LogCrash("Illegal mode specified");
			Toast.makeText(context, "Illegal mode specified", Toast.LENGTH_LONG).show();
		}

		x = attrs.getAttributeValue(gpsTrainerns, "defaultDist");
		try {
			// A parse failure falls back to zero miles, not to the one-mile field default.
			this.initialDistance = Distance.Parse(context, x);
		} catch (ArgumentException e) {
			Logging.getLogErrors(getContext()).LogCrash(e);
			Toast.makeText(context, "Illegal distance specified", Toast.LENGTH_LONG).show();
			this.initialDistance = Distance.FromStatuteMiles(0);
		}

		x = attrs.getAttributeValue(gpsTrainerns, "defaultPeriod");
		// Parse returns MinValue for a missing or unreadable value, so an absent attribute is
		// reported here too and falls back to 30 seconds.
		this.initialPeriod = TimeSpan.Parse(x);
		// The identity test works because Parse returns the shared MinValue instance itself.
		if (this.initialPeriod == TimeSpan.MinValue) {
			Toast.makeText(context, "Illegal time specified", Toast.LENGTH_LONG).show();
			Logging.getLogErrors(getContext()).LogCrash("Illegal time specified");
			this.initialPeriod = TimeSpan.FromSeconds(30);
		}

		// The layout must contain preference_title, distance_picker, time_span_picker and
		// modeButton, which onCreateView and onBindView look up.
		setLayoutResource(R.layout.timedistancepreference);
	}

	/**
	 * Instantiates a new time distance preference.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public TimeDistancePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Sets the corresponding control for the visible mode.
	 * 
	 * @param button
	 *            The mode button
	 * @param dp
	 *            The distance picker
	 * @param tsp
	 *            The time span picker
	 */
	private void Set(Button button, DistancePicker dp, TimeSpanPicker tsp) {

		// The mode is read back from the button label, so the label strings double as the stored
		// mode values. Any other label leaves visibility unchanged.
		if (button.getText().equals("Dist")) {
			/* Set the controls */
			dp.setVisibility(View.VISIBLE);
			tsp.setVisibility(View.GONE);
		} else if (button.getText().equals("Off")) {
			/* Set the controls */
			dp.setVisibility(View.GONE);
			tsp.setVisibility(View.GONE);
		} else if (button.getText().equals("Time")) {
			/* Set the controls */
			dp.setVisibility(View.GONE);
			tsp.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * on preference view created.
	 * 
	 * @param parent
	 *            the parent
	 * @return the corresponding view created
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);

		this.dp = (DistancePicker) view.findViewById(R.id.distance_picker);
		this.tsp = (TimeSpanPicker) view.findViewById(R.id.time_span_picker);
		this.button = (Button) view.findViewById(R.id.modeButton);

		// Each click cycles the mode Time, then Dist, then Off, then back to Time.
		this.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Change the preference and mode */
				if (button.getText().equals("Time")) {
					button.setText("Dist");
				} else if (button.getText().equals("Dist")) {
					button.setText("Off");
				} else if (button.getText().equals("Off")) {
					button.setText("Time");
				}

				Set(button, dp, tsp);
				String szPreference;
				szPreference = button.getText().toString();

				/* Save preference */
				Globals.getInstance(getContext()).getSettings().SetString(getKey(), "Mode");
				// The bare key always receives the constant "Mode"; the chosen mode goes under key
				// + "Mode", next to key + "Period" and key + "Distance".
				Globals.getInstance(getContext()).getSettings().SetString(getKey() + "Mode", szPreference);
				// Keeps the field in step so a later rebind through initialize() shows the same
				// mode.
				TimeDistancePreference.this.initialMode = szPreference;
			}
		});

		// Applies visibility for the label the layout starts with; onBindView later sets the saved
		// mode through initialize().
		Set(this.button, this.dp, this.tsp);

		this.tsp.setOnTimeChangedListener(this);
		this.dp.setOnDistanceChangedListener(this);

		return view;
	}

	/**
	 * on preference view bind.
	 * 
	 * @param view
	 *            the view
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		this.title = (TextView) view.findViewById(R.id.preference_title);
		// Lookups are repeated on every bind so the fields refer to the view currently shown.
		this.dp = (DistancePicker) view.findViewById(R.id.distance_picker);
		this.tsp = (TimeSpanPicker) view.findViewById(R.id.time_span_picker);
		this.button = (Button) view.findViewById(R.id.modeButton);

		this.title.setText(getTitle());
		// Pushes the current period, distance and mode into the freshly bound controls.
		initialize();
	}

	/**
	 * on saving current preference.
	 * 
	 * @return the parcelable
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable x = super.onSaveInstanceState();
		// Settings are flushed only for persistent preferences; the framework state is returned
		// unchanged.
		if (isPersistent()) {
			Globals.getInstance(getContext()).getSettings().apply();
		}
		return x;
	}

	/**
	 * on restore instance state of the preference.
	 * 
	 * @param state
	 *            the state
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Reloads period, distance and mode from settings after the framework restores its state.
		onSetInitialValue(true, null);
	}

	/**
	 * on get default value.
	 * 
	 * @param ta
	 *            the ta
	 * @param index
	 *            the index
	 * @return the default value
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// The default is the raw XML string. onSetInitialValue ignores it and uses the values the
		// constructor read instead.
		return (ta.getString(index));
	}

	/**
	 * on set initial value.
	 * 
	 * @param restoreValue
	 *            the restore value
	 * @param defaultValue
	 *            the default value
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		// Restore reads all three settings, keeping the current field when not persisting or
		// nothing is stored. Otherwise the constructor defaults are written out.
		if (restoreValue) {
			this.initialPeriod = shouldPersist() ? Globals.getInstance(getContext()).getSettings()
					.GetTimeSpan(getKey() + "Period", this.initialPeriod) : this.initialPeriod;
			this.initialDistance = shouldPersist() ? Globals.getInstance(getContext()).getSettings()
					.GetDistance(getKey() + "Distance", this.initialDistance) : this.initialDistance;
			this.initialMode = shouldPersist() ? Globals.getInstance(getContext()).getSettings()
					.GetString(getKey() + "Mode", this.initialMode) : this.initialMode;
		} else {
			Globals.getInstance(getContext()).getSettings().SetString(getKey() + "Mode", this.initialMode);
			Globals.getInstance(getContext()).getSettings().setTimeSpan(getKey() + "Period", this.initialPeriod);
			Globals.getInstance(getContext()).getSettings().setDistance(getKey() + "Distance", this.initialDistance);
		}
	}

	/**
	 * Initialize the preference.
	 */
	public void initialize() {

		/* Only call it if we've got controls */

		if ((this.tsp != null) && (this.dp != null) && (this.button != null)) {
			this.tsp.setCurrentTime(this.initialPeriod);
			this.dp.setDistance(this.initialDistance);
			this.button.setText(this.initialMode);
			// Must follow setText, since Set decides visibility from the button label.
			Set(this.button, this.dp, this.tsp);
		}
	}

	private void updatePreference(String newValue) {
	}

	/**
	 * Preference Listener - Time Span Picker has been changed.
	 */
	@Override
	public void onTimeChanged(TimeSpanPicker view, int hours, int minutes, int seconds) {
		// Every time change rewrites the bare key with "Mode" and stores the new period; the field
		// is updated so a rebind shows it.
		Globals.getInstance(getContext()).getSettings().SetString(getKey(), "Mode");
		Globals.getInstance(getContext()).getSettings()
				.setTimeSpan(getKey() + "Period", new TimeSpan(hours, minutes, seconds));
		this.initialPeriod = new TimeSpan(hours, minutes, seconds);
	}

	/**
	 * Preference Listener - Distance Picker has been changed.
	 */
	@Override
	public void onDistanceChanged(DistancePicker view, Distance value) {
		// Same pattern as onTimeChanged: bare key set to "Mode", the distance stored under key +
		// "Distance".
		Globals.getInstance(getContext()).getSettings().SetString(getKey(), "Mode");
		Globals.getInstance(getContext()).getSettings().setDistance(getKey() + "Distance", value);
		this.initialDistance = value;
	}
}
