/*
 * Shows a TimeSpanPicker and writes each change it reports into the current_time_span text as
 * hour:minute:second.
 */
package com.brivoNia.gpsTrainer.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.view.TimeSpanPicker;

public class PickTimeSpanActivity extends com.elnetec.android.app.Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_time_span);

		TimeSpanPicker timeSpanPicker = (TimeSpanPicker) findViewById(R.id.time_span_picker);

		TimeSpanPicker.OnTimeChangedListener mTimeSetListener = new TimeSpanPicker.OnTimeChangedListener() {

			public void onTimeChanged(TimeSpanPicker view, int hour, int minute, int second) {
				TextView timeSpanTextView = (TextView) findViewById(R.id.current_time_span);
				// The numbers are not zero-padded, so 1 hour, 5 minutes and 9 seconds shows as
				// "1:5:9".
				timeSpanTextView.setText(new StringBuilder().append(hour).append(":").append(minute).append(":").append(second));
			}

		};

		timeSpanPicker.setOnTimeChangedListener(mTimeSetListener);

	}

}
