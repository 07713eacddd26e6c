/*
 * Progress callback taking a message with current and maximum counts.
 */
package com.brivoNia.gpsTrainer.interfaces;

public interface ServiceUpdateUIListener
{
	public void updateUI(String message,int current,int max);
}
