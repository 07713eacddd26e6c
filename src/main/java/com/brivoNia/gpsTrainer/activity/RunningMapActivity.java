/*
 * Shows a live run on a map in one of two modes chosen by the launching intent: laying out a new
 * course, or racing an existing course whose waypoints are loaded from DataLayer. Inner handler
 * classes subscribe to RunState events, write the values into text views and pass positions and
 * at-rest state to whichever map controller was built. The essential handlers stay attached from
 * onCreate to onDestroy, while the display handlers are attached only between onResume and
 * onPause. When a race finishes, the activity waits for text-to-speech to end, then returns the
 * RaceId, or RESULT_CANCELED if the run was aborted.
 */
package com.brivoNia.gpsTrainer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.brivoNia.gpsTrainer.Course;
import com.brivoNia.gpsTrainer.CourseMapController;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.Distance;
import com.brivoNia.gpsTrainer.EventClass;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.Pace;
import com.brivoNia.gpsTrainer.Position;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.Race;
import com.brivoNia.gpsTrainer.RaceMapController;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.Speed;
import com.brivoNia.gpsTrainer.StateEnum;
import com.brivoNia.gpsTrainer.TextToSpeech;
import com.brivoNia.gpsTrainer.TimeSpan;
import com.brivoNia.gpsTrainer.Utilities;
import com.brivoNia.gpsTrainer.Waypoint;
import com.brivoNia.gpsTrainer.dialog.AskPermissionDialog;

import java.text.DecimalFormat;
import java.util.UUID;

public class RunningMapActivity extends FragmentActivity {
	/**
	 * Request codes that tell results apart in onActivityResult; only ACTIVITY_INSERT_WAYPOINT is
	 * handled there.
	 */
	private static final int ACTIVITY_INSERT_WAYPOINT = 2;
	private final static int ACTIVITY_PREFERENCES = 1;
	/**
	 * Menu ids are offsets from Menu.FIRST, and onMenuItemSelected dispatches on them.
	 */
	private static final int PREFERENCES_ID = Menu.FIRST;
	private static final int ABOUT_ID = Menu.FIRST + 1;
	private static final int INSERT_WAYPOINT_ID = Menu.FIRST + 2;

	private TextView checkpoint;
	private TextView elapsedTime;
	private TextView pace;
	private TextView paceUnits;
	private TextView elapsedDistance;
	private TextView elapsedDistanceUnits;

	private CheckpointChangedEvent checkpointChanged;
	private ElapsedTimeChangedEvent elapsedTimeChanged;
	private ElapsedDistanceChangedEvent elapsedDistanceChanged;
	private MinCourseFoundEvent minCourseFound;
	private FinishRaceEvent finishRace;
	private PaceChangedEvent paceChanged;
	private SpeedChangedEvent speedChanged;
	private GpsHeartbeatEvent gpsHeartbeat;
	private RunStateEventHandler runStateChanged;
	private PositionChangedEventHandler positionChanged;
	/**
	 * Last values written to the views, so handlers skip setText when the formatted value has not
	 * changed. The empty strings mean the first non-empty text is always written.
	 */
	private TimeSpan prevElapsedTime = TimeSpan.MinValue;
	private String prevDist = "";
	private String prevDistUnits = "";
	private String prevPace = "";
	private String prevPaceUnits = "";

	/**
	 * onCreate builds exactly one of these two controllers, depending on createCourse, and leaves
	 * the other null. The position and heartbeat handlers test for null to find the live one.
	 */
	private RaceMapController raceMapController = null;
	private CourseMapController courseMapController = null;
	/**
	 * Distance uses two decimals and speed uses one, e.g. 1.5 becomes "1.50" and 12.36 becomes
	 * "12.4".
	 */
	private DecimalFormat formatter = new DecimalFormat("##0.00");
	private DecimalFormat speedFormatter = new DecimalFormat("##0.0");

	private GoogleMap googleMap;
	private boolean createCourse;
	private UUID courseId = null;
	/**
	 * Set by RunStateEventHandler when the state becomes Aborted, and read by endActivity to
	 * choose the result code.
	 */
	private boolean raceAborted;

	/**
	 * Hides itself before asking the GPS to finish, so the button cannot be pressed twice;
	 * MinCourseFoundEvent is what makes it visible.
	 */
	View.OnClickListener finishButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			v.setVisibility(View.INVISIBLE);
			RunState.getInstance(v.getContext().getApplicationContext()).getGps().gpsFinish();
		}
	};

	/**
	 * The blocking wait runs in doInBackground, off the UI thread. onPostExecute then calls
	 * endActivity back on the UI thread, so the activity closes only after queued speech has
	 * ended.
	 */
	private void waitForSpeakingToEnd(final Race r) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				TextToSpeech.getInstance(getApplicationContext()).waitForAudioToFinish();
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				endActivity(r.getRaceId().toString());
			}

		}.execute((Void) null, (Void) null, (Void) null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_INSERT_WAYPOINT:
			if (resultCode == Activity.RESULT_OK) {
				// InsertWaypoint returns the waypoint's timestamp ticks, which with the learn
				// course id locate the stored waypoint. A missing extra gives 0.
				// courseMapController exists only in course mode, and the menu item that starts
				// this flow is shown only in the Learning state.
				long timestampTicks = intent.getLongExtra("TimestampTicks", 0);
				Course c = RunState.getInstance(getApplicationContext()).getLearnCourse();
				Waypoint wp = DataLayer.getInstance(getApplicationContext()).selectWaypoint(c.getCourseId(), timestampTicks);
				if (wp != null) {
					courseMapController.setWaypoint(wp);
				} else {
					Logging.getLogErrors(getApplicationContext()).LogCrash("Could not find waypoint");
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, ABOUT_ID, 0, R.string.menu_about);
		menu.add(0, INSERT_WAYPOINT_ID, 0, R.string.menu_add_waypoint);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The insert-waypoint item is visible only while RunState is in the Learning state.
		menu.findItem(INSERT_WAYPOINT_ID).setVisible(RunState.getInstance(getApplicationContext()).getCurrentState() == StateEnum.Learning);
		return true;
	}

	/**
	 * Not aborted gives RESULT_OK with the race id as the "RaceId" extra; aborted gives
	 * RESULT_CANCELED with no data.
	 */
	private void endActivity(String raceId) {

		if (raceAborted == true) {
			setResult(RESULT_CANCELED);
		} else {
			Intent intent = new Intent();
			intent.putExtra("RaceId", raceId);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * Detaches first, so the handlers are registered again from a known state after each resume.
	 */
	private void attachNonEssentialEvents() {
		detachNonEssentialEvents();
		RunState.getInstance(getApplicationContext()).CheckpointChangedEvent.addObserver(checkpointChanged);
		RunState.getInstance(getApplicationContext()).ElapsedTimeEvent.addObserver(elapsedTimeChanged);
		RunState.getInstance(getApplicationContext()).ElapsedDistanceEvent.addObserver(elapsedDistanceChanged);
		RunState.getInstance(getApplicationContext()).PaceChangedEvent.addObserver(paceChanged);
		RunState.getInstance(getApplicationContext()).SpeedChangedEvent.addObserver(speedChanged);
	}

	/**
	 * Runs from onCreate to onDestroy, so finish, abort, heartbeat and position events still reach
	 * the activity while it is paused.
	 */
	private void attachEssentialEvents() {
		detachEssentialEvents();
		RunState.getInstance(getApplicationContext()).GpsHeartbeatEvent.addObserver(gpsHeartbeat);
		RunState.getInstance(getApplicationContext()).FinishRaceEvent.addObserver(finishRace);
		RunState.getInstance(getApplicationContext()).MinCourseFoundEvent.addObserver(minCourseFound);
		RunState.getInstance(getApplicationContext()).RunStateEvent.addObserver(runStateChanged);
		RunState.getInstance(getApplicationContext()).PositionChangedEvent.addObserver(positionChanged);

	}

	private void detachNonEssentialEvents() {
		RunState.getInstance(getApplicationContext()).CheckpointChangedEvent.removeObserver(checkpointChanged);
		RunState.getInstance(getApplicationContext()).ElapsedTimeEvent.removeObserver(elapsedTimeChanged);
		RunState.getInstance(getApplicationContext()).ElapsedDistanceEvent.removeObserver(elapsedDistanceChanged);
		RunState.getInstance(getApplicationContext()).PaceChangedEvent.removeObserver(paceChanged);
		RunState.getInstance(getApplicationContext()).SpeedChangedEvent.removeObserver(speedChanged);
	}

	private void detachEssentialEvents() {
		RunState.getInstance(getApplicationContext()).GpsHeartbeatEvent.removeObserver(gpsHeartbeat);
		RunState.getInstance(getApplicationContext()).FinishRaceEvent.removeObserver(finishRace);
		RunState.getInstance(getApplicationContext()).MinCourseFoundEvent.removeObserver(minCourseFound);
		RunState.getInstance(getApplicationContext()).RunStateEvent.removeObserver(runStateChanged);
		RunState.getInstance(getApplicationContext()).PositionChangedEvent.removeObserver(positionChanged);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While this activity is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.running_with_map);

		raceAborted = false;

		checkpointChanged = new CheckpointChangedEvent(this);
		finishRace = new FinishRaceEvent(this);
		elapsedTimeChanged = new ElapsedTimeChangedEvent(this);
		minCourseFound = new MinCourseFoundEvent(this);
		elapsedDistanceChanged = new ElapsedDistanceChangedEvent(this);
		paceChanged = new PaceChangedEvent(this);
		speedChanged = new SpeedChangedEvent(this);
		runStateChanged = new RunStateEventHandler(this);
		positionChanged = new PositionChangedEventHandler(this);
		gpsHeartbeat = new GpsHeartbeatEvent(this);

		elapsedDistance = (TextView) findViewById(R.id.running_distance);
		elapsedDistanceUnits = (TextView) findViewById(R.id.running_distance_units);
		checkpoint = (TextView) findViewById(R.id.running_checkpoint);
		elapsedTime = (TextView) findViewById(R.id.running_elapsed_time);
		pace = (TextView) findViewById(R.id.running_pace);
		paceUnits = (TextView) findViewById(R.id.running_pace_units);

		// Note that this may be null if the Google Play services APK is not available.
		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();

		// Attached before either map controller exists, so the heartbeat and position handlers
		// guard their controller calls with null checks.
		attachEssentialEvents();

		String source = getIntent().getStringExtra("Source");
		// Course mode only when the "Source" extra is exactly "NewCourse"; a missing extra means
		// race mode.
		createCourse = (source != null) && source.equals("NewCourse");

		Button finishButton = (Button) findViewById(R.id.finish_button);
		// Stays hidden until MinCourseFoundEvent fires in course mode.
		finishButton.setVisibility(View.INVISIBLE);
		finishButton.setOnClickListener(finishButtonListener);

		// Course mode hides the checkpoint value and its label, and the map controller works
		// without stored waypoints.
		if (createCourse == true) {
			checkpoint.setVisibility(View.INVISIBLE);
			TextView checkpointLabel = (TextView) findViewById(R.id.running_checkpoint_label);
			checkpointLabel.setVisibility(View.INVISIBLE);
			courseMapController = new CourseMapController(this, googleMap);
		} else {
			// The course id comes first from saved state (written by onSaveInstanceState) when the
			// activity is recreated, and otherwise from the intent extras. The waypoints of that
			// course seed RaceMapController.
			courseId = (savedInstanceState != null) ? UUID.fromString(savedInstanceState.getString("CourseId")) : null;
			if (courseId == null) {
				Bundle b = getIntent().getExtras();
				courseId = (b != null) ? UUID.fromString(b.getString("CourseId")) : null;
			}
			raceMapController = new RaceMapController(this, googleMap, DataLayer.getInstance(getApplicationContext()).selectWaypoints(courseId));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only race mode sets courseId, so in course mode nothing is saved.
		if (courseId != null) {
			outState.putString("CourseId", courseId.toString());
		}
	}

	private void insertWaypointActivity() {
		Intent i = new Intent(this, InsertWaypoint.class);
		startActivityForResult(i, ACTIVITY_INSERT_WAYPOINT);
	}

	private void aboutActivity() {
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}

	private void preferencesActivity() {
		Intent i = new Intent(this, Preferences.class);
		Preferences.setInput(i, DataLayer.getInstance(getApplicationContext()).getActivities());
		startActivityForResult(i, ACTIVITY_PREFERENCES);
	}

	/**
	 * Ids this class does not know go to the superclass, and its return value is passed back.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {

		case PREFERENCES_ID:
			preferencesActivity();
			break;
		case ABOUT_ID:
			aboutActivity();
			break;
		case INSERT_WAYPOINT_ID:
			insertWaypointActivity();
			break;
		default:
			ret = super.onMenuItemSelected(featureId, item);
			break;
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The display handlers update views, so they listen only while the activity is resumed.
		attachNonEssentialEvents();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onResume; the essential handlers stay attached.
		detachNonEssentialEvents();
	}

	@Override
	public void onBackPressed() {
		// The dialog title depends on whether a course is being laid out or a race is running.
		int id = (createCourse == true) ? R.string.alert_dialog_abort_course_title : R.string.alert_dialog_abort_race_title;

		AbortDialog ad = new AbortDialog(this, id);

		ad.create().show();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the essential handlers so RunState stops calling into this destroyed activity.
		detachEssentialEvents();
	}

	/**
	 * Each handler stores the activity in the inherited field a and reacts to the new value in
	 * handleUIEvent.
	 */
	class CheckpointChangedEvent extends EventClass<TimeSpan> {
		public CheckpointChangedEvent(Activity activity) {
			super();
			this.a = activity;
		}

		@Override
		public void handleUIEvent(TimeSpan ts) {
			// The checkpoint time is formatted by Utilities.TimeSpanString with both flags false.
			checkpoint.setText(Utilities.TimeSpanString(ts, false, false));
		}
	}

	class ElapsedDistanceChangedEvent extends EventClass<Distance> {
		public ElapsedDistanceChangedEvent(Activity activity) {
			super();
			this.a = activity;
		}

		@Override
		public void handleUIEvent(Distance d) {
			{
				// E.g. 1.5 gives "1.50"; a later 1.5 matches prevDist and skips the write. Units
				// are "km" when metric, otherwise "mi".
				String dist = formatter.format(d.getValue());
				if (prevDist.equals(dist) == false) {
					elapsedDistance.setText(dist);
					prevDist = dist;
				}
			}
			{
				String distUnits = (d.IsMetric() == true) ? "km" : "mi";
				if (prevDistUnits.equals(distUnits) == false) {
					elapsedDistanceUnits.setText(distUnits);
					prevDistUnits = distUnits;
				}
			}

		}
	}

	class PaceChangedEvent extends EventClass<Pace> {
		public PaceChangedEvent(Activity activity) {
			super();
			this.a = activity;
		}

		@Override
		public void handleUIEvent(Pace pace) {
			// Writes pace text and units into the same two views that SpeedChangedEvent uses,
			// without consulting the prev caches.
			RunningMapActivity.this.pace.setText(pace.toStringWoUnits());
			paceUnits.setText(pace.getUnitsString());
		}
	}

	class SpeedChangedEvent extends EventClass<Speed> {
		public SpeedChangedEvent(Activity activity) {
			super();
			this.a = activity;
		}

		@Override
		public void handleUIEvent(Speed s) {
			{
				// Speed goes into the pace view, e.g. 10.0 gives "10.0" with "kph" when metric,
				// otherwise "mph".
				String pace = speedFormatter.format(s.getValue());
				if (prevPace.equals(pace) == false) {
					RunningMapActivity.this.pace.setText(pace);
					prevPace = pace;
				}
			}
			{
				String paceUnits = (s.IsMetric() == true) ? "kph" : "mph";
				if (prevPaceUnits.equals(paceUnits) == false) {
					RunningMapActivity.this.paceUnits.setText(paceUnits);
					prevPaceUnits = paceUnits;
				}
			}
		}
	}

	class ElapsedTimeChangedEvent extends EventClass<TimeSpan> {
		public ElapsedTimeChangedEvent(Activity activity) {
			super();
			this.a = activity;
		}

		@Override
		public void handleUIEvent(TimeSpan ts) {
			// Compares ticks rather than objects, so a new TimeSpan of the same length does not
			// rewrite the text.
			if (ts.Ticks != prevElapsedTime.Ticks) {
				elapsedTime.setText(ts.toString());
				prevElapsedTime = ts;
			}
		}
	}

	class FinishRaceEvent extends EventClass<Race> {
		public FinishRaceEvent(Activity activity) {
			super();
			this.a = activity;
		}

		@Override
		public void handleUIEvent(Race r) {
			// The result is sent only once speech has finished; see waitForSpeakingToEnd.
			waitForSpeakingToEnd(r);
		}
	}

	class GpsHeartbeatEvent extends EventClass<Boolean> {
		public GpsHeartbeatEvent(Activity activity) {
			super();
			this.a = activity;
		}

		@Override
		public void handleUIEvent(Boolean atRest) {
			// The at-rest flag goes to whichever controller exists.
			if (raceMapController != null) {
				raceMapController.setAtRest(atRest);
			}
			if (courseMapController != null) {
				courseMapController.setAtRest(atRest);
			}
		}
	}

	class RunStateEventHandler extends EventClass<StateEnum> {

		public RunStateEventHandler(Activity activity) {
			this.a = activity;
		}

		@Override
		public void handleUIEvent(StateEnum o) {
			// Aborted makes endActivity return RESULT_CANCELED; Learning switches the course map
			// to breadcrumb drawing.
			if (o == StateEnum.Aborted) {
				raceAborted = true;
			} else if (o == StateEnum.Learning) {
				courseMapController.setUsingBreadCrumbs();
			}
		}
	}

	class PositionChangedEventHandler extends EventClass<Position> {
		public PositionChangedEventHandler(Activity activity) {
			super();
			this.a = activity;
		}

		@Override
		public void handleUIEvent(Position position) {
			// The race controller takes precedence; the course controller is used only when no
			// race controller exists.
			if (raceMapController != null) {
				raceMapController.setPosition(position);
			} else if (courseMapController != null) {
				courseMapController.setPosition(position);
			}
		}
	}

	class AbortDialog extends AskPermissionDialog {

		public AbortDialog(Context context, int resourceId) {
			super(context, resourceId);
		}

		/**
		 * The race is aborted only if RunState is in the Racing state, but the activity finishes
		 * after any confirmation, without setting a result here.
		 */
		public void permissionGranted() {
			if (RunState.getInstance(getApplicationContext()).getCurrentState() == StateEnum.Racing) {
				RunState.getInstance(getApplicationContext()).AbortRace();
			}
			finish();
		}
	}

	class MinCourseFoundEvent extends EventClass<Object> {

		public MinCourseFoundEvent(Activity activity) {
			super();
			this.a = activity;
		}

		@Override
		public void handleUIEvent(Object o) {
			// In course mode the button appears once the minimum course has been found; in race
			// mode it stays hidden.
			Button finishButton = (Button) findViewById(R.id.finish_button);
			if (createCourse == true) {
				finishButton.setVisibility(View.VISIBLE);
			}
		}
	}
}
