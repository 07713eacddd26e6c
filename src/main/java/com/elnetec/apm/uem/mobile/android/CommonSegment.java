/*
 * Gathers device, network, app and session state and renders it as one pipe-delimited
 * "{o:c|key:value...}" record through toString. update() refreshes most fields, but it does
 * nothing if the last refresh began less than five seconds earlier. The connection type, signal
 * strength and protocol fields are shared with updateNetworkSignalStrength,
 * getNetworkConnectionType and toString, and each of these reads or writes them under
 * connectionLock. The OS, CPU and model fields are filled only by an update with startNewSession
 * true. Callers supply the application id, session id and location through the setters.
 */
package com.elnetec.apm.uem.mobile.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

public class CommonSegment extends Segment
{
   private static final String WIFI="WIFI";
   private final String TAG="GmARumOC";
   /**
    * Staleness window in milliseconds; update skips all work when called again within it.
    */
   private final long OCUPDT_STALE = 5000;
   /**
    * Sentinel meaning no reading; it stays in the p field until a Wi-Fi RSSI or an external
    * reading replaces it.
    */
   private final int UNDEFINED_NETWORK_SIGNAL_STRENGTH = -200;
   private static AdkSettings adkSettings = AdkSettings.getInstance();

   private Location mDeviceLocation = null;

   private String batteryStrength;
   private Long deviceMemoryFree;//MB
   private Long deviceMemorySize;
   private String deviceMemoryFreePct;// rounded percentage for z field

   private Context context;
   private String applName;
   private String osVersion;
   private String deviceType;
   private String modelId;
   private int screenWidth;
   private int screenHeight;
   private String cpuInfo;

   private String applicationId="";
   private Long visitorId;
   private Long sessionId;
   private Long lastUpdateTime = 0L;

   private String deviceLocationText="";
   private String connectionType="";
   /**
    * Guards connectionType, networkSignalStrength and networkProtocol across update,
    * updateNetworkSignalStrength, getNetworkConnectionType and toString.
    */
   private final Object connectionLock = new Object();
   private int networkSignalStrength = UNDEFINED_NETWORK_SIGNAL_STRENGTH;
   private String networkProtocol;
   private String numAppsExecuting;

   /**
    * Built once per instance and emitted only as the t field in free edition.
    */
   private String agentApiVersion = Version.getVersion() + "." + Version.getBuildNumber();

   /**
    * deviceMemSize is unboxed in updateMemoryInfo, so it is expected to be non-null and in MB, the
    * same unit as deviceMemoryFree.
    */
   public CommonSegment(Context context, long deviceId, Long deviceMemSize)
   {
      this.context = context;
      this.visitorId=deviceId;
      deviceMemorySize = deviceMemSize;// set device raw memory size
   }

   public void update(boolean startNewSession)
   {// Update the object only if it is stale
      // lastUpdateTime starts at 0, so the first call always refreshes; e.g. last refresh at 10000
      // and a call at 14000 gives delta 4000 and is skipped, while a call at 15001 refreshes.
      long tsDelta = System.currentTimeMillis() - lastUpdateTime;
      if ( tsDelta > OCUPDT_STALE )
      {
         // Stamped before collecting, so the five-second window counts from the start of this
         // refresh.
         lastUpdateTime = System.currentTimeMillis();
         // guard block around connectivity calls since getActiveNetworkInfo may fail in some scenarios.
         synchronized (this.connectionLock)
         {
            try
            {
               ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
               NetworkInfo networkInfo = cm.getActiveNetworkInfo();
               if ((networkInfo != null) && (networkInfo.isAvailable()))
               {
                  // The raw type name, e.g. "WIFI" or "MOBILE", is normalised; "WiFi" still
                  // satisfies isWiFiConnection because that check ignores case.
                  this.connectionType = networkInfo.getTypeName();
                  if (isWiFiConnection())
                  {
                     this.connectionType = "WiFi";
                  }
                  else if (this.connectionType.equalsIgnoreCase("mobile"))
                  {
                     this.connectionType = "Mobile";
                  }
               }
               else
               {
                  // No active or available network is reported as "Offline".
                  this.connectionType = "Offline";
               }
            }
            catch (SecurityException e)
            {
               // An empty type makes isWiFiConnection false, so the Wi-Fi signal and protocol
               // steps below are skipped.
               this.connectionType = "";
               Utility.zlogE(this.TAG, "AD5failed to get Network information.", e);
            }
         }
         Resources resources = this.context.getResources();
         if (resources != null)
         {
            // Looks up the "app_name" string resource by name; 0 means it does not exist, and the
            // label then falls back to applicationId, which is "" until setApplicationId runs.
            int resId = resources.getIdentifier("app_name", "string", this.context.getPackageName());
            if (resId != 0)
            {
               this.applName = resources.getText(resId).toString();
            }
         }
         if ((this.applName == null) || (this.applName.length() == 0))
         {
            this.applName = this.applicationId;
         }
         Point screenResolution = getRawScreenDimensions();
         this.screenWidth = screenResolution.x;
         this.screenHeight = screenResolution.y;
         // Swaps the values so width is always the shorter side regardless of orientation, e.g.
         // 1920x1080 is stored as width 1080, height 1920.
         if (this.screenWidth > this.screenHeight)
         {
            this.screenWidth = screenResolution.y;
            this.screenHeight = screenResolution.x;
         }
         PackageManager pm=this.context.getPackageManager();
         // Wi-Fi signal is read only when ACCESS_WIFI_STATE is granted; otherwise
         // networkSignalStrength keeps its last value.
         if(pm.checkPermission("android.permission.ACCESS_WIFI_STATE", this.context.getPackageName())==PackageManager.PERMISSION_GRANTED)
         {
            try
            {
               WifiManager wifimgr = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
               WifiInfo wifiinfo = wifimgr.getConnectionInfo();
               synchronized (this.connectionLock)
               {
                  // Only Wi-Fi readings are taken here, reset to the sentinel first so a null
                  // WifiInfo yields -200; non-Wi-Fi strength comes from
                  // updateNetworkSignalStrength.
                  if (isWiFiConnection())
                  {
                     this.networkSignalStrength = UNDEFINED_NETWORK_SIGNAL_STRENGTH;
                     if (wifiinfo != null)
                     {
                        this.networkSignalStrength = wifiinfo.getRssi();
                     }
                  }
               }
               if (Global.DEBUG)
               {
                  Utility.zlogD(this.TAG, "AD8mocpNetworkSignalStrength:" + this.networkSignalStrength);
               }
            }
            catch (SecurityException e)
            {
               Utility.zlogE(this.TAG, "AD9failed to get Network information. ", e);
            }
         }
         else
         {
            if (Global.DEBUG)
            {
               Utility.zlogD(this.TAG,
                             "AD8Permission ACCESS_WIFI_STATE not granted, signal strength cannot be determined.");
            }
         }
         // Get Network Protocol information.
         try
         {
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();// Network Type
            if ((networkInfo != null) && (networkInfo.isAvailable()))
            {
               // Subtype name of the active network, such as a cellular technology name; it may be
               // empty for Wi-Fi.
               this.networkProtocol = networkInfo.getSubtypeName(); // Network protocol name
            }
            else
            {
               this.networkProtocol = "Offline"; // Network protocol name
            }
         }
         catch (SecurityException e)
         {
            this.networkProtocol = "Offline";
            Utility.zlogE(this.TAG, "AE0failed to get Network information.", e);
         }
         // Check Wifi access
         synchronized (this.connectionLock)
         {
            // Must run after the subtype lookup above so that Wi-Fi connections always report
            // "802.11x" instead of the subtype name.
            if (isWiFiConnection())
            {
               this.networkProtocol = "802.11x";
            }
         }
         // OS, CPU and model describe the device, so they are read only when a new session starts;
         // until then they stay null.
         if (startNewSession)
         {
            this.osVersion = Utility.getAndroidVersion();
            this.cpuInfo = filter(Utility.getCPUInfo());
            this.deviceType = Build.MODEL;
            this.modelId = Build.MODEL;
         }
         updateBatteryStrength();
         updateRunningApps();
         updateMemoryInfo();
      }
   }

   private void updateBatteryStrength()
   {
      //Get intent of battery status
      Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      //Extract battery strength
      int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      double fBatteryLevelPercentage = -1.0;
      // A missing level or a non-positive scale leaves -1.0, which is formatted as "-1.00"; e.g.
      // level 45 and scale 100 give 0.45 and "0.45".
      if ((level >= 0) && (scale > 0))
      {
         fBatteryLevelPercentage = ((double)level / (double)scale);
      }

      // DecimalFormat uses the default locale, so the decimal separator can differ between
      // devices.
      DecimalFormat twoDForm = new DecimalFormat("0.00");
      this.batteryStrength = filter(twoDForm.format(fBatteryLevelPercentage));
   }

   /*
    * Real-time information about the set of RunningAppProcessInfo
    */
   private void updateRunningApps()
   {
      // Reset first so the y field is empty when the process list is null.
      numAppsExecuting = "";
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
      if (runningApps != null)
      {
         numAppsExecuting = Integer.toString(runningApps.size());
      }
   }

   // update available memory
   private void updateMemoryInfo()
   {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(mi);
      // Converts bytes to MB by integer division by 1048576, which truncates; e.g. 536870912 bytes
      // gives 512.
      deviceMemoryFree = (mi.availMem / 0x100000L);
      double pctFree = 0.0;
      if (deviceMemorySize > 0)
      {
         // E.g. 512 MB free of 2048 gives 25.0 and the string "25"; a non-positive total leaves 0,
         // and the result is clamped to 0..100.
         pctFree = ((double) deviceMemoryFree / (double) deviceMemorySize) * 100.0;
      }
      int iPctFreeRounded = (int) Math.round(pctFree); // compute rounded percentage
      if (iPctFreeRounded < 0)
      {
         iPctFreeRounded = 0;
      }
      if (iPctFreeRounded > 100)
      {
         iPctFreeRounded = 100;
      }
      deviceMemoryFreePct = Integer.toString(iPctFreeRounded);
   }

   public boolean isWiFiConnection()
   {
      // Case-insensitive, so both the raw "WIFI" type name and the normalised "WiFi" match.
      return WIFI.equalsIgnoreCase(this.connectionType);
   }

   /**
    * Applies an externally supplied reading only when not on Wi-Fi, since Wi-Fi strength comes
    * from RSSI in update; message is used only in the debug log.
    */
   public void updateNetworkSignalStrength(int signalStrengthIs, String message)
   {
      synchronized (this.connectionLock)
      {
         if (!isWiFiConnection())
         {
            this.networkSignalStrength = signalStrengthIs;
         }
         if (Global.DEBUG)
         {
            Utility.zlogD(this.TAG, "AE5" + message + " ConnType:" + this.connectionType + " NetSig:" +
                                      this.networkSignalStrength);
         }
      }
   }

   private Point getRawScreenDimensions()
   {
      // Seeded with the stored dimensions, so a failed reflective lookup returns the previous
      // values, which are zero before the first successful update.
      Point point = new Point(this.screenWidth, this.screenHeight);
      WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      int iApiLevelIs = android.os.Build.VERSION.SDK_INT;
      // On API 13 to 16 the raw size is read through reflective getRawWidth and getRawHeight;
      // other levels use getWidth and getHeight.
      if ((13 <= iApiLevelIs) && (iApiLevelIs <= 16))
      {
         Method getRawHeightMethod;
         Method getRawWidthMethod;
         try
         {
            getRawHeightMethod = Display.class.getMethod("getRawHeight", new Class[0]);
            getRawWidthMethod = Display.class.getMethod("getRawWidth", new Class[0]);
            point.x = ((Integer) getRawWidthMethod.invoke(display, new Object[0])).intValue();
            point.y = ((Integer) getRawHeightMethod.invoke(display, new Object[0])).intValue();
         }
         catch (Exception e)
         {
            Utility.zlogE(this.TAG, "AC2Exception fetching raw screen resolution");
            if (Global.DEBUG)
            {
               e.printStackTrace();
            }
         }
      }
      else
      {
         point.x = display.getWidth();
         point.y = display.getHeight();
      }
      return point;
   }

   // if a new device location is retrieved push this update to the CommonSegment
   public void setGpsLocation(Location loc)
   {
      if (loc != null)
      {
         Double lat = loc.getLatitude();
         Double lon = loc.getLongitude();
         // Rounds to three decimals and joins with "X", e.g. 48.2082 and 16.3738 become
         // "48.208X16.374"; String.format uses the default locale.
         String ls_lat = String.format("%.03f", lat);
         String ls_lon = String.format("%.03f", lon);
         deviceLocationText = ls_lat + "X" + ls_lon;
      }
      else
      {
         deviceLocationText = "unknown";
      }
      // Only mDeviceLocation is assigned under this object's monitor; deviceLocationText is
      // written before it without a lock.
      synchronized (this)
      {
         mDeviceLocation = loc;
      }
      // Log results.
      if (Global.DEBUG)
      {
         Utility.zlogD(this.TAG, "AD7GPS/Network getLastKnownLocation mockDeviceLocation:" + deviceLocationText);
      }
   }

   public void setApplicationId(String applicationId)
   {
      this.applicationId = applicationId;
   }

   public void setSessionId(long session)
   {
      this.sessionId = session;
   }

   public String getApplicationId()
   {
      return this.applicationId;
   }

   public Long getSessionId()
   {
      return this.sessionId;
   }

   public Long getVisitorId()
   {
      return visitorId;
   }

   // Provides connection type to agent for emitting/discarding data
   public String getNetworkConnectionType()
   {
      // Read under the lock so the value written inside update's locked blocks is the one seen
      // here.
      synchronized (this.connectionLock)
      {
         return this.connectionType;
      }

   }

   @Override
   public String toString()
   {
      StringBuilder seg = new StringBuilder();
      // wrap lock around creation of segment
      synchronized (this.connectionLock)
      {
         seg.append("{o:c");
         seg.append("|vv:0");
         seg.append("|b:" + filter(this.applicationId));
         seg.append("|c:" + this.visitorId); // visitor_id
         seg.append("|d:" + this.sessionId); // session_id
         seg.append("|g:" + filter(this.connectionType));
         seg.append("|h:" + filter(this.applName));
         seg.append("|i:" + this.screenWidth);
         seg.append("|j:" + this.screenHeight);
         seg.append("|k:" + filter(this.deviceLocationText));
         seg.append("|n:" + filter(this.networkProtocol)); // Network protocol name
         seg.append("|p:" + this.networkSignalStrength);
         // The q key is always emitted with an empty value.
         seg.append("|q:");
         seg.append("|u:" + filter(this.osVersion));
         seg.append("|v:" + filter(this.cpuInfo));
         seg.append("|w:" + filter(this.deviceType));
         seg.append("|x:" + this.batteryStrength); // battery
         seg.append("|y:" + this.numAppsExecuting); // running apps
         seg.append("|z:" + this.deviceMemoryFreePct); // memory free
         seg.append("|w2:" + this.modelId);

         // Free edition fields
         if (adkSettings.isFreeEdition())
         {
            seg.append("|a:" + filter(adkSettings.getFreeAccountId()));
            seg.append("|r:" + adkSettings.getSampleRate()); // sample rate
            seg.append("|s:1.0");
            seg.append("|t:" + filter(this.agentApiVersion)); // Version
         }
         else
         {
            seg.append("|s:__tsNow__");
         }

         seg.append("}");
      }
      return seg.toString();
   }
}
