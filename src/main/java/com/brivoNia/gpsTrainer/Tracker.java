package com.brivoNia.gpsTrainer;

/**
 * The Tracker tracks the time or distance elapsed for one configured setting
 * and reports when an interval has been reached.
 */
public class Tracker {

	/** Distance at the start of the current interval */
	Distance initialDistance;

	/** Distance reference to the previous mark */
	Distance currentDistance;

	/** Reference start time for current interval */
	DateTime initialTime = DateTime.MinValue;

	/** The latest time read for the configuration. */
	DateTime currentTime = DateTime.MinValue;

	/** The average speed over the last interval. */
	Speed avgSpeed = Speed.AtRest;

	/** The distance tracker used by this tracker. */
	DistanceTracker dt;

	/** The time interval tracker used by this tracker. */
	TimeIntervalTracker tit;

	/** The mode of the tracker. */
	String mode;

	/** The name of the tracker. */
	String name;

	/**
	 * Instantiates a new tracker.
	 * 
	 * @param aName
	 *            the name of this tracker
	 * @param dist
	 *            the distance this tracker will count in
	 * @param period
	 *            the period this tracker will count in
	 * @param aMode
	 *            the mode (time, distance or off) this tracker will count in
	 */
	public Tracker(String aName, Distance dist, TimeSpan period, String aMode, boolean bDirection) {
		this.dt = new DistanceTracker(dist, bDirection);
		this.tit = new TimeIntervalTracker(period);
		this.mode = aMode;
		this.name = aName;
	}

	/**
	 * Gets the name of this tracker.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the avg speed.
	 * 
	 * @return the avg speed
	 */
	public Speed getAvgSpeed() {
		return avgSpeed;
	}

	/**
	 * Returns the elapsed distance.
	 * 
	 * @return the elapsed distance
	 */
	private Distance getElapsedDistance() {
		return this.currentDistance.Subtract(this.initialDistance);
	}

	/**
	 * Returns the elapsed time.
	 * 
	 * @return the elapsed time
	 */
	private TimeSpan getElapsedTime() {
		// MinValue marks "no elapsed time" when either end is unset or both times are equal, so
		// the speed calculation never divides by zero.
		if ((this.initialTime == DateTime.MinValue) || (this.currentTime == DateTime.MinValue)
				|| (this.currentTime.subtract(this.initialTime).Ticks == 0)) {
			return TimeSpan.MinValue;
		} else {
			return this.currentTime.subtract(this.initialTime);
		}
	}

	/**
	 * Gets the calculated average speed.
	 * 
	 * @return the calc avg speed
	 */
	private Speed getCalcAvgSpeed() {
		// The speed unit follows the unit of the latest distance: km/h for kilometres, otherwise
		// mph. E.g. 2 km over 0.25 h gives 8 km/h.
		if (this.currentDistance.getDistanceUnit() == DistanceUnit.Kilometers) {
			if (getElapsedTime() == TimeSpan.MinValue) {
				return new Speed(0.0, SpeedUnit.KilometersPerHour);
			} else {
				return new Speed(getElapsedDistance().ToKilometers().getValue().doubleValue()
						/ this.getElapsedTime().getTotalHours(), SpeedUnit.KilometersPerHour);
			}
		} else {
			if (getElapsedTime() == TimeSpan.MinValue) {
				return new Speed(0.0, SpeedUnit.StatuteMilesPerHour);
			} else {
				return new Speed(getElapsedDistance().ToStatuteMiles().getValue().doubleValue()
						/ this.getElapsedTime().getTotalHours(), SpeedUnit.StatuteMilesPerHour);
			}
		}
	}

	/**
	 * Reset the tracker to the new state.
	 * 
	 * @param startTime
	 *            the start time of the tracker
	 * @param dist
	 *            the new distance being tracked
	 * @param period
	 *            the new period of time for the interval
	 * @param aMode
	 *            the new mode being tracked
	 */
	public void Reset(DateTime startTime, Distance dist, TimeSpan period, String aMode) {
		this.dt.Reset(dist);
		this.tit.Reset(period);
		// Sets the interval reference only if none exists yet; otherwise it may advance the
		// reference by whole periods.
		this.tit.Update(startTime);
		this.mode = aMode;
		// The next Update takes the new reference time and distance.
		this.initialTime = DateTime.MinValue;
	}

	/**
	 * Update the tracker. Returns true if the event is worth logging.
	 * 
	 * @param taskState
	 *            the task state
	 * @param d
	 *            the d
	 * @param t
	 *            the t
	 * @param toFinish
	 *            the to finish
	 * @param muteWithinFinish
	 *            the mute within finish
	 * @return true, if successful
	 */
	public boolean Update(StateEnum taskState, Distance d, DateTime t, Distance toFinish, Distance muteWithinFinish) {

		boolean bRet = false;

		/* Don't update tracker if distance to go has been met */
		if (taskState == StateEnum.Racing && toFinish.IsLessThan(muteWithinFinish)) {
			// While racing within the mute distance of the finish, nothing is tracked or reported.
			return bRet;
		}

		/* Don't update if no mode set */
		if ((mode == null) || (mode.trim().equals(""))) {
			return bRet;
		}

		/* Don't update if mode is off */
		if (mode.equals("Off")) {
			return bRet;
		}

		/* Only update on specific triggers */
		if (taskState == StateEnum.Racing || taskState == StateEnum.Learning) {
			/* Update one of the trackers with the input data */
			if (mode.equals("Time")) {
				// A time tracker skips readings that have no timestamp.
				if (t == DateTime.MinValue) {
					return bRet;
				}
				// Both trackers are fed in either mode so the inactive one stays current; only the
				// active one decides whether to report.
				bRet = tit.Update(t);
				dt.Update(d);
			} else {
				tit.Update(t);
				bRet = dt.Update(d);
			}

			/* Update calculated fields */
			if (bRet == true) {
				// currentDistance and currentTime change only on a report, so the average speed
				// covers exactly the interval just closed.
				currentDistance = d;
				this.currentTime = t;
				avgSpeed = getCalcAvgSpeed();
			}

			/* Initialize the tracker for this state */
			if (initialTime == DateTime.MinValue || bRet) {
				initialDistance = d;
				initialTime = t;
			}
		}

		/* Return true if event should be written to the log file */
		return bRet;
	}
}
