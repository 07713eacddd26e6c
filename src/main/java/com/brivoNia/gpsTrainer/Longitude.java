/*
 * Holds a longitude in decimal degrees as a serializable value whose equality and hash both come
 * from the exact bit pattern of the double.
 */
package com.brivoNia.gpsTrainer;

import java.io.Serializable;

public class
Longitude implements Serializable
{
	private static final long serialVersionUID = 1L;

	double
	longitude;

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		// Folds the 64 bits into an int to match equals: 0.0 hashes to 31, and -0.0 hashes to 31 +
		// Integer.MIN_VALUE.
		temp = Double.doubleToLongBits( longitude );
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
		Longitude other = (Longitude) obj;
		// Comparing bit patterns makes NaN equal to itself and 0.0 unequal to -0.0.
		if( Double.doubleToLongBits( longitude ) != Double.doubleToLongBits( other.longitude ) )
			return false;
		return true;
	}

	public
	Longitude( double longitude )
	{
		this.longitude = longitude;
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public static
	Longitude fromDegrees( double longitudeDegrees )
	{
		return( new Longitude( longitudeDegrees ) );
	}

	public
	double
	getDecimalDegrees( )
	{
		return( longitude );
	}

	public
	String
	toString( )
	{
		return( Double.toString( longitude ) );
	}
}
