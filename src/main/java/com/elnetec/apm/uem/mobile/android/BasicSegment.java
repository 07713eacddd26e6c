/*
 * Builds the basic device and app descriptor segment, which toString serializes as a brace-wrapped
 * list of pipe-separated key:value pairs tagged "o:b". The constructor reads the package version
 * once. update() fills in language, GMT offset and carrier, and must run before toString, or those
 * values stay null.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class BasicSegment extends Segment {

	private String appVersionName;
	private int    appVersionCode;
	private String userLanguage;
	private String timeOffsetGmt;
	private String deviceCarrier;
	private Context context;
	private final String TAG = "GmARumOB";
	private String agentApiVersion = Version.getVersion() + "." + Version.getBuildNumber();
	private String tagVersion;
	public BasicSegment(Context context) {
		this.context = context;
		updateVersion();
	}

	private void updateVersion() {
		// Resetting to 0 first means a lookup failure leaves code 0. On NameNotFoundException the
		// name becomes empty but tagVersion stays unset.
		appVersionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			if (packageInfo == null) {
				appVersionName = null;
			}
			else {
				appVersionName = packageInfo.versionName;
				appVersionCode = packageInfo.versionCode;
			}
			
			tagVersion = appVersionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersionName = "";
		}
	}

	public void update() {
		userLanguage = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();
		// The offset is in minutes and includes daylight saving at the current instant; for
		// example, an offset of 3600000 ms becomes "60".
		timeOffsetGmt = String.format("%d", tz.getOffset(calendar.getTimeInMillis())/1000/60);
		
		deviceCarrier = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A SecurityException is logged, and a null or empty operator name falls back to
			// Build.BRAND, so the carrier field has a value even without telephony access.
			deviceCarrier = telephonyManager.getNetworkOperatorName();
		} catch (SecurityException e)	{
			Utility.zlogE(TAG, "AD1failed to get telephonyManager.getNetworkOperatorName", e);
		}
		  
		if (deviceCarrier == null || deviceCarrier.length() < 1)
		  deviceCarrier = Build.BRAND;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{o:b");			// Basic
		sb.append("|vv:0");  		// 0 = BasicSegment version number
		sb.append("|c:" + filter(userLanguage));
		sb.append("|d:" + filter(timeOffsetGmt));
		sb.append("|n:" + agentApiVersion);   // The agent API version
		sb.append("|p:" + filter(appVersionName));
		sb.append("|u:" + appVersionCode);
		sb.append("|x:" + filter(deviceCarrier));
		
		// The tag version key "t" is sent only when not in premium mode.
		if (!Core.isPremium())
			sb.append("|t:" + filter(tagVersion));
		sb.append("}");
		return sb.toString();
	}
}
