/*
 * Detects turns and turnarounds from a stream of track points and returns a synthetic waypoint
 * placed in the middle of each manoeuvre. Update keeps a queue of recent points spanning up to the
 * lookback distance. Once the span reaches the minimum distance, it compares the headings of the
 * newest and oldest points. On a large enough change, the queue is copied and trimmed to the part
 * where the heading is still changing. A new point is then interpolated at half of that stretch's
 * distance, and the queue is cleared.
 */
package com.brivoNia.gpsTrainer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TurnDetector
{

	/**
	 * Stored as the description of detected turns so that they can be told apart from other
	 * waypoints.
	 */
	public static final String TURN_DETECTOR_FLAG = "<TurnDetector/>";

	// The minimum distance between the oldest and newest points we use for this
	// calculation
	private final Distance MinimumDistance = Distance.FromMeters(60);
	// The most distance we will use for this calculation
	private final Distance LookbackDistance = Distance.FromMeters(150);

	// One mile per hour
	private final Speed ONE_MPH = Speed.FromStatuteMilesPerHour(1);

	// If the heading change in degrees between the oldest and newest points is
	// larger than these thresholds, a turn (or turnaround) is detected
	private final double TurnThreshold = 45.0D;
	/**
	 * Checked before TurnThreshold, so a change above 155 degrees is reported as a turnaround
	 * rather than a turn.
	 */
	private final double TurnAroundThreshold = 155.0D;

	private Queue<Waypoint> q;

	/**
	 * Reset clears this flag, so the next Update discards its point and starts a fresh queue.
	 */
	private boolean initialized;
	{
		initialized = false;
	}

	/**
	 * Walks backward from the last point, subtracting segment lengths until the segment that holds
	 * the remaining distance is found. Example: segments of 30 and 40 metres with a distance of 50
	 * leave 20 metres, which gives ratio 0.5 in the 40 metre segment. Returns null for a null or
	 * empty list, or when the distance exceeds the list's length.
	 */
	private static Waypoint InsertFromFinish(
			List<Waypoint> waypointList,
			Distance from_end_of_list,
			WaypointType wpt)
	{
		Waypoint nwp = null;
		if (waypointList == null)
			return nwp;
		if (waypointList.size() == 0)
			return nwp;

		Waypoint prevWP = waypointList
				.get(
						waypointList
								.size() - 1);
		for (int i = waypointList
				.size() - 2; i >= 0; i--)
		{
			Waypoint wp = waypointList
					.get(
							i);
			Distance last = wp
					.getPosition()
					.DistanceTo(
							prevWP
									.getPosition(),
							true);
			if (!last
					.IsGreaterThanOrEqualTo(
							from_end_of_list))
			{
				from_end_of_list = from_end_of_list
						.Subtract(
								last);
			}
			else
			{
				// The new point lies on the segment, measured from the later point back toward the
				// earlier one.
				Position p = prevWP
						.getPosition()
						.TranslateTo(
								prevWP
										.getPosition()
										.bearingTo(
												wp
														.getPosition()),
								from_end_of_list);
				nwp = new Waypoint();
				// Altitude, timestamp and elapsed distance are interpolated linearly with this
				// ratio.
				double ratio = from_end_of_list
						.ToKilometers()
						.getValue()
						/ last
								.ToKilometers()
								.getValue();
				nwp
						.setAltitude(
								new Altitude(
										new Distance(
												prevWP
														.getAltitudeKM()
														+ (wp
																.getAltitudeKM() - prevWP
																.getAltitudeKM())
														* ratio,
												DistanceUnit.Kilometers)));
				nwp
						.setWaypointType(
								wpt);
				nwp
						.setLatitude(
								p
										.getLatitude());
				nwp
						.setLongitude(
								p
										.getLongitude());
				// The heading points from the new point toward the later point, which is the
				// direction of travel.
				nwp
						.setHeading(
								new Azimuth(
										p
												.bearingTo(
														prevWP
																.getPosition())));
				nwp
						.setTimestampTicks(
								(long) (prevWP
										.getTimestampTicks() + (wp
										.getTimestampTicks() - prevWP
										.getTimestampTicks()) * ratio));

				nwp
						.setElapsedDistance(
								prevWP
										.getElapsedDistance()
										.Add(
												wp
														.getElapsedDistance()
														.Subtract(
																prevWP
																		.getElapsedDistance())
														.Multiply(
																ratio)));
				// Inserting at i+1 keeps the list in order, between wp and the later point.
				waypointList
						.add(
								i + 1,
								nwp);
				break;
			}
			prevWP = wp;
		}
		return nwp;
	}

	/**
	 * Keeps the tail whose headings stay within degrees of the last heading, plus one earlier
	 * point. It breaks at the first point from the end that differs by more than degrees; stopping
	 * at i=3 removes indices 0 and 1. If no point differs, nothing is removed.
	 */
	private static void TrimWaypoints(
			List<Waypoint> list,
			double degrees)
	{
		Azimuth start = list
				.get(
						list
								.size() - 1)
				.getHeading();
		int numberToDelete = 0;
		for (int i = list
				.size() - 2; i >= 0; i--)
		{
			if (i > 0)
				numberToDelete = i - 1;
			if (Utilities
					.Difference(
							start,
							list
									.get(
											i)
									.getHeading()).DecimalDegrees > degrees)
				break;
		}
		for (int i = 0; i < numberToDelete; i++)
			list
					.remove(
							0);
	}

	private static Waypoint CalculateMiddleWaypoint(
			Queue<Waypoint> list,
			double degreesThreshold)
	{
		List<Waypoint> waypointList = new ArrayList<Waypoint>();
		for (Waypoint wp : list)
			waypointList
					.add(
							wp);
		// Trimming is done on a copy, so the caller's queue is untouched.
		TrimWaypoints(
				waypointList,
				degreesThreshold);
		// Half of the trimmed stretch's elapsed distance sets the offset from its end, which gives
		// its midpoint.
		Distance d = waypointList
				.get(
						waypointList
								.size() - 1)
				.getElapsedDistance()
				.Subtract(
						waypointList
								.get(
										0)
								.getElapsedDistance())
				.Divide(
						2);
		return InsertFromFinish(
				waypointList,
				d,
				WaypointType.Continue);
	}

	public void Reset()
	{
		initialized = false;
	}

	public Waypoint Update(
			Waypoint uwp,
			Speed speed)
	{
		// The first call after construction or Reset only creates the queue and drops its point.
		if (!initialized)
		{
			initialized = true;
			q = new LinkedList<Waypoint>();
			return null;
		}
		// Points slower than 1 mph are ignored, because their headings are unreliable.
		if (speed
				.IsLessThan(
						ONE_MPH))
			return null;

		q
				.add(
						uwp);

		// A single point has no span to measure yet.
		if (q.size() == 1)
			return null;

		// *****************************************
		// Make sure we have enough points
		// *****************************************
		if (!uwp
				.getElapsedDistance()
				.Subtract(
						q
								.peek()
								.getElapsedDistance())
				.IsLessThan(
						MinimumDistance))
		{
			// Remove any points that take us too far back
			while (q.size() > 0 && uwp
					.getElapsedDistance()
					.Subtract(
							q
									.peek()
									.getElapsedDistance())
					.IsGreaterThan(
							LookbackDistance))
			{
				q
						.remove();
			}

			Waypoint wp = null;
			// Differences come from Utilities.Difference on the newest and oldest headings.
			if (Utilities
					.Difference(
							uwp
									.getHeading(),
							q
									.peek()
									.getHeading()).DecimalDegrees > TurnAroundThreshold)
			{
				wp = CalculateMiddleWaypoint(
						q,
						TurnAroundThreshold);

				// If no midpoint could be placed, the check falls through to the smaller turn
				// threshold.
				if (wp != null)
				{
					wp
							.setWaypointType(
									WaypointType.TurnAround);
					q
							.clear();
					return wp;
				}
			}

			if (Utilities
					.Difference(
							uwp
									.getHeading(),
							q
									.peek()
									.getHeading()).DecimalDegrees > TurnThreshold)
			{
				wp = CalculateMiddleWaypoint(
						q,
						TurnThreshold);

				if (wp != null)
				{
					// The left or right type is taken from the two headings by
					// Utilities.GetDirection.
					wp
							.setWaypointType(
									Utilities
											.GetDirection(
													q
															.peek()
															.getHeading(),
													uwp
															.getHeading()));
					wp
							.setDescription(
									TURN_DETECTOR_FLAG);
					// Clearing stops the same manoeuvre from being reported again.
					q
							.clear();
					return wp;
				}
			}

			// With no turn found, the oldest point is dropped, so each later point is compared
			// with a newer start.
			q
					.remove();
		}

		// Not enough points - just keep adding more
		return null;
	}

}
