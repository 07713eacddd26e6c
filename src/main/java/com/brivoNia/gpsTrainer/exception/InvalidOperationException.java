/*
 * Checked exception carrying only a message, with no cause.
 */
package com.brivoNia.gpsTrainer.exception;

public class InvalidOperationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidOperationException(String string)
	{
		super(string);
	}
}
