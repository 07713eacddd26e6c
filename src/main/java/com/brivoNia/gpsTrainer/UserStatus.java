/*
 * Holds a user's active flag, expiration date and system and user timestamps, set once in the
 * constructor and exposed through getters only.
 */
package com.brivoNia.gpsTrainer;

public class UserStatus
{
	private boolean isActive;
	private DateTime expirationDate;
	private DateTime systemTimestamp;
	private DateTime userTimestamp;

	public UserStatus(boolean isActive, DateTime expirationDate, DateTime systemTimestamp, DateTime userTimestamp)
	{
		this.isActive = isActive;
		this.expirationDate = expirationDate;
		this.systemTimestamp = systemTimestamp;
		this.userTimestamp = userTimestamp;
	}

	public boolean IsActive()
	{
		return isActive;
	}

	public DateTime getExpirationDate()
	{
		return expirationDate;
	}

	public DateTime getSystemTimestamp()
	{
		return systemTimestamp;
	}

	public DateTime getUserTimestamp()
	{
		return userTimestamp;
	}
}
