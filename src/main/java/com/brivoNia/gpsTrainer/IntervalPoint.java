/*
 * Detects when a stream of GPS fixes passes a target position and counts down laps. On the final
 * lap, with at most one waypoint left, it records the interpolated crossing time and position.
 * Approach is called once per fix: it keeps the previous fix and its time, hands each pair to
 * InterpolatePosition, and plays a spoken countdown as the estimated time to the target falls
 * below four seconds. A countdown thread sleeps for the last estimate and plays the start beep,
 * then starts a trigger thread that waits two more seconds and, if no fix has triggered the point,
 * uses the previous-fix time as a fallback. Fields shared with these threads are guarded by the
 * instance lock.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.brivoNia.gpsTrainer.events.EventHandler;
import com.brivoNia.gpsTrainer.exception.InvalidOperationException;
import com.brivoNia.gpsTrainer.interfaces.IIntervalPoint;

public class IntervalPoint implements IIntervalPoint {
	/**
	 * Fixes less than this from the previous fix are ignored, so interpolation is never fed
	 * near-duplicate points.
	 */
	private final Distance OneMeter = new Distance(1, DistanceUnit.Meters);
	
	/**
	 * Counts the passes still needed. The basic constructor sets it to 1, so a single pass
	 * triggers unless another count is given.
	 */
	private int laps = 0;
	private Position targetPosition = Position.Empty;
	private Azimuth prevAzimuth = Azimuth.Empty, direction;
	private Position prevPosition = Position.Empty, interpolatedPosition = Position.Empty;
	private DateTime prevTime = DateTime.MinValue, interpolatedTime = DateTime.MinValue;
	private InterpolatePosition ip;
	private boolean triggered = false;
	private Thread thread = null, triggerThread;
	private double seconds = 0d, etOnLastLap = 0d;
	/**
	 * Each countdown flag lets its announcement play once. start guards the start beep, which both
	 * Approach and CountdownThread may play.
	 */
	private boolean three = false, two = false, one = false, start = false;
	private Context context;
	private EventHandler<Integer> LapsToGoEvent;
	private WaypointTracker waypointTracker;
	
	public IntervalPoint(Context c) {
		context = c;
		LapsToGoEvent = new EventHandler<Integer>();
		// Created up front but started only from CountdownThread, under the lock and only while
		// start is unset, so it is never started twice.
		triggerThread = new TriggerThread();
		ip = new InterpolatePosition();
		laps = 1;
	}
	
	public IntervalPoint(Context c, Position p, Azimuth d) {
		this(c);
		targetPosition = p;
		direction = d;
	}
	
	public IntervalPoint(Context c, Position p, Azimuth d, int l, WaypointTracker theWaypointTracker) {
		this(c, p, d);
		laps = l;
		waypointTracker = theWaypointTracker;
	}
	
	private DateTime getPrevTime() {
		synchronized(this) {
			return prevTime;
		}
	}
	
	private void setPrevTime(DateTime value) {
		synchronized(this) {
			prevTime = value;
		}
	}
	
	@Override
	public DateTime getInterpolatedDateTime() {
		synchronized(this) {
			return interpolatedTime;
		}
	}
	
	private void setInterpolatedDateTime(DateTime value) {
		synchronized(this) {
			interpolatedTime = value;
		}
	}
	
	private void OnLapsToGoChangedEvent(int lapsToGo) {
		if (LapsToGoEvent != null)
			LapsToGoEvent.fireEvent(lapsToGo);
	}
	
	// returns true once the interval point has been reached on the last lap
	@Override
	public boolean Approach(Position curPosition, Azimuth dir, Speed s, TimeSpan et, DateTime startTime) {
		Boolean result = false;
		double localSeconds;
		
		if (curPosition == null)
			return false;

		if (triggered)
			return true;
		
		// Until MinCourseTime has passed since the lap last counted, a fix only becomes the new
		// previous fix. For example, with a lap counted at 100 s and a 30 s minimum, fixes before
		// 130 s cannot count again.
		if (et.getTotalSeconds() < (this.etOnLastLap + RunState.MinCourseTime.getTotalSeconds()))	{
			prevPosition = curPosition;
			this.setPrevTime(startTime);
			return false;
		}

		if (targetPosition.IsEmpty)
			return false;

		if (prevPosition.DistanceTo(curPosition, true).IsLessThan(OneMeter))
			return false;	// on the same polygon interval
		
		if (s.getValue() == 0)
			return false;
		
		// The countdown runs only on the last lap, when no waypoints or at most one remain.
		if (this.laps <= 1 && (waypointTracker == null || waypointTracker.getNumberWaypointsToGo() <= 1)) {	// last to go
			localSeconds = curPosition.TimeTo(targetPosition, s).getTotalSeconds();
			// Negative estimates are clamped to zero. For example, an estimate of 3.5 s plays the
			// first announcement, and 0.6 s starts the countdown thread with a 600 ms sleep.
			localSeconds = Math.max(localSeconds, 0d);
			/* 
			 * make an attribute and set it because it is also used by the countdown thread
			 */
			synchronized(this) {
				seconds = localSeconds;
			}
			// Each one-second window plays its clip at most once. A gap between fixes can skip
			// windows, for example a jump from 3.5 s to 0.8 s plays one clip and then starts the
			// thread.
			if (localSeconds <= 4 && localSeconds > 3 && !three) {		// play 3
				three = true;
				TextToSpeech.getInstance(context).PlayAudioFile(R.raw.start54321);
			} else if (localSeconds <= 3 && localSeconds > 2 && !two) {  // play 2
				two = true;
				TextToSpeech.getInstance(context).PlayAudioFile(R.raw.start54321);
			} else if (localSeconds <= 2 && localSeconds > 1 && !one) { // play 1 and launch thread
				one = true;
				TextToSpeech.getInstance(context).PlayAudioFile(R.raw.start54321);
				if (thread == null)
					startCountdownThread();
			} else if (localSeconds <= 1 && thread == null) {	// launch thread		
				startCountdownThread();
			} 
		}

		// The first accepted fix only seeds the azimuth and the previous fix, because
		// interpolation needs two fixes.
		if (prevAzimuth.isEmpty()) {
			prevAzimuth = new Azimuth(curPosition.bearingTo(targetPosition));
			prevPosition = curPosition;
			this.setPrevTime(startTime);
			result = false;
		} else {
			DateTime finishTime = DateTime.MinValue;
			try {
				finishTime = ip.Interpolate(prevPosition, curPosition, targetPosition, this.getPrevTime(), startTime);
			} catch (InvalidOperationException ex) {
				// treated as not yet reached
			}
			// DateTime.MinValue, including after an InvalidOperationException, means the target
			// was not crossed between these two fixes.
			if (finishTime != DateTime.MinValue) {
				if (this.laps >= 1) {
					this.laps--;
					// The elapsed time of this lap starts the MinCourseTime hold-off checked
					// above.
					etOnLastLap = et.getTotalSeconds();
				}
				if (this.laps == 0)	{  // only yield interpolated time for last lap
					if (waypointTracker == null || waypointTracker.getNumberWaypointsToGo() <= 1) {
						// The same lock is taken by both helper threads, so only one of a
						// fix-based trigger and the fallback sets triggered.
						synchronized (this) {	// help ensure that only the countown thread or this will trigger interval
							triggered = true;
							setInterpolatedDateTime(finishTime);
							// only yield interpolated position for last lap
							interpolatedPosition = Utilities.Intersection(this.prevPosition, curPosition, targetPosition);
							if (!start) {
								start = true;
								TextToSpeech.getInstance(context).PlayAudioFile(R.raw.start_beep);
							}
						}
						direction = dir;
						return true;
					}
				} else {
					// Fired only while laps are still left after this pass.
					OnLapsToGoChangedEvent(laps);
				}
			}
			// The previous fix moves forward after every fix that does not trigger the point.
			prevPosition = curPosition;
			this.setPrevTime(startTime);
			result = false;
		}
		return result;
	}

	private class CountdownThread extends Thread {
		@Override
		public void run() {
			try {
				// Sleeps for the last time-to-target estimate written under the lock in Approach.
				Thread.sleep(Math.round(seconds * 1000));
			} catch (InterruptedException e) {
				// ignore
			}
			// If a fix triggered during the sleep, no beep plays and the fallback thread is not
			// started.
			if (!triggered) {
				synchronized(IntervalPoint.this)  {
					if (!start) {
						start = true;
						TextToSpeech.getInstance(context).PlayAudioFile(R.raw.start_beep);
						triggerThread.start();
					}
				}
			}
		}
		
	}
	
	private class TriggerThread extends Thread {
		@Override
		public void run() {
			// The previous-fix time is read before the two-second wait. If no fix triggers in that
			// time, it becomes the interpolated time.
			DateTime fallbackTime = getPrevTime();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// ignore 
			}
			synchronized(IntervalPoint.this) {
				if (!triggered) {
					setInterpolatedDateTime(fallbackTime);
					triggered = true;
				}
			}
		}
	}

	private void startCountdownThread() {
		thread = new CountdownThread();
		thread.setName("Start Detector");
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}
	
	@Override
	public void SetStandingStart() {
		one = true;
		two = true;
		three = true;
	}
	
	@Override
	public Azimuth getDirection() {
		return direction;
	}

	@Override
	public Position getInterpolatedPosition() {
		// Falls back to the target itself when no crossing position has been recorded.
		return this.interpolatedPosition.IsEmpty ? targetPosition : interpolatedPosition;
	}

	@Override
	public String getPositionString() {
		return targetPosition.toString();
	}

	@Override
	public Position getTargetPosition() {
		return targetPosition;
	}

	@Override
	public void setTargetPosition(Position p) {
		targetPosition = p;
	}

    @Override
    public EventHandler<Integer> getLapsToGoEvent() {
        return LapsToGoEvent;
    }

}
