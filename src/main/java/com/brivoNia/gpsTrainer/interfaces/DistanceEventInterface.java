package com.brivoNia.gpsTrainer.interfaces;

import com.brivoNia.gpsTrainer.Distance;

/**
 * Single-method callback, so an anonymous class or lambda can implement it.
 */
public interface DistanceEventInterface
{
	/**
	 * Event triggered with a distance update.
	 * @param currentDistance {@link Distance} object representing current distance.
	 */
	public void handleDistanceEvent(Distance currentDistance);
}
