/*
 * Receives Android location updates, tracks rest stops and forwards speed, altitude, bearing, time
 * and position to a GpsEventInterface. Timestamps are shifted back by the total rest so far. While
 * resting, only positions are forwarded, through gpsPositionReceivedAtRest. reset clears the rest
 * statistics, and the constructor also runs it to create the lists.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.brivoNia.gpsTrainer.interfaces.GpsEventInterface;

import java.util.LinkedList;

public class GpsDispatcher implements LocationListener
{
	/**
	 * Fixes whose reported accuracy is 100 meters or more are not forwarded as positions; a
	 * warning is logged instead.
	 */
	private final float MAX_FIX_ACCURACY=100.0f;	// QQQQ Hardcoded
	
	private GpsEventInterface gpsEvents;
	private Context context = null;
	private LinkedList<Location> queue;
	private TimeSpan totalRest=TimeSpan.FromMilliseconds(0); 
	private LinkedList<RestStop> restStops;
	private boolean resting;
	private DateTime startRest;
	
	public GpsDispatcher(Context c, GpsEventInterface gpsEvents_) 
	{ 
		gpsEvents=gpsEvents_; 
		context = c; 
		reset();
	}
	
	public TimeSpan getRestTime() { return totalRest; }

	public void reset()
	{
		queue= new LinkedList<Location>();
		restStops = new LinkedList<RestStop>();
		resting = false;
		totalRest=TimeSpan.FromMilliseconds(0);		
	}
	
	public boolean isResting() { return resting; }
	
	public void gpsStart() { gpsEvents.gpsStart(); }

	public void gpsFinish() { gpsEvents.gpsFinish(); }
	
	@Override
	public void onLocationChanged(Location location) 
	{
		DateTime timestamp = DateTime.fromMilliseconds(location.getTime());
		
		// Simulated fixes get a fixed bearing and an accuracy of 90 meters, under the 100 meter
		// limit. The five-fix queue is filled only here, so the derived speed below can only come
		// from simulated fixes.
		if(Globals.getInstance(context).isSimulating())
		{
			location.setBearing(4); // Absolutely fake value
			location.setAccuracy(90);	// Absolutely fake value less than MaxHdop
			
			// Setup derived Log state for speed of last 5 gps points
			queue.add(location);
			if(queue.size()>5) queue.removeFirst();
		}
		
		// We are at rest if
		// a) speed is zero and
		// b) we are qualifying stop timer 
		if(location.hasSpeed())
		{
			// A rest starts only in the Racing or Learning state, when the speed matches the
			// at-rest value exactly and the IgnoreRestStops setting is on; the first such fix
			// records its time.
			if( ( (RunState.getInstance(context.getApplicationContext()).getCurrentState() == StateEnum.Racing) || (RunState.getInstance(context.getApplicationContext()).getCurrentState() == StateEnum.Learning)  ) && location.getSpeed() == Speed.AtRest.ToKilometersPerSecond().getValue() && Globals.getInstance(context).getIgnoreRestStops())
			{
				if(!resting) { if(Globals.getInstance(context).getDebug()) TextToSpeech.getInstance(context).Say("start rest"); startRest=DateTime.fromMilliseconds(location.getTime()); resting=true; } 
			}
			else
			{
				if(resting) 
				{
					if(Globals.getInstance(context).getDebug()) TextToSpeech.getInstance(context).Say("stop rest");
					DateTime stopRest=DateTime.fromMilliseconds(location.getTime());
					restStops.push(new RestStop(startRest,stopRest));
					// The rest span is added to totalRest before resting is cleared, so this same
					// fix is then forwarded as moving, with its time already reduced.
					totalRest=totalRest.Add(stopRest.subtract(startRest));
					if(Globals.getInstance(context).getDebug()) TextToSpeech.getInstance(context).Say("Total Rest"); if(Globals.getInstance(context).getDebug()) TextToSpeech.getInstance(context).Say(totalRest);
					resting=false; // Must be set AFTER code executed
				}

				// Android reports speed in meters per second, so dividing by 1000 gives kilometers
				// per second: 5 m/s becomes 0.005.
				gpsEvents.gpsSpeedReceived(Speed.FromKilometersPerSecond(location.getSpeed()/1000.0));
			}
		}
		else
		{
			// Compute Speed async from last 5 values for logging derived speed
			if(queue.size()==5) 
			{
				// Speed is the straight-line distance from the oldest to the newest of the five
				// fixes, divided by their elapsed time rounded to whole seconds.
				double distMeters = queue.getFirst().distanceTo(queue.getLast());
				long sec = Math.round((queue.getLast().getTime() - queue.getFirst().getTime()) / 1000.0);
				Speed s = Speed.FromMetersPerSecond(distMeters / sec);
				gpsEvents.gpsSpeedReceived(s);
			}
		}
		
		// Example: a fix 600 seconds in, after 45 seconds of total rest, is reported at 555
		// seconds.
		timestamp = timestamp.subtract(totalRest);

		
		if(location.hasAltitude()&&!resting) gpsEvents.gpsAltitudeReceived(timestamp, Altitude.FromMeters(location.getAltitude()));

		if(location.hasBearing() && !resting) gpsEvents.gpsBearingReceived(new Azimuth(location.getBearing()));

		if(!resting) gpsEvents.gpsUtcDateTimeChanged(timestamp); // This should not be sent while resting

		// QQQQ Should accuracy be within desired?
		if (location.hasAccuracy() && location.getAccuracy() < MAX_FIX_ACCURACY)
		{
			if(!resting) gpsEvents.gpsPositionReceived(timestamp, new Position(location)); else gpsEvents.gpsPositionReceivedAtRest(timestamp, new Position(location));
		}
		else
		{
			Logging.getLogErrors(context).LogWarning("HDOP:" + (int) location.getAccuracy() + " meters");
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		gpsEvents.gpsLocationProviderDisabled(provider);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		gpsEvents.gpsLocationProviderEnabled(provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
