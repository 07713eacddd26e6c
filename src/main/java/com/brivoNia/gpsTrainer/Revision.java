/*
 * Reports the app's version from the package manager. It falls back to -1 for the code and "x.x"
 * for the name when the context is null or the package lookup fails. The full version string
 * appends a fixed build string to the name.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Revision {

    private Revision() {
    }

    public static int getVersionCode(Context c) {
        int versionCode = -1;
        if (c != null) {
            try {
                PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionCode;
    }


    public static String getMajorMinor(Context c) {
        String versionName = "x.x";
        try {
            versionName = c == null ? versionName : c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static String getBuild() {
        return "20131013";
    }

    public static String getVersion(Context c) {
        // For example, a version name of 2.1 gives "2.1." followed by the build string.
        return getMajorMinor(c) + "." + getBuild();
    }

}
