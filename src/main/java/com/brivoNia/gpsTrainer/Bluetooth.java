package com.brivoNia.gpsTrainer;

import java.util.Set;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth queries used by the audio output.
 */
public class Bluetooth
{
	/**
	 * True when a bonded (paired) device of the audio/video class, such as a headset, exists.
	 * False when the device has no Bluetooth adapter or the bonded list cannot be read.
	 */
	public static boolean isAudioDevicePaired()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return false;
		Set<BluetoothDevice> devices;
		try {
			devices = adapter.getBondedDevices();
		} catch (SecurityException e) {
			return false;
		}
		if (devices == null)
			return false;
		for (BluetoothDevice device : devices) {
			BluetoothClass c = device.getBluetoothClass();
			if (c != null && c.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO)
				return true;
		}
		return false;
	}
}
