/*
 * Loads a race by id from saved state or the launching intent, checks its course waypoints, and
 * shows the course on a map while waiting for GPS data before the race starts. It registers inner
 * event handlers on the shared RunState singleton in two groups. The run-state group (heartbeat,
 * race start, run state) stays attached from creation to destruction. The display group (distance
 * to start, position, provider disabled) is attached in onResume and removed in onPause. The first
 * heartbeat closes the waiting dialog, a WaitingForStart state marks the runner ready, and the
 * start-race event hands off to RunningMapActivity, whose result is passed back to this activity's
 * caller.
 */
package com.brivoNia.gpsTrainer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.brivoNia.gpsTrainer.Course;
import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.Distance;
import com.brivoNia.gpsTrainer.EventClass;
import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.KmlWriter;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.Position;
import com.brivoNia.gpsTrainer.R;
import com.brivoNia.gpsTrainer.Race;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.StagingMapController;
import com.brivoNia.gpsTrainer.StateEnum;
import com.brivoNia.gpsTrainer.TurnDescriptionTask;
import com.brivoNia.gpsTrainer.Utilities;
import com.brivoNia.gpsTrainer.dialog.AlertDialog;
import com.brivoNia.gpsTrainer.dialog.AskPermissionDialog;
import com.brivoNia.gpsTrainer.dialog.EnableGpsDialog;

import java.util.UUID;

/**
 * This class is the controller for the view used to wait 
 * for GPS data before the race starts. After that is done this class 
 * will switch to the RunningMapActivity. 
 */
public class StagingMapActivity extends FragmentActivity 
{
    /**
     * Option menu item ids, offset from Menu.FIRST; onMenuItemSelected switches on them.
     */
    private static final int PREFERENCES_ID     = Menu.FIRST;
    private static final int GPS_INFO_ID        = Menu.FIRST + 1;
    private static final int DUMP_RACE_KML_ID   = Menu.FIRST + 2;
    /**
     * Request codes for started activities; onActivityResult only acts on ACTIVITY_RUNNING, and
     * NAVIGATE is the code given to finishActivity when the runner nears the start.
     */
    private static final int ACTIVITY_GPS_INFO  = 5;
    private static final int ACTIVITY_RUNNING   = 6;
    private static final int ACTIVITY_PREFERENCES=8;
    private static final int NAVIGATE           = 10;
    
    /**
     * Read from saved state first, then from the intent extras, and written back in
     * onSaveInstanceState.
     */
    private UUID raceId;
    private UUID courseId;
    private GoogleMap mapView;
    private Button navigateButton;
    /**
     * Target of the navigation link and of the arrival check in PositionChangedEventHandler;
     * starts as Position.Empty.
     */
    private Position startPos = Position.Empty;
    /**
     * Handler instances are created once in onCreate and reused, so each removeObserver call is
     * given the same object that addObserver registered.
     */
    private DistToStartChangedEvent distToStartEvent;
    private GpsHeartbeatEvent gpsHeartbeatEvent;
    private StartRaceEvent startRaceEvent; 
    private RunStateEvent runStateEvent;
    private PositionChangedEventHandler positionChanged;
    private GpsLocationProviderDisabledHandler locationProviderDisabled;
    private StagingMapController stagingMapController = null;
    /**
     * Read only by the position handler to decide whether to close the navigation activity; starts
     * false.
     */
    private Boolean navigationLaunched = false;
    /**
     * Waiting dialog shown in onCreate; the first heartbeat cancels it and sets it to null so
     * later heartbeats skip it.
     */
    private ProgressDialog dialog = null;
    
    /**
     * Debug-only button: hiding it first lets it be pressed once, then a TurnDescriptionTask runs
     * for the current course.
     */
    OnClickListener addTurnsButtonListener = new OnClickListener()
    {
        @Override
        public void onClick(View clickedView)
        {
            clickedView.setVisibility(View.GONE);
            new TurnDescriptionTask(StagingMapActivity.this).execute(courseId);
        }
    };

    
    /**
     * Both observer groups are removed before launching, so this hidden screen no longer reacts to
     * RunState events while the running screen is active. The result returns under
     * ACTIVITY_RUNNING.
     */
    private void startRunningActivity()
    {
        disableGUIevents();
        disableRunstateevents();
        Intent intent = new Intent(this, RunningMapActivity.class);
        // tell the running activity who started it
        intent.putExtra("Source","Staging");
        intent.putExtra("CourseId", courseId.toString());
        startActivityForResult(intent, ACTIVITY_RUNNING);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // get raceId from Bundle
        raceId = savedInstanceState != null ? UUID.fromString(savedInstanceState.getString("RaceId")) : null;
        // With no saved state, fall back to the race id carried in the intent extras.
        if (raceId == null)
        {
            Bundle extras = getIntent().getExtras();
            raceId =  extras != null && extras.getString("RaceId") != null ? UUID.fromString(extras.getString("RaceId")) : null;
        }
        // Without a race id nothing can be loaded, so finish with RESULT_CANCELED and return
        // before any layout, map or observer setup.
        if(raceId == null) // dropped out during bundle retrieval
        {
            // this is a programming error
            Logging.getLogErrors(getApplicationContext()).LogCrash("Staging Activity passed null RaceID");
            Toast.makeText(this,R.string.internal_error, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // The course is loaded and attached to the race so the waypoint check below can read it
        // from race.getCourse().
        Race race = DataLayer.getInstance(getApplicationContext()).SelectRace(raceId);
        courseId = race.getCourseId();
        Course course = DataLayer.getInstance(getApplicationContext()).SelectCourse(courseId);
        race.setCourse(course);

        // Unverified waypoints: the course is moved back and an ErrorDialog is shown, whose OK
        // button cancels and finishes this screen; no layout or handlers are set up on this path.
        if (DataLayer.getInstance(getApplicationContext()).getWaypointsVerified(race.getCourse()) == false)
        {
            // the waypoints are not valid so move the course back to the server
            DataLayer.getInstance(getApplicationContext()).MoveCourseToServer(courseId);
            Logging.getLogErrors(getApplicationContext()).LogCrash("Invalid waypoints found on courseId = " + courseId.toString());
            new ErrorDialog(this, R.string.course_download_failed).createDialog().show();
        }
        else
        {
            // A race without a target race id cannot be staged; this check runs only for courses
            // whose waypoints passed verification.
            if (race.getTargetRaceId() == null)
            {
                Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                Logging.getLogErrors(getApplicationContext()).LogCrash("Target RaceId is null");
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }

            setContentView(R.layout.staging_with_map);

            Button addTurnsButton = (Button)findViewById(R.id.add_turns_button);
            // Shown only in debug mode.
            addTurnsButton.setVisibility(Globals.getInstance(getApplicationContext()).getDebug() ? View.VISIBLE : View.GONE);
            addTurnsButton.setOnClickListener(addTurnsButtonListener);

            SupportMapFragment mf = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView);
            mapView = mf.getMap();
            // The controller draws on the map fragment's GoogleMap using the course's waypoints.
            stagingMapController = new StagingMapController(this, mapView, DataLayer.getInstance(getApplicationContext()).selectWaypoints(courseId));
            // The race is started on RunState, then the handlers are created. The run-state
            // observers are registered before StartGps, so events raised once GPS starts find them
            // attached. The display handlers are attached later by onResume.
            RunState.getInstance(getApplicationContext()).StartRace(race);

            distToStartEvent = new DistToStartChangedEvent(this);
            startRaceEvent = new StartRaceEvent(this);
            runStateEvent = new RunStateEvent(this);
            positionChanged = new PositionChangedEventHandler(this);
            locationProviderDisabled = new GpsLocationProviderDisabledHandler(this);
            gpsHeartbeatEvent = new GpsHeartbeatEvent(this);
            enableRunstateEvents();
            RunState.getInstance(getApplicationContext()).StartGps();
            // Shows the course name and clears the distance text until the first distance event
            // arrives.
            fillData();

            OnClickListener navigateButtonListener = new Button.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // Builds a google.navigation URI from the start latitude and longitude; for
                    // example, 47.5 and -122.3 give "google.navigation:q=47.5,-122.3".
                    String url = "google.navigation:q="+ startPos.getLatitude() + "," + startPos.getLongitude();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            };

            navigateButton = (Button) findViewById(R.id.navigate_button);
            navigateButton.setOnClickListener(navigateButtonListener);

            // only make the navigation button visible in debug mode and if navigation is available on the device
            if ((Globals.getInstance(getApplicationContext()).getDebug()) &&
                    (Utilities.isIntentAvailable(this, "google.navigation.VIEW")))
            {
                navigateButton.setVisibility(View.VISIBLE);
            }

            // show a progress dialog until the first GPS data arrives
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.WaitingForGpsData));
            dialog.show();
        }
    }

    /**
     * Removing first means repeated resumes do not stack a second registration of the same
     * handler.
     */
    private void enableGUIEvents()
    {
        disableGUIevents();
        RunState.getInstance(getApplicationContext()).DistToStartChangedEvent.addObserver(distToStartEvent);
        RunState.getInstance(getApplicationContext()).PositionChangedEvent.addObserver(positionChanged);
        RunState.getInstance(getApplicationContext()).GpsLocationProviderDisabled.addObserver(locationProviderDisabled);
    }

    /**
     * Called from onPause and from startRunningActivity.
     */
    private void disableGUIevents()
    {
        RunState.getInstance(getApplicationContext()).DistToStartChangedEvent.removeObserver(distToStartEvent);
        RunState.getInstance(getApplicationContext()).PositionChangedEvent.removeObserver(positionChanged);
        RunState.getInstance(getApplicationContext()).GpsLocationProviderDisabled.removeObserver(locationProviderDisabled);
    }
    /**
     * Same remove-then-add pattern as enableGUIEvents; called only from onCreate.
     */
    private void enableRunstateEvents()
    {
        disableRunstateevents();
        RunState.getInstance(getApplicationContext()).GpsHeartbeatEvent.addObserver(gpsHeartbeatEvent);
        RunState.getInstance(getApplicationContext()).StartRaceEvent.addObserver(startRaceEvent);
        RunState.getInstance(getApplicationContext()).RunStateEvent.addObserver(runStateEvent);
    }

    /**
     * Called from startRunningActivity and onDestroy.
     */
    private void disableRunstateevents()
    {
        RunState.getInstance(getApplicationContext()).GpsHeartbeatEvent.removeObserver(gpsHeartbeatEvent);
        RunState.getInstance(getApplicationContext()).StartRaceEvent.removeObserver(startRaceEvent);
        RunState.getInstance(getApplicationContext()).RunStateEvent.removeObserver(runStateEvent);
     }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Stored as a string and parsed back with UUID.fromString in onCreate.
        outState.putString("RaceId", raceId.toString());
    }

	/**
	 * Reloads the race and course from DataLayer instead of reusing the objects from onCreate; the
	 * course name is set only when the course is found.
	 */
	private void fillData() 
	{
        if (raceId != null)
        {
            Race race = DataLayer.getInstance(getApplicationContext()).SelectRace(raceId);
            Course course = DataLayer.getInstance(getApplicationContext()).SelectCourse(race.getCourseId());

            if (course != null)
            {
                TextView courseName = (TextView) findViewById(R.id.stagingCourseName);
                courseName.setText(course.getName());
            }

            TextView textView = (TextView) findViewById(R.id.StagingDistToStart);
            textView.setText("");
        }
		
	}
	   /**
	    * Passes the DataLayer activity list as input; onActivityResult ignores the
	    * ACTIVITY_PREFERENCES result.
	    */
	   private void preferencesActivity()  // Opens Preferences activity
	    {
	        Intent intent = new Intent(this, Preferences.class);
	        Preferences.setInput(intent,DataLayer.getInstance(getApplicationContext()).getActivities());
	        startActivityForResult(intent, ACTIVITY_PREFERENCES);
	    }
	   
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu)
	    {
	        super.onCreateOptionsMenu(menu);
	        menu.add(0, PREFERENCES_ID, 0, R.string.menu_options);
	        menu.add(0, GPS_INFO_ID, 0, R.string.menu_gps_info);
	        // The KML dump entry is added only in debug mode.
	        if (Globals.getInstance(getApplicationContext()).getDebug())
	        {
	        	menu.add(0, DUMP_RACE_KML_ID, 0, R.string.menu_dump_race_to_kml);
	        }
	        return true;
	    }
	    
	    /**
	     * Unknown ids go to the superclass, and its answer is returned; handled ids return true.
	     */
	    @Override
	    public boolean onMenuItemSelected(int featureId, MenuItem item)
	    {
	        boolean result = true;
	        switch (item.getItemId())
	        {
            case PREFERENCES_ID:
                preferencesActivity();
                break; 
	        case GPS_INFO_ID:
	        	gpsInfoActivity();
	        	break;
	        case DUMP_RACE_KML_ID:
	        	// Writes the current race, identified by raceId, through KmlWriter.
	        	KmlWriter.writeRace(this, raceId);
	        	break;
            default:
                result = super.onMenuItemSelected(featureId, item);
	        }
	        return result;
	    }
	    
	    private void gpsInfoActivity()  // Opens GpsInfo activity
	    {
	        Intent intent = new Intent(this, GpsInfoActivity.class);
	        startActivityForResult(intent, ACTIVITY_GPS_INFO);
	    }

	    
	/**
	 * Only the display handlers are removed here. The run-state handlers stay attached, so a race
	 * start while paused still launches the running screen.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		disableGUIevents();
    }

    @Override
	protected void onResume() 
	{
		super.onResume();
		enableGUIEvents();
    }
    /**
     * onStart and onStop add nothing beyond the superclass.
     */
    @Override
    public void onStart() 
    {
        super.onStart();
    }

    @Override
    public void onStop() 
    {
        super.onStop();
    }

    /**
     * super.onBackPressed is not called, so Back alone never leaves; only the abort dialog's
     * confirmation finishes the screen.
     */
    @Override
    public void onBackPressed()
    {
        // on back press throw up a dialog to ask if they want to abort the race
        // the dialog will finish the activity if they say yes.
        AbortDialog abortDialog = new AbortDialog(this,R.string.alert_dialog_abort_race_title);
        abortDialog.create().show();
    }
    
    
    /**
     * Removes the run-state observers so the RunState singleton stops calling into this destroyed
     * activity.
     */
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	disableRunstateevents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the running screen's result is handled; the other request codes fall through with
        // no action.
        switch(requestCode)
        {
            case ACTIVITY_RUNNING:
            {
                // A cancel is passed straight through. Otherwise the race id from the running
                // screen's extras is copied into a new result intent with RESULT_OK. Both cases
                // finish this screen.
                if (resultCode == Activity.RESULT_CANCELED)
                {
                    // pass the canceled status on to the calling activity
                    setResult(Activity.RESULT_CANCELED);
                }
                else
                {
                    Intent intent = new Intent();
                    Bundle extras = data.getExtras();
                    // Missing extras give a null race id in the result intent.
                    String raceId = extras != null ? extras.getString("RaceId") : null;
                    intent.putExtra("RaceId", raceId);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        }
    }

    /**
     * When the distance to the start changes update the display.
     *
     */
    class DistToStartChangedEvent extends EventClass<Distance>
    {
        /**
         * Stores the activity in the inherited field a; each handler below repeats this.
         */
        public DistToStartChangedEvent(Activity activity)
        {
        	this.a = activity;
        }
        
        @Override
        public void handleUIEvent(Distance distToStart)
        {
            // update distance to start
            TextView textView = (TextView) findViewById(R.id.StagingDistToStart);
            // Writes the formatted distance into the same text view that fillData cleared.
            textView.setText(Utilities.formatDistance(distToStart));
        }
    }
    
    /**
     * This class pops up a warning dialog with the given message
     * and finishes the staging screen when it is confirmed. 
     */
    class ErrorDialog extends AlertDialog
    {
        public ErrorDialog(Context context, int alertTextID)
        {
            // Uses the warning title with the given message id.
            super(context,R.string.warning_title,alertTextID);
        }
         
        /**
         * On the invalid-waypoints path this is the only way the screen closes, reporting
         * RESULT_CANCELED to the caller.
         */
        @Override
        public void onOk()
        {
            // return a canceled status to the calling activity
            setResult(Activity.RESULT_CANCELED);

            // kill the staging screen
        	finish();
        }
    }
    /**
     * This class handles the Gps heartbeat from the run state, it tells when the gps is at rest
     */
    class GpsHeartbeatEvent extends EventClass<Boolean>
    {
        public GpsHeartbeatEvent(Activity activity)
        {
             this.a = activity;
        }

        @Override
        public void handleUIEvent(Boolean atRestOldData)
        {
             // Only the first heartbeat finds the dialog; later ones only pass the at-rest flag to
             // the map controller.
             if (dialog != null)
             {
                 dialog.cancel();
                 dialog = null;
             }
             
             stagingMapController.setAtRest(atRestOldData);
       }
    }

    /**
     * This class handles the StartRaceEvent
     *
     */
    class StartRaceEvent extends EventClass<Race>
    {
        public StartRaceEvent(Activity activity)
        {
             this.a = activity;
        }
        
        /**
         * The race argument is ignored; any start event hands off to the running screen.
         */
        @Override
        public void handleUIEvent(Race race)
        {
            startRunningActivity();
        }
    }

    
    /**
     * This class handles the RunStateEvent
     * 
     */
    class RunStateEvent extends EventClass<StateEnum>
    {
        public RunStateEvent(Activity activity)
        {
             this.a = activity;
        }
        
        @Override
        public void handleUIEvent(StateEnum runState)
        {
            // Only WaitingForStart triggers SetReadyToRace; every other state is ignored.
            if (runState == StateEnum.WaitingForStart)
            {
                RunState.getInstance(getApplicationContext()).SetReadyToRace();
            }
        }
    }


    /**
     * This class confirms that the user wants to abort the race
     * if so then it stops the GPS and finishes this activity
     */
    class AbortDialog extends AskPermissionDialog
    {
        public AbortDialog(Context context, int alertTextID)
        {
            super(context, alertTextID);
        }
        
        @Override
        public void permissionGranted()
        {
            RunState.getInstance(getApplicationContext()).StopGps();
            finish();
        }
    }

    /**
     * This class handles the PositionChangedEvent
     * and updates the position shown on the map
     */

    class PositionChangedEventHandler extends EventClass<Position>
    {
        public PositionChangedEventHandler(Activity activity)
        {
             this.a = activity;
        }
        

        @Override
        public void handleUIEvent(Position currentPosition)
        {
            // While navigation is flagged, a distanceTo result below 1000 closes the NAVIGATE
            // activity. For example, 850 closes it and 1200 leaves it open. The position always
            // goes to the map controller afterwards.
            if (navigationLaunched)
            {
                float distance = (float)currentPosition.distanceTo(startPos);
                if (distance < 1000)
                {
                    // if we have navigated to the start kill the navigation activity
                    finishActivity(NAVIGATE);
                }
            }

            stagingMapController.setPosition(currentPosition);
        }
    }
    
    class GpsLocationProviderDisabledHandler extends EventClass<String>
    {
        public GpsLocationProviderDisabledHandler(Activity activity)
        {
             this.a = activity;
        }
        
        /**
         * The provider name argument is ignored; the enable-GPS dialog is shown over the stored
         * activity.
         */
        @Override
        public void handleUIEvent(String parm)
        {
            EnableGpsDialog.show(this.a);
        }
    }
}
