/*
 * Holds fixed build metadata as static constants: a build date, company strings, a build number
 * and a version made of major, minor and revision parts.
 */
package com.elnetec.apm.uem.mobile.android;

import java.util.Date;

public class Version
{
	/**
	 * The build date is fixed in epoch milliseconds, so every call returns the same shared Date
	 * object.
	 */
	private static Date buildDate = new Date(1372148560212L);

  private static String mail = new String("${version.companymail}");
  private static String home = new String("${version.companyURL}");
  private static String company = new String("${version.company}");
  private static String buildTimeStamp = new String("${TSTAMP}");
  private static String copyright = new String("${version.copyright}");
  /**
   * This string matches getMajor, getMinor and getRevision, which return 5, 5 and 0.
   */
  private static String version = new String("5.5.0");
  
    public static final Date getBuildDate()
    {
      return buildDate;
    }

  public static final String getMail()
  {
    return mail;
  }

  public static final String getHome()
  {
    return home;
  }  
  
  public static final int getRevision() 
  {
    return 0;
  }

  public static final int getBuildNumber() 
  {
    // The build number is a constant and is not derived from the version string or the build date.
    return 5231;
  }

  public static final int getMinor() 
  {
    return 5;
  }

  public static final int getMajor() 
  {
    return 5;
  }

	public static final String getCompany()
	{
		return company;
	}

	public static final String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}    

	public static final String getCopyright()
	{
		return copyright;
	}
	
	public static final String getVersion()
	{
		return version;
	}  
}
