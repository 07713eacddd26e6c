/*
 * A plain bean that pairs an int key with a String value, which starts empty. EVENT_CLASS holds
 * this class's Class object, taken from a throwaway instance.
 */
package com.brivoNia.gpsTrainer;

public class ActivityCode 
{
    public static Class<? extends ActivityCode> EVENT_CLASS = new ActivityCode().getClass();
	private int actKey;
	private String actValue = "";

	public ActivityCode()
	{
	}

	public int getActKey() 
	{
		return actKey; 
	}
	public void setActKey(int value) 
	{
		this.actKey = value;
	}

	public String getActValue() 
	{
		return actValue; 
	}
	public void setActValue(String value) 
	{
		this.actValue = value;
	}
}
