/*
 * Edits a stored course's name, comments and activity type. onCreate fills the activity spinner
 * from DataLayer's activity list, resolves the course id from saved state or the intent, then
 * loads the course into the fields. Confirm writes the fields back through saveState and records a
 * ModifyCourse action, while Cancel only closes the screen. The spinner's adapter is used both for
 * loading and for saving, so its entries must be the same strings that DataLayer maps to and from
 * activity codes.
 */
package com.brivoNia.gpsTrainer.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.elnetec.android.app.Activity;
import com.brivoNia.gpsTrainer.ActionType;
import com.brivoNia.gpsTrainer.Course;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.DateTime;
import com.brivoNia.gpsTrainer.R;

import java.util.UUID;

public class CourseEdit extends Activity {

  private EditText mCourseName;
  private EditText mCourseComments;
  private Spinner activitySpinner;

  private UUID courseId;
  /**
   * Holds the strings from DataLayer.getActivities(); populateFields looks up positions in it, and
   * saveState reads the selected string back.
   */
  private ArrayAdapter<CharSequence> adapter;

  private void populateFields() {
    if (courseId != null) {
      Course course = DataLayer.getInstance(getApplicationContext()).SelectCourse(courseId);

      mCourseName.setText(course.getName());
      mCourseComments.setText(course.getComments());

      int activityCode = course.getActivityCode();

      // The stored code is turned back into its display string and matched to an adapter position;
      // for example, a code whose string is the third entry selects position 2.
      CharSequence selectedActivity = DataLayer.getInstance(getApplicationContext()).selectActivityValue(activityCode);
      int pos = adapter.getPosition(selectedActivity);

      activitySpinner.setSelection(pos);
    }
  }

  private void saveState() {
    // The name is trimmed, but the comments are kept exactly as typed.
    String name = mCourseName.getText().toString().trim();
    String comments = mCourseComments.getText().toString();
    String activity = activitySpinner.getSelectedItem().toString();
    // The selected label is mapped back to its numeric code, the reverse of the lookup in
    // populateFields.
    int activityCode = DataLayer.getInstance(getApplicationContext()).selectActivityCode(activity);
    // Without a course id nothing is written, so Confirm on a screen with no id only closes it.
    if (courseId != null) {
      // The update stamps the course with the current time, and the edit is then logged as a
      // ModifyCourse action for the same id.
      DataLayer.getInstance(getApplicationContext()).updateCourse(courseId, name, activityCode, comments, DateTime.Now());
      DataLayer.getInstance(getApplicationContext()).RecordAction(ActionType.ModifyCourse, courseId);

    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    if (courseId != null) {
      outState.putString("CourseId", courseId.toString());
    }

  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Fields are loaded from the database in onCreate only, so text typed but not confirmed
    // survives a pause or a recreation.
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.course_edit);
    mCourseName = (EditText) findViewById(R.id.courseName);
    mCourseComments = (EditText) findViewById(R.id.courseComments);
    activitySpinner = (Spinner) findViewById(R.id.course_edit_spinner);
    adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, DataLayer.getInstance(getApplicationContext())
        .getActivities());

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    activitySpinner.setAdapter(adapter);
    // A saved id wins, and the intent extra is read only when none was saved.
    courseId = savedInstanceState != null && savedInstanceState.getString("CourseId") != null ? UUID.fromString(savedInstanceState.getString("CourseId")) : null;
    if (courseId == null) {
      Bundle extras = getIntent().getExtras();
      courseId = extras != null ? UUID.fromString(extras.getString("CourseId")) : null;
    }

    // Runs after the adapter is attached, so the spinner selection can be applied.
    populateFields();

    Button confirmButton = (Button) findViewById(R.id.confirm);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Both buttons report RESULT_OK; only Confirm calls saveState before finishing.
        setResult(RESULT_OK);
        saveState();
        finish();
      }
    });

    Button cancelButton = (Button) findViewById(R.id.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setResult(RESULT_OK);
        finish();
      }
    });

  }

}
