/*
 * Observer with one callback; EventHandler calls it on every fire.
 */
package com.brivoNia.gpsTrainer.interfaces;

	public interface EventInterface<T>
	{
	   public void handleEvent(T t);
	}
