/*
 * Collects a name, comments and sport for a new course, starts recording it as a run and waits for
 * GPS before handing over to the running map. startCourse rejects a name already stored; otherwise
 * it builds the Course, starts it in RunState, attaches three GPS event handlers, starts GPS and
 * shows a waiting dialog. The first enabled-provider or heartbeat event detaches the handlers and
 * opens RunningMapActivity, while a disabled provider prompts the user to enable GPS. After the
 * run it opens RaceEdit for the new race and finishes with RESULT_OK; a canceled run, the cancel
 * button or a confirmed back press aborts the course and finishes with RESULT_CANCELED.
 */
package com.brivoNia.gpsTrainer.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.brivoNia.gpsTrainer.Course;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.EventClass;
import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.TextToSpeech;
import com.brivoNia.gpsTrainer.dialog.AskPermissionDialog;
import com.brivoNia.gpsTrainer.dialog.EnableGpsDialog;

import java.util.UUID;

public class CourseCreate extends com.elnetec.android.app.Activity {
    /**
     * Request codes for the running screen and for the race editor that follows it.
     */
    private static final int ACTIVITY_RUNNING = 0;
    private static final int ACTIVITY_EDIT = 1;

    private EditText mCourseName;
    private EditText mCourseComments;
    private Spinner activitySpinner;
    private ArrayAdapter<CharSequence> adapter;

    private GpsLocationProviderDisabledHandler locationProviderDisabled;
    private GpsLocationProviderEnabledHandler locationProviderEnabled;
    private GpsHeartbeatEventHandler gpsHeartbeat;
    private ProgressDialog dialog;
    /**
     * Id of the course started by startCourse; it stays null until then, so cancelling earlier
     * deletes nothing.
     */
    private UUID courseId;

    /**
     * Fills in a generated name only when the field is blank, so a typed name is kept.
     */
    private void populateFields() {
        if (mCourseName.getText().toString().trim().length() == 0) {
            mCourseName.setText(DataLayer.getInstance(getApplicationContext()).GenerateCourseName("Course"));
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen by itself: it hides the GPS wait dialog and asks whether
        // to abort, and only a confirmed abort finishes.
        dialog.cancel();
        AbortDialog ad = new AbortDialog(this, R.string.alert_dialog_abort_course_title);
        ad.create().show();
    }

    private void startCourse() {
        // A blank name is replaced before the duplicate check, and the trimmed name is the one
        // checked and stored, so "Run " and "Run" count as the same course.
        if (mCourseName.getText().toString().trim().length() == 0) {
            mCourseName.setText(DataLayer.getInstance(getApplicationContext()).GenerateCourseName("Course"));
        }

        String courseName = mCourseName.getText().toString().trim();
        String comments = mCourseComments.getText().toString();
        Course c = DataLayer.getInstance(getApplicationContext()).SelectCourse(courseName);
        // The spinner's selected label is turned into the activity code stored on the course.
        int activityCode = DataLayer.getInstance(getApplicationContext()).selectActivityCode(activitySpinner.getSelectedItem().toString());

        // An existing course with this name stops creation with a beep and a toast, and nothing
        // else starts.
        if (c != null) {
            TextToSpeech.getInstance(getApplicationContext()).Beep();
            Toast.makeText(this, R.string.duplicate_course_name, Toast.LENGTH_LONG).show();
        } else {
            Course learnCourse = new Course();
            learnCourse.setName(courseName);
            learnCourse.setComments(comments);
            learnCourse.setCourseCategoryKey(activityCode);
            learnCourse.setLaps(0);
            // courseId is taken before the run starts so that the abort paths can delete this
            // course.
            courseId = learnCourse.getCourseId();
            RunState.getInstance(getApplicationContext()).StartCourse(learnCourse, Globals.getInstance(getApplicationContext()).getStartDelayTime());
            // The handlers are attached before GPS is started, so they are in place for the first
            // GPS events.
            addHandlers();
            RunState.getInstance(getApplicationContext()).StartGps();
            dialog.setMessage(getString(R.string.WaitingForGpsData));
            dialog.show();
        }
    }

    /**
     * Detaching first means a later enabled or heartbeat event cannot open a second running
     * screen.
     */
    private void startRunningActivity() {
        removeHandlers();
        dialog.cancel();
        Intent i = new Intent(this, RunningMapActivity.class);
        // The Source extra marks this launch as NewCourse for the running screen.
        i.putExtra("Source", "NewCourse");
        startActivityForResult(i, ACTIVITY_RUNNING);
    }

    /**
     * Confirmation shown on back; on consent it deletes the started course if there is one, aborts
     * the run and finishes as canceled.
     */
    class AbortDialog extends AskPermissionDialog {

        public AbortDialog(Context context, int titleResourceId) {
            super(context, titleResourceId);
        }

        @Override
        public void permissionGranted() {
            if (courseId != null)
                DataLayer.getInstance(getApplicationContext()).DeleteCourse(courseId);
            RunState.getInstance(getContext().getApplicationContext()).AbortCourse();
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    class GpsLocationProviderDisabledHandler extends EventClass<String> {

        public GpsLocationProviderDisabledHandler(com.elnetec.android.app.Activity activity_) {
            a = activity_;
        }

        @Override
        public void handleUIEvent(String o) {
            EnableGpsDialog.show(a);
        }
    }

    class GpsLocationProviderEnabledHandler extends EventClass<String> {

        public GpsLocationProviderEnabledHandler(com.elnetec.android.app.Activity activity_) {
            a = activity_;
        }

        @Override
        public void handleUIEvent(String o) {
            startRunningActivity();
        }
    }

    class GpsHeartbeatEventHandler extends EventClass<Boolean> {

        public GpsHeartbeatEventHandler(com.elnetec.android.app.Activity activity_) {
            a = activity_;
        }

        @Override
        public void handleUIEvent(Boolean o) {
            startRunningActivity();
        }
    }

    private void addHandlers() {
        RunState.getInstance(getApplicationContext()).GpsLocationProviderDisabled.addObserver(locationProviderDisabled);
        RunState.getInstance(getApplicationContext()).GpsLocationProviderEnabled.addObserver(locationProviderEnabled);
        RunState.getInstance(getApplicationContext()).GpsHeartbeatEvent.addObserver(gpsHeartbeat);
    }

    private void removeHandlers() {
        RunState.getInstance(getApplicationContext()).GpsLocationProviderDisabled.removeObserver(locationProviderDisabled);
        RunState.getInstance(getApplicationContext()).GpsLocationProviderEnabled.removeObserver(locationProviderEnabled);
        RunState.getInstance(getApplicationContext()).GpsHeartbeatEvent.removeObserver(gpsHeartbeat);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Handlers and GPS are released on every destroy, including after a normal finish.
        removeHandlers();
        if (Globals.getInstance(getApplicationContext()).getDebug())
            Toast.makeText(this, "CourseCreate: onDestroy", Toast.LENGTH_SHORT).show();
        RunState.getInstance(getApplicationContext()).StopGps();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.new_course);

        mCourseName = (EditText) findViewById(R.id.new_course_name);
        mCourseComments = (EditText) findViewById(R.id.new_course_comments);

        activitySpinner = (Spinner) findViewById(R.id.new_course_spinner);
        adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, DataLayer.getInstance(getApplicationContext()).getActivities());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(adapter);

        populateFields();

        // The default sport and the full-name selection apply only on first creation; on
        // re-creation the widgets' restored state replaces them.
        if (savedInstanceState == null) {
            // ArrayAdapter.getPosition returns -1 when the default sport is not in the list.
            activitySpinner.setSelection(adapter.getPosition(Globals.getInstance(getApplicationContext()).getDefaultSport()));
            mCourseName.selectAll();
        }

        Button confirmButton = (Button) findViewById(R.id.new_course_start);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCourse();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.new_course_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same cleanup as AbortDialog, but without asking.
                if (courseId != null)
                    DataLayer.getInstance(getApplicationContext()).DeleteCourse(courseId);
                RunState.getInstance(getApplicationContext()).AbortCourse();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        locationProviderDisabled = new GpsLocationProviderDisabledHandler(this);
        locationProviderEnabled = new GpsLocationProviderEnabledHandler(this);
        gpsHeartbeat = new GpsHeartbeatEventHandler(this);
        // The wait dialog is created once and reused by startCourse and by back presses.
        dialog = new ProgressDialog(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case ACTIVITY_RUNNING:
                // A canceled run aborts the course and cancels this screen too; any other result
                // opens RaceEdit with the RaceId from the result extras, or with null when there
                // are no extras.
                if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    RunState.getInstance(getApplicationContext()).AbortCourse();
                    finish();
                } else {
                    Intent i = new Intent(this, RaceEdit.class);
                    final Bundle extras = intent.getExtras();
                    i.putExtra("RaceId", extras != null ? extras.getString("RaceId") : null);
                    startActivityForResult(i, ACTIVITY_EDIT);
                }
                break;

            // Whatever RaceEdit returns, creation counts as done and reports RESULT_OK.
            case ACTIVITY_EDIT:
                setResult(RESULT_OK);
                finish();
                break;

        }
    }
}
