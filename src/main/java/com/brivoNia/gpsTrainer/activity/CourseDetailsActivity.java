/*
 * Shows a read-only summary of one stored course. The course id comes from the saved state, or
 * else from the launching intent's "CourseId" extra. populateFields then loads that course from
 * DataLayer and fills five text views with its name, comments, category name, distance and
 * altitude gain. The views are filled at creation and again on every resume.
 */
package com.brivoNia.gpsTrainer.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elnetec.android.app.Activity;
import com.brivoNia.gpsTrainer.Course;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.R;

import java.util.UUID;

public class CourseDetailsActivity extends Activity {
  /**
   * Null when neither the saved state nor the intent carried an id; populateFields then leaves the
   * views as the layout set them.
   */
  private UUID mCourseId;

  TextView tvName;
  TextView tvCourseType;
  TextView tvDistance;
  TextView tvAltGain;
  TextView tvComments;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.course_details);

    tvName = (TextView) findViewById(R.id.course_details_name);
    tvCourseType = (TextView) findViewById(R.id.course_details_course_type);
    tvDistance = (TextView) findViewById(R.id.course_details_distance);
    tvAltGain = (TextView) findViewById(R.id.course_details_altitude_gain);
    tvComments = (TextView) findViewById(R.id.course_details_comments);

    // A saved id wins over the intent, and the intent extra is read only when nothing was saved.
    String courseIDString = savedInstanceState == null ? null : savedInstanceState.getString("CourseId");
    mCourseId = courseIDString == null ? null : UUID.fromString(courseIDString);
    if (mCourseId == null) {
      Bundle extras = getIntent().getExtras();
      mCourseId = extras != null ? UUID.fromString(extras.getString("CourseId")) : null;
    }
    // populateFields runs here and again in onResume, so on first start the course is loaded
    // twice.
    populateFields();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mCourseId != null) {
      // Stored as a string and parsed back with UUID.fromString in onCreate.
      outState.putString("CourseId", mCourseId.toString());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    populateFields();
  }

  @SuppressWarnings("unused")
  View.OnClickListener okButtonListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      setResult(Activity.RESULT_OK);
      finish();
    }
  };

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  private void populateFields() {
    if (mCourseId != null) {
      // The category, distance and altitude getters take the application context, while name and
      // comments are plain fields.
      Course course = DataLayer.getInstance(getApplicationContext()).SelectCourse(mCourseId);
      tvName.setText(course.getName());
      tvComments.setText(course.getComments());
      tvCourseType.setText(course.getCourseCategory(getApplicationContext()).getName());
      tvDistance.setText(course.getElapsedDistanceString(getApplicationContext()));
      tvAltGain.setText(course.getAltitudeGainedString(getApplicationContext()));

    }
  }

}
