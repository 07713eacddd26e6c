/*
 * Carries a position together with the DateTime it is stamped with. The public constructor sets
 * both, and the package-private one leaves both null for the setters to fill.
 */
package com.brivoNia.gpsTrainer;

public class PositionEventArgs  
{
	private Position Position;
	private DateTime PositionTimeStamp;
	PositionEventArgs() 
	{
		super();
	}
	
	public PositionEventArgs(Position currentPosition, DateTime interpolatedDateTime)
	{
		setPositionTimeStamp(interpolatedDateTime);
		setPosition(currentPosition);
	}
	

	public DateTime getPositionTimeStamp()
	{
		return PositionTimeStamp;
	}

	public void setPositionTimeStamp(DateTime positionTimeStamp)
	{
		PositionTimeStamp = positionTimeStamp;
	}

	public Position getPosition()
	{
		return Position;
	}

	public void setPosition(Position position)
	{
		Position = position;
	}
}
