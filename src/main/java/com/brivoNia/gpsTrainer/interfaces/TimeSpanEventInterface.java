package com.brivoNia.gpsTrainer.interfaces;

import com.brivoNia.gpsTrainer.TimeSpan;

/**
 * Single-method callback, so an anonymous class or lambda can implement it.
 */
public interface TimeSpanEventInterface
{
	/**
	 * Event fired to indicate a time span.
	 * @param timeSpan current time span.
	 */
	public void handleTimeSpanEvent(TimeSpan timeSpan);
}
