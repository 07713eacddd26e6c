package com.brivoNia.gpsTrainer.interfaces;

import com.brivoNia.gpsTrainer.Position;

/**
 * Single-method callback, so an anonymous class or lambda can implement it.
 */
public interface PositionEventInterface
{
	/**
	 * Method for handling position update events.
	 * @param position New position.
	 */
	public void handlePositionEvent(Position position);
}
