/*
 * Fills in empty descriptions of left and right turn waypoints on one course, using a background
 * task that shows a progress dialog. For each candidate turn it requests a walking route from the
 * previous waypoint to the next one. It takes the instruction of the placemark nearest the turn
 * that names the same side, and writes it back by deleting and reinserting the waypoint. All reads
 * and writes run inside one DataLayer transaction, which also records course and race actions
 * before it commits.
 */
package com.brivoNia.gpsTrainer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.brivoNia.gpsTrainer.driving.DrivingDirections;
import com.brivoNia.gpsTrainer.driving.Placemark;
import com.brivoNia.gpsTrainer.driving.Route;
import com.brivoNia.gpsTrainer.driving.impl.GoogleXMLDrivingDirections;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TurnDescriptionTask extends AsyncTask<UUID, Integer, Boolean>
{

	/**
	 * Created in the constructor and shown in onPreExecute; progress arrives in units of 1/10000
	 * of the job.
	 */
	private final ProgressDialog dialog;
	private Activity activity;

	public TurnDescriptionTask(
			Activity activity)
	{
		this.activity = activity;
		dialog = new ProgressDialog(activity);
		// Only the dialog can be cancelled; nothing here cancels the task itself.
		dialog.setCancelable(true);
	}

	@Override
	protected void onPreExecute()
	{
		dialog.setMessage("Updating turn descriptions...");
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(
			UUID... params)
	{
		// Stays true only while every editWaypoint call so far has succeeded.
		boolean result = true;

		GoogleXMLDrivingDirections drivingDirections = new GoogleXMLDrivingDirections(
				activity);
		// Opened before any read, so the candidate scan, the rewrites and the recorded actions
		// share one transaction.
		DataLayer
				.getInstance(activity.getApplicationContext())
				.beginTransaction();
		ArrayList<Waypoint> waypoints = DataLayer
				.getInstance(
						activity.getApplicationContext())
				.selectWaypoints(
						params[0]);
		ArrayList<Integer> candidates = new ArrayList<Integer>();
		// Skips index 0 and the last two waypoints, so i-1 and i+1 always exist; with 5 waypoints
		// only i=1 and i=2 are checked.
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
			{

				candidates
						.add(
								i);

			}
		Integer count = 0;
		for (Integer i : candidates)
		{
			count++;
			// After the first failure, short-circuit evaluation skips editWaypoint for the
			// remaining candidates, but progress is still published for each one.
			if (result
					&& editWaypoint(
							drivingDirections,
							DataLayer
									.getInstance(activity
											.getApplicationContext()),
							params[0],
							waypoints,
							i))
			{
				result = true;
			}
			else
				result = false;
			// Sends (done, total), which onProgressUpdate turns into a fraction.
			publishProgress(
					new Integer[]
					{ count, candidates.size() });
		}
		// Records DeleteCourse, then InsertCourse for the course, then InsertRace for each of its
		// races, whether or not any edit succeeded.
		DataLayer
				.getInstance(activity
						.getApplicationContext())
				.RecordAction(
						ActionType.DeleteCourse,
						params[0]);
		DataLayer
				.getInstance(activity
						.getApplicationContext())
				.RecordAction(
						ActionType.InsertCourse,
						params[0]);
		for (Race r : DataLayer
				.getInstance(activity
						.getApplicationContext())
				.SelectRaces(params[0]))
			DataLayer
					.getInstance(activity
							.getApplicationContext())
					.RecordAction(
							ActionType.InsertRace,
							r.getRaceId());
		// The transaction is committed whatever the value of result.
		DataLayer
				.getInstance(activity.getApplicationContext())
				.setTransactionSuccessful();
		DataLayer
				.getInstance(activity.getApplicationContext())
				.endTransaction();
		return result;
	}

	@Override
	protected void onProgressUpdate(
			Integer... progress)
	{
		// Example: 3 of 4 candidates done gives 0.75, which becomes a progress value of 7500.
		double f = (double) progress[0]
				/ (double) progress[1];
		int ans = (int) Math.round(10000d * f);
		dialog.setProgress(ans);
	}

	@Override
	protected void onPostExecute(
			Boolean result)
	{
		// Shows the add-turns button again once the work is done.
		super.onPostExecute(result);
		((Button) activity.findViewById(R.id.add_turns_button))
				.setVisibility(View.VISIBLE);
		if (result)
			dialog.setMessage("Turn Descriptions updated successfully");
		else
			dialog.setMessage("Failed to update Turn Descriptions!!");
		// The result message is set but the dialog is dismissed straight away.
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	/**
	 * Returns false only when no route comes back; it returns true when a description is written
	 * and also when no placemark qualifies.
	 */
	private boolean editWaypoint(
			GoogleXMLDrivingDirections drivingDirections,
			DataLayer dl,
			UUID courseId,
			ArrayList<Waypoint> waypoints,
			Integer i)
	{
		Waypoint target = waypoints
				.get(
						i);
		// The route runs from the waypoint before the turn to the one after it, so its placemarks
		// should pass near the turn.
		Route route = drivingDirections
				.getRoute(
						DrivingDirections.Mode.WALKING,
						waypoints
								.get(
										i - 1)
								.toLatLng(),
						waypoints
								.get(
										i + 1)
								.toLatLng());
		if (route != null)
		{
			List<Placemark> placemarks = route
					.getPlacemarks();
			// Only placemarks closer to the turn than 100, in the units of Position.distanceTo,
			// are considered.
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
					// The minimum is updated before the side check, so a nearer placemark that
					// names the wrong side still raises the bar for farther ones.
					minDist = p
							.distanceTo(
									target
											.getPosition());
					// A placemark is rejected only when the turn is left and its text lacks
					// "left", or the turn is right and its text lacks "right".
					if (!((target
							.getWaypointType() == WaypointType.TurnLeft && !placemark
							.getInstructions()
							.toLowerCase()
							.contains(
									"left"))
							|| (target
									.getWaypointType() == WaypointType.TurnRight && !placemark
									.getInstructions()
									.toLowerCase()
									.contains(
											"right"))))
					{
						inst = placemark
								.getInstructions();
						// The search is made on a lowercased copy, but the cut is applied to the
						// original text; the phrase is removed only when it does not start the
						// text.
						int indx = inst
								.toLowerCase()
								.indexOf(
										"destination will be");
						if (indx > 0)
							inst = inst
									.substring(
											0,
											indx);
						// This replacement is case-sensitive.
						inst = inst
								.replace(
										"take the 1st",
										"turn");
					}
				}
			}
			if (inst != null && inst.length() > 0)
			{
				// The waypoint is replaced by deleting it by timestamp ticks and inserting the
				// edited copy.
				dl
						.deleteWaypoint(
								courseId,
								target
										.getTimestampTicks());
				target
						.setDescription(
								inst);
				dl
						.InsertWaypoint(
								courseId,
								target);
				return true;
			}
		}
		else
			return false;
		return true;
	}
}
