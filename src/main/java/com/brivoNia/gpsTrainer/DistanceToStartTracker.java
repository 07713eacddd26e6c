/*
 * Decides when to announce the distance to the start, using two DistanceTrackers on the same
 * interval: one fires as the distance shrinks by an interval, the other as it grows. When one
 * fires, the other's reference moves to the current distance, so turning around does not bring a
 * second announcement. Update takes each new distance and returns true when an announcement is
 * due.
 */
package com.brivoNia.gpsTrainer;

public class DistanceToStartTracker {
	private Distance dEvery;
	private Distance dFor;
	private DistanceTracker distanceToStartCountingDown;
	private DistanceTracker distanceToStartCountingUp;
	
	private String mode = "Off";
	
	public DistanceToStartTracker(String pMode, Distance pdEvery, Distance pdFor) {
		mode = pMode;
		dEvery = pdEvery;
		dFor = pdFor;
		
		distanceToStartCountingDown = new DistanceTracker(dEvery,false);
		distanceToStartCountingUp = new DistanceTracker(dEvery,true);
	}

	public void Reset (String pMode, Distance pdEvery, Distance pdFor) {
		this.mode = pMode;
		this.dEvery = pdEvery;
		this.dFor = pdFor;
		
		distanceToStartCountingDown.Reset(this.dEvery);
		distanceToStartCountingUp.Reset(this.dEvery);
	}
	
	public boolean Update(Distance d) {
		boolean result = false;

		// Nothing fires in mode Off, within 50 m of the start, or beyond dFor plus 10 m; with dFor
		// 1000 m, only distances above 50 m up to 1010 m count.
		if (mode.equals("Off"))
			//No distance to start mode, so short circuit calculations
			result = false;
		else if (d.IsLessThanOrEqualTo(Distance.FromMeters(50)) || d.IsGreaterThan(dFor.Add(Distance.FromMeters(10))))
			result = false;
		else {
			if (d.IsLessThanOrEqualTo(Distance.FromMeters(600)) && dEvery.IsGreaterThan(Distance.FromMeters(100))){
				//We are less than 600 meters, so only use increments of 100 meters
				dEvery = Distance.FromMeters(100);
				distanceToStartCountingDown.Reset(Distance.FromMeters(100));
			}
			
			result = distanceToStartCountingDown.Update(d.ToUnitType(dEvery.getDistanceUnit()));
			if (result){
				distanceToStartCountingUp.ChangeDirection(d.ToUnitType(dEvery.getDistanceUnit()));
			}
			else {
				result = distanceToStartCountingUp.Update(d.ToUnitType(dEvery.getDistanceUnit()));
				if (result){
					distanceToStartCountingDown.ChangeDirection((d.ToUnitType(dEvery.getDistanceUnit())));
				}
			}
		}
		return result;
	}
}
