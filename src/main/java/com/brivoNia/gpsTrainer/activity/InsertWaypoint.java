/*
 * Lets the user add a waypoint made of a type chosen from a spinner plus description text. Confirm
 * calls insertWaypoint, which checks that a type is selected and maps the spinner position to a
 * WaypointType through the waypoint_values string array. It then asks RunState to insert the
 * waypoint. On success the waypoint's timestamp goes back to the caller as a "TimestampTicks"
 * extra with RESULT_OK. Each failure shows a toast, is logged, and leaves the screen open.
 */
package com.brivoNia.gpsTrainer.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.elnetec.android.app.Activity;
import com.brivoNia.gpsTrainer.DateTime;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.Waypoint;
import com.brivoNia.gpsTrainer.WaypointType;

public class InsertWaypoint extends Activity {


  private EditText mWaypointDescription;
  private Spinner      waypointTypeSpinner;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.insert_waypoint);
    mWaypointDescription = (EditText) findViewById(R.id.waypointDescription);
    waypointTypeSpinner  = (Spinner)  findViewById(R.id.waypointTypeSpinner);

    Button confirmButton = (Button) findViewById(R.id.confirm);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // On failure the activity stays open, and back then delivers this result, not RESULT_OK.
        setResult(RESULT_CANCELED);
        DateTime dt = insertWaypoint(view);
        if (dt != null) {
          Intent mIntent = new Intent();
          mIntent.putExtra("TimestampTicks", dt.getTicks());
          setResult(RESULT_OK, mIntent);
          finish();
        }
      }
    });

    Button cancelButton = (Button) findViewById(R.id.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancel reports RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
      }
    });
  }

  /**
   * Returns the waypoint's timestamp, or null after showing a toast when the type is missing or
   * the insert fails.
   */
  DateTime insertWaypoint(View view) {
    Waypoint w;
    String str = waypointTypeSpinner.getSelectedItem().toString();

    // No selection, or an empty label, counts as no type, and focus moves back to the spinner.
    if (waypointTypeSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION || str.length() == 0) {
      Toast.makeText(view.getContext(), "Waypoint Type Required", Toast.LENGTH_LONG).show();
      Logging.getLogErrors(getApplicationContext()).LogDebug("Waypoint Type Required");
      waypointTypeSpinner.requestFocus();
      return null;
    }
    // The spinner position indexes a parallel array of enum names; for example, position 1 reads
    // waypoint_values[1], and that name goes to WaypointType.valueOf. The array must stay in the
    // same order as the spinner's entries.
    String [] waypoint_values = view.getResources().getStringArray(R.array.waypoint_values);
    str = waypoint_values [waypointTypeSpinner.getSelectedItemPosition()];
    WaypointType wpType = WaypointType.valueOf(str);
    if (wpType == null) {
      Toast.makeText(view.getContext(), "Unable to get waypoint type", Toast.LENGTH_LONG).show();
      Logging.getLogErrors(getApplicationContext()).LogCrash("Unable to get waypoint type");
      return null;
    }
    String waypointDescription = mWaypointDescription.getText().toString();
    // RunState creates the waypoint from the type and description; a null result is reported like
    // the other failures.
    w = RunState.getInstance(getApplicationContext()).insertWaypoint(wpType, waypointDescription);
    if (w == null) {
      Toast.makeText(view.getContext(), "Unable to create waypoint", Toast.LENGTH_LONG).show();
      Logging.getLogErrors(getApplicationContext()).LogCrash("Unable to create waypoint");
      return null;
    }
    // The ticks are wrapped in a DateTime, which the confirm handler turns back into ticks for the
    // result extra.
    return DateTime.fromTicks(w.getTimestampTicks());
  }

}
