/*
 * Checked exception carrying only a message, with no cause.
 */
package com.brivoNia.gpsTrainer.exception;

public class GpsTrainerException extends Exception
{
	private static final long serialVersionUID = 1L;
	public GpsTrainerException(String message)
	{
		super(message);
	}
}
