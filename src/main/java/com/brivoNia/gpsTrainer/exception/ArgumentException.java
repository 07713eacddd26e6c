/*
 * Checked exception whose message joins a prefix, a value and, if given, the cause's message, with
 * no separators added. The cause itself is not kept.
 */
package com.brivoNia.gpsTrainer.exception;

public class ArgumentException extends Exception
{
	private static final long serialVersionUID = 1L;
	public ArgumentException(String prefix, String value,Exception ex)
	{
		super(prefix+value+ex.getMessage());
	}
	public ArgumentException(String prefix, String value)
	{
		super(prefix+value);
	}
}
