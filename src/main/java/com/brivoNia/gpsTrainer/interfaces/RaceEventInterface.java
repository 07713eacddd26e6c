package com.brivoNia.gpsTrainer.interfaces;

import com.brivoNia.gpsTrainer.Race;

/**
 * Single-method callback, so an anonymous class or lambda can implement it.
 */
public interface RaceEventInterface
{
	/**
	 * Event triggered for a {@link Race}.
	 * @param newRace {@link Race} of the event.
	 */
	public void handleRaceEvent(Race newRace);
}
