package com.brivoNia.gpsTrainer.interfaces;

/**
 * Takes no arguments, so it signals completion and nothing more.
 */
public interface EventCompleteInterface
{
	/**
	 * Event fired when an event is complete.
	 */							   
	public void eventComplete();
}
