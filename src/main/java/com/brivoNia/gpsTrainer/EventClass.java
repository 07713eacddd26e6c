/*
 * Event handler base that runs handleUIEvent on the UI thread of activity a when it is set, and
 * otherwise directly on the calling thread.
 */
package com.brivoNia.gpsTrainer;

import android.app.Activity;

import com.brivoNia.gpsTrainer.interfaces.EventInterface;

public abstract class EventClass<T> implements EventInterface<T>{
	public Activity a;

	protected EventClass() {
	}

	@Override
	public void handleEvent(final T t) {
		if (a == null)
			handleUIEvent(t);
		else
			a.runOnUiThread(new Runnable(){ public void run() { handleUIEvent(t); }});
	}
	
	public abstract void handleUIEvent(T t);

}
