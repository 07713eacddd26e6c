/*
 * Draws a route on a map: the constructor draws the given waypoints as a polyline at once, then
 * adds markers for the Start and Finish waypoints. Subclasses change which waypoints get markers
 * by overriding drawWaypoints.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class StagingMapController extends MapController {

    public StagingMapController(Context c, GoogleMap mv, List<Waypoint> waypoints) {
        super(c, mv);
        // Because draw runs during construction, a subclass override of drawWaypoints runs before
        // the subclass constructor body.
        draw(waypoints);
    }

    public void drawRoute(List<Waypoint> waypoints) {
        // Points keep list order, so the line joins waypoints in sequence; an empty list adds a
        // polyline with no points.
        List<LatLng> geoPoints = new ArrayList<LatLng>(waypoints.size());
        for (int i = 0; i < waypoints.size(); i++) {
            geoPoints.add(waypoints.get(i).toLatLng());
        }
        mv.addPolyline(new PolylineOptions()
                .addAll(geoPoints)
                .width(context.getResources().getInteger(R.integer.ROUTE_LINE_WIDTH))
                .color(context.getResources().getColor(R.color.route_lines)));
    }

    public void draw(List<Waypoint> waypoints) {
        drawRoute(waypoints);
        drawWaypoints(waypoints);
    }

    public void drawWaypoints(List<Waypoint> waypoints) {
        for (int i = 0; i < waypoints.size(); i++) {
            WaypointType wt = waypoints.get(i).getWaypointType();
            if (wt == WaypointType.Start || wt == WaypointType.Finish) {
                MarkerOptions options = buildMarkerOptions(context, waypoints.get(i));
                br.getBoundingRectange(waypoints.get(i).toLatLng());
                if (options != null) {
                    mv.addMarker(options);
                }
            }
        }

    }
}
