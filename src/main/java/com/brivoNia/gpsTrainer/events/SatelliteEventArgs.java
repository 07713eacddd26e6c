/*
 * Empty event data type with no fields or methods.
 */
package com.brivoNia.gpsTrainer.events;

public class SatelliteEventArgs
{
}
