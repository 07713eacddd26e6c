/*
 * Lists the units in which a speed can be expressed.
 */
package com.brivoNia.gpsTrainer;

public enum SpeedUnit {

    Knots,
    StatuteMilesPerHour,
    KilometersPerHour,
    KilometersPerSecond,
    FeetPerSecond,
    MetersPerSecond
}
