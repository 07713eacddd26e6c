/*
 * Reports each time a distance has moved a full interval in one direction from a reference point.
 * The first Update after construction or Reset only seeds the reference and returns false. The
 * reference is rounded down to an interval multiple when counting up and rounded up when counting
 * down. For example, counting down by 100, d 437 seeds 500; then d 399 gives 101, the loop steps
 * to 400, and Update returns true.
 */
package com.brivoNia.gpsTrainer;

public class DistanceTracker {
	Distance initial;
	Distance interval;
	boolean countingUp;
	boolean initialized = false;

	public DistanceTracker (Distance interval, boolean countingUp){
		this.interval = interval;
		this.countingUp = countingUp;
	}

	public void ChangeDirection(Distance d){
		initial = d;
	}
	
	public void Reset(Distance anInterval){
		this.interval = anInterval;
		initialized = false;
	}
	
	public boolean Update(Distance d) {
	
		//Returns TRUE if it is time to take action
		if (!initialized)
		{
			initialized = true;
			if (countingUp)
				initial = new Distance((Math.floor((d.getValue() / interval.ToUnitType(d.getDistanceUnit()).getValue())) * interval.ToUnitType(d.getDistanceUnit()).getValue()), d.getDistanceUnit());
			else
				initial = new Distance((Math.ceil((d.getValue() / interval.ToUnitType(d.getDistanceUnit()).getValue())) * interval.ToUnitType(d.getDistanceUnit()).getValue()), d.getDistanceUnit());
			return false;
		}
		else if (countingUp)
		{
			// Counting up by 100 from 300, d 412 fires and the reference snaps to the nearest
			// multiple, 400.
			if (d.Subtract(initial).IsGreaterThanOrEqualTo(interval))
			{
				initial = interval.Multiply(Math.round(d.Divide(interval)));
					return true;
			}
			else
				return false;
		}
		else // Going for zero distance to target
		{
			if (initial.getDistanceUnit() != d.getDistanceUnit()) {
				initial = initial.ToUnitType(d.getDistanceUnit());
				initial = new Distance((Math.ceil((initial.getValue() / interval.ToUnitType(initial.getDistanceUnit()).getValue())) * interval.ToUnitType(initial.getDistanceUnit()).getValue()), initial.getDistanceUnit());
			}
			// A zero interval always fires, which also keeps the loop below from subtracting zero
			// forever.
			if (interval.getValue() == 0.0)
				//Special case 0.0
				return true;
			else if (initial.Subtract(d).IsGreaterThanOrEqualTo(interval)) {
				//Covered another interval of distance
				while (initial.Subtract(d).IsGreaterThanOrEqualTo(interval)) {
					initial = initial.Subtract(interval);
				}
					return true;
			}
		}
		return false;
	}
}
