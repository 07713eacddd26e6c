/*
 * Runs one training session from live GPS callbacks and drives it through the StateEnum values:
 * WaitingForGps, then WaitingForData, then WaitingForStart, then Learning or Racing, then
 * Finished, with Aborted possible along the way. The location director calls the GpsEventInterface
 * methods, and setCurrentPosition does most of the work: it records course waypoints, detects
 * start and finish crossings through IntervalPoint, compares progress against a target race, and
 * speaks updates through TextToSpeech and the Tracker objects. UI code listens through the public
 * EventHandler fields, which Reset clears and rebuilds. Two daemon Timer threads read the same
 * fields, and some updates are guarded by this, lostGpsDataSync, intervalSync or
 * generatedWaypointsSync. StartCourse(Course, TimeSpan), StartRace and StartTrain call Reset
 * before setting up a new session.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.brivoNia.gpsTrainer.dialog.AlertDialog;
import com.brivoNia.gpsTrainer.events.DeviceEventArgs;
import com.brivoNia.gpsTrainer.events.EventHandler;
import com.brivoNia.gpsTrainer.exception.GpsTrainerException;
import com.brivoNia.gpsTrainer.exception.InvalidOperationException;
import com.brivoNia.gpsTrainer.interfaces.EventInterface;
import com.brivoNia.gpsTrainer.interfaces.GpsEventInterface;
import com.brivoNia.gpsTrainer.interfaces.IIntervalPoint;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * A single mutable session object: every field is reinitialised by Reset, so one instance can be
 * reused for successive courses and races.
 */
public class RunState implements GpsEventInterface 
   {
/**
 * Together with MinCourseDistance this is the threshold that setCurrentTime checks before raising
 * MinCourseFoundEvent; Reset copies it into minCourseTime.
 */
public static final TimeSpan MinCourseTime = TimeSpan.FromSeconds(15);//15 seconds

/**
 * Converted to the unit of elapsedDistance by getMinCourseDistance; it also gates the average
 * speed and pace events, so nothing is published in the first 50 m.
 */
public static final Distance MinCourseDistance = Distance.FromMeters(50);
   /**
    * InsertPosition compares this in meters (about 1.52 m); a fix closer than that to the last
    * stored one is not stored.
    */
   final Distance TIME_DIFF_DIST_THRESHOLD = new Distance(5, DistanceUnit.Feet);//distance position must move for point to be inserted   
   /**
    * Created lazily by getGps with this object as the listener, so the constructor's Reset already
    * creates it.
    */
   private LocationDirector gps = null;
	/**
	 * Latest altitude reading; Altitude.UnknownAltitude until the first one arrives. At a start it
	 * is fed into altitudeGainedLostTracker so gain is measured from the starting height.
	 */
	private Altitude prevAltitude;
	private int checkPointHits;
	private int checkPointMisses;
	private Distance elapsedDistance;
	private Speed speed;
	private Azimuth direction;
	/**
	 * Reset sets this to true, so getCurrentDirection returns direction, which starts as
	 * Azimuth.Empty, even before any bearing arrives.
	 */
	private boolean directionSet;
	/**
	 * GPS time of the latest update, written by setCurrentTime; delayed starts advance it by
	 * wall-clock time elapsed since the last fix.
	 */
	private DateTime currentTime;
	private Position currentPosition;
	/**
	 * prevTime and prevPosition hold the last accepted fix for the plausibility checks in
	 * gpsPositionReceived; MinValue or null makes the next fix take the first-fix path.
	 */
	private DateTime prevTime;
	private Position prevPosition;
	private Course learnCourse;
	private AltitudeGainTracker altitudeGainedLostTracker;
	private Altitude altitudeGain;
	/**
	 * Written mostly through setCurrentState; FinishCourse and Reset assign it directly, which
	 * skips the transition check and RunStateEvent.
	 */
	private StateEnum state;
	/**
	 * Crossing detectors for the finish and start lines; Reset replaces both with unpositioned
	 * IntervalPoint objects until a course or race sets real targets.
	 */
	private IIntervalPoint finishIP;
	private IIntervalPoint startIP;
	private DateTime startTime;
	/**
	 * Target-race timestamp of the last matched checkpoint; getCheckpoint centres its next search
	 * window on it. StartRace seeds it with the target race start.
	 */
	private DateTime lastTimeStampFound;
	/**
	 * Our elapsed time at the last matched checkpoint, used to project how far along the target
	 * race to search next.
	 */
	private TimeSpan lastElapsedTime;
	/**
	 * Last checkpoint difference found, used by StartInterval when no new checkpoint can be
	 * matched.
	 */
	private TimeSpan prevCheckpoint;	
	/**
	 * Our elapsed distance at the last matched checkpoint; the wider retry search may run 150 m
	 * past it.
	 */
	private Distance lastCheckpointDistance;
	/**
	 * Updated with every time update while Learning or Racing, so getElapsedTime reads as a
	 * running clock; at a race finish it is replaced by the interpolated crossing time.
	 */
	private DateTime finishTime;
	/**
	 * Reset copies MinCourseTime here; once the minimum is reached it becomes TimeSpan.MaxValue so
	 * MinCourseFoundEvent fires only once per session.
	 */
	private TimeSpan minCourseTime;
	/**
	 * All public EventHandler fields are nulled and recreated by Reset, so listeners have to
	 * subscribe again after each Reset; the On* helpers check for null before firing.
	 */
	public  EventHandler<Race> StartRaceEvent;
	/**
	 * Trips every 50 m of elapsed distance while Learning, and each trip stores a Continue
	 * waypoint.
	 */
	private DistanceTracker distanceBetweenAltitudeCheckpoints;
	/**
	 * Non-null only between StartIntervalDefinition(Distance) and the moment that distance is
	 * covered.
	 */
	private DistanceTracker definingIntervalTracker;
	public  EventHandler<Race> FinishRaceEvent;
	public  EventHandler<Course> StartCourseEvent;
	public  EventHandler<Course> FinishCourseEvent;
	public  EventHandler<Object> IntervalDefinitionCompleteEvent;
	public  EventHandler<String> StatusChangedEvent;
	public  EventHandler<Exception> ExceptionEvent;
	public  EventHandler<Object> SimulationCompletedEvent;
	public  EventHandler<Object> SyncCompletedEvent;
	public  EventHandler<String> LoggingPathChangedEvent;
	/**
	 * Unlike the other handlers, FinalizeEventHandlers leaves this one alone and
	 * InitializeEventHandlers creates it only when null, so its subscribers survive Reset.
	 */
	public  EventHandler<String> SpeechChangedEvent=null;
	public  EventHandler<TimeSpan> CheckpointChangedEvent;
	public  EventHandler<Boolean> GpsHeartbeatEvent;
	public  EventHandler<StateEnum> RunStateEvent;
	public  EventHandler<Distance> ElapsedDistanceEvent;
	public  EventHandler<TimeSpan> ElapsedTimeEvent;
	public  EventHandler<Object>   MinCourseFoundEvent;
	public  EventHandler<Position> PositionChangedEvent;
	public  EventHandler<Speed>    SpeedChangedEvent;
	public  EventHandler<Pace>     PaceChangedEvent;
	public  EventHandler<Speed>    AvgSpeedChangedEvent;
	public  EventHandler<Pace>     AvgPaceChangedEvent;
	public  EventHandler<Altitude>   AltitudeChangedEvent;
	public  EventHandler<Altitude>   AltitudeGainChangedEvent;
	public  EventHandler<Distance> DistToStartChangedEvent;
	public  EventHandler<TimeSpan> TimeToStartChangedEvent;
	public  EventHandler<Distance> DistToFinishChangedEvent;
	public  EventHandler<Integer>  PercentCompleteChangedEvent; 
	public  EventHandler<String>  GpsLocationProviderDisabled;
	public  EventHandler<String>  GpsLocationProviderEnabled;
	
   /**
    * TimeSpan.MinValue means no delayed start; the automatic start-line start in
    * setCurrentPosition only happens while it is MinValue.
    */
   private TimeSpan delayedStart=TimeSpan.MinValue;
   private Race learnRace;
   /**
    * Tells StartDelayTimer whether the finished countdown starts a race (true) or a course
    * (false).
    */
   private boolean delayedRaceStart;
   /**
    * Set when a course should start; StartCourseIfNeeded consumes it on the next position once the
    * state is WaitingForStart.
    */
   private boolean startCourseNow;
   private Timer startDelayTimer;
   /**
    * Countdown for a delayed start; while it is non-null, setCurrentPosition leaves time-to-start
    * reporting to the timer thread.
    */
   private TimeIntervalTracker delayStartTracker;
   /**
    * Set by the heartbeat thread when fixes stop arriving and cleared by setCurrentPosition, which
    * then announces that data is back; both sides lock lostGpsDataSync.
    */
   private boolean lostGpsData;
   private Object lostGpsDataSync=new Object();
   private Object generatedWaypointsSync=new Object();
   private Object intervalSync=new Object();
   /**
    * Counts "waiting for GPS data" announcements so the heartbeat stops repeating them after four,
    * except while WaitingForGps.
    */
   private int numTimesSpokeWaitingForGpsData;
   private Timer timerHeartbeat;
   /**
    * These three are SystemClock.elapsedRealtime values in milliseconds; Reset zeroes them so the
    * first heartbeat checks trip at once.
    */
   private long prevHeartbeatTime;
   private long prevEnableTimerResetTime;
   private long prevPositionTime;
   private Context context;
   /**
    * Only the first exception caught in gpsPositionReceived after a Reset is spoken aloud; later
    * ones are only logged.
    */
   private boolean crashDetected;
   /**
    * Plays a looping silent clip while the keep-alive setting is on; it is released in
    * playSilence, Reset and finalize.
    */
   private MediaPlayer mediaPlayer;
   
   /**
    * context must be assigned before Reset, because Reset already uses it to create the location
    * director, start audio and read settings.
    */
   public RunState(Context c)
   	{
   	super();
   	context=c;
   	Reset();
   	}
   
   /**
    * Returns the session held by the application object, so every caller within the process shares
    * one RunState.
    */
   public static RunState getInstance(Context applicationContext) 
   	{
   	return((GpsTrainerApplication)applicationContext.getApplicationContext()).getCurrentRunState();
   	}
   
	public LocationDirector getGps()
		{
		// Lazy creation means the first caller, normally the constructor's Reset, builds the
		// director with this object as its listener.
		if (gps==null) gps=new LocationDirector(context,this);
		return(gps);
		}
	
	/**
	 * Starts location updates and then the once-per-second heartbeat that reports missing data.
	 */
	public void StartGps()
   	{
		getGps().start();
   		EnableHeartbeatTimer();
   		}

	/**
	 * Shuts down in order: heartbeat, waypoint tracker, a bounded wait, then location updates.
	 */
	public void StopGps()
		{
		DisableHeartbeatTimer();
		waypointTracker.Stop();
		// Waits up to ten seconds for a finish under way on another thread.
		for(int i=0;(i<100) && (state == StateEnum.Finished) && !getRaceCompleted();i++)
			{
			try
				{
				Thread.sleep(100);
				}
			catch (InterruptedException e)
				{
				}
			}
		// The loop above waits only while the state is Finished and raceCompleted is still false,
		// which is the window in which FinishCourse on another thread is still saving results.
		getGps().stop();
		}
	
	/**
	 * A position counts as invalid only when its IsEmpty flag is set.
	 */
	private static boolean InvalidPosition(Position p)
		{
		return(p.IsEmpty);
		}
	
	/**
	 * Callback from the location director when it decides the course is finished; if FinishCourse
	 * throws, the session is marked Aborted under the object lock and the error is logged.
	 */
	@Override
	public void gpsFinish()
		{
	   	try
	   		{
	   		FinishCourse();
	   		}
	   	catch (InvalidOperationException e)
	   		{
			synchronized(this)
				{
				setCurrentState(StateEnum.Aborted);
				}
	   		Logging.getLogErrors(context).LogCrash(e);
	   		}	
		}
	
	@Override
	public void gpsStart()
		{
		}
	
	/**
	 * Stops the start countdown and GPS, then marks the session Aborted and deletes the partly
	 * recorded course from the database, so nothing of it is kept.
	 */
	public void AbortCourse()
		{
		DisableStartDelayTimer();
		StopGps();
		synchronized(this)
			{
			setCurrentState(StateEnum.Aborted);
			if (getLearnCourse()!=null) 
				{
				DataLayer.getInstance(context).DeleteCourse(getLearnCourse().getCourseId());
				}
			}
		}
	
	/**
	 * Marks the session Aborted and deletes the race record when it has an id; the target race it
	 * was compared against is left untouched.
	 */
	public void AbortRace()
		{		
		StopGps();
		synchronized(this)
			{
			setCurrentState(StateEnum.Aborted);
			if ((getLearnRace()!=null) && (getLearnRace().getRaceId()!=null)) 
				{
				DataLayer.getInstance(context).deleteRace(getLearnRace().getRaceId());
				}
			}
		}
   
	/**
	 * Returns false when no finish point is set; otherwise finishIP decides, and on success it
	 * holds the interpolated crossing position and time.
	 */
	private boolean ApproachFinish(Position p, Azimuth d, Speed s, TimeSpan et, DateTime theStartTime)
  		{
  		if (finishIP == null) return(false); 
  		else return(finishIP.Approach(p, d, s, et, theStartTime));
  		}
   
   /**
    * Passes TimeSpan.MaxValue as elapsed time, so no elapsed-time limit applies at the start line.
    */
   private boolean ApproachStart(Position p, Azimuth d, Speed s, DateTime theStartTime)
   	{
   	return(startIP.Approach(p, d, s, TimeSpan.MaxValue, theStartTime));
   	}
   	
	/**
	 * Orders two waypoints by elapsed distance, the same way Distance.compareTo orders them.
	 */
	private int Compare(Waypoint wp1, Waypoint wp2)
		{
		return (wp1.getElapsedDistance().compareTo(wp2.getElapsedDistance()));
		}

	/**
	 * Same setup as the first half of Start without setting the start time or trackers: it writes
	 * a Start waypoint, builds trackers for the course's activity and creates a race that targets
	 * itself.
	 */
	private void ContinueCourse()
		{
		DataLayer.getInstance(context).InsertWaypoint(learnCourse.getCourseId(), new Waypoint(getCurrentTimestampTicks(),getCurrentPosition(), getCurrentAltitude(), getCurrentDirection(), elapsedDistance, WaypointType.Start));
		CreateTrackers(DataLayer.getInstance(context).selectActivityValue(learnCourse.getActivityCode()));
		learnRace = new Race(learnCourse);
		learnRace.setTargetRaceId(learnRace.getRaceId());
		learnRace.setTargetRace(learnRace);
		learnCourse.setElapsedDistance(new Distance(0,DistanceUnit.Kilometers));
		OnStartCourseEvent(learnCourse);
		}
	
	/**
	 * Each tracker reads three settings keys built from its name, name+"Distance", name+"Period"
	 * and name+"Mode"; when unset the distance defaults to one statute mile.
	 */
	private Tracker CreateTracker(String name)
		{
	   Distance d = Globals.getInstance(context).getSettings().GetDistance(name + "Distance", new Distance(1, DistanceUnit.StatuteMiles));
      TimeSpan period = Globals.getInstance(context).getSettings().GetTimeSpan(name + "Period", new TimeSpan(0,1,0));
      String mode = Globals.getInstance(context).getSettings().GetString(name + "Mode");
      return (new Tracker(name, d, period, mode, true));
      }   
	
	private Tracker altitudeGainTracker;
	private Tracker avgPaceTracker;
	private Tracker checkPointTracker;
	private Tracker distanceTracker;
	private Tracker paceTracker;
	private Tracker timeTracker;
	private DistanceToStartTracker dstToStartTracker;
	private String trackerPrefix;
	
	/**
	 * The prefix comes from the activity value or the default sport, so a prefix P gives keys such
	 * as PPaceDistance, PPacePeriod and PPaceMode; the start tracker uses unprefixed StartEvery,
	 * StartFor and StartMode keys, defaulting to 0.1 and 2 statute miles.
	 */
	private void CreateTrackers(String Prefix)
		{
	   // Saved so that ResetTrackers rebuilds the same keys later; ResetTrackers must therefore
	   // follow the CreateTrackers call for the current activity.
	   trackerPrefix = Prefix;
	   altitudeGainTracker = CreateTracker(Prefix + "AltGain");
	   avgPaceTracker = CreateTracker(Prefix + "AvgPace");
	   checkPointTracker = CreateTracker(Prefix + "CheckPoint");
	   distanceTracker = CreateTracker(Prefix + "Distance");
	   paceTracker = CreateTracker(Prefix + "Pace");
	   timeTracker = CreateTracker(Prefix + "Time");
	   Distance dEvery = Globals.getInstance(context).getSettings().GetDistance("StartEvery", Distance.FromStatuteMiles(0.1));
	   Distance dFor =   Globals.getInstance(context).getSettings().GetDistance("StartFor", Distance.FromStatuteMiles(2));
      String mode = Globals.getInstance(context).getSettings().GetString("StartMode");
      dstToStartTracker = new DistanceToStartTracker(mode, dEvery, dFor);
   	}

	/**
	 * Nulling the field lets EnableHeartbeatTimer build a fresh Timer, since a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	public void DisableHeartbeatTimer()
		{
		if (timerHeartbeat != null) timerHeartbeat.cancel();
		timerHeartbeat = null;
		}
	
	private void DisableStartDelayTimer()
		{
		if (startDelayTimer != null) startDelayTimer.cancel();
		startDelayTimer = null;
		}

    public void DumpEvents()
    	{
    	}
    
    void EnableGpsMenuItemsEventHandler()
		{
		
		}

    /**
     * Runs HeartbeatTimer on a daemon thread, first after one second and then every second.
     */
    public void EnableHeartbeatTimer()
		{
		timerHeartbeat = new Timer("Heartbeat Timer",true);
		timerHeartbeat.schedule(new HeartbeatTimer(), 1000, 1000);
		}
	    
    /**
     * Runs StartDelayTimer on a daemon thread once a second, so the countdown is spoken in
     * one-second steps.
     */
    private void EnableStartDelayTimer()
		{
		startDelayTimer = new Timer("Enable Start Delay Timer",true);
		startDelayTimer.schedule(new StartDelayTimer(), 1000, 1000);
		}
    
    /**
     * Stops both timer threads and releases the silent media player when the object is garbage
     * collected.
     */
    @Override
    public void finalize()
    	{
    	if (startDelayTimer !=null)
	    	{
	    	startDelayTimer.cancel();
	    	startDelayTimer = null;
	    	}
    	if (timerHeartbeat != null)
	    	{
	    	timerHeartbeat.cancel();
	    	timerHeartbeat = null;
	    	}
    	if (mediaPlayer != null)
    		{
    		mediaPlayer.stop();
    		mediaPlayer.release();
    		mediaPlayer = null;
    		}
    	}

	/**
	 * Nulls every handler except SpeechChangedEvent; because each On* helper checks for null,
	 * events fired before InitializeEventHandlers runs are dropped.
	 */
	private void FinalizeEventHandlers()
   	{
    	   IntervalDefinitionCompleteEvent = null;    
    	   StatusChangedEvent = null;    
    	   SimulationCompletedEvent = null;                 
    	   LoggingPathChangedEvent = null; 
    	   CheckpointChangedEvent = null; 
    	   GpsHeartbeatEvent = null;
    	               		            		
    	   RunStateEvent = null;   
    	   ElapsedDistanceEvent = null;       		        		
    	   ElapsedTimeEvent = null; 
    	   MinCourseFoundEvent = null;     		      		
    	   PositionChangedEvent = null;
    	   SpeedChangedEvent = null;   
    	   PaceChangedEvent = null;    
    	   AvgSpeedChangedEvent = null;
    	   AvgPaceChangedEvent = null;
    	   AltitudeChangedEvent = null;  
    	   AltitudeGainChangedEvent = null;   
    	            		
    	   StartRaceEvent = null;  
    	   FinishRaceEvent = null;                     
    	   StartCourseEvent = null;     
    	   FinishCourseEvent = null;    
    	            		
    	   DistToStartChangedEvent = null;  
    	   TimeToStartChangedEvent = null;  
    	   DistToFinishChangedEvent = null;         
    	   PercentCompleteChangedEvent = null;      
    	
    	   SyncCompletedEvent = null;
    	   
        GpsLocationProviderDisabled = null;
        GpsLocationProviderEnabled = null;

        ExceptionEvent = null;
    			  	 		
   	}

	/**
	 * Finishes either kind of session: for a learned course it stores the Finish waypoint and the
	 * course, then it stores the race, speaks the summary and raises the finish events; a second
	 * call after Finished or Aborted does nothing.
	 */
	public void FinishCourse() throws InvalidOperationException
		{
		if ((state != StateEnum.Finished) && (state != StateEnum.Aborted))
			{
			// Set directly, without setCurrentState, so further FinishCourse calls return at once;
			// RunStateEvent fires later through setCurrentState after the results are saved.
			state = StateEnum.Finished;
			// Publishes the final elapsed time before the results are saved.
			OnElapsedTimeEvent(getElapsedTime());
			// learnCourse is non-null only when a new course is being recorded; a plain race or
			// training run skips straight to saving the race.
			if (learnCourse != null) 
				{
				learnCourse.setElapsedDistance(elapsedDistance);
				learnCourse.setAltitudeGain(getAltitudeGain());
				learnCourse.setAltitudeLoss(altitudeGainedLostTracker.getGainLoss().getLoss());
				learnCourse.setLogin(Globals.getInstance(context).getSignIn());
				learnCourse.setTimestamp(DateTime.Now());
            learnCourse.setWaypointTimestamp(learnCourse.getTimestamp());
            setCurrentTime(DateTime.fromTicks(getCurrentTime().getTicks()+5));//finish waypoint is stamped 5 ticks later
				// The Finish waypoint is inserted before validation, so Validate sees the complete
				// waypoint list including the Start and Finish markers.
				DataLayer.getInstance(context).InsertWaypoint(learnCourse.getCourseId(), new Waypoint(getCurrentTimestampTicks(), getCurrentPosition(), getCurrentAltitude(), getCurrentDirection(), elapsedDistance, WaypointType.Finish));
				learnCourse.setWaypointsVerified(DataLayer.Validate(DataLayer.getInstance(context).RelevantWaypoints(learnCourse.getCourseId())));
				DataLayer.getInstance(context).InsertCourse(learnCourse);
				DataLayer.getInstance(context).RecordAction(ActionType.InsertCourse, learnCourse.getCourseId());
				}
			// For a learned course, learnRace was created in Start and targets itself, so both
			// records carry the same distance, altitude and times.
			learnRace.setElapsedDistance(elapsedDistance);
			learnRace.setAltitudeGain(getAltitudeGain());
			learnRace.setAltitudeLoss(altitudeGainedLostTracker.getGainLoss().getLoss());
			learnRace.setStartTime(startTime);
			// Absolute start ticks; when this race later serves as a target, getCheckpoint
			// subtracts them from matched timestamps to get the target's elapsed time at a point.
			learnRace.setStartPositionTicks(startTime.getTicks());
			learnRace.setFinishTime(finishTime);
			learnRace.setLogin(Globals.getInstance(context).getSignIn());

			learnRace.setTimestamp(DateTime.Now());
			if (learnRace.getFinishTime().getTicks() < learnRace.getStartTime().getTicks())//finish time must not precede start time
			    {
				learnRace.setFinishTime(learnRace.getStartTime());
			    }
			DataLayer.getInstance(context).InsertRace(learnRace);
			DataLayer.getInstance(context).RecordAction(ActionType.InsertRace, learnRace.getRaceId());
			// Speaks the summary before the finish events are raised and before GPS is stopped.
			SaySummary();
			RaiseFinishEvent();
			setCurrentState(StateEnum.Finished);
			// raceCompleted is set before StopGps, so StopGps does not wait for this finish.
			raceCompleted = true;
			StopGps();
			// Drops the audio files cached while waiting at the start.
			DataLayer.getInstance(context).ClearAudioCache();
			}
		}
   
	/**
	 * Turns the pending Split, which holds the distance and time at StartInterval, into the
	 * interval's own distance and time, speaks it with the checkpoint difference, and clears it.
	 * Example: started at 1.2 km and 5:00, finished at 2.0 km and 8:30, giving 800 m in 3:30,
	 * spoken in meters because 800 m is under 5000 ft.
	 */
	public void FinishInterval(Distance ed, TimeSpan et)
		{
		synchronized(intervalSync)
			{
			// A finish without a matching start only logs and clears the interval state, so a
			// later StartInterval begins cleanly.
			if (interval == null)
				{
				Logging.getLogErrors(context).LogCrash(new InvalidOperationException("Finish Interval Found Before Start Interval"));
				interval=null;
				intervalOffset=TimeSpan.FromSeconds(0);
				return;
				}
			interval = new Split(ed.Subtract(interval.getDistance()), et.Subtract(interval.getTimeSpan()));
			// Splits over 5000 ft (about 1524 m) are expressed in statute miles and shorter ones
			// in meters.
			if (interval.getDistance().IsGreaterThan(Distance.FromFeet(5000))) interval.setDistance(interval.getDistance().ToStatuteMiles());
			else interval.setDistance(interval.getDistance().ToMeters());
			// getCheckpoint already subtracts intervalOffset, so this is the time gained or lost
			// since the interval began; MinValue means no match and nothing is published.
			TimeSpan ts = getCheckpoint();
			if (ts!=TimeSpan.MinValue) OnCheckpointChangedEvent(ts); 
			TextToSpeech.getInstance(context).Say(interval.getTimeSpan(),interval.getDistance(),ts);
			// Clearing the interval makes setCurrentPosition go back to speaking ordinary
			// checkpoints.
			interval=null;
			intervalOffset=TimeSpan.FromSeconds(0);
			}
		}
	
	/**
	 * Writes a FinishInterval waypoint at the current point of the recorded course and plays the
	 * start beep.
	 */
	public void FinishIntervalDefinition()
		{
		DataLayer.getInstance(context).InsertWaypoint(learnCourse.getCourseId(), new Waypoint(getCurrentTimestampTicks(), getCurrentPosition(), getCurrentAltitude(), getCurrentDirection(), elapsedDistance, WaypointType.FinishInterval));
		TextToSpeech.getInstance(context).PlayAudioFile(R.raw.start_beep);
		}
	
	private void FireIntervalDefinitionCompleteEvent()
		{
		if (IntervalDefinitionCompleteEvent != null) IntervalDefinitionCompleteEvent.fireEvent(null);		
		}
	
	/**
	 * Asks the database to build the waypoint list for the race's course; returns null when there
	 * is no race or course.
	 */
	private List<Waypoint> GenerateWaypoints()
		{
		return((learnRace != null) && (learnRace.getCourse() != null) ? DataLayer.getInstance(context).GenerateWaypoints(learnRace.getCourse().getCourseId()) : null);
		}

	/**
	 * Created lazily as zero in feet or meters according to the course category, so early reads
	 * before any altitude gain still give a usable value.
	 */
	private Altitude getAltitudeGain()
		{
		if (altitudeGain == null)
			{
		   altitudeGain = new Altitude(new Distance(0, (Globals.getInstance(context).EnglishUnits(getCourseCategory()) ? DistanceUnit.Feet : DistanceUnit.Meters)));
			}
		return (altitudeGain);
		}
	
	private void setAltitudeGain(Altitude value)
		{
		altitudeGain = value;
		}
	
	private Pace getAvgPace()
		{
		return (new Pace(getAvgSpeed()));
		}
	
	/**
	 * getElapsedDistance already returns kilometers or statute miles, so the speed unit follows
	 * it; for example 5 km in 0.5 h gives 10 km/h. Zero elapsed hours returns 0 km/h to avoid
	 * dividing by zero.
	 */
	private Speed getAvgSpeed()
		{
		if (getElapsedTime().getTotalHours()==0) return(new Speed(0, SpeedUnit.KilometersPerHour));
		else		
			{
			return ((getElapsedDistance().getDistanceUnit() == DistanceUnit.Kilometers) ?
				new Speed(getElapsedDistance().getValue() /  getElapsedTime().getTotalHours(), SpeedUnit.KilometersPerHour):
		      new Speed(getElapsedDistance().ToStatuteMiles().getValue() / getElapsedTime().getTotalHours(), SpeedUnit.StatuteMilesPerHour));
			}
		}
	
	/**
	 * Finds where the target race passed our current position and returns our elapsed time minus
	 * the target's elapsed time there, so a positive value means we are behind; for example, at
	 * 10:00 elapsed against a target that reached the spot at 9:40 it returns 0:20. Returns
	 * TimeSpan.MinValue when not Racing or Finished, when there is no target with a finish time,
	 * or when no match is found.
	 */
	private TimeSpan getCheckpoint()
		{
		TimeSpan ts;	
		// Wall-clock start, used to add up how long the database searches take in elapsedFindTime.
		long startMillis = System.currentTimeMillis();
		if ((state != StateEnum.Racing) && (state != StateEnum.Finished)) return(TimeSpan.MinValue);
		else if ((getTargetRace() == null) || (getTargetRace().getFinishTime() == DateTime.MinValue)) return(TimeSpan.MinValue);
		else
			{
			TimeSpan elapsedTimesSinceLastUpdate = getElapsedTime().Subtract(lastElapsedTime);
			// The first window is centred on the projected target time, with a margin of a quarter
			// of the time since the last hit, rounded up. Example: 20 s since the last hit gives a
			// margin of 5 s and a window from last+15 s to last+25 s.
			double deltaET = Math.ceil(0.25 * elapsedTimesSinceLastUpdate.getTotalSeconds());

			DateTime startWindow = lastTimeStampFound.addSeconds(-deltaET).addSeconds(elapsedTimesSinceLastUpdate.getTotalSeconds());
			DateTime stopWindow = lastTimeStampFound.addSeconds(deltaET).addSeconds(elapsedTimesSinceLastUpdate.getTotalSeconds());

			CheckpointResult finalTime = DataLayer.getInstance(context).Find(getTargetRace(), currentPosition.getLatitude(), currentPosition.getLongitude(),
				startWindow, stopWindow, stopWindow, Distance.Empty);
			if (finalTime.getCheckPoint() == DateTime.MinValue)
				{
				//retry with a wider window
				startWindow = lastTimeStampFound.subtract(TimeSpan.FromSeconds(5));
				deltaET = Math.ceil(elapsedTimesSinceLastUpdate.getTotalSeconds());	
				stopWindow = lastTimeStampFound.addSeconds(deltaET).addSeconds(elapsedTimesSinceLastUpdate.getTotalSeconds());
				Distance distToQuit = elapsedDistance.Subtract(lastCheckpointDistance).Add(Distance.FromMeters(150));
				finalTime = DataLayer.getInstance(context).Find(getTargetRace(), currentPosition.getLatitude(), currentPosition.getLongitude(),
					startWindow, stopWindow, DateTime.fromTicks(getTargetRace().getFinishPositionTicks()), distToQuit);
				if (finalTime.getCheckPoint() == DateTime.MinValue)
					{
					//if Find failed, finalTime will equal DateTime.MinValue
					TimeSpan ts2 = TimeSpan.FromMilliseconds(System.currentTimeMillis() - startMillis);
					// The failed search time is still added to the running search total before it
					// is logged.
					elapsedFindTime = elapsedFindTime.Add(ts2);									
					Logging.getLogErrors(context).LogWarning("Find failed after " + ts2.toString() + 
						"\r\nLatitude: " + currentPosition.getLatitude() +
						"\r\nLongitude: " + currentPosition.getLongitude() +
						"\r\nLast Time: " + lastTimeStampFound.toString() +
						"\r\nStart Window: " + startWindow.toString() +
						"\r\nStop Window: " + stopWindow.toString() +					                                   
						"\r\nTotal Find Time: " + elapsedFindTime.toString() +						
						"\r\n");  
					// Misses leave lastTimeStampFound and the other anchors unchanged, so the next
					// search projects again from the last real hit.
					checkPointMisses += 1;

					// In debug mode a miss is also spoken and written to a KML file with the
					// search window that failed.
					if (Globals.getInstance(context).getDebug())
						{
						TextToSpeech.getInstance(context).Say("Checkpoint missed");
						KmlWriter.writeMissedCheckpoint(context, getTargetRace(), currentPosition, elapsedDistance, finalTime.getStartWindow(), stopWindow,
							DateTime.fromTicks(getTargetRace().getFinishPositionTicks()),
							distToQuit);
						}
					Logging.getLogErrors(context).LogWarning("Checkpoint Hits:" + checkPointHits + " Misses:" + checkPointMisses);					
					return(TimeSpan.MinValue);
					}
				}
			elapsedFindTime = elapsedFindTime.Add(TimeSpan.FromMilliseconds(System.currentTimeMillis() - startMillis));
			// Target race elapsed time at the matched point: absolute matched ticks minus the
			// target's absolute start ticks.
			TimeSpan d = TimeSpan.FromTicks(finalTime.getCheckPoint().getTicks() - getTargetRace().getStartPositionTicks()); 			
			// With a goal time, the target's time at this point is scaled by goal/target total.
			// Example: target total 50:00, goal 45:00, target at this point 10:00 gives 9:00.
			if (getLearnRace().getGoalTime() != TimeSpan.MinValue)
				{
				//scale the target race time to the goal time
				d = new TimeSpan((long)(d.Ticks * ((double)getLearnRace().getGoalTime().Ticks / getTargetRace().getElapsedTime().Ticks)));
				}
			TimeSpan checkpoint = getElapsedTime().Subtract(d);
			// The anchors move only on a hit, so the next search window is projected from this
			// match.
			lastTimeStampFound = finalTime.getCheckPoint();
			lastElapsedTime = getElapsedTime();
			lastCheckpointDistance = elapsedDistance;
			prevCheckpoint = checkpoint;			
			checkPointHits += 1;
			Logging.getLogErrors(context).LogInfo("Hit:" + checkPointHits + " Miss:" + checkPointMisses);
			Logging.getLogErrors(context).LogInfo("Checkpoint:" + checkpoint.Subtract(intervalOffset));
			// Zero unless an interval is running, in which case the result is relative to the
			// difference when the interval started.
			ts = checkpoint.Subtract(intervalOffset);			
			}
		return(ts);
		}
   
   public int getCheckPointHits()
      { return (checkPointHits); }

   public int getCheckPointMisses()
      { return (checkPointMisses); }

	/**
	 * Uses the learned course if there is one, otherwise the race's course; returns null when
	 * neither exists, and callers pass that straight to the unit and speed settings.
	 */
	public CourseCategory getCourseCategory()
		{
		return(learnCourse != null ? learnCourse.getCourseCategory(context) : (learnRace != null ? learnRace.getCourse().getCourseCategory(context) : null));
		}
	
	public Altitude getCurrentAltitude()
		{
		return(prevAltitude);
		}

	/**
	 * Returns Azimuth.Empty when directionSet is false; Reset and every bearing update set it to
	 * true.
	 */
	private Azimuth getCurrentDirection()
		{
		return(directionSet ? direction : Azimuth.Empty);
		}

	/**
	 * Returns null, and logs a warning, when no fix has been applied yet; waypoints built at that
	 * moment carry a null position.
	 */
	private Position getCurrentPosition()
		{
		if (!currentPosition.IsEmpty) return(currentPosition);
		Logging.getLogErrors(context).LogWarning("CurrentPosition returned empty position");
		return(null);
		}

	/**
	 * Chooses the speech profile name: the course category name when recording, "Race " plus the
	 * name when racing against a target, the plain name in training, otherwise null.
	 */
	public String getCurrentSpeechProfile()
		{
		if (learnCourse != null)
			{
			return (learnCourse.getCourseCategory(context).getName());
			}
		if (learnRace != null && getTargetRace() != null)
			{
			return ("Race " + learnRace.getCourse().getCourseCategory(context).getName());
			}
		if (learnRace != null)
			{
			return (learnRace.getCourse().getCourseCategory(context).getName());
			}

		return null;
		}

	private Speed getCurrentSpeed()
		{
		return(speed);
		}

	public StateEnum getCurrentState()
		{
		return(state);
		}
	
	/**
	 * Ticks since startTime, so the Start waypoint written by Start has zero; it depends on
	 * startTime having been set first.
	 */
	private long getCurrentTimestampTicks()
		{
		return (currentTime.getTicks()-startTime.getTicks());
		}

	private DateTime getCurrentTime()
		{
		return(currentTime);        
		}

	public Distance getDetourDistance()
		{
		return(detourDistance);
		}

	/**
	 * Remaining distance is the target race's total distance minus our elapsedDistance: statute
	 * miles with English units, otherwise meters below 1000 m (600 m stays meters) and kilometers
	 * above. Returns Distance.Empty when there is no race, no position or no finish position.
	 */
	private Distance getDistanceToFinish()
		{
		Distance distance;
		if (getLearnRace() != null && !currentPosition.IsEmpty && !getLearnRace().getCourse().getFinishPosition(DataLayer.getInstance(context)).IsEmpty)
			{
			Distance dtf = getLearnRace().getElapsedDistance().Subtract(elapsedDistance);
			if (Globals.getInstance(context).EnglishUnits(getCourseCategory())) distance =  dtf.ToStatuteMiles();
			else if (dtf.ToMeters().getValue()<1000) distance =  dtf.ToMeters();
			else distance =  (dtf.ToKilometers());
			}
		else distance =  (Distance.Empty);
		return distance;
		}
	
	/**
	 * Straight-line distance to the course start, only while racing against a target without
	 * recording a course, so during training, which has no target, it returns 0 km. The unit
	 * follows the StartEvery setting: metric gives meters under 1000 m, otherwise kilometers;
	 * imperial gives meters under 550 m (400 m stays meters), otherwise statute miles.
	 */
	private Distance getDistanceToStart()
   	{
   	Distance distance;
   	if ((this.getLearnCourse() == null) && (this.getTargetRace() != null) && !currentPosition.IsEmpty && !getLearnRace().getCourse().getStartPosition(DataLayer.getInstance(context)).IsEmpty)
   		{
   		Distance d = currentPosition.DistanceTo(getLearnRace().getCourse().getStartPosition(DataLayer.getInstance(context)),true);
   		if (Globals.getInstance(context).EnglishUnits(getCourseCategory())) d = d.ToUnitType(
   			Globals.getInstance(context).getSettings().GetDistance("StartEvery", Distance.FromStatuteMiles(1)).getDistanceUnit());
   	   else d = d.ToUnitType(
   	   			Globals.getInstance(context).getSettings().GetDistance("StartEvery", Distance.FromMeters(100)).getDistanceUnit());
   		distance = ( d.IsMetric() ? (d.ToMeters().getValue()<1000 ? d.ToMeters() : d.ToKilometers()) : (d.ToMeters().getValue()<550 ? d.ToMeters() : d.ToStatuteMiles()));
   		}
   	else
   		{ 
   		distance = new Distance(0.0, DistanceUnit.Kilometers);
   		}
   	return distance;
   	}

	/**
	 * Converts the internal distance for speech and display: statute miles with English units,
	 * kilometers otherwise.
	 */
	private Distance getElapsedDistance()
		{
		return (Globals.getInstance(context).EnglishUnits(getCourseCategory()) ? elapsedDistance.ToStatuteMiles() : elapsedDistance.ToKilometers());
		}

	/**
	 * Zero until both startTime and finishTime are set; during a run finishTime follows the latest
	 * time update, so this is the running clock.
	 */
	private TimeSpan getElapsedTime()
		{
		return(((finishTime != DateTime.MinValue) && (startTime != DateTime.MinValue)) ? finishTime.subtract(startTime) : new TimeSpan(0,0,0));
		}

	private List<Waypoint> generatedWaypoints;
	
	/**
	 * Built once per Reset under its own lock; a null result, when there is no race or course, is
	 * retried on the next call.
	 */
	public List<Waypoint> getGeneratedWaypoints()
		{
		synchronized(generatedWaypointsSync)
			{
			if (generatedWaypoints == null) generatedWaypoints = GenerateWaypoints();
			return(generatedWaypoints);
			}
		}
	
	/**
	 * Read under the object lock because timer threads and GPS callbacks share this field.
	 */
	public Course getLearnCourse()
		{
		synchronized(this)
			{
			return(learnCourse);
			}
		}

	public Race getLearnRace()
		{
		return(learnRace);
		}

	/**
	 * Converts the 50 m minimum into elapsedDistance's unit so IsGreaterThan compares like with
	 * like.
	 */
	private Distance getMinCourseDistance()
		{
		return(MinCourseDistance.ToUnitType(elapsedDistance.getDistanceUnit()));
		}   

	/**
	 * Set at the end of FinishCourse just before StopGps; StopGps waits while the state is
	 * Finished and this is still false.
	 */
	private boolean raceCompleted;
	
	public boolean getRaceCompleted()
		{
		return raceCompleted;
		}
	
	/**
	 * In Learning, Start makes learnRace its own target; StartTrain sets no target, so this
	 * returns null during training.
	 */
	public Race getTargetRace()
		{
		return(learnRace == null ? null : learnRace.getTargetRace());
		}

	/// <summary>
	/// Returns zero if the time to start cannot be computed
	/// </summary>
	private TimeSpan getTimeToStart()
		{
		return(!currentPosition.IsEmpty && (getLearnRace() != null) && !getLearnRace().getCourse().getStartPosition(DataLayer.getInstance(context)).IsEmpty && 
			(getCurrentSpeed().getValue() != 0) ? currentPosition.TimeTo(getLearnRace().getCourse().getStartPosition(DataLayer.getInstance(context)), getCurrentSpeed()) : TimeSpan.FromSeconds(0));
		}

	/**
	 * Every reading becomes prevAltitude; while waiting at a standing start, readings are also
	 * buffered for replay once the race starts, and during a run they update the altitude gain and
	 * may trigger a spoken report.
	 */
	@Override
	public void gpsAltitudeReceived(DateTime timestamp, Altitude d)
		{
		prevAltitude = d;
		// Buffering only happens while standingStart is set in WaitingForStart; after the start
		// these entries are replayed through this same method.
		if (standingStart && enableStandingStart && (state == StateEnum.WaitingForStart))
			{
			standingStartAltitudes.add(new DistanceTime(d, timestamp));
			}
		if ((state == StateEnum.Racing) || (state == StateEnum.Learning))
			{
			OnAltitudeChangedEvent(d);
			// The tracker returns the total gain so far, which replaces altitudeGain and is then
			// converted to feet or meters for display.
			altitudeGain = altitudeGainedLostTracker.Update(d).getGain();
			if (Globals.getInstance(context).EnglishUnits(getCourseCategory()))
				{
				getAltitudeGain().setDistance(getAltitudeGain().getDistance().ToFeet());
				}
			else
				{
				getAltitudeGain().setDistance(getAltitudeGain().getDistance().ToMeters());
				}
			
			OnAltitudeGainChangedEvent(getAltitudeGain());
			// Speaks when the tracker's distance or time period comes due; the mute setting and
			// the distance to the next waypoint let it stay quiet near the finish.
			if (altitudeGainTracker.Update(this.getCurrentState(), elapsedDistance, currentTime, 
				waypointTracker.DistanceToNextWaypoint(currentPosition), Globals.getInstance(context).getMuteWithinFinishDistance()))
			   {
			   TextToSpeech.getInstance(context).Say(R.string.Altitude);
			   TextToSpeech.getInstance(context).Say(R.string.Gained);
			   TextToSpeech.getInstance(context).Say(getAltitudeGain());
			   }
			}
		}
	
	/**
	 * Stores the bearing; while recording a course, TurnDetector may produce a turn waypoint,
	 * which is stored (and spoken in debug mode).
	 */
	@Override
	public void gpsBearingReceived(Azimuth azimuth)
		{
		setCurrentDirection(azimuth);
		if ((state == StateEnum.Learning) && (learnCourse != null)) 
			{
			Waypoint wp = turnDetector.Update(new Waypoint(getCurrentTimestampTicks(),getCurrentPosition(), getCurrentAltitude(), azimuth, elapsedDistance, WaypointType.Continue),getCurrentSpeed());
			if (wp != null) 
				{ 
				if (Globals.getInstance(context).getDebug()) TextToSpeech.getInstance(context).Say(wp);
				DataLayer.getInstance(context).InsertWaypoint(learnCourse.getCourseId(), wp);
				}   				
			}	   	   
		}
   
	/**
	 * Stores a user-marked waypoint 5 ticks after the current time, only while recording a course;
	 * otherwise nothing is stored and null is returned.
	 */
	public Waypoint insertWaypoint(WaypointType wt, String description)
   	{
   	Waypoint wp = new Waypoint(getCurrentTimestampTicks()+5,getCurrentPosition(), getCurrentAltitude(), getCurrentDirection(), getElapsedDistance(), wt, description);
		if ((state == StateEnum.Learning) && (learnCourse != null))
			{
			DataLayer.getInstance(context).InsertWaypoint(learnCourse.getCourseId(), wp);
			}
   	else wp = null;
		return wp;		
   	}

	/**
	 * Both provider callbacks show a status message and then pass the provider name to their own
	 * event.
	 */
	@Override
	public void gpsLocationProviderEnabled(String provider)
		{
		OnStatusChangedEvent(this.context.getString(R.string.LocationProviderEnabled));
		OnGpsLocationProviderEnabled(provider);
		}
	
	@Override
	public void gpsLocationProviderDisabled(String provider)
		{
		OnStatusChangedEvent(this.context.getString(R.string.LocationProviderDisabled));
		OnGpsLocationProviderDisabled(provider);
		}	

	/**
	 * The device-not-responding, disconnected and timeout handlers speak the same warning and log
	 * it; the fix handlers only update the status text.
	 */
	void gpsDeviceNotResponding(Object sender, DeviceEventArgs e)
		{
		OnStatusChangedEvent("Gps Device Not Responding");
		TextToSpeech.getInstance(context).Say(R.string.GpsDeviceNotResponding); 
		Logging.getLogErrors(context).LogWarning("DeviceFailure " + e.Device.toString());
		}
	
	public void gpsDisconnected(Object sender, EventArgs e)
		{
		OnStatusChangedEvent("Gps Device Not Responding");
		TextToSpeech.getInstance(context).Say(R.string.GpsDeviceNotResponding); 
		Logging.getLogErrors(context).LogWarning("GPS Disconnected " + e.toString());
		}
	
	void gpsFixLost(Object sender, EventArgs e)
		{
		OnStatusChangedEvent("Fix Lost");
		}

	void gpsFixObtained(Object sender, EventArgs e)
		{
		OnStatusChangedEvent("Fix Obtained");
		}
	
	/**
	 * A fix at rest still refreshes prevPositionTime, so the heartbeat does not announce missing
	 * data while the user stands still.
	 */
	@Override
	public void gpsPositionReceivedAtRest(DateTime positionTimeStamp, Position position)
		{
		prevPositionTime = SystemClock.elapsedRealtime();
		OnHeartbeatEvent(true);	
		}
	
	/**
	 * Filters each fix before it reaches setCurrentPosition: it drops MinValue timestamps, empty
	 * positions and fixes after an abort, rejects clock drift, time going backwards and
	 * implausible speed, and uses the first good fix only as a reference.
	 */
	@Override
	public void gpsPositionReceived(DateTime positionTimeStamp, Position position)
  		{
		if (positionTimeStamp == DateTime.MinValue)
			{
			Logging.getLogErrors(context).LogWarning("gpsPositionReceived DateTime.MinValue");
			return;
			}
		if (position.IsEmpty) 
			{
			Logging.getLogErrors(context).LogWarning("Empty GPS Position received");
			return;
			}
		// After an abort all further fixes are ignored.
		if (state==StateEnum.Aborted) return;
		// Once Finished, the plausibility checks are skipped and the fix goes straight to
		// StartCourseIfNeeded and the setters.
		if (state != StateEnum.Finished)
			{
			// First fix after a Reset or a rejection: it is compared with the device clock and, if
			// accepted, only stored as the reference; it is never forwarded.
			if ((prevTime == DateTime.MinValue) || (prevPosition == null))
				{
				TimeSpan delta = positionTimeStamp.subtract(DateTime.Now());
				//reject positions whose GPS time is far from the device clock
				if ((Math.abs(delta.getTotalHours()) > (getGps().getRestTime().getTotalHours() + 1)) && !Globals.getInstance(context).isSimulating())
					{
					badGpsTimeCounter++;
					// Only the 80th rejection, exactly, shows the fatal error dialog, so it
					// appears once per Reset.
					if (badGpsTimeCounter == 80)
						{
						AlertDialog.showFatalError(context, R.string.gps_time_not_in_sync);
						}
					return;
					}
				prevTime = positionTimeStamp;
				prevPosition = position;
				return;
				}
			if (currentPosition != Position.Empty && currentTime != DateTime.MinValue)
				{
				TimeSpan ts = positionTimeStamp.subtract(prevTime);
				// A fix older than the reference is dropped, but it becomes the new reference for
				// the next comparison.
				if (positionTimeStamp.getTicks() < prevTime.getTicks())
					{
					Logging.getLogErrors(context).LogWarning("Time went backwards" +
					 "\r\n Prev:" + prevTime.toSoapDateTimeString() +
					 "\r\nCurr:" + positionTimeStamp.toSoapDateTimeString());
					if ((state == StateEnum.WaitingForData) || (state == StateEnum.WaitingForGps) || (state == StateEnum.WaitingForStart))
						{
						prevTime = positionTimeStamp;
						}
					else prevTime = positionTimeStamp;
					prevPosition = position;
					return;
					}
				// Speed between consecutive fixes above 100 mph is rejected. Example: 0.05 mi in 1
				// s is 180 mph. Clearing the reference then sends the next fix through the
				// first-fix checks again.
				if (ts.getTotalHours() > 0.0)
					{
					double tsTotalHours = ts.getTotalHours();
					double distanceBetweenInMiles = position.DistanceTo(prevPosition, true).ToStatuteMiles().getValue();				
					double mph = distanceBetweenInMiles/tsTotalHours;
					if (mph > 100)
						{
						Logging.getLogErrors(context).LogWarning("Impractical Position Found - Speed=" + mph + 
							"\r\nPrev Position: " + prevPosition.toString() +
							"\r\nPrev Time: " + prevTime.toSoapDateTimeString() +
							"\r\nCurr Position: " + position.toString() +
							"\r\nCurr Time: " + positionTimeStamp.toSoapDateTimeString() +
							"\r\nDist Between(ft): " + position.DistanceTo(prevPosition).ToFeet().getValue() +
							"\r\nTime Between: " + ts.toString());
						prevPosition = null;
						prevTime = DateTime.MinValue;
						return;
						}				
					}			
				prevTime = positionTimeStamp;
				prevPosition = position;
				}
			}
		// Runs before the new fix is applied, so a pending course start uses the time and position
		// from the previous update.
		StartCourseIfNeeded();
	   // Any exception from the whole position pipeline is shown as status and logged instead of
	   // reaching the location director.
	   try
	   	{
	   	setCurrentTime(positionTimeStamp);		
			setCurrentPosition(position);
	   	}
	   catch (Exception ex)
			{		
			OnStatusChangedEvent(ex.getMessage());
			Logging.getLogErrors(context).LogCrash(ex);	
			if (!crashDetected)
				{
				crashDetected = true;
				TextToSpeech.getInstance(context).Say(R.string.ProgramCrashed);
				}
			}
  		}

	@Override
	public void gpsSatelliteFixLost(Satellite s)
		{
		OnStatusChangedEvent("Satellite Fix Lost");
		}
	
	@Override
	public void gpsSatelliteFixObtained(Satellite s)
		{
		OnStatusChangedEvent("Satellite Fix Obtained");
		}
	
	/**
	 * Converts the speed to mph or km/h for the course category, then publishes and speaks either
	 * speed or pace as the category's Speed setting chooses.
	 */
	@Override
	public void gpsSpeedReceived(Speed speed)
		{
		// Get speed in miles per hour or kilometers per hour
		// depending on the units of the course category.
		if (Globals.getInstance(context).EnglishUnits(getCourseCategory()))
			setCurrentSpeed(speed.ToStatuteMilesPerHour());
		else
			setCurrentSpeed(speed.ToKilometersPerHour());

		if (Globals.getInstance(context).Speed(getCourseCategory()))
			{
			OnSpeedChangedEvent();
			OnAvgSpeedChangedEvent();
			if (paceTracker.Update(this.getCurrentState(), elapsedDistance, currentTime, 
				waypointTracker.DistanceToNextWaypoint(currentPosition), Globals.getInstance(context).getMuteWithinFinishDistance()))
				{
				TextToSpeech.getInstance(context).Say(com.brivoNia.gpsTrainer.R.string.Speed);
				TextToSpeech.getInstance(context).Say(this.getCurrentSpeed());
				}
			if (avgPaceTracker.Update(this.getCurrentState(), elapsedDistance, currentTime, 
				waypointTracker.DistanceToNextWaypoint(currentPosition), Globals.getInstance(context).getMuteWithinFinishDistance()))
				{
				TextToSpeech.getInstance(context).Say(com.brivoNia.gpsTrainer.R.string.AvgSpeed);
				TextToSpeech.getInstance(context).Say(this.getAvgSpeed());
				}
			}
		else
			{
			// In pace mode, the current pace comes from the pace tracker's average speed over its
			// window, not from the instantaneous speed just received.
			OnPaceChangedEvent();
			OnAvgPaceChangedEvent();
			if (paceTracker.Update(this.getCurrentState(), elapsedDistance, getCurrentTime(), 
				waypointTracker.DistanceToNextWaypoint(currentPosition), Globals.getInstance(context).getMuteWithinFinishDistance()))
				{
				// An empty tracker average means no pace has been measured yet, so nothing is
				// spoken.
				if (!paceTracker.getAvgSpeed().IsEmpty())
					{
					TextToSpeech.getInstance(context).Say(com.brivoNia.gpsTrainer.R.string.Pace);
					TextToSpeech.getInstance(context).Say(new Pace(paceTracker.getAvgSpeed()));
					}
				}
			if (avgPaceTracker.Update(this.getCurrentState(), this.getElapsedDistance(), this.getCurrentTime(), 
				waypointTracker.DistanceToNextWaypoint(currentPosition), Globals.getInstance(context).getMuteWithinFinishDistance()) && !this.getAvgPace().AtRest())
				{
				TextToSpeech.getInstance(context).Say(com.brivoNia.gpsTrainer.R.string.AvgPace);
				TextToSpeech.getInstance(context).Say(this.getAvgPace());
				}		   	
			}
		}

	void gpsTimeoutOccurred(Object sender, ExceptionEventArgs e)
		{
		TextToSpeech.getInstance(context).Say(R.string.GpsDeviceNotResponding); 
		Logging.getLogErrors(context).LogWarning("GPS Timeout Occurred.");
		}

	/**
	 * Each GPS time update sets the current time, moves WaitingForGps to WaitingForData, may speak
	 * the elapsed time, and sends a heartbeat with atRest false.
	 */
	@Override
	public void gpsUtcDateTimeChanged(DateTime dateTime)
		{
		if (dateTime == DateTime.MinValue)
		   {
		   Logging.getLogErrors(context).LogWarning("gpsUtcDateTimeChanged DateTime.MinValue");
		   return;
		   }

		setCurrentTime(dateTime);
		
		if (state == StateEnum.WaitingForGps) setCurrentState(StateEnum.WaitingForData);
		
	   if (timeTracker.Update(this.getCurrentState(), elapsedDistance, dateTime, 
	   	waypointTracker.DistanceToNextWaypoint(currentPosition), Globals.getInstance(context).getMuteWithinFinishDistance()))
	      {
			TextToSpeech.getInstance(context).Say(R.string.Time);
			// High resolution is switched off only while the elapsed time is spoken and then
			// restored.
			boolean saveHighResolution = Globals.getInstance(context).getHighResolution();
			Globals.getInstance(context).setHighResolution(false).apply();
			TextToSpeech.getInstance(context).Say(getElapsedTime());
			Globals.getInstance(context).setHighResolution(saveHighResolution).apply();
			}
		OnHeartbeatEvent(false);
		}
	
	public void InhibitDeviceSuspend()
   	{
   	return;
   	}
	
	/**
	 * Clears first and then creates a new handler for each event, so old subscribers are dropped;
	 * SpeechChangedEvent is kept if it already exists.
	 */
	private void InitializeEventHandlers()
   	{
   	FinalizeEventHandlers();		
		IntervalDefinitionCompleteEvent = new EventHandler<Object>();    
		StatusChangedEvent = new EventHandler<String>();    
		ExceptionEvent = new EventHandler<Exception>();    
		SimulationCompletedEvent = new EventHandler<Object>();                 
		LoggingPathChangedEvent = new EventHandler<String>(); 
		if (SpeechChangedEvent==null) SpeechChangedEvent = new EventHandler<String>();  
		CheckpointChangedEvent = new EventHandler<TimeSpan>(); 
		GpsHeartbeatEvent = new EventHandler<Boolean>();
	               		            		
		RunStateEvent = new EventHandler<StateEnum>();   
		ElapsedDistanceEvent = new EventHandler<Distance>();       		        		
		ElapsedTimeEvent = new EventHandler<TimeSpan>(); 
		MinCourseFoundEvent = new EventHandler<Object>();     		      		
		PositionChangedEvent = new EventHandler<Position>();
		SpeedChangedEvent = new EventHandler<Speed>();   
		PaceChangedEvent = new EventHandler<Pace>();    
		AvgSpeedChangedEvent = new EventHandler<Speed>();
		AvgPaceChangedEvent = new EventHandler<Pace>();
		AltitudeChangedEvent = new EventHandler<Altitude>();  
		AltitudeGainChangedEvent = new EventHandler<Altitude>();   
	
	StartRaceEvent = new EventHandler<Race>();  
	FinishRaceEvent = new EventHandler<Race>();                     
	StartCourseEvent = new EventHandler<Course>();     
	FinishCourseEvent = new EventHandler<Course>();    
	
	DistToStartChangedEvent = new EventHandler<Distance>();  
	TimeToStartChangedEvent = new EventHandler<TimeSpan>();  
	DistToFinishChangedEvent = new EventHandler<Distance>();         
	PercentCompleteChangedEvent = new EventHandler<Integer>();      

    SyncCompletedEvent = new EventHandler<Object>();
    
    GpsLocationProviderDisabled = new EventHandler<String>();
    GpsLocationProviderEnabled = new EventHandler<String>();
   	}
	
	/**
	 * Stores a track point only when its timestamp differs from the last stored one and it lies
	 * more than TIME_DIFF_DIST_THRESHOLD away (the first point is always stored). Example: a 1 m
	 * move is skipped and a 2 m move is stored.
	 */
	private void InsertPosition(Position p, DateTime dt, Race r)
		{
      if (prevInsertedTime.getTicks() != dt.getTicks())
      	{
	      if ( (prevInsertedPositon == null) || (prevInsertedPositon.DistanceTo(p).ToMeters().getValue() > TIME_DIFF_DIST_THRESHOLD.ToMeters().getValue()))
		      {
		      DataLayer.getInstance(context).InsertPosition(p, dt, r);
		      prevInsertedPositon = p;
		      prevInsertedTime = dt;		      
		      }
      	}
		}
	
	private void OnAltitudeChangedEvent(Altitude d)
		{
		if (AltitudeChangedEvent != null) AltitudeChangedEvent.fireEvent(d);				
		}
	
	private void OnAltitudeGainChangedEvent(Altitude d)
		{
		if (AltitudeGainChangedEvent != null) AltitudeGainChangedEvent.fireEvent(d);
		}

	/**
	 * Computes the pace only when someone listens, and publishes it only when moving and past the
	 * 50 m minimum, so the first meters give no misleading average.
	 */
	private void OnAvgPaceChangedEvent()
		{
		if ((AvgPaceChangedEvent != null) && AvgPaceChangedEvent.hasHandlers())
			{
			Pace p = getAvgPace();
			if (!p.AtRest() && (elapsedDistance.IsGreaterThan(getMinCourseDistance())))
				{ 
				AvgPaceChangedEvent.fireEvent(p); 
				}
			}
		}

	private void OnAvgSpeedChangedEvent()
		{
		if (AvgSpeedChangedEvent != null && AvgSpeedChangedEvent.hasHandlers())
			{
			if (elapsedDistance.IsGreaterThan(getMinCourseDistance())) 
				{
				AvgSpeedChangedEvent.fireEvent(getAvgSpeed());				
				}
			}
		}
	
	private void OnCheckpointChangedEvent(TimeSpan ts)
		{
		if (CheckpointChangedEvent != null)
			{
			CheckpointChangedEvent.fireEvent(ts);
			}
		}

	private void OnDistToFinishChangedEvent(Distance d)
		{
		if (DistToFinishChangedEvent != null) DistToFinishChangedEvent.fireEvent(d);
		}

	private void OnDistToStartChangedEvent(Distance d)
		{
		if (DistToStartChangedEvent != null) DistToStartChangedEvent.fireEvent(d);
		}

	private void OnElapsedDistanceEvent()
		{
		if (ElapsedDistanceEvent != null) ElapsedDistanceEvent.fireEvent(getElapsedDistance());
		}

	/**
	 * Nothing is published until the elapsed time is positive, that is, until start and finish
	 * times are both set.
	 */
	private void OnElapsedTimeEvent(TimeSpan ts)
		{
		if (ElapsedTimeEvent != null && getElapsedTime().Ticks>0) ElapsedTimeEvent.fireEvent(ts);
		}
	
	public void OnExceptionEvent(Exception e)
		{
		if (ExceptionEvent != null) ExceptionEvent.fireEvent(e);
		}

	private void OnFinishCourseEvent(Course c)
		{
		if (FinishCourseEvent != null) FinishCourseEvent.fireEvent(c);
		}
	
	private void OnFinishRaceEvent(Race r)
		{
		if (FinishRaceEvent != null) FinishRaceEvent.fireEvent(r);
		}

	/**
	 * Course listeners are told first, then race listeners; a plain race raises only the race
	 * event.
	 */
	private void RaiseFinishEvent()
		{
		if (learnCourse != null) OnFinishCourseEvent(learnCourse);
		OnFinishRaceEvent(learnRace);
		}
	
	private void OnHeartbeatEvent(boolean atRest)
		{
		if (GpsHeartbeatEvent != null) GpsHeartbeatEvent.fireEvent(atRest);
		}
	
	private void OnLoggingPathChangedEvent(String s)
		{
		if (LoggingPathChangedEvent != null) LoggingPathChangedEvent.fireEvent(s);
		}
	
	private void OnMinCourseFoundEvent()
		{
		if (MinCourseFoundEvent!=null) MinCourseFoundEvent.fireEvent(null);		
		}
	
	/**
	 * Publishes the pace tracker's windowed pace, and only when not at rest.
	 */
	private void OnPaceChangedEvent()
		{
		if ((PaceChangedEvent != null) && PaceChangedEvent.hasHandlers()) 
			{
			Pace p=new Pace(paceTracker.getAvgSpeed());
			if (!p.AtRest()) PaceChangedEvent.fireEvent(p);
			}				
		}

	private void OnPercentCompleteChangedEvent(int percentComplete)
		{
		if (PercentCompleteChangedEvent != null) 
			{
			PercentCompleteChangedEvent.fireEvent(percentComplete);
			}
		}
	
	private void OnPositionChanged(Position p)
		{
		if (PositionChangedEvent != null) PositionChangedEvent.fireEvent(p);
		}
	
	private void OnRunStateEvent(StateEnum rs)
		{
		if (RunStateEvent != null) RunStateEvent.fireEvent(rs);
		}
	
	private void OnSimulationCompletedEvent()
		{
		if (SimulationCompletedEvent != null) SimulationCompletedEvent.fireEvent(null);
		}
	
	public void OnSpeechChangedEvent(String s)
		{
		if (SpeechChangedEvent != null) SpeechChangedEvent.fireEvent(s);
		}
	
	private void OnSpeedChangedEvent()
		{
		if (SpeedChangedEvent != null) SpeedChangedEvent.fireEvent(getCurrentSpeed());				
		}

	private void OnStartCourseEvent(Course c)
		{
		if (StartCourseEvent != null) StartCourseEvent.fireEvent(c);
		}
	
	private void OnStartRaceEvent(Race c)
		{
		if (StartRaceEvent != null) StartRaceEvent.fireEvent(c);
		}
	
	private void OnStatusChangedEvent(String s)
		{
		if (StatusChangedEvent != null) StatusChangedEvent.fireEvent(s);
		}
	
	private void OnSyncCompletedEvent(Object ar)
		{
		if (SyncCompletedEvent != null) SyncCompletedEvent.fireEvent(ar);
		}
   
	private void OnGpsLocationProviderDisabled(String s)
		{
		if (GpsLocationProviderDisabled != null) GpsLocationProviderDisabled.fireEvent(s);
		}
	
	private void OnGpsLocationProviderEnabled(String s)
		{
		if (GpsLocationProviderEnabled != null) GpsLocationProviderEnabled.fireEvent(s);
		}
	
	/**
	 * A zero or negative time to start, including the zero getTimeToStart returns when it cannot
	 * compute one, is not published.
	 */
	private void OnTimeToStartChangedEvent(TimeSpan ts)
		{
		if (TimeToStartChangedEvent != null && ts.Ticks > 0) TimeToStartChangedEvent.fireEvent(ts);
		}
	
	/**
	 * Compares two waypoints of the same type by distance: a growing distance means moving away,
	 * so true is returned; otherwise the smaller distance is written into last (Distance.Maximum
	 * when it reaches zero) and false is returned. Example: last 30 m and current 20 m sets last
	 * to 20 m; a current 40 m then returns true.
	 */
	private boolean Pruned(Waypoint last, Waypoint curr)
		{
		if (curr.getWaypointType() == last.getWaypointType()) 
			{
			if (curr.getDistanceToWaypoint().IsGreaterThan(last.getDistanceToWaypoint())) return(true);
			else if (curr.getDistanceToWaypoint().ToMeters().getValue() == 0)
				{
				last.setDistanceToWaypoint(Distance.Maximum);
				}
			else last.setDistanceToWaypoint(curr.getDistanceToWaypoint());
			}
		return(false);
		}

/**
 * Trims the standing-start buffer so the race begins td back along the track from the newest
 * position, the start crossing. Walking from newest to oldest it adds up segment lengths; once the
 * total reaches td it cuts the segment at the exact point, drops all older positions and inserts
 * the cut point first. Example: td 50 m with segments of 20, 20 and 20 m places the point 10 m
 * into the third segment, with a time halfway through it.
 */
private void PruneStandingStartPositions(Distance td)
   	{
   	int numToRemove=0;
   	Distance d = Distance.Empty; 
   	Position currPos = standingStartPositions.get(standingStartPositions.size()-1).getPosition();
   	DateTime currTime = standingStartPositions.get(standingStartPositions.size()-1).getPositionTimeStamp();
   	Position interpolated = Position.Empty;
   	DateTime interpolatedTime = DateTime.MinValue;
   	for (int i=standingStartPositions.size()-2;i>=0;i--)
		   {
		   Position prevPos = standingStartPositions.get(i).getPosition();
		   DateTime prevTime = standingStartPositions.get(i).getPositionTimeStamp();
		   Distance currToPrev =  currPos.DistanceTo(prevPos,true);		  
		   d = d.Add(currToPrev);
		   // A segment slower than 0.5 m/s (for example 0.4 m in 1 s) counts as standing still, so
		   // trimming stops there and the older end of that segment and everything before it are
		   // dropped; zero-duration segments skip this test.
		   if ((currTime.subtract(prevTime).Ticks!=0) && (currToPrev.ToMeters().getValue() / currTime.subtract(prevTime).getTotalSeconds()<0.5)) { numToRemove=i+1; break; }
		   if (d.IsGreaterThanOrEqualTo(td))
		   	{
		   	numToRemove=i+1;
		   	interpolated = currPos.TranslateTo(currPos.bearingTo(prevPos),currToPrev.Subtract(d.Subtract(td)));
		   	double ratio = currToPrev.Subtract(d.Subtract(td)).ToMeters().getValue()/currToPrev.ToMeters().getValue();
		   	// Limits the ratio to 1 so the interpolated time never falls before the older fix.
		   	if (ratio>1.0) ratio=1.0;
		   	interpolatedTime = currTime.subtract(TimeSpan.FromTicks((long)(currTime.subtract(prevTime).Ticks * ratio)));
		   	currTime=prevTime;
		   	break;
		   	}
		   currPos = standingStartPositions.get(i).getPosition();
		   currTime = standingStartPositions.get(i).getPositionTimeStamp();
		   }
   	//positions are numbered in order of occurrence, i.e. 0 is the first position received
   	if (numToRemove >= 1)
   		{
   		// The newest dropped fix becomes the reference for the plausibility checks, so replayed
   		// positions are measured from it.
   		prevTime = standingStartPositions.get(numToRemove-1).getPositionTimeStamp();
   		prevPosition = standingStartPositions.get(numToRemove-1).getPosition();
   		}
   	for(int i=0;i<numToRemove;i++)
   		{
   		standingStartPositions.remove(0);
   		}
   	// Buffered altitudes older than the cut are dropped, and the last one dropped becomes the
   	// starting altitude.
   	while((standingStartAltitudes.size()!=0) && (standingStartAltitudes.get(0).dt.getTicks() < currTime.getTicks() ))
   		{
   		prevAltitude = standingStartAltitudes.get(0).d;
   		standingStartAltitudes.remove(0);
   		}
   	// Only the distance case sets an interpolated point; in the standing-still case the buffer
   	// starts at the next retained fix.
   	if (interpolated != Position.Empty)
   		{
   		standingStartPositions.add(0, new PositionEventArgs(interpolated,interpolatedTime));
   		}   	
   	}
   
	/**
	 * Fixes buffered while waiting at a standing start, oldest first; after the start they are
	 * trimmed and replayed through gpsPositionReceived.
	 */
	private LinkedList<PositionEventArgs> standingStartPositions;
	private LinkedList<DistanceTime> standingStartAltitudes;
	private WaypointTracker waypointTracker;
	private TimeSpan intervalOffset;
	private Split interval;
	private TimeSpan elapsedFindTime;
	/**
	 * Set by SetReadyToRace; both the automatic start at the line and standing-start detection
	 * require it.
	 */
	private boolean readyToRace;
	/**
	 * standingStart becomes true when the user waits slowly near the start; Reset sets
	 * enableStandingStart to true.
	 */
	private boolean standingStart;
	private boolean enableStandingStart;
	private DateTime prevInsertedTime;
	private Position prevInsertedPositon;
	/**
	 * Counts fixes rejected for clock drift since the last Reset.
	 */
	private int badGpsTimeCounter;
	private TurnDetector turnDetector;

	/**
	 * Pairs an altitude reading with its GPS timestamp so buffered readings can be trimmed by time
	 * and replayed.
	 */
	private class DistanceTime
		{
		public DateTime dt;
		public Altitude d;
		public DistanceTime(Altitude pD, DateTime pDt)
			{
			d = pD;
			dt = pDt;
			}
		}
	
	/**
	 * Runs once a second on the timer thread and cancels itself once the session is Finished or
	 * Aborted. It plays silence every keep-alive period and, once per position timeout period,
	 * announces that GPS data is missing if no position arrived within that time.
	 */
	private class HeartbeatTimer extends TimerTask
		{

		@Override
		public void run()
			{
   		if (getCurrentState()==StateEnum.Finished || getCurrentState()==StateEnum.Aborted) 
   			{
   			DisableHeartbeatTimer();
   			return;
   			}
   		// The silent clip is refreshed every EnableTimerResetTimeout; prevEnableTimerResetTime
   		// zero after Reset makes the first check trip at once.
   		if ((SystemClock.elapsedRealtime()-prevEnableTimerResetTime) > Globals.getInstance(context).getEnableTimerResetTimeout().getTotalMilliseconds())
   			{
   			playSilence();
   			prevEnableTimerResetTime = SystemClock.elapsedRealtime();
   			}
   		
   	    if ((SystemClock.elapsedRealtime()-prevHeartbeatTime) > Globals.getInstance(context).getPositionReceivedTimeout().getTotalMilliseconds())
   	    	{
   	    	prevHeartbeatTime = SystemClock.elapsedRealtime();
   	    	if ((SystemClock.elapsedRealtime()-prevPositionTime) > Globals.getInstance(context).getPositionReceivedTimeout().getTotalMilliseconds())
	   	    	{
   	    		prevPositionTime = SystemClock.elapsedRealtime();
		   	    OnStatusChangedEvent("Waiting for GPS data");
		   	    // The count starts at zero, so the warning is spoken the first four times (counts
		   	    // 0 to 3), and every time while still WaitingForGps.
		   	    if ((numTimesSpokeWaitingForGpsData <= 3) || getCurrentState()==StateEnum.WaitingForGps)
		   	    	{
		    	   	TextToSpeech.getInstance(context).Say(R.string.WaitingForGpsData);
		   	    	}
		   	    numTimesSpokeWaitingForGpsData++;
		  		synchronized(lostGpsDataSync) 
		  			{
		  			lostGpsData = true;
		  			}
	   	    	}
   	    	else if (getCurrentState()==StateEnum.WaitingForData)
   	    		{
		   	    OnStatusChangedEvent("Waiting for GPS data");
			    TextToSpeech.getInstance(context).Say(R.string.WaitingForGpsData);
			    numTimesSpokeWaitingForGpsData++;
			    synchronized(lostGpsDataSync) 
		  			{
		  			lostGpsData = true;
		  			}
   	    		}
			    }   		
			}		
		}
	
	/**
	 * Speaks the number of laps left, followed by the phrase for one lap or for several laps.
	 */
	class LapsToGoEventHandler implements EventInterface<Integer> 
		{
		@Override
		public void handleEvent(Integer lapsToGo)
			{
	   	   TextToSpeech.getInstance(context).Say(lapsToGo+"");
	   	   if (lapsToGo==1) TextToSpeech.getInstance(context).Say(R.string.ToGo);
	   	   else TextToSpeech.getInstance(context).Say(R.string.LapsToGo);
	  		}
		}
	
	/**
	 * Counts down a delayed start once a second while WaitingForStart. When the time is up it
	 * beeps and either starts the race right away or, for a course, leaves the start to the next
	 * position; otherwise it speaks or plays the countdown and publishes the time left.
	 */
	class StartDelayTimer extends TimerTask
		{
		@Override
   	public void run()
   		{
   		DateTime dt = DateTime.fromMilliseconds(System.currentTimeMillis());
   		if (delayStartTracker != null)
   			{
   				{
   				if (state==StateEnum.WaitingForStart)
   					{
   					if (delayStartTracker.Update(dt))
   						{
   						//If it's time to start...
   						TextToSpeech.getInstance(context).PlayAudioFile(R.raw.start_beep);
   						if (delayedRaceStart)
   							{
   							// Adds the wall-clock time since the last fix to the GPS time, so the
   							// race starts at the beep. Example: last fix stamped 10:00:00 and
   							// received 3 s ago gives 10:00:03.
   							currentTime = currentTime.add(dt.subtract(clockTimeOfLastPosition));
   							startTime = currentTime;
                     OnStartRaceEvent(getLearnRace());                     
      	      		setCurrentState(StateEnum.Racing);
      	      		if (prevAltitude != Altitude.UnknownAltitude)
      	   	      	{
      	   	   		altitudeGainedLostTracker.Update(prevAltitude);
      	   	      	}		      	   		
      	   		   // Runs the Racing branch of setCurrentPosition once with the current position,
      	   		   // which adds no distance but starts waypoint tracking.
      	   		   setCurrentPosition(getCurrentPosition());       	   		   
      	   		   ResetTrackers(startTime);      	   		   
   	      		   }
   						else startCourseNow = true;
   						DisableStartDelayTimer();
   						}
   					else   				
   						{
   						TimeSpan ttg = delayStartTracker.TimeToGo(dt);
   						// The time left is spoken at 4 s or more when under 11 s or on a whole ten
   						// seconds; for example 30.4 s is spoken (as 29.9 s) and 25 s is not.
   						// Between 1 and 4 s the countdown audio file plays.
   						if ((ttg.getTotalSeconds() >= 4) && ((ttg.getTotalSeconds() < 11) || (((int)ttg.getTotalSeconds()) % 10 == 0)))
   							{
   							boolean saveVerbosity = Globals.getInstance(context).getVerbose();
   							boolean tempResolution = Globals.getInstance(context).getHighResolution();
   							Globals.getInstance(context).setHighResolution(false);
   							Globals.getInstance(context).setVerbose(false).apply();
   							TextToSpeech.getInstance(context).Say(ttg.Subtract(TimeSpan.FromSeconds(0.5)));
   							Globals.getInstance(context).setVerbose(saveVerbosity);
   							Globals.getInstance(context).setHighResolution(tempResolution).apply();
   							}
   						else if ((ttg.getTotalSeconds() >= 1) && (ttg.getTotalSeconds() < 4)) 
   							{
   							TextToSpeech.getInstance(context).PlayAudioFile(R.raw.start54321);
   							}
   						OnTimeToStartChangedEvent(ttg);
   						}
   					}
   				}
   			}			
   		}			
		}	

		/**
		 * Keeps a silent clip looping when the keep-alive setting is on and a Bluetooth audio
		 * device is paired; with the setting off, the player is stopped and released.
		 */
		private void playSilence()
			{
			if (Globals.getInstance(context).getKeepAudioHeadphonesAlive())
				{
				if (mediaPlayer == null) 
					{
					if (Bluetooth.isAudioDevicePaired())
						{
						mediaPlayer = MediaPlayer.create(this.context, R.raw.silence);
						mediaPlayer.setLooping(true);// Set looping
						mediaPlayer.start();
						}
					else if (mediaPlayer != null) 
						{
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
						}
					}
				}
			else if (mediaPlayer != null) 
				{
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				}
			}
		
		/**
		 * Returns every field to its starting value for a new session: it resets GPS, audio,
		 * handlers, trackers, times, positions and counters, and keeps the state when it is
		 * Synchronizing.
		 */
		public void Reset()
			{
			getGps().reset();
			crashDetected = false;
			if (mediaPlayer != null)
	    		{
				mediaPlayer.stop();
				mediaPlayer.release();				
	    		}
	    	mediaPlayer = null;
	    	playSilence();
			prevInsertedPositon = null;
			prevInsertedTime = DateTime.MinValue;		
			
			// Handlers are cleared early so events raised while fields are half-reset reach no
			// listener; InitializeEventHandlers recreates them further down.
			FinalizeEventHandlers();
			
			numTimesSpokeWaitingForGpsData = 0;
			delayedStart=TimeSpan.MinValue;
			startIP = new IntervalPoint(context);
			finishIP = new IntervalPoint(context);
			distanceBetweenAltitudeCheckpoints = new DistanceTracker(new Distance(50.0, DistanceUnit.Meters), true);
			// Trackers for the default sport are created so the training window has announcements
			// before any course or race is chosen.
			CreateTrackers(Globals.getInstance(context).getDefaultSport());//Creates generic trackers used in the training window
			learnCourse = null;
			learnRace = null;
			elapsedDistance = new Distance(0.0, DistanceUnit.Meters);
			direction = Azimuth.Empty;
			// Set to true so the WaitingForData test on directionSet passes even before a bearing
			// arrives.
			directionSet = true;
			speed = Speed.AtRest;
			// A Synchronizing state survives Reset, so WaitingForData cannot move on to
			// WaitingForStart while a sync is running.
			if (state != StateEnum.Synchronizing) state = StateEnum.WaitingForGps;
			currentTime = DateTime.MinValue;
			prevTime = DateTime.MinValue;
			prevPosition = null;
			prevAltitude = Altitude.UnknownAltitude;
			currentPosition = Position.Empty;
			lastTimeStampFound = DateTime.MinValue;
			lastElapsedTime = new TimeSpan(0);
			prevCheckpoint=TimeSpan.FromSeconds(0);
			startTime=DateTime.MinValue;
			finishTime=DateTime.MinValue;
			altitudeGainedLostTracker = new AltitudeGainTracker();
			altitudeGain = null;			
			delayStartTracker = null;
			turnDetector = new TurnDetector();
			minCourseTime = MinCourseTime;
			if (startDelayTimer != null) startDelayTimer.cancel();
			if (timerHeartbeat != null) timerHeartbeat.cancel();
			prevHeartbeatTime = 0;//will fire right away instead of after waiting one keep alive period
			prevEnableTimerResetTime = 0;
			prevPositionTime = 0;
			
			InitializeEventHandlers();
			
			lostGpsData = false;
			delayedRaceStart=false;
			readyToRace = false;			
			clockTimeOfLastPosition = DateTime.MinValue;
			waypointTracker = new WaypointTracker(context);
			intervalOffset=TimeSpan.FromSeconds(0);
			interval=null;
			definingIntervalTracker=null;	
			checkPointHits = 0;
			checkPointMisses = 0;
			badGpsTimeCounter = 0;
			standingStart = false;
			enableStandingStart = true;
			standingStartPositions = new LinkedList<PositionEventArgs>();
			standingStartAltitudes = new LinkedList<DistanceTime>();
			startCourseNow = false;
			raceCompleted = false;
			elapsedFindTime = TimeSpan.FromTicks(0);			
			generatedWaypoints = null;
			detourDistance = Distance.Empty;
			}
		
		/**
		 * Rereads the same three settings keys as CreateTracker and restarts the tracker's periods
		 * at startTime.
		 */
		private void ResetTracker(Tracker t, String aName, DateTime startTime)
			{
	    	Distance dist = Globals.getInstance(context).getSettings().GetDistance(aName + "Distance", new Distance(1, DistanceUnit.StatuteMiles));
	        TimeSpan period = Globals.getInstance(context).getSettings().GetTimeSpan(aName + "Period", new TimeSpan(0,1,0));
	        String mode = Globals.getInstance(context).getSettings().GetString(aName + "Mode");
	        t.Reset(startTime, dist, period, mode);				
			}
			
		/**
		 * Called at every start so that distance and time announcements count from the actual
		 * start rather than from when the trackers were created.
		 */
		public void ResetTrackers(DateTime theStartTime)
			{
			ResetTracker(altitudeGainTracker, trackerPrefix + "AltGain", theStartTime);
			ResetTracker(avgPaceTracker, trackerPrefix + "AvgPace", theStartTime);
			ResetTracker(checkPointTracker, trackerPrefix + "CheckPoint", theStartTime);
			ResetTracker(distanceTracker, trackerPrefix + "Distance", theStartTime);
			ResetTracker(paceTracker, trackerPrefix + "Pace", theStartTime);
			ResetTracker(timeTracker, trackerPrefix + "Time", theStartTime);    
		   Distance dEvery =  Globals.getInstance(context).getSettings().GetDistance("StartEvery", Distance.FromStatuteMiles(0.1));
		   Distance dFor =    Globals.getInstance(context).getSettings().GetDistance("StartFor", Distance.FromStatuteMiles(2));
		   String mode =      Globals.getInstance(context).getSettings().GetString("StartMode");			
			dstToStartTracker.Reset(mode, dEvery, dFor);
			}

	public void ResumeDeviceSuspend()
		{
		}
	
	public void ResyncElapsedDistance() 
		{
		return;
		}
	
	/**
	 * Speaks time, distance, average speed or pace, altitude gain, the difference against the goal
	 * and the rest time, with verbose output forced on and then restored.
	 */
	private void SaySummary()
		{
		boolean saveVerbosity = Globals.getInstance(context).getVerbose();
		Globals.getInstance(context).setVerbose(true).apply();
		TextToSpeech.getInstance(context).Say(R.string.Time);
		TextToSpeech.getInstance(context).Say(getElapsedTime());
		TextToSpeech.getInstance(context).Pause(1500);
		TextToSpeech.getInstance(context).Say(R.string.Distance);
		TextToSpeech.getInstance(context).Say(getElapsedDistance());
		TextToSpeech.getInstance(context).Pause(1500);
		if (Globals.getInstance(context).Speed(getCourseCategory()))
			{
			TextToSpeech.getInstance(context).Say(R.string.AvgSpeed);
			TextToSpeech.getInstance(context).Say(getAvgSpeed());			
			}
		else 
			{
			TextToSpeech.getInstance(context).Say(R.string.AvgPace);
			TextToSpeech.getInstance(context).Say(getAvgPace());
			}
		TextToSpeech.getInstance(context).Pause(1500);
		TextToSpeech.getInstance(context).Say(R.string.Altitude);
	   TextToSpeech.getInstance(context).Say(R.string.Gained);
	   TextToSpeech.getInstance(context).Say(getAltitudeGain());
		TextToSpeech.getInstance(context).Pause(1500);
		// The goal difference is spoken only when racing against another race, not when a learned
		// course targets itself; it is the race's elapsed time minus the goal, so positive means
		// slower than the goal.
		if ((getTargetRace() != null) && (getTargetRace() != getLearnRace()))
			{
			TimeSpan ts = getLearnRace().getElapsedTime().Subtract(getLearnRace().getGoalTime());
			if ((ts!=TimeSpan.MinValue) && (getLearnRace().getGoalTime()!=TimeSpan.MinValue))
				{
				OnCheckpointChangedEvent(ts); 
				TextToSpeech.getInstance(context).SayCheckpoint(ts);
				}
			}
		// Rest time is reported only when rest stops are ignored and more than 2 s were spent
		// resting.
		if (Globals.getInstance(context).getIgnoreRestStops() && (getGps().getRestTime().getTotalSeconds()>2.0))
			{
			TextToSpeech.getInstance(context).Pause(1500);
			TextToSpeech.getInstance(context).Say(R.string.RestTime);
			TextToSpeech.getInstance(context).Say(getGps().getRestTime());
			}
		Globals.getInstance(context).setVerbose(saveVerbosity).apply();
		}
			   
	private void setCurrentDirection(Azimuth value)
		{
		directionSet = true;
		direction = value;
		}
	
	/**
	 * Dispatches each accepted fix by state: Racing checks for the finish, tracks waypoints and
	 * checkpoints; Learning records the course; WaitingForGps and WaitingForData move toward
	 * WaitingForStart; WaitingForStart handles the automatic and standing starts and reports
	 * distance to the start.
	 */
	private void setCurrentPosition(Position value)
		{
		if (state != StateEnum.Aborted)
			{
			prevPositionTime = SystemClock.elapsedRealtime();			
		  	synchronized(lostGpsDataSync)
		  		{
		  		// Recovery is spoken here only while running; the waiting states announce it in
		  		// their own branch once WaitingForStart is reached.
		  		if (lostGpsData && (state != StateEnum.WaitingForData) && (state != StateEnum.WaitingForGps)) 
		  			{
		  			lostGpsData = false;
			  		numTimesSpokeWaitingForGpsData = 0;		  			
		  			TextToSpeech.getInstance(context).Say(R.string.GpsDataReceived);
		  			}
		  		}
		  	if (state == StateEnum.Racing)
		  		{
		  		if (InvalidPosition(value)) return;
		  		// A finish crossing is judged against the current direction, speed and elapsed
		  		// time, so multi-lap courses can count laps before the real finish.
		  		boolean finished = ApproachFinish(value, getCurrentDirection(), speed, getElapsedTime(), currentTime);
		  		if (finished)
		  			{
		  			// Snaps the last point and the finish time to the interpolated crossing, so
		  			// distance and time end exactly on the line.
		  			UpdatePosition(finishIP.getTargetPosition());
		  			if (learnRace.getTargetRace() != null) InsertPosition(finishIP.getTargetPosition(), finishIP.getInterpolatedDateTime(), learnRace);
		  			finishTime = finishIP.getInterpolatedDateTime();
				   	try
				   		{
							FinishCourse();
				   		}
				   	catch (InvalidOperationException e)
				   		{
						Logging.getLogErrors(context).LogCrash(e);
				   		}
		  			}
		  		else
		  			{
		  			UpdatePosition(value);
		  			// Track points are stored only when a target race exists, so training runs
		  			// store none.
		  			if (learnRace.getTargetRace() != null) InsertPosition(currentPosition, currentTime, learnRace);
					waypointTracker.Update(learnRace.getCourse().getCourseId(), getGeneratedWaypoints(), value, getCurrentDirection(), speed, currentTime, startTime, 
						elapsedDistance, TimeSpan.FromSeconds(Globals.getInstance(context).getCalConstant()));
					// Checkpoints are looked up only when the checkpoint tracker's distance or
					// time period comes due, which keeps the database searches infrequent.
					if ( checkPointTracker.Update(this.getCurrentState(), elapsedDistance, getCurrentTime(), waypointTracker.DistanceToNextWaypoint(currentPosition), Globals.getInstance(context).getMuteWithinFinishDistance()) )
						{
						TimeSpan ts = getCheckpoint();
						if (ts!=TimeSpan.MinValue)
							{
							OnCheckpointChangedEvent(ts);
							// During an interval the result is already relative to the interval
							// start, so it is spoken as an interval time.
							if (interval == null)
								{
								TextToSpeech.getInstance(context).SayCheckpoint(ts);
								}
							else
								{
								TextToSpeech.getInstance(context).SayInterval(ts);
								}
							}
						}
		  		   OnDistToFinishChangedEvent(getDistanceToFinish());		  		   		  		   
		  			}
		  		}
		  	// This is a separate if, not else-if; after a race finish the state is Finished, so
		  	// this branch does not run for the same fix.
		  	if (state == StateEnum.Learning)
		  		{
		  		if (!InvalidPosition(value))
		  			{
			  		UpdatePosition(value);
			  		InsertPosition(currentPosition, currentTime, learnRace);
			  		if (distanceBetweenAltitudeCheckpoints.Update(elapsedDistance))
			  			{
		  		   	DataLayer.getInstance(context).InsertWaypoint(learnCourse.getCourseId(), new Waypoint(getCurrentTimestampTicks(), currentPosition, getCurrentAltitude(), getCurrentDirection(), elapsedDistance, WaypointType.Continue,null));
			  			}
			  		if (definingIntervalTracker != null)
			  			{
			  			// A one-shot tracker: once the requested distance is covered it is dropped
			  			// and the interval-definition event fires.
			  			if (definingIntervalTracker.Update(elapsedDistance))
			  				{
			  				definingIntervalTracker = null;
			  				FireIntervalDefinitionCompleteEvent();
			  				}
			  			}
			  		boolean finish = ApproachFinish(value, getCurrentDirection(), speed, getElapsedTime(), currentTime);
			  		if (finish) 
			  			{
			  			// A detected finish while recording is passed to the location director
			  			// instead of calling FinishCourse directly.
			  			getGps().gpsFinish();
			  			}
		  			}
		  		}
		  	else if (state == StateEnum.WaitingForGps)
		  		{
		  		synchronized(this)
		  			{
  					currentPosition = value;
		  			}
		  		setCurrentState(StateEnum.WaitingForData);
		  		}
		  	else if (state == StateEnum.WaitingForData)
		  		{
		  		synchronized(this)
		  			{
		  			currentPosition = value;
		  			}
		  		// WaitingForStart needs a direction flag, a known altitude, a GPS time and a
		  		// position, and no running sync.
		  		if (directionSet && !getCurrentAltitude().getDistance().equals(Distance.Empty) && (currentTime != DateTime.MinValue) && !currentPosition.IsEmpty && (state != StateEnum.Synchronizing)) setCurrentState(StateEnum.WaitingForStart);
		  		if (lostGpsData && (state == StateEnum.WaitingForStart))
		  			{		  			
		  			lostGpsData = false;
			  		numTimesSpokeWaitingForGpsData = 0;
		  			TextToSpeech.getInstance(context).Say(R.string.GpsDataReceived);
				  	}
		  		}
		  	else if (state == StateEnum.WaitingForStart)
		  		{
		  		// Audio for the race's course is cached while waiting; with no race an all-zero id
		  		// is passed.
		  		DataLayer.getInstance(context).CacheAudioFiles(learnRace == null ? new UUID(0,0) : learnRace.getCourse().getCourseId());
		  		// The automatic start needs a race (not a recorded course), no delayed start,
		  		// SetReadyToRace, and a crossing of the start line.
		  		if ((getLearnCourse() == null) && (delayedStart == TimeSpan.MinValue) && readyToRace && ApproachStart(value, getCurrentDirection(), speed, currentTime))
	  				{
                  OnStartRaceEvent(getLearnRace());
                  synchronized(this)
      	  			{
                  // The race begins at the interpolated crossing point, not at the fix after it.
                  currentPosition = startIP.getInterpolatedPosition();
      	  			}
      	         // With a standing start, the buffered track is trimmed to the 50 m (or the
      	         // standing-still point) before the crossing, and the race clock and position
      	         // start from the earliest retained entry.
      	         if (standingStart && enableStandingStart) 
      	         	{
      	         	standingStartPositions.add(new PositionEventArgs(currentPosition,startIP.getInterpolatedDateTime()));//Add auto-start position to positions
      	         	PruneStandingStartPositions(Distance.FromMeters(50));
      	         	startTime = standingStartPositions.get(0).getPositionTimeStamp();
      	         	synchronized(this)
      	   	  			{
      	         	currentPosition = standingStartPositions.get(0).getPosition();
      	   	  			}
      	         	}	      	         
      	         else 
      	         	{
      	         	startTime = startIP.getInterpolatedDateTime();
      	         	}
      		   	// Trackers restart at the chosen start time, which can be earlier than the
      		   	// crossing after a standing start.
      		   	ResetTrackers(startTime);
      				if (learnRace.getTargetRace() != null) InsertPosition(currentPosition, startTime, learnRace);	                  
                  setCurrentState(StateEnum.Racing);
                  if (prevAltitude != Altitude.UnknownAltitude)
                  	{
                  	altitudeGainedLostTracker.Update(prevAltitude);	
                  	}
                  // Replays buffered altitudes and positions through the normal handlers now that
                  // the state is Racing, so the track covered since the standing start is counted;
                  // index 0 is skipped because it is already the start position.
                  if (standingStart && enableStandingStart) 
	      	         	{	     
      	   	  			for(DistanceTime dt : standingStartAltitudes)
      	   	  				{
      	   	  				gpsAltitudeReceived(dt.dt, dt.d);	      	   	  				
      	   	  				}
                  	for(int i=1;i<standingStartPositions.size();i++)//i=0 is the interpolated position we added to the list
                  		{
                  		gpsPositionReceived(standingStartPositions.get(i).getPositionTimeStamp(),standingStartPositions.get(i).getPosition());
                  		}		      	         	
	  					return;
	      	         	}	                  
	  				}
	  			else
	  				{
	  				synchronized(this)
	  	  	  			{
	  	  	  			currentPosition = value;
	  	  	  			}
	  				}
	  			// Safety for an empty position after the start attempt, so listeners receive the
	  			// latest fix.
	  			if (currentPosition.IsEmpty)
	  				{
	  				synchronized(this)
		  	  	  		{
  	  	  	  			currentPosition = value;
  	  	  	  			}		  				
	  				}
	  			OnPositionChanged(currentPosition);		  				
		  		if (getLearnCourse() == null)
			  		{
			  		// While a standing start is active, every waiting fix is buffered for trimming
			  		// at the crossing.
			  		if (standingStart && enableStandingStart) standingStartPositions.add(new PositionEventArgs(currentPosition, getCurrentTime()));
		  			// A standing start is detected when ready, below 2 mph and within 100 m of the
		  			// start; the start target is then moved 50 m so that the runner crosses it
		  			// after getting going.
		  			if (readyToRace && enableStandingStart && (getLearnRace()!=null) && (startIP!=null) && (!standingStart) && (getCurrentSpeed().IsLessThan(Speed.FromStatuteMilesPerHour(2))) && (getDistanceToStart().IsLessThan(Distance.FromMeters(100))))
			  			{
			      		standingStart = true;
			      		TextToSpeech.getInstance(context).Say(R.string.StandingStart);
		  				startIP.SetStandingStart();								
				      	try
							{
							startIP.setTargetPosition(DataLayer.getInstance(context).MoveStartPosition(getLearnRace().getCourse().getCourseId(), new Distance(50.0, DistanceUnit.Meters)));
							}
						catch (InvalidOperationException e)
							{
							Logging.getLogErrors(context).LogCrash(e);
							e.printStackTrace();
							}
						}	        
			  		OnDistToStartChangedEvent(getDistanceToStart());	
			  		// With a countdown running, the timer thread publishes the time to go instead.
			  		if (delayStartTracker==null) OnTimeToStartChangedEvent(getTimeToStart());
				  	// Speaks the distance to the start at the StartEvery spacing set by the start
				  	// tracker.
				  	if (dstToStartTracker.Update(getDistanceToStart()))
					   {
						TextToSpeech.getInstance(context).Say(R.string.Start);
					   TextToSpeech.getInstance(context).Say(Utilities.Round(getDistanceToStart()));						
					   }
				  	}
		  		}
		  	}
		}
	
	private void setCurrentSpeed(Speed value)
		{
		speed = value;
		}
	
	/**
	 * Logs an invalid transition but still applies it: Finished is expected only from Learning,
	 * Racing, Finished or Aborted, and Learning or Racing only from WaitingForStart; other states
	 * are not checked.
	 */
	public void setCurrentState(StateEnum value)
		{
		//Watch out for invalid state transitions
		if (value == StateEnum.Finished)
			{
			if ((state != StateEnum.Learning) && (state != StateEnum.Racing) && (state != StateEnum.Finished) && (state != StateEnum.Aborted))
				{
				GpsTrainerException e = new GpsTrainerException("Invalid State Transisition");
				Logging.getLogErrors(context).LogCrash(e);
				}
			}
		else if ( (value == StateEnum.Learning) || (value == StateEnum.Racing) )
			{
			if (state != StateEnum.WaitingForStart)
				{
				GpsTrainerException e = new GpsTrainerException("Invalid State Transisition");
				Logging.getLogErrors(context).LogCrash(e);				
				}
			}		
		state = value;
		OnRunStateEvent(state);			
		}
	
	/**
	 * Records the GPS time together with the wall-clock time it arrived, which delayed starts use
	 * to catch up. While running it also advances finishTime and fires MinCourseFoundEvent once
	 * both minimums are passed; for example 20 s and 60 m passes 15 s and 50 m.
	 */
	private void setCurrentTime(DateTime value)
   	{
		synchronized(this)
			{
	   	currentTime = value;
	   	clockTimeOfLastPosition = DateTime.fromMilliseconds(System.currentTimeMillis());
	   	}
	   if ((state == StateEnum.Learning) || (state == StateEnum.Racing)) 
	   	{
	   	finishTime = value;
      	OnElapsedTimeEvent(getElapsedTime());
      	if (getElapsedTime().Ticks > minCourseTime.Ticks && elapsedDistance.IsGreaterThan(getMinCourseDistance()) )
      		{
      		minCourseTime = TimeSpan.MaxValue;
      		OnMinCourseFoundEvent();
      		}	   	
	   	}
   	}

	private DateTime clockTimeOfLastPosition;
	
	/**
	 * Arms a course countdown; at zero StartDelayTimer sets startCourseNow rather than starting
	 * the course itself.
	 */
	private void setDelayedCourseStart(TimeSpan value)
		{
		synchronized(this)
			{
			delayedStart=value; 
			delayStartTracker = new TimeIntervalTracker(value); 
			delayedRaceStart=false; 
			EnableStartDelayTimer();
			}
		}
	
	public TimeSpan getDelayedRaceStart()
		{
		synchronized(this)
			{
			return(delayedStart);
			}
		}
	
	/**
	 * Arms a race countdown; at zero StartDelayTimer starts the race immediately.
	 */
	public void setDelayedRaceStart(TimeSpan value)
		{
		synchronized(this)
			{
			delayedStart=value; 
			delayStartTracker = new TimeIntervalTracker(value); 
			delayedRaceStart=true; 
			EnableStartDelayTimer();
			}
		}

	private Distance detourDistance;

	public void setDetourDistance(Distance value)
		{
		detourDistance = value;
		}
	
	/**
	 * Required before WaitingForStart can start a race automatically or detect a standing start.
	 */
	public void SetReadyToRace()
		{
		readyToRace = true;
		}
   
	/// <summary>
	/// Sums the distance between the standing start positions.
	/// </summary>
	private Distance StandingStartDist()
   	{
   	Distance d = Distance.Empty;
   	Position prev = Position.Empty;   	
   	for(PositionEventArgs pea: standingStartPositions)
   		{  		
   		if (!prev.IsEmpty)
   			{
	   		d = d.Add(prev.DistanceTo(pea.getPosition(),true));
   			}
   		prev = pea.getPosition();
   		}
   	return(d);
   	}
   
	/// <summary>
	/// Distances in meters between standing start positions that are apart in time.
	/// </summary>
	public List<Distance>  StandingStartDistance()
   	{
   	Position prev = Position.Empty;
   	DateTime prevTime = DateTime.MinValue;
   	List<Distance> ret = new ArrayList<Distance>();
   	for(PositionEventArgs pea: standingStartPositions)
   		{
   		if (!prev.IsEmpty)
   			{
   	   	TimeSpan ts = pea.getPositionTimeStamp().subtract(prevTime);		
   	   	if (ts.Ticks>0) 
   	   		{
   	   		ret.add(prev.DistanceTo(pea.getPosition(),true).ToMeters());
   	   		}	   	   	
   			}
   		prev = pea.getPosition();
   		prevTime = pea.getPositionTimeStamp();   		
   		}
   	return(ret);
   	}
   
	/// <summary>
	/// Seconds between consecutive standing start positions.
	/// </summary>
	private List<Double> StandingStartSeconds()
   	{
		Position prev = Position.Empty;
		DateTime prevTime = DateTime.MinValue;
		List<Double> ret =new ArrayList<Double>();
		for(PositionEventArgs pea: standingStartPositions)
			{
			if (!prev.IsEmpty)
				{
				TimeSpan ts = pea.getPositionTimeStamp().subtract(prevTime);
				if (ts.Ticks>0) ret.add(ts.getTotalSeconds());
				}
			prev = pea.getPosition();
			prevTime = pea.getPositionTimeStamp();
			}
		return(ret);
   	}
   	
	/// <summary>
	/// Speeds in miles per hour between consecutive standing start positions.
	/// </summary>
	private List<Speed> StandingStartSpeed()
   	{
		Position prev = Position.Empty;
		DateTime prevTime = DateTime.MinValue;
		List<Speed> ret = new ArrayList<Speed>();
		for(PositionEventArgs pea: standingStartPositions)
			{
			if (!prev.IsEmpty)
				{
				TimeSpan ts = pea.getPositionTimeStamp().subtract(prevTime);
				if (ts.Ticks>0) 
					{
					Speed s = Speed.FromMetersPerSecond(prev.DistanceTo(pea.getPosition(),true).ToMeters().getValue() / ts.getTotalSeconds());
					ret.add(s.ToStatuteMilesPerHour());
					}
				}
			prev = pea.getPosition();
			prevTime = pea.getPositionTimeStamp();
			}
		return(ret);
		}
	
	/**
	 * Begins recording the course held in learnCourse from the current time and position; the
	 * state must be WaitingForStart for the switch to Learning to be accepted.
	 */
	public void Start()
		{	
		startTime = currentTime;
		DataLayer.getInstance(context).InsertWaypoint(learnCourse.getCourseId(), new Waypoint(getCurrentTimestampTicks(),getCurrentPosition(), getCurrentAltitude(), getCurrentDirection(), elapsedDistance, WaypointType.Start));
		CreateTrackers(DataLayer.getInstance(context).selectActivityValue(learnCourse.getActivityCode()));
		learnRace = new Race(learnCourse);
		learnRace.setTargetRaceId(learnRace.getRaceId());
		learnRace.setTargetRace(learnRace);
		learnCourse.setElapsedDistance(new Distance(0,DistanceUnit.Kilometers));
		OnStartCourseEvent(learnCourse);
		ResetTrackers(startTime);
		setCurrentState(StateEnum.Learning);
		// Runs the Learning branch once at the start point, storing its track point with no added
		// distance.
		setCurrentPosition(getCurrentPosition());
  		if (prevAltitude != Altitude.UnknownAltitude)
	      	{
	   		altitudeGainedLostTracker.Update(prevAltitude);
	      	}		   
		// For a lap course the finish is the start point itself, counting laps through the
		// waypoint tracker; otherwise the unpositioned finish point from Reset remains.
		if (learnCourse.getLaps() > 0)
			{
			finishIP = new IntervalPoint(context, getCurrentPosition(), getCurrentDirection(), learnCourse.getLaps(), waypointTracker);
           finishIP.getLapsToGoEvent().addObserver(new LapsToGoEventHandler());
			}
		}

	/**
	 * Does not call Reset; it sets the time first so that Start takes st as the start time.
	 */
	public void StartCourse(Course c, DateTime st)
		{
	   setCurrentTime(st);
		learnCourse = c;
		Start();
		}
   
   /**
    * Resets and then either arms a countdown or flags an immediate start for the next position,
    * with the clock moved forward by the wall-clock time since the last fix.
    */
   public void StartCourse(Course c, TimeSpan delay)
      {
   	Reset();		
		learnCourse = c;
		if (delay.getTotalSeconds() > 0) setDelayedCourseStart(delay);
		else
			{
			startCourseNow = true;
			currentTime = currentTime.add(DateTime.Now().subtract(clockTimeOfLastPosition));
			}
   	}
   
	/**
	 * Called for each fix; it starts the pending course only once the state allows it, and clears
	 * the flag so the course starts once.
	 */
	public void StartCourseIfNeeded()
		{
		// Learning is accepted only from WaitingForStart, once a position is known.
		if (startCourseNow && (state == StateEnum.WaitingForStart))
			{
			startCourseNow = false;
			this.Start();
			}
		}
	
	/**
	 * Stores the distance and time at the interval start, and takes the current checkpoint as the
	 * offset so later checkpoints are relative to it.
	 */
	public void StartInterval(Distance ed, TimeSpan et)
		{
		synchronized(intervalSync)
			{
			intervalOffset = getCheckpoint();
			interval = new Split(ed, et);
			if (intervalOffset==TimeSpan.MinValue) intervalOffset=prevCheckpoint;//no checkpoint found, use the previous one
			}
		}
   
   public void StartIntervalDefinition()
   	{
   	DataLayer.getInstance(context).InsertWaypoint(learnCourse.getCourseId(), new Waypoint(getCurrentTimestampTicks(), getCurrentPosition(), getCurrentAltitude(), getCurrentDirection(), elapsedDistance, WaypointType.StartInterval));
   	}

   /**
    * After distance d has been covered while recording, IntervalDefinitionCompleteEvent fires.
    */
   public void StartIntervalDefinition(Distance d)
		{
		DataLayer.getInstance(context).InsertWaypoint(learnCourse.getCourseId(), new Waypoint(getCurrentTimestampTicks(), getCurrentPosition(), getCurrentAltitude(), getCurrentDirection(), elapsedDistance, WaypointType.StartInterval));
		definingIntervalTracker = new DistanceTracker(d, true);
		}

	/**
	 * Resets and then builds a new race against targetRace with start and finish crossing points
	 * from its course; a null target returns null without resetting.
	 */
	public Race StartRace(Race targetRace)
		{
		if (targetRace == null) 
			{
			return(null);
			}
		synchronized(this)
			{
			Reset();			
			learnRace = new Race(targetRace);
			learnRace.setLogin(Globals.getInstance(context).getSignIn());
			CreateTrackers(DataLayer.getInstance(context).selectActivityValue(learnRace.getCourse().getActivityCode()));
			startIP = new IntervalPoint(context, learnRace.getCourse().getStartPosition(DataLayer.getInstance(context)), learnRace.getCourse().getStartAzimuth());
			finishIP = new IntervalPoint(context, learnRace.getCourse().getFinishPosition(DataLayer.getInstance(context)), learnRace.getCourse().getFinishAzimuth(), learnRace.getCourse().getLaps(), waypointTracker);
			finishIP.getLapsToGoEvent().addObserver(new LapsToGoEventHandler());
			// The first checkpoint search is projected from the target's start.
			lastTimeStampFound = DateTime.fromTicks(targetRace.getStartPositionTicks());
			lastCheckpointDistance = Distance.Empty;
			}
		return(learnRace);
		}
	
	/**
	 * Like StartRace but with no target race and a single-lap finish, so no checkpoints or track
	 * points are produced.
	 */
	public void StartTrain(Course c)
	   {
		synchronized(this)
			{
			Reset();
			learnRace = new Race(c);
			learnRace.setTargetRace(null);
			learnRace.setTargetRaceId(new UUID (0,0));
			learnRace.setLogin(Globals.getInstance(context).getSignIn());
			CreateTrackers(DataLayer.getInstance(context).selectActivityValue(learnRace.getCourse().getActivityCode()));
			startIP = new IntervalPoint(context, learnRace.getCourse().getStartPosition(DataLayer.getInstance(context)), learnRace.getCourse().getStartAzimuth());
			finishIP = new IntervalPoint(context, learnRace.getCourse().getFinishPosition(DataLayer.getInstance(context)), learnRace.getCourse().getFinishAzimuth(),1,waypointTracker);
			finishIP.getLapsToGoEvent().addObserver(new LapsToGoEventHandler());
			}
		}

	/**
	 * Adds the straight-line step from the old position before replacing it, then publishes
	 * distance, averages and position and may speak the distance.
	 */
	private void UpdatePosition(Position value)
		{
		elapsedDistance = elapsedDistance.Add(currentPosition.DistanceTo(value,true));
  		synchronized(this)
  			{
  			currentPosition = value;
  			}
	   OnElapsedDistanceEvent();
   	OnAvgSpeedChangedEvent();
   	OnAvgPaceChangedEvent();
   	OnPositionChanged(value);
		if (distanceTracker.Update(this.getCurrentState(), elapsedDistance, getCurrentTime(), 
			waypointTracker.DistanceToNextWaypoint(currentPosition), Globals.getInstance(context).getMuteWithinFinishDistance()))
			{
			TextToSpeech.getInstance(context).Say(com.brivoNia.gpsTrainer.R.string.Distance);
			TextToSpeech.getInstance(context).Say(getElapsedDistance());
			}										
		}
	}
