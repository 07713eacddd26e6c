/*
 * Holds a latitude in decimal degrees as a serializable value whose equality and hash both come
 * from the exact bit pattern of the double.
 */
package com.brivoNia.gpsTrainer;

import java.io.Serializable;

public class
Latitude implements Serializable
{
	private static final long serialVersionUID = 1L;

	double
	latitude;

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		// Folds the 64 bits into an int to match equals: 0.0 hashes to 31, and -0.0 hashes to 31 +
		// Integer.MIN_VALUE.
		temp = Double.doubleToLongBits( latitude );
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		Latitude other = (Latitude) obj;
		// Comparing bit patterns makes NaN equal to itself and 0.0 unequal to -0.0.
		if( Double.doubleToLongBits( latitude ) != Double.doubleToLongBits( other.latitude ) )
			return false;
		return true;
	}

	public
	Latitude( double latitude )
	{
		this.latitude = latitude;
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public static
	Latitude fromDegrees( double latitudeDegrees )
	{
		return( new Latitude( latitudeDegrees ) );
	}

	public
	double
	getDecimalDegrees( )
	{
		return( latitude );
	}

	@Override
	public String toString( )
	{
		return( Double.toString( latitude ));
	}

}
