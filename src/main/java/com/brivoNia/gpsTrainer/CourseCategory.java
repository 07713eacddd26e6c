/*
 * Caches one CourseCategory per key in a static map. getInstance returns the cached object when
 * the key is already known, ignoring the name it is given; otherwise it creates a new category and
 * stores it. Each name also fixes the derived speed, units and laps strings.
 */
package com.brivoNia.gpsTrainer;

import java.util.HashMap;

public class CourseCategory {
	private static HashMap<Integer, CourseCategory> map = new HashMap<Integer, CourseCategory>();
	private Integer key;
	private String name;
	private String speed = "OtherSpeed";
	private String units = "OtherUnits";
	private String laps = "OtherLaps";
	
	public CourseCategory(Integer key, String name)
	{
		setKey(key); 
		setName(name);
	}
	
	public static CourseCategory getInstance(Integer key, String name)
	{
		CourseCategory cc;
		
		if(map.containsKey(key))
		{
			cc = map.get(key);
		}
		else
		{
			cc = new CourseCategory(key,name);
			map.put(key, cc);
		}
		
		return cc;
	}
	
    public Integer getKey()
    {
        return key;
    }
    
	public void setKey(Integer value)
    {
        key = value;
    }

    public String getName()
    {
        return name; 
    }
	/**
	 * Derives the speed, units and laps strings by suffixing the name, so Run gives RunSpeed,
	 * RunUnits and RunLaps. The constructor calls this, so the Other defaults are always replaced.
	 */
	public void setName(String value) 
	{
	    name = value;
		speed = value + "Speed";
		units = value + "Units";
		laps = value + "Laps";
	}

	public String getSpeed() 
	{
		return speed;
	}
	
	public String getUnits() 
	{
		return units;
	}

	public String getLaps() 
	{
		return laps;
	}
}
