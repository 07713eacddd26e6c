package com.brivoNia.gpsTrainer;

import com.brivoNia.gpsTrainer.exception.InvalidOperationException;

/**
 * Estimates when the track passed a target point between two GPS fixes, or returns
 * DateTime.MinValue if it was not passed. count persists across calls, so each target needs its
 * own instance.
 */
public class InterpolatePosition {
	private int count = 0;
	
	public DateTime Interpolate(Position prevPosition, Position curPosition, Position targetPosition, DateTime prevTime, DateTime curTime) throws InvalidOperationException {
		Azimuth tarCurPrev;
		Distance curToTarDist, prevToCurDist, prevToTarDist;
		double ratio;
		double rtod = 180.0 / Math.PI;
		double x;
	    Position p = Position.Empty;
        boolean triggered = false;
		
		if (curPosition == null) return DateTime.MinValue;
		if (prevPosition == null) return DateTime.MinValue;
		
        curToTarDist = curPosition.DistanceTo(targetPosition, true).ToMeters();
		// Fixes more than 2000 m from the target are never interpolated.
		if (curToTarDist.getValue() > 2000) return DateTime.MinValue;

		prevToCurDist = prevPosition.DistanceTo(curPosition, true).ToMeters();
		prevToTarDist = prevPosition.DistanceTo(targetPosition, true).ToMeters();
        if (prevToCurDist.getValue() == 0.0) {
        	return DateTime.MinValue;	// prev point is stationary
        } else if (prevToTarDist.getValue() == 0.0) {
        	return prevTime;	// previous point is at interval point
        } else if (curToTarDist.getValue() == 0.0) {
        	return curTime;		// current point is at or near (within 1 meter) interval point
		} 
        else if ((prevToCurDist.getValue() + curToTarDist.getValue()) == prevToTarDist.getValue()) return DateTime.MinValue;		
		else {
			// get cos(angle pcp) from law of cosines: cos(C) = (a2 + b2 - c2) / 2ab
			// power is more expensive than multiplication
			x = ((prevToCurDist.getValue() * prevToCurDist.getValue() + 
					   curToTarDist.getValue() * curToTarDist.getValue() - 
					  prevToTarDist.getValue() * prevToTarDist.getValue())
					 / (2d * prevToCurDist.getValue() * curToTarDist.getValue()));
			// Rounding can push the value just outside [-1, 1], where acos would return NaN.
			if (x < -1.0) x = -1.0;
			if (x > 1.0) x = 1.0;
			tarCurPrev = new Azimuth(Math.acos(x) * rtod);
	
			p = Utilities.Intersection(prevPosition, curPosition, targetPosition);
            // Triggers when the target is under 90 degrees off and within 65 m, or when the
            // crossing point lies within 65 m of the target.
            triggered = (tarCurPrev.DecimalDegrees < 90 && curToTarDist.getValue() < 65)
                    || p.DistanceTo(targetPosition, true).ToMeters().getValue() < 65;

            if (curToTarDist.getValue() < 40) {		// If when we get within 40 meters of the interval point,
				if (!triggered) {						// if the measurements have not yet triggered the interval,
					// Starting at 16, count drops by one per call; a trigger sets it to 1 so it
					// reaches 0 on this call.
					if (count == 0) count = 16;			// set count to number of GPS points to ageout.
				}
			}
			if (count > 0) {
				if (triggered) count = 1;
				count--;	// we are waiting for count measurements to age out so that we do not trigger early on a distant curve.
			}
				
			if (triggered) {		// decide where to interpolate
				if (p.IsEmpty) {		// no intersection
					p = Position.Empty;
					// With no intersection, the segment is extended 40 m back behind prev along
					// the track and the intersection is retried.
					Position prevPrevPosition = prevPosition.TranslateTo(curPosition.bearingTo(prevPosition), Distance.FromMeters(40));
					p = Utilities.Intersection(prevPrevPosition, curPosition, targetPosition);
					if (!p.IsEmpty) {
						if (prevToCurDist.getValue() == 0.0) {
							ratio = 1.0;
						}
						else {
							Distance prevToP = prevPosition.DistanceTo(p, true).ToMeters();
							Distance prevPrevToCur = prevPrevPosition.DistanceTo(curPosition, true).ToMeters();
							ratio = prevToP.getValue() / prevPrevToCur.getValue();
						}
						TimeSpan ts = curTime.subtract(prevTime);
						// Time is taken as linear in distance. For example, ratio 0.25 over a 4 s
						// gap gives prevTime plus 1 s.
						DateTime interpolatedTime = prevTime.add(new TimeSpan(Math.round(ts.Ticks * ratio)));
						// interpolated time must not lie after the current time
						if (interpolatedTime.getTicks() > curTime.getTicks()) {
							// A ratio above 1 would place the time after curTime. The exception is
							// reported, and callers treat it as not reached.
							throw new InvalidOperationException("InterpolatePosition");
						}
						prevTime = interpolatedTime;
					}
				} else {			// intersection
					if (prevToCurDist.getValue() == 0.0) {
						ratio = 1.0;
					}
					else {
						Distance prevToP = prevPosition.DistanceTo(p, true).ToMeters();
						ratio = prevToP.getValue() / prevToCurDist.getValue();
					}
					TimeSpan ts = curTime.subtract(prevTime);
					DateTime interpolatedTime =  prevTime.add(new TimeSpan(Math.round(ts.Ticks * ratio)));
					// interpolated time must not lie after the current time
					if (interpolatedTime.getTicks() > curTime.getTicks()) {
						throw new InvalidOperationException("InterpolatePosition");
					}
					prevTime = interpolatedTime;
				}				
			} else {
				// have not yet triggered. 
				if (prevToCurDist.getValue() > 15) {
					Position middlePos = prevPosition.TranslateTo(prevPosition.bearingTo(curPosition),
							new Distance(prevToCurDist.getValue() / 2, DistanceUnit.Meters));
					DateTime middleTime = prevTime.add(TimeSpan.FromTicks((curTime.getTicks() - prevTime.getTicks()) / 2));
					DateTime result = Interpolate(prevPosition, middlePos, targetPosition, prevTime, middleTime);
					if (result.getTicks() > curTime.getTicks()) {
						throw new InvalidOperationException("InterpolatePosition");
					}
					if (result == DateTime.MinValue) {
						// not reached in the first half, try the second half
						result = Interpolate(middlePos, curPosition, targetPosition, middleTime, curTime);
					}
					if (result.getTicks() > curTime.getTicks()) {
						throw new InvalidOperationException("InterpolatePosition");
					}
					prevTime = result;
				} else {
					return DateTime.MinValue;	// nowhere interesting
				}
			}
		}
		
		// prevTime now holds the interpolated time. If it triggered with no intersection even
		// after extending, the incoming prevTime is returned.
		return prevTime;
	}
}
