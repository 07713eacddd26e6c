/*
 * Holds a heading in decimal degrees together with an empty flag. The no-argument constructor sets
 * the flag, and the double constructor clears it.
 */
package com.brivoNia.gpsTrainer;

import java.io.Serializable;

public class Azimuth implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Minimum is a zero heading that is not empty; Empty also reads 0.0 degrees but is flagged
	 * empty.
	 */
	public static final Azimuth Minimum = new Azimuth(0);
	public static final Azimuth Empty = new Azimuth();
	private boolean empty = true;

	public double DecimalDegrees;

	public Azimuth() {
		this.setEmpty(true);
	}

	public Azimuth(double d) {
		this.setEmpty(false);
		DecimalDegrees = d;
	}

	public static Azimuth fromDegrees(double degrees) {
		return new Azimuth(degrees);
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public boolean isEmpty() {
		return empty;
	}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(DecimalDegrees);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Only DecimalDegrees is compared, so Empty and Minimum, both at 0.0, are equal even though
     * their flags differ. Comparing bit patterns makes NaN equal itself and makes 0.0 differ from
     * -0.0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Azimuth other = (Azimuth) obj;
        if (Double.doubleToLongBits(DecimalDegrees) != Double
                .doubleToLongBits(other.DecimalDegrees))
            return false;
        return true;
    }
}
