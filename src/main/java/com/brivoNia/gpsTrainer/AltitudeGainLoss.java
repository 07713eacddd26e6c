/*
 * Holds running climb and descent totals as two Altitude values, which start at zero metres in the
 * constructor. reset replaces both with new zero altitudes in the given unit, so later sums start
 * from fresh objects. equals and hashCode compare the gain and the loss together, treating two
 * nulls as equal.
 */
package com.brivoNia.gpsTrainer;

public class AltitudeGainLoss
{
	private Altitude gain;
    private Altitude loss;
	
	public AltitudeGainLoss()
	{
	    this.reset(DistanceUnit.Meters);
	}
	
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((gain == null) ? 0 : gain.hashCode());
        result = prime * result + ((loss == null) ? 0 : loss.hashCode());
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
        AltitudeGainLoss other = (AltitudeGainLoss) obj;
        if (gain == null) {
            if (other.gain != null)
                return false;
        } else if (!gain.equals(other.gain))
            return false;
        if (loss == null) {
            if (other.loss != null)
                return false;
        } else if (!loss.equals(other.loss))
            return false;
        return true;
    }

    /**
     * AltitudeGainTracker calls this with the unit of its first reading, so the totals start in
     * the same unit as the altitudes later added to them.
     */
    public void reset(DistanceUnit unit)
	{
		gain = new Altitude(0, unit);
		setLoss(new Altitude(0, unit));
	}
	
	public void setGain(Altitude gain) {
        this.gain = gain;
    }

    public Altitude getGain() {
		return gain;
	}
	
    public void setLoss(Altitude loss) {
        this.loss = loss;
    }

    public Altitude getLoss() {
		return loss;
	}
}
