/*
 * Fills in descriptions of left and right turn waypoints from driving directions, asynchronously.
 * The two-argument Update loads a course's waypoints and, for each turn with an empty description,
 * asks for directions from the previous waypoint to the next one. Each request gets its own
 * listener instance that holds that turn. When directions arrive, it picks the nearest placemark
 * that names the right side, cleans up its text, and rewrites the waypoint. No result is reported,
 * and nothing happens when directions are not available.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.brivoNia.gpsTrainer.driving.DrivingDirections;
import com.brivoNia.gpsTrainer.driving.DrivingDirectionsFactory;
import com.brivoNia.gpsTrainer.driving.Placemark;
import com.brivoNia.gpsTrainer.driving.Route;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TurnDescriptions implements DrivingDirections.IDirectionsListener
{

	/**
	 * The turn that this listener instance will describe when directions arrive.
	 */
	private Waypoint target;
	private Context context;
	private UUID courseId;

	private TurnDescriptions()
	{
	}

	public TurnDescriptions(
			Context context,
			UUID courseId,
			Waypoint target)
	{
		this.context = context;
		this.courseId = courseId;
		this.target = target;
	}

	/**
	 * Uses this instance's context and courseId, so those fields must be set first, as the
	 * two-argument Update does.
	 */
	public void Update(
			Waypoint prev,
			Waypoint target,
			Waypoint next)
	{
		DrivingDirections.Mode mode = DrivingDirections.Mode.DRIVING;
		DrivingDirections directions = DrivingDirectionsFactory
				.createDrivingDirections(
						context);
		// A fresh listener per turn keeps each asynchronous reply tied to its own target.
		directions
				.driveTo(
						prev
								.toLatLng(),
						next
								.toLatLng(),
						mode,
						new TurnDescriptions(
								context,
								courseId,
								target));
		return;
	}

	public void Update(
			Context context,
			UUID courseId)
	{
		this.context = context;
		this.courseId = courseId;
		ArrayList<Waypoint> waypoints = DataLayer
				.getInstance(context
						.getApplicationContext())
				.selectWaypoints(
						courseId);
		// Skips index 0 and the last two waypoints, so the neighbours i-1 and i+1 always exist.
		for (int i = 1; i < waypoints.size() - 2; i++)
			if ((waypoints
					.get(i)
					.getWaypointType() == WaypointType.TurnLeft || waypoints
					.get(i)
					.getWaypointType() == WaypointType.TurnRight)
					&& (waypoints.get(
							i)
							.getDescription() == null
							|| waypoints
							.get(
									i)
							.getDescription()
							.length() == 0))
				Update(
						waypoints
								.get(
										i - 1),
						waypoints
								.get(
										i),
						waypoints
								.get(
										i + 1));
	}

	@Override
	public void onDirectionsAvailable(
			Route route,
			DrivingDirections.Mode mode)
	{
		List<Placemark> placemarks = route
				.getPlacemarks();
		// Only placemarks nearer than 100, in Position.distanceTo units, qualify; a nearer
		// placemark lowers this bar even if its instruction is rejected.
		float minDist = 100;
		String inst = null;
		for (Placemark placemark : placemarks)
		{
			Position p = new Position(
					placemark
							.getLocation());
			if (p
					.distanceTo(
							target
									.getPosition()) < minDist)
			{
				minDist = p
						.distanceTo(
								target
										.getPosition());
				// Rejects a placemark only when a left turn's text lacks "left" or a right turn's
				// text lacks "right"; Locale.US keeps the lowercasing independent of the device
				// locale.
				if (!((target
						.getWaypointType() == WaypointType.TurnLeft && !placemark
						.getInstructions()
						.toLowerCase(
								Locale.US)
						.contains(
								"left"))
						|| (target
								.getWaypointType() == WaypointType.TurnRight && !placemark
								.getInstructions()
								.toLowerCase(
										Locale.US)
								.contains(
										"right"))))
				{
					inst = placemark
							.getInstructions();
					// This search is case-sensitive, and text is cut only when the phrase appears
					// after its first character.
					int indx = inst
							.indexOf(
									"destination will be");
					if (indx > 0)
						inst = inst
								.substring(
										0,
										indx);
					inst = inst
							.replace(
									"take the 1st",
									"turn");
				}
			}
		}
		if (inst != null && inst.length() > 0)
		{
			// The description is stored by deleting the waypoint by timestamp ticks and inserting
			// the updated one.
			DataLayer
					.getInstance(context
							.getApplicationContext())
					.deleteWaypoint(
							courseId,
							target
									.getTimestampTicks());
			target
					.setDescription(
							inst);
			DataLayer
					.getInstance(context
							.getApplicationContext())
					.InsertWaypoint(
							courseId,
							target);
		}

	}

	@Override
	public void onDirectionsNotAvailable()
	{
	}

}
