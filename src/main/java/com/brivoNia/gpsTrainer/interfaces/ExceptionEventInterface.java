package com.brivoNia.gpsTrainer.interfaces;

/**
 * Single-method callback, so an anonymous class or lambda can implement it.
 */
public interface ExceptionEventInterface
{
	/**
	 * Event fired when an exception is passed on for handling.
	 * @param ex Exception that occurred.
	 */
	public void handleExceptionEvent(Exception ex);
}
