/*
 * Draws a race map: the base constructor draws the route line, then its draw call dispatches to
 * this override, which marks every waypoint that is not a Continue point.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class RaceMapController extends StagingMapController {

    public RaceMapController(Context c, GoogleMap mv, List<Waypoint> waypoints) {
        super(c, mv, waypoints);

    }

    @Override
    public void drawWaypoints(List<Waypoint> waypoints) {
        for (int i = 0; i < waypoints.size(); i++) {
            WaypointType wt = waypoints.get(i).getWaypointType();
            // Start, Finish and any other non-Continue type get a marker; a null from
            // buildMarkerOptions skips that waypoint.
            if (wt != WaypointType.Continue) {
                MarkerOptions options = buildMarkerOptions(context, waypoints.get(i));
                if (options != null) {
                    mv.addMarker(options);
                }
            }
        }
    }


}
