/*
 * Holds a position and its timestamp through plain getters and setters; both fields start null.
 */
package com.brivoNia.gpsTrainer;

public class PositionNode
{
	private Position position;
	private DateTime timestamp;
	
	public Position getPosition()
	{
		return position;
	}
	public void setPosition(Position position)
	{
		this.position = position;
	}
	public DateTime getTimestamp()
	{
		return timestamp;
	}
	public void setTimestamp(DateTime timestamp)
	{
		this.timestamp = timestamp;
	}
}
