/*
 * Walks an ordered waypoint list and keeps one WaypointDetector for the waypoint at the current
 * index. Update is called for each fix, and the index advances each time the detector reports
 * arrival. On the first call a leading Start waypoint is skipped, and a Finish with zero
 * distance-to-waypoint is stepped over without detection. The detected handler announces the
 * waypoint and starts or finishes an interval in RunState. The approached handler plays countdown
 * audio only for interval waypoints with an empty distance-to-waypoint.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.brivoNia.gpsTrainer.interfaces.EventInterface;

import java.util.List;
import java.util.UUID;

public class WaypointTracker
{
	private Context context= null;
	/**
	 * The index is -1 before the first Update and equals the list size once the course is done.
	 */
	private int waypointIndex = -1;
	private WaypointDetector waypointDetector = null;
	private List<Waypoint> waypointCollection = null;

	WaypointTracker(Context c)
	{
		this.context=c;
	}

	private void InitializeWaypointDetector(List<Waypoint> wc, TimeSpan timeLag)
	{
		// Stops the previous detector's countdown, so it cannot fire for an old waypoint after the
		// index moves.
		Stop();
		waypointDetector = new WaypointDetector(this.context,wc.get(waypointIndex),timeLag);
		waypointDetector.getWaypointDetectedEvent().addObserver(new WaypointDectectedEvent());

		// The countdown audio is wired only for StartInterval or FinishInterval waypoints whose
		// distance-to-waypoint is empty.
		if ((wc.get(waypointIndex).getWaypointType() == WaypointType.StartInterval) || (wc.get(waypointIndex).getWaypointType() == WaypointType.FinishInterval))
		{
			if (wc.get(waypointIndex).getDistanceToWaypoint().equals(Distance.Empty))
			{
				waypointDetector.getWaypointApproachedEvent().addObserver(new WaypointApproachedEventHandler());
			}
		}
	}

	/**
	 * Stops the countdown of the current detector, which is then no longer used.
	 */
	public void Stop()
	{
		if (waypointDetector != null)
		{
			waypointDetector.Stop();
		}
	}

	public int getNumberWaypointsToGo()
	{
		if (this.waypointCollection == null)
		{
			return 0;
		}

		// With 5 waypoints and index 2 this gives 3; before the first Update the index is -1,
		// giving size plus 1.
		return this.waypointCollection.size() - this.waypointIndex;
	}

	public Distance DistanceToNextWaypoint(Position currPosition)
	{
		if (this.waypointCollection == null || this.waypointCollection.size() < 1)
		{
			return Distance.Empty;
		}

		// Before tracking starts, the first waypoint is measured; after the end, the last one.
		if (this.waypointIndex < 0)
		{
			return this.waypointCollection.get(0).getPosition().DistanceTo(currPosition, true);
		}

		if (this.waypointIndex >= this.waypointCollection.size())
		{
			return this.waypointCollection.get(this.waypointCollection.size() - 1).getPosition().DistanceTo(currPosition, true);
		}

		return this.waypointCollection.get(waypointIndex).getPosition().DistanceTo(currPosition, true);
	}

	/**
	 * The list is replaced on every call, but the index is kept and applied to whichever list is
	 * passed.
	 */
	public void Update(UUID courseId, List<Waypoint> waypointCollection, Position curPosition, Azimuth heading, Speed s, DateTime currentTime, DateTime startTime, Distance elapsedDistance, TimeSpan timeLag)
	{
		this.waypointCollection = waypointCollection;

		if (waypointIndex == -1)
		{
			waypointIndex = 0;

			if (waypointIndex >= waypointCollection.size())
			{
				return;
			}

			if (waypointCollection.get(waypointIndex).getWaypointType() == WaypointType.Start)
			{
				waypointIndex++;
			}
			if (waypointIndex >= waypointCollection.size())
			{
				return;
			}

			InitializeWaypointDetector(waypointCollection, timeLag);
		}
		else
		{
			// end of course
			if (waypointIndex >= waypointCollection.size())
			{
				return;
			}

			// A Finish with zero distance-to-waypoint is stepped over without detection; the next
			// waypoint gets its own detector.
			if (waypointCollection.get(waypointIndex).getWaypointType() == WaypointType.Finish && waypointCollection.get(waypointIndex).getDistanceToWaypoint().getValue() == 0)
			{
				waypointIndex++;

				if (waypointIndex < waypointCollection.size())
				{
					InitializeWaypointDetector(waypointCollection, timeLag);
				}
			}

			if (waypointIndex >= waypointCollection.size())
			{
				return;
			}
		}

		// Advances and builds the next detector only when Approach reports arrival; after the last
		// waypoint no new detector is made.
		if (waypointDetector.Approach(curPosition, heading, s, currentTime, startTime, elapsedDistance) == true)
		{
			waypointIndex++;

			if (waypointIndex < waypointCollection.size())
			{
				InitializeWaypointDetector(waypointCollection, timeLag);
			}
		}
	}

	/**
	 * Plays the countdown clip on each approached event.
	 */
	class WaypointApproachedEventHandler implements EventInterface<WaypointDetectorEventArgs>
	{
		@Override
		public void handleEvent(WaypointDetectorEventArgs e)
		{
			TextToSpeech.getInstance(context).PlayAudioFile(R.raw.start54321);
		}
	}

	/**
	 * Speaks every detected waypoint; only interval waypoints with an empty distance-to-waypoint
	 * also start or finish an interval, using the arrival time and distance.
	 */
	class WaypointDectectedEvent implements EventInterface<WaypointDetectorEventArgs>
	{
		@Override
		public void handleEvent(WaypointDetectorEventArgs e)
		{
			TextToSpeech.getInstance(context).Say(e.getWaypoint());

			if ((e.getWaypoint().getWaypointType() == WaypointType.StartInterval) && e.getWaypoint().getDistanceToWaypoint().equals(Distance.Empty))
			{
				RunState.getInstance(context.getApplicationContext()).StartInterval(e.getElapsedDistance(), e.getElapsedTime());
			}
			else
			{
				if ((e.getWaypoint().getWaypointType() == WaypointType.FinishInterval) && e.getWaypoint().getDistanceToWaypoint().equals(Distance.Empty))
				{
					RunState.getInstance(context.getApplicationContext()).FinishInterval(e.getElapsedDistance(), e.getElapsedTime());
				}
			}
		}
	}
}
