/*
 * Turns a stream of altitude readings passed to Update into total climb and descent. It keeps the
 * last counted reading and a single AltitudeGainLoss, and every call returns that same object. The
 * first reading after construction or Reset only sets the baseline.
 */
package com.brivoNia.gpsTrainer;

public class AltitudeGainTracker
{
    
    private static final Distance hysteresis = Distance.FromFeet(10);
	private AltitudeGainLoss agl;
	private boolean initialized;
	private Altitude last;
	
	public AltitudeGainTracker()
	{
		initialized = false;
		agl = new AltitudeGainLoss();
	}
	
    public AltitudeGainLoss getGainLoss() {
        return agl;
    }

	public void Reset()
	{
		initialized = false;
		agl.reset(DistanceUnit.Meters);
	}
	
	public AltitudeGainLoss Update(Altitude d) 
	{
		if(!initialized)
		{
			// first time through
			
			initialized = true;
			agl.reset(d.getDistanceUnit());
			last = d;
			
			return agl;
		}
		else
		{
			// every other time
			
		    Distance diff = d.Subtract(last);
		    
	         // Changes under 10 ft (about 3.05 m) are skipped without moving last, so slow drift
	         // still counts once it passes the threshold. For example, readings of 100, 102 and
	         // 105 m add 5 m of gain on the third reading.
	         if(Distance.FromMeters(Math.abs(diff.ToMeters().getValue())).IsLessThan(hysteresis))
	         {
	             return agl;
	         }
		     
		    
			if(d.IsGreaterThan(last))
			{
				agl.setGain(agl.getGain().Add(d.Subtract(last)));
			}
			if(d.IsLessThan(last))
			{
				agl.setLoss(agl.getLoss().Add(last.Subtract(d)));
			}
			last = d;
			
			return agl;
		}
	}
}
