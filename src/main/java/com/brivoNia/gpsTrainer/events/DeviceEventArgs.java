/*
 * Event data holding one public string field for a device.
 */
package com.brivoNia.gpsTrainer.events;

public class DeviceEventArgs
{
	public String Device;
}
