/*
 * Holds a region's measurement choice; the shared default instance reports non-metric.
 */
package com.brivoNia.gpsTrainer;

public class RegionInfo {

    public final boolean IsMetric;
    public static RegionInfo CurrentRegion = new RegionInfo();   // Shared default instance.

    public RegionInfo() {
        IsMetric = false;
    }
}
