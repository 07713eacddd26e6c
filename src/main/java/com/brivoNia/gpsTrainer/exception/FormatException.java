/*
 * Checked exception carrying only a message, with no cause.
 */
package com.brivoNia.gpsTrainer.exception;

public class FormatException extends Exception
{
	private static final long serialVersionUID = 1L;
	public FormatException(String msg)
	{
		super(msg);
	}
}
