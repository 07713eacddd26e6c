/*
 * Keeps a map's camera and a blinking position marker in step with incoming positions, and builds
 * markers for waypoints. The first setPosition call creates a running pair and a stopped pair of
 * markers and zooms in. Later calls blink the current pair at the new point and animate the camera
 * onto the rectangle br gives. setAtRest picks the pair that blinks. onCameraChange and the pan
 * callback share systemPan and panCount, so a camera move this class did not start holds off
 * automatic panning for a number of fixes.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MapController  implements GoogleMap.OnCameraChangeListener
{
	protected  GoogleMap mv;
	protected Context context;
	protected BoundingRectange br;
	
	protected LatLng gp = null;
	/**
	 * Fixes to skip before automatic panning resumes; a pan needs the value to be below zero
	 * already.
	 */
	protected int panCount = 0;
    /**
     * Set false when a pan animation is cancelled and true when one finishes; camera changes while
     * it is false reset panCount to 30.
     */
    private boolean systemPan = true;
	/**
	 * These alias the running pair or the stopped pair; they stay null until the first
	 * setPosition, which setAtRest checks for.
	 */
	private Marker currentMarker1;
	private Marker currentMarker2;
	private Marker runningMarker1;
	private Marker runningMarker2;
	private Marker stoppedMarker1;
	private Marker stoppedMarker2;
	
	public MapController(Context c, GoogleMap mv)  
	{
		context = c;
		this.mv = mv;
		this.mv.setOnCameraChangeListener(this);

		// The rectangle's size setting comes from the MIN_BOUNDING_RECTANGLE_IN_METERS integer
		// resource.
		br = new BoundingRectange(context.getResources().getInteger(R.integer.MIN_BOUNDING_RECTANGLE_IN_METERS));
	}
	 
	@Override
	public void onCameraChange(CameraPosition position) {
		// A camera move not started by this class suspends automatic panning for a while
		if (!this.systemPan)
			this.panCount = 30;
	}
	/**
	 * Centers on the point at zoom 17 with an animation; setPosition calls it only on the first
	 * fix.
	 */
	public void zoomIn(LatLng gp)
	{
		CameraPosition cameraPosition = new CameraPosition.Builder()
	    .target(gp)      // Sets the center of the map
	    .zoom(17)                 	 // Sets the zoom
	    .build();                   // Creates a CameraPosition from the builder
		
		mv.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
	public void setPosition(Position p)
	{
		// First fix: all four markers start at this point. The running pair is hidden, and the
		// stopped pair stays shown and current until setAtRest changes it.
		if (gp == null)
		{
			gp = p.toLatLng();
			
			MarkerOptions mo = new MarkerOptions()
            .position(gp)
            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.light_sphere)));
			runningMarker1 = mv.addMarker(mo);
			mo = new MarkerOptions()
            .position(gp)
            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(),
            		R.drawable.dark_sphere)));
			runningMarker2 = mv.addMarker(mo);
			runningMarker1.setVisible(false);
			runningMarker2.setVisible(false);
			mo = new MarkerOptions()
            .position(gp)
            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.light_red_sphere)));
			stoppedMarker1 = mv.addMarker(mo);
			mo = new MarkerOptions()
            .position(gp)
            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(),
            		R.drawable.dark_red_sphere)));
			stoppedMarker2 = mv.addMarker(mo);

			currentMarker1 = stoppedMarker1;
			currentMarker2 = stoppedMarker2;
	        // Starts the pan state fresh, undoing any suspension left by earlier camera changes.
	        systemPan = true;
	        panCount = 0;
			zoomIn(gp);
		}
		gp = p.toLatLng();
		blinkMarker();
        LatLngBounds bounds = br.getBoundingRectange(gp);
        // Post-decrement: with panCount 0 on the first fix no pan runs, which leaves the zoomIn
        // animation alone. After onCameraChange sets 30, the next 31 fixes skip panning and the
        // 32nd pans. A null rectangle also skips panning.
        if (this.panCount-- < 0 && bounds != null)
        {
        	mv.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, context.getResources().getInteger(R.integer.CAMERA_PADDING)), new GoogleMap.CancelableCallback()
		        {
	
					@Override
					public void onCancel() 
					{
						systemPan = false;
					}
	
					@Override
					public void onFinish() 
					{
						systemPan = true;
					}
		        	
		        });
        }

	}

	/**
	 * Flips the pair: marker1 takes marker2's visibility, marker2 takes the opposite, and the
	 * shown one moves to gp. If both are shown, marker1 stays shown; if both are hidden, marker2
	 * becomes the shown one; after that they swap on each call.
	 */
	private void blinkMarker()
	{
		currentMarker1.setVisible(currentMarker2.isVisible());
		if (currentMarker1.isVisible())
			currentMarker1.setPosition(gp);
		currentMarker2.setVisible(!currentMarker1.isVisible());
		if (currentMarker2.isVisible())
			currentMarker2.setPosition(gp);
	}

	
	/**
	 * Chooses the icon and title from the waypoint type. Unlisted types get the announcement icon
	 * titled "Unknown", and Continue leaves the bitmap null, so the map's default icon, and the
	 * title empty.
	 */
	public MarkerOptions buildMarkerOptions(Context c, Waypoint wp)
	{
		Bitmap bmp  = null;
		String title = "";
		if (wp.getWaypointType() == WaypointType.TurnAround)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.turn_around); 
			title = "Turn Around";
		}
		else if (wp.getWaypointType() == WaypointType.TurnLeft)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.turn_left); 
			title = "Turn Left";
		}
		else if (wp.getWaypointType() == WaypointType.TurnRight)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.turn_right); 
			title = "Turn Right";
		}
		else if (wp.getWaypointType() == WaypointType.StartInterval)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.start_interval); 
			title = "Start Interval";
		}
		else if (wp.getWaypointType() == WaypointType.FinishInterval)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.finish_interval); 
			title = "Finish Interval";
		}
		else if (wp.getWaypointType() == WaypointType.Summit)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.summit); 
			title = "Summit";
		}
		else if (wp.getWaypointType() == WaypointType.FeedZone)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.feed_zone); 
			title = "Feed Zone";
		}
		else if (wp.getWaypointType() == WaypointType.Announcement)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.announcement); 
			title = "Announcement";
		}
		else if (wp.getWaypointType() == WaypointType.Start)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.start); 
			title = "Start";
		}
		else if (wp.getWaypointType() == WaypointType.Finish)
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.finish); 
			title = "Finish";
		}
		else if (wp.getWaypointType() == WaypointType.Continue)
		{
			// Continue waypoints get neither an icon nor a title
		}
		else
		{
			bmp = BitmapFactory.decodeResource(c.getResources(),
		            R.drawable.announcement); 
			title = "Unknown";
		}
		
	    return new MarkerOptions()
            .position(wp.toLatLng()).title(title)
            .icon(bmp == null ? null : BitmapDescriptorFactory.fromBitmap(bmp));
	}


	/**
	 * Ignored before the first fix. Stopping blinks the stopped pair at once. Moving only hides
	 * the stopped pair, so the running pair first appears on the next setPosition.
	 */
	public void setAtRest(Boolean atRest) 
	{
		if (currentMarker1 != null)
		{
			if (atRest)
			{
				runningMarker1.setVisible(false);
				runningMarker2.setVisible(false);
				currentMarker1 = stoppedMarker1;
				currentMarker2 = stoppedMarker2;
				blinkMarker();
			}
			else
			{
				stoppedMarker1.setVisible(false);
				stoppedMarker2.setVisible(false);
				currentMarker1 = runningMarker1;
				currentMarker2 = runningMarker2;
			}
		}
	}
}
