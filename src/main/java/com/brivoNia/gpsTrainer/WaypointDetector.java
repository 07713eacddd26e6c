/*
 * Decides when a moving runner reaches one target waypoint, and fires the detected event at most
 * once. Approach is called with each new fix and can trigger the event in three ways. It can
 * interpolate a crossing between the previous and current fix. A countdown thread can run the
 * arrival estimate down to zero. As a fallback, it triggers when the runner is 500 m past the
 * waypoint's elapsed distance and moving away. The caller's thread and the countdown thread share
 * the estimate, distances, current time and triggered flag, and both guard them by synchronizing
 * on the detector.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.brivoNia.gpsTrainer.events.EventHandler;
import com.brivoNia.gpsTrainer.exception.InvalidOperationException;

public class WaypointDetector
{
	private Context context = null;
	private InterpolatePosition interpolate = null;
	private Waypoint targetWaypoint = null;

	private EventHandler<WaypointDetectorEventArgs> WaypointDetectedEvent = null;
	private EventHandler<WaypointDetectorEventArgs> WaypointApproachedEvent = null;
	/**
	 * Elapsed time and distance predicted at the latest accepted estimate; the countdown thread
	 * reports these when it fires.
	 */
	private TimeSpan etaElapsedTime = null;
	private Distance etaElapsedDistance = null;

	/**
	 * Subtracted from each arrival estimate, so the countdown ends that much earlier.
	 */
	private TimeSpan timeLag = TimeSpan.FromSeconds(0);
	/**
	 * When the remaining time falls to this value, one approached event fires and the value drops
	 * by one second, so events come at about 3, 2 and 1 s remaining.
	 */
	private TimeSpan countDown = TimeSpan.FromSeconds(3);
	/**
	 * The countdown thread is started only once the estimate is within this window.
	 */
	private final TimeSpan POLLING_WINDOW = TimeSpan.FromSeconds(300);
	private final TimeSpan POLLING_INTERVAL = TimeSpan.FromMilliseconds(100);
	private Distance curToTarget = Distance.Empty;

	private Position prevPosition = Position.Empty;
	private Distance prevToTarget = Distance.Empty;
	private DateTime prevTime = DateTime.MinValue;
	private DateTime curTime = DateTime.MinValue;
	private boolean triggered = false;
	private Thread thread = null;
	/**
	 * Starts at the maximum, so the first estimate always replaces it.
	 */
	private TimeSpan timeToArrival = TimeSpan.MaxValue;
	private Speed currentSpeed = Speed.AtRest;

	public EventHandler<WaypointDetectorEventArgs> getWaypointDetectedEvent()
	{
		return this.WaypointDetectedEvent;
	}

	public EventHandler<WaypointDetectorEventArgs> getWaypointApproachedEvent()
	{
		return this.WaypointApproachedEvent;
	}

	private void FireWaypointApproachedEvent()
	{
		if (this.WaypointApproachedEvent != null)
		{
			this.WaypointApproachedEvent.fireEvent(null);
		}
	}

	/**
	 * Sets triggered under the lock before firing, so whichever path gets here first wins and
	 * every later call does nothing; the flag is set even when no handler exists.
	 */
	private void TriggerArrivalEvent(String source, Waypoint wp, TimeSpan et, Distance ed)
	{
		synchronized (this)
		{
			if (!this.triggered)
			{
				this.triggered = true;

				if (this.WaypointDetectedEvent != null)
				{
					Logging.getLogErrors(this.context).LogDebug(source + "\r\nwp.ElapsedDistance:" + wp.getElapsedDistance().ToMeters().toString() + "\r\nWaypoint Type:" + wp.getWaypointType() + "\r\nDstToWaypoint:" + wp.getDistanceToWaypoint().ToMeters().toString() + "\r\nElapsedDistance:" + ed + "\r\ncurTime:" + this.curTime
							+ "\r\nDetourDistance:" + RunState.getInstance(this.context.getApplicationContext()).getDetourDistance().ToMeters().toString());

					this.WaypointDetectedEvent.fireEvent(new WaypointDetectorEventArgs(wp, et, ed));
				}
			}
		}
	}

	private class CountdownThread extends Thread
	{
		public CountdownThread()
		{
			this.setName("WaypointDetector Countdown Thread");
			this.setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run()
		{
			while (true)
			{
				synchronized (WaypointDetector.this)
				{
					// Time only runs down while moving; at rest the estimate freezes.
					if (!currentSpeed.Equals(Speed.AtRest))
					{
						timeToArrival = timeToArrival.Subtract(POLLING_INTERVAL);
					}

					// Both breaks run the block after the loop, which does nothing if already
					// triggered.
					if (timeToArrival.Ticks <= 0)
					{
						break;
					}

					if (triggered)
					{
						break;
					}

					// The first pass through the countdown logic has countDown at 3 s; at 0 s the
					// loop has already broken, so this fires at most three times unless Approach
					// raises the estimate again.
					if (timeToArrival.Ticks <= countDown.Ticks)
					{
						countDown = countDown.Subtract(TimeSpan.FromSeconds(1));

						FireWaypointApproachedEvent();
					}
				}

				try
				{
					// Interruption (see Stop) ends the thread without firing.
					Thread.sleep(POLLING_INTERVAL.getTotalMilliseconds());
				}
				catch (InterruptedException e)
				{
					return;
				}
			}

			synchronized (WaypointDetector.this)
			{
				// The path that triggered has set the detour distance already.
				if (triggered)
				{
					return;
				}

				RunState.getInstance(context.getApplicationContext()).ResyncElapsedDistance();
				// A growing distance (for example previous 0.02 km, current 0.03 km) means the
				// waypoint is behind, so the detour is stored as minus 30 m; otherwise the
				// remaining distance is stored as positive.
				if (prevToTarget.ToKilometers().getValue() < curToTarget.ToKilometers().getValue())
				{
					RunState.getInstance(context.getApplicationContext()).setDetourDistance(Distance.Empty.Subtract(curToTarget));
				}
				else
				{
					RunState.getInstance(context.getApplicationContext()).setDetourDistance(curToTarget);
				}

				TriggerArrivalEvent("Countdown Timer:" + curToTarget.ToMeters().toString(), targetWaypoint, etaElapsedTime, etaElapsedDistance);
			}
		}
	}

	@SuppressWarnings("unused")
	private WaypointDetector()
	{
	}

	public WaypointDetector(Context c, Waypoint target, TimeSpan lag)
	{
		this.context = c;
		this.interpolate = new InterpolatePosition();
		this.targetWaypoint = target;
		this.timeLag = lag;

		this.WaypointDetectedEvent = new EventHandler<WaypointDetectorEventArgs>();
		this.WaypointApproachedEvent = new EventHandler<WaypointDetectorEventArgs>();
	}

	/**
	 * Ends the countdown thread, if one runs, without firing the detected event.
	 */
	public void Stop()
	{
		if (this.thread != null)
		{
			this.thread.interrupt();
		}
	}

	public Position getPosition()
	{
		return targetWaypoint.getPosition();
	}

	public Azimuth getDirection()
	{
		return targetWaypoint.getHeading();
	}

	/**
	 * Returns true once the waypoint counts as reached; until then it updates the estimate and the
	 * position history.
	 */
	public boolean Approach(Position curPosition, Azimuth heading, Speed curSpeed, DateTime currentTime, DateTime startTime, Distance elapsedDistance)
	{
		if (this.triggered)
		{
			// A trigger from the countdown thread shows up here; the caller waits up to 5 s for
			// that thread to end before reporting arrival.
			if (this.thread != null)
			{
				try
				{
					this.thread.join(5000);
				}
				catch (InterruptedException e)
				{
					Logging.getLogErrors(this.context).LogCrash(e);
				}
				this.thread = null;
			}

			return true;
		}

		if (this.targetWaypoint.getPosition().IsEmpty)
		{
			return false;
		}

		this.currentSpeed = curSpeed;

		// Returns before touching the history, so the last moving fix stays the interpolation
		// start.
		if (currentSpeed.Equals(Speed.AtRest))
		{
			return false;
		}

		synchronized (this)
		{
			this.curToTarget = curPosition.DistanceTo(targetWaypoint.getPosition(), true);
			curTime = currentTime;
		}

		// Remaining distance along the course, for example 2000 m waypoint plus 0 m detour minus
		// 1800 m run gives 200 m.
		Distance elapsedToTarget = targetWaypoint.getElapsedDistance().Add(RunState.getInstance(context.getApplicationContext()).getDetourDistance()).Subtract(elapsedDistance);

		// The first moving fix only seeds the history, because interpolation needs two fixes.
		if (this.prevPosition.IsEmpty)
		{
			prevPosition = curPosition;
			prevTime = curTime;

			return false;
		}

		// MinValue means the segment did not pass the waypoint.
		DateTime passedWayPointTime = DateTime.MinValue;
		try
		{
			passedWayPointTime = interpolate.Interpolate(prevPosition, curPosition, targetWaypoint.getPosition(), this.prevTime, this.curTime);

		}
		catch (InvalidOperationException e)
		{
			Logging.getLogErrors(this.context).LogCrash(e);

			return false;
		}

		if (passedWayPointTime != DateTime.MinValue)
		{
			// Fraction of the segment at the crossing: previous fix at 0 s, current at 4 s,
			// crossing at 1 s gives 0.25, so a quarter of the segment length is added.
			long ticks1 = passedWayPointTime.subtract(prevTime).Ticks;
			long ticks2 = curTime.subtract(prevTime).Ticks;
			double ratio = (double) ticks1 / ticks2;
			Distance fractionDistance = prevPosition.DistanceTo(curPosition).Multiply(ratio);
			TriggerArrivalEvent("Crossed Target Waypoint:" + this.curToTarget.ToMeters().toString(), targetWaypoint, passedWayPointTime.subtract(startTime), elapsedDistance.Add(fractionDistance));

			RunState.getInstance(context.getApplicationContext()).setDetourDistance(elapsedDistance.Subtract(targetWaypoint.getElapsedDistance()).Subtract(this.curToTarget));

			return true;
		}

		// Takes the larger of straight-line and along-course distance; 0.2 km at 0.004 km/s gives
		// 50 s, minus a 2 s lag gives 48 s, floored at zero.
		double distToTarget = Math.max(this.curToTarget.ToKilometers().getValue(), elapsedToTarget.ToKilometers().getValue());
		double estimatedTime = distToTarget / curSpeed.ToKilometersPerSecond().getValue();
		TimeSpan updatedEta = TimeSpan.FromSeconds(estimatedTime);
		updatedEta=TimeSpan.FromSeconds(Math.max(updatedEta.Subtract(timeLag).getTotalSeconds(),0));

		synchronized (this)
		{
			// Update the timeToArrival if it is less than the old estimate
			// or the new estimate is still more than five seconds away.
			if ((updatedEta.Ticks < timeToArrival.Ticks) || (updatedEta.Ticks > TimeSpan.FromSeconds(5).Ticks))
			{
				timeToArrival = updatedEta;
				etaElapsedTime = curTime.add(updatedEta).subtract(startTime);
				etaElapsedDistance = elapsedDistance.Add(this.curToTarget);
			}
		}

		// Creates at most one countdown thread per detector.
		if (this.thread == null && updatedEta.Ticks <= POLLING_WINDOW.Ticks)
		{
			thread = new CountdownThread();
			thread.start();
		}

		// Fallback when the runner is at least 500 m past the waypoint's elapsed distance, net of
		// detour, and the straight-line distance has grown since the last fix.
		if (elapsedDistance.Subtract(RunState.getInstance(context.getApplicationContext()).getDetourDistance()).IsGreaterThanOrEqualTo(targetWaypoint.getElapsedDistance().Add(Distance.FromMeters(500))) && curToTarget.IsGreaterThan(this.prevToTarget))
		{
			RunState.getInstance(context.getApplicationContext()).ResyncElapsedDistance();
			TriggerArrivalEvent("Past the waypoint" + this.curToTarget.ToMeters().toString(), targetWaypoint, currentTime.subtract(startTime), elapsedDistance);

			return true;
		}

		// History advances only on fixes that did not trigger.
		this.prevToTarget = curToTarget;
		prevPosition = curPosition;
		prevTime = curTime;

		return false;
	}
}
