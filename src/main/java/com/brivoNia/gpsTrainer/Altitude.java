/*
 * Wraps a Distance as an altitude and hands every conversion, comparison, sum and format call to
 * that Distance. The bare double constructor reads its argument as kilometres, so FromMeters
 * divides by 1000 first: FromMeters(250) holds 0.25 km. FromFeet instead keeps the value in feet
 * through Distance.FromFeet. equals and hashCode look only at the wrapped Distance, treating two
 * nulls as equal.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import java.io.Serializable;

public class Altitude implements Serializable
{
	private static final long serialVersionUID = 1L;
	private Distance d;

	/**
	 * Built through FromMeters, so it holds -10 km.
	 */
	public static final Altitude UnknownAltitude = Altitude.FromMeters(-10000);

	public Altitude() 
	{
		// Takes the shared Distance.Empty rather than a new zero value.
		d = Distance.Empty;
	}

	public Altitude(Distance d)
	{
	    this.d = d;
	}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((d == null) ? 0 : d.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Altitude other = (Altitude) obj;
        if (d == null) {
            if (other.d != null)
                return false;
        } else if (!d.equals(other.d))
            return false;
        return true;
    }

    /**
     * FromKilometers calls this directly, and FromMeters calls it after scaling.
     */
    public Altitude(double altitudeKM) {
        this(new Distance(altitudeKM, DistanceUnit.Kilometers));
    }

    public Altitude(double value, DistanceUnit unit)
    {
        this.d = new Distance(value, unit);
    }
    

    public static Altitude FromKilometers(double km) {
        return new Altitude(km);
    }

    public static Altitude FromMeters(double meters) {
        return new Altitude(meters / 1000);
    }

    public Distance getDistance() {
        return d;
    }

    public void setDistance(Distance value) {
        d = value;
    }

    public Double getValue() {
        return d.getValue();
    }

    public DistanceUnit getDistanceUnit() {
        return d.getDistanceUnit();
    }

    /**
     * Returns a Distance rather than an Altitude: this altitude minus last, as computed by
     * Distance.Subtract.
     */
    public Distance Subtract(Altitude last) {
        return d.Subtract(last.getDistance());
    }

    public boolean IsGreaterThan(Altitude last) {
        return d.IsGreaterThan(last.getDistance());
    }

    public boolean IsLessThan(Altitude last) {
        return d.IsLessThan(last.getDistance());
    }

	public Altitude ToKilometers() 
	{
		return FromDistance(d.ToKilometers());
	}

    /**
     * The parameter hides the field d, so the sum is formed by calling Add on the argument with
     * this altitude's distance. It returns a new Altitude and leaves this one unchanged.
     */
    public Altitude Add(Distance d) {
        return new Altitude(d.Add(getDistance()));
    }
    
    public Altitude ToFeet() {
        return FromDistance(d.ToFeet());
    }

    /**
     * Unlike ToKilometers and ToFeet, this returns a bare Distance rather than an Altitude.
     */
    public Distance ToMeters() 
    {
        return d.ToMeters();
    }

    public static Altitude FromDistance(Distance d) 
    {
        return new Altitude(d);
    }

    public static Altitude FromFeet(double feet) 
    {
        return Altitude.FromDistance(Distance.FromFeet(feet));
    }

    public String toString(Context c, String format) 
    {
        return d.toString(c, format);
    }

}
