/*
 * Shows the app's version and build numbers and a debug marker, and closes with RESULT_OK when the
 * OK button is pressed. populateFields reads the shared Globals debug flag each time it runs (in
 * onCreate, in onResume and after the icon toggles the flag), so the marker follows the stored
 * setting.
 */
package com.brivoNia.gpsTrainer.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.Revision;

public class AboutActivity extends com.elnetec.android.app.Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.about);

		Button okButton = (Button) findViewById(R.id.about_ok_button);
		okButton.setOnClickListener(okButtonListener);

		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setClickable(true);
		// Tapping the icon more than twice toggles debug mode
		icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view)
			{
				// count is never reset, so the third tap toggles debug and every tap after it
				// toggles it again.
				count++;	
				if (count > 2)
				{
					Boolean debug = Globals.getInstance(getApplicationContext()).getDebug();
					// The inverted value is written through setDebug(...).apply() before
					// populateFields reads it back for the marker.
					Globals.getInstance(getApplicationContext()).setDebug(!debug).apply();
					populateFields();
				}					
			}
		});
		
		populateFields();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		populateFields();
	}

	private int count = 0;
	
	private void populateFields()
	{
		TextView tvRev = (TextView) findViewById(R.id.rev_number);
		
		String version = Revision.getMajorMinor(AboutActivity.this);
		tvRev.setText(version);
		
		tvRev = (TextView) findViewById(R.id.build_number);
		String build = Revision.getBuild();
		tvRev.setText(build);

    	tvRev = (TextView) findViewById(R.id.debug);
    	boolean debug;
    	// If no Globals instance is returned, the marker is treated as off.
    	if (Globals.getInstance(getApplicationContext()) == null)
    	{
    		debug = false;
    	}
    	else
    	{
    		debug = Globals.getInstance(getApplicationContext()).getDebug();
    	}
    	
		tvRev.setText(debug ? "Debug" : "");
		// INVISIBLE keeps the marker's space in the layout, so the other fields do not shift when
		// debug is toggled.
		tvRev.setVisibility(debug ? TextView.VISIBLE : TextView.INVISIBLE);
	}

	View.OnClickListener okButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setResult(RESULT_OK);
			finish();
		}
	};
}
