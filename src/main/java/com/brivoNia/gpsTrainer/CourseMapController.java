/*
 * Extends MapController to draw a course on a GoogleMap. The constructor adds one polyline whose
 * width and colour come from resources, and setWaypoint adds a marker for each waypoint. After
 * setUsingBreadCrumbs, each setPosition also appends gp to that polyline.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class CourseMapController extends MapController {

	private Polyline line;
	List<LatLng> breadCrumbs;

	public CourseMapController(Context c, GoogleMap mv) {
		super(c, mv);
		line = mv.addPolyline(new PolylineOptions()
				.width(
						context.getResources().getInteger(
								R.integer.ROUTE_LINE_WIDTH))
				.color(c.getResources().getColor(R.color.route_lines)));

	}

	public void setWaypoint(Waypoint wp) {
		mv.addMarker(buildMarkerOptions(context, wp));
	}

	public void setUsingBreadCrumbs() {
		breadCrumbs = new ArrayList<LatLng>();
	}

	@Override
	public void setPosition(Position p) {
		super.setPosition(p);

		// While breadCrumbs is null, positions go only to the superclass. Otherwise the point list
		// is fetched, extended and written back, because the polyline's shape changes only when
		// setPoints is called.
		if (breadCrumbs != null) {
			List<LatLng> l = line.getPoints();
			l.add(gp);
			line.setPoints(l);
		}
	}
}
