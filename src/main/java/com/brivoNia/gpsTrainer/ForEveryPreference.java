/*
 * Presents a settings row whose button cycles a mode between For, Every and Off and shows the
 * matching distance picker. The mode and both distances are stored in Settings under the
 * preference key plus "Mode", "For" and "Every". The constructor takes defaults from XML
 * attributes, onSetInitialValue either loads stored values over them or writes them out, and
 * onBindView pushes the current fields into the views. Button clicks and picker changes write to
 * Settings and also update the fields, so a later rebind shows the latest values. Only a
 * non-persistent preference carries its values through SavedState.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivoNia.gpsTrainer.exception.ArgumentException;
import com.brivoNia.gpsTrainer.view.DistancePicker;

public class ForEveryPreference extends Preference implements DistancePicker.OnDistanceChangedListener
{
	/**
	 * Namespace of the custom XML attributes defaultMode, defaultForDist and defaultEveryDist read
	 * by the constructor.
	 */
	private static final String gpsTrainerns="http://gpsTrainer.brivoNia.com";
	private static final String androidns="http://schemas.android.com/apk/res/android";
	private DistancePicker everyDP;
	private DistancePicker forDP;
	private Button button;

	private static final String KEY_FOR="For";
	private static final String KEY_EVERY="Every";
	private static final String KEY_MODE="Mode";
	private static final String MODE_FOR="For";
	private static final String MODE_EVERY="Every";
	private static final String MODE_OFF="Off";

	/**
	 * These three fields hold the current values, not only the initial ones: clicks, picker
	 * changes and restores overwrite them, and onBindView shows them.
	 */
	private String initialMode="For";
	private Distance initialEveryDistance=Distance.FromMeters(100); // QQQQ Hardcoded
	private Distance initialForDistance=Distance.FromMeters(500); // QQQQ Hardcoded

	private String title;

	public ForEveryPreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context,attrs,defStyle);

		title = attrs.getAttributeValue(androidns,"title");

		String defaultMode = attrs.getAttributeValue(gpsTrainerns,"defaultMode");
		// A mode other than For, Every or Off is reported and ignored, leaving the mode at For; a
		// missing attribute is ignored without a report.
		if(defaultMode != null && (defaultMode.equals(MODE_OFF) || defaultMode.equals(MODE_FOR) || defaultMode.equals(MODE_EVERY)))
		{
			initialMode = defaultMode;
		}
		else if(defaultMode != null)
		{
			Logging.getLogErrors(getContext()).LogCrash("Illegal mode specified");
			Toast.makeText(context, "Illegal mode specified", Toast.LENGTH_LONG).show();
		}

		String defaultForDist = attrs.getAttributeValue(gpsTrainerns,"defaultForDist");
		try
		{
			initialForDistance=Distance.Parse(getContext(),defaultForDist);
		}
		catch (ArgumentException e)
		{
			// A distance that fails to parse becomes zero and forces the mode to Off, even if a
			// valid defaultMode was read above.
			Logging.getLogErrors(getContext()).LogCrash(e);
			Toast.makeText(context, "Illegal distance specified", Toast.LENGTH_LONG).show();
			initialForDistance=Distance.FromStatuteMiles(0);
			initialMode="Off";
		}

		String defaultEveryDist = attrs.getAttributeValue(gpsTrainerns,"defaultEveryDist");
		try
		{
			initialEveryDistance = Distance.Parse(getContext(),defaultEveryDist);
		}
		catch (ArgumentException e)
		{
			Logging.getLogErrors(getContext()).LogCrash(e);
			Toast.makeText(context, "Illegal distance specified", Toast.LENGTH_LONG).show();
			initialEveryDistance=Distance.FromStatuteMiles(0);
			initialMode="Off";
		}

		// The layout must supply the ids looked up in onCreateView and onBindView:
		// every_distance_picker, for_distance_picker, modeButton and titlex.
		setLayoutResource(R.layout.preference_widget_foreverypreference);
	}

	public ForEveryPreference(Context context, AttributeSet attrs) 
	{ 
		this(context,attrs,0); 
	}

	/**
	 * The button's text is the mode state. For shows only the For picker, Every shows only the
	 * Every picker and Off hides both; any other text leaves visibility unchanged.
	 */
	private void Set(Button button, DistancePicker forDP_, DistancePicker everyDP_)
	{
		if (button.getText().equals(MODE_FOR))
		{
			forDP_.setVisibility(View.VISIBLE);
			everyDP_.setVisibility(View.GONE);
		}
		else 

			if (button.getText().equals(MODE_OFF))
			{
				forDP_.setVisibility(View.GONE);
				everyDP_.setVisibility(View.GONE);
			}
			else 

				if (button.getText().equals(MODE_EVERY))
				{
					forDP_.setVisibility(View.GONE);
					everyDP_.setVisibility(View.VISIBLE);
				}

	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View row=super.onCreateView(parent);

		everyDP=(DistancePicker)row.findViewById(R.id.every_distance_picker);
		forDP=(DistancePicker)row.findViewById(R.id.for_distance_picker);
		button=(Button)row.findViewById(R.id.modeButton);

		forDP.setOnDistanceChangedListener(this);
		// The tags are both the Settings key suffix and the switch in onDistanceChanged, so they
		// must stay equal to KEY_FOR and KEY_EVERY.
		forDP.setTag(KEY_FOR);
		everyDP.setOnDistanceChangedListener(this);
		everyDP.setTag(KEY_EVERY);

		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Cycle the mode: For -> Every -> Off -> For
				if (button.getText().equals(MODE_FOR))
				{
					button.setText("Every");
				}
				else
					if (button.getText().equals(MODE_EVERY))
					{
						button.setText("Off");
					}
					else
						if (button.getText().equals(MODE_OFF))
						{
							button.setText("For");
						}

				Set(button,forDP,everyDP);

				// Writes the text Mode under the bare key, then the chosen mode under key plus
				// Mode; initialMode is updated so a rebind keeps the choice.
				Globals.getInstance(ForEveryPreference.this.getContext()).getSettings().SetString(getKey(), KEY_MODE);
				Globals.getInstance(ForEveryPreference.this.getContext()).getSettings().SetString(getKey()+KEY_MODE, button.getText().toString());

				initialMode = button.getText().toString();
			}
		});

		return row;
	}

	/**
	 * Returns the android:defaultValue string; onSetInitialValue passes it only to the superclass
	 * and relies on the XML defaults read by the constructor.
	 */
	protected Object onGetDefaultValue(TypedArray a, int index)
	{ 
		return a.getString(index); 
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		super.onSetInitialValue(restoreValue, defaultValue);

		if (restoreValue)
		{
			// Each stored value falls back to the current field, so an unset key keeps the XML
			// default; when shouldPersist is false nothing is read.
			initialEveryDistance = shouldPersist() ? Globals.getInstance(getContext()).getSettings().GetDistance(getKey()+KEY_EVERY,initialEveryDistance) : initialEveryDistance;
			initialForDistance = shouldPersist() ? Globals.getInstance(getContext()).getSettings().GetDistance(getKey()+KEY_FOR,initialForDistance) : initialForDistance;
			initialMode = shouldPersist() ? Globals.getInstance(getContext()).getSettings().GetString(getKey()+KEY_MODE,initialMode) : initialMode;
		}
		else
		{
			// With no value to restore, the XML defaults are written out so that later reads of
			// these keys find them.
			Globals.getInstance(getContext()).getSettings().SetString(getKey()+KEY_MODE,initialMode);
			Globals.getInstance(getContext()).getSettings().setDistance(getKey()+KEY_EVERY,initialEveryDistance);
			Globals.getInstance(getContext()).getSettings().setDistance(getKey()+KEY_FOR,initialForDistance);
		}
	}

	private void updatePreference(String newValue)
	{
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		// The views are looked up again and stored in the fields because the click listener and
		// Set read these fields, so they must point at the row being bound.
		everyDP=(DistancePicker)view.findViewById(R.id.every_distance_picker);
		forDP=(DistancePicker)view.findViewById(R.id.for_distance_picker);
		button=(Button)view.findViewById(R.id.modeButton);
		TextView mytitle=(TextView)view.findViewById(R.id.titlex);
		mytitle.setText(title);

		everyDP.setDistance(initialEveryDistance);
		forDP.setDistance(initialForDistance);
		button.setText(initialMode);
		Set(button,forDP,everyDP);
	}

	@Override 
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();

		// A persistent preference only flushes Settings with apply; its values come back from
		// Settings on restore, so no extra state is parceled.
		if(isPersistent())
		{
			Globals.getInstance(getContext()).getSettings().apply();
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.mDefaultMode = initialMode;
		myState.initialEveryDistance=initialEveryDistance;
		myState.initialForDistance=initialForDistance;
		return myState; 
	}

	@Override 
	protected void onRestoreInstanceState(Parcelable state) 
	{ 
		// Any state that isn't exactly a SavedState, such as the plain super state returned above
		// when persistent, reloads the values from Settings.
		if(!state.getClass().equals(SavedState.class))
		{
			onSetInitialValue(true,null);
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());

		initialMode = myState.mDefaultMode;
		initialEveryDistance=myState.initialEveryDistance;
		initialForDistance=myState.initialForDistance;

		// notifyChanged leads to a rebind, so onBindView shows the restored values.
		notifyChanged(); 
	}

	private static class SavedState extends BaseSavedState 
	{
		// QQQQ Should be using Builtin object save somehow
		String mDefaultMode;
		Distance initialEveryDistance;
		Distance initialForDistance;

		/**
		 * Reads the fields in the same order writeToParcel writes them: mode, Every distance, For
		 * distance. A distance string that fails to parse becomes Distance.Empty.
		 */
		public SavedState(Parcel source) 
		{
			super(source);
			mDefaultMode = source.readString();
			try
			{
				initialEveryDistance=Distance.Parse(null,source.readString());
			}
			catch (ArgumentException e)
			{
				Log.e(Globals.getProgramName(), e.getMessage(), e);
				initialEveryDistance=Distance.Empty;
			}

			try
			{
				initialForDistance=Distance.Parse(null,source.readString());
			}
			catch (ArgumentException e)
			{
				Log.e(Globals.getProgramName(), e.getMessage(), e);
				initialForDistance=Distance.Empty;
			}
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			super.writeToParcel(dest, flags);
			dest.writeString(mDefaultMode);
			dest.writeString(initialEveryDistance.toString());
			dest.writeString(initialForDistance.toString());
		}

		public SavedState(Parcelable superState) 
		{ 
			super(superState);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR=new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel source)
			{ 
				return new SavedState(source); 
			}

			public SavedState[] newArray(int size) 
			{
				return new SavedState[size];
			}
		};
	}

	@Override
	public void onDistanceChanged(DistancePicker view, Distance d) 
	{
		// The tag picks the key suffix, so the For picker saves under key plus For and the Every
		// picker under key plus Every; any tag other than For updates the Every field.
		Globals.getInstance(getContext()).getSettings().SetString(getKey(),KEY_MODE);
		Globals.getInstance(getContext()).getSettings().setDistance(getKey()+view.getTag(),d);
		if (view.getTag().equals(KEY_FOR))
		{
			initialForDistance = d;
		}
		else
		{
			initialEveryDistance = d;
		}
	}
}
