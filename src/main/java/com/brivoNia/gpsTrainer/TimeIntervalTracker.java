package com.brivoNia.gpsTrainer;

/**
 * The TimeIntervalTracker tracks time elapsed.
 */
public class TimeIntervalTracker {

	/** Reference time */
	private DateTime initialTime = DateTime.MinValue;

	/** TimeSpan to round up to. */
	private TimeSpan roundup = new TimeSpan(0, 0, 0, 500);

	/** TimeSPan increment. */
	private TimeSpan interval;

	/**
	 * Instantiates a new time interval tracker.
	 * 
	 * @param anInterval
	 *            the an interval
	 */
	public TimeIntervalTracker(TimeSpan anInterval) {
		this.interval = anInterval;
	}

	/**
	 * Only the interval changes. The reference time is kept, so the next boundary is measured from
	 * the last one reached.
	 */
	public void Reset(TimeSpan anInterval) {
		this.interval = anInterval;
	}

	/**
	 * How much time is to counted.
	 * 
	 * @param t
	 *            the t
	 * @return the time span
	 */
	public TimeSpan TimeToGo(DateTime t) {
		return interval.Subtract(t.subtract(initialTime));
	}

	/**
	 * Update the time. Return true if there is elapsed time.
	 * 
	 * @param t
	 *            the t
	 * @return true, if successful
	 */
	public boolean Update(DateTime t) {
		boolean bRet = false;

		// The first call only records the reference time and never reports.
		if (initialTime == DateTime.MinValue) {
			this.initialTime = t;
		} else {
			// The 500 ms roundup reports a boundary half a second early, e.g. a 60 s interval
			// fires at 59.5 s. The loop advances by whole intervals, so a long gap reports once
			// and later boundaries stay on the original grid. A zero interval reports on every call.
			if (t.subtract(this.initialTime).Add(roundup).Ticks >= interval.Ticks) {
				while (interval.Ticks > 0 && t.subtract(this.initialTime).Add(roundup).Ticks >= interval.Ticks) {
					this.initialTime = this.initialTime.add(interval);
				}
				bRet = true;
			}
		}
		return bRet;

	}
}
