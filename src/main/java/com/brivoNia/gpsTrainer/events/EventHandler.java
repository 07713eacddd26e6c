package com.brivoNia.gpsTrainer.events;

import com.brivoNia.gpsTrainer.interfaces.EventInterface;

import java.util.ArrayList;

public class EventHandler<T>
{
	private ArrayList<EventInterface<T>> events = new ArrayList<EventInterface<T>>();


	public synchronized void addObserver(EventInterface<T> o)
	{
		events.add(o);
	}

	public synchronized void removeObserver(EventInterface<T> o)
	{
		events.remove(o);
	}
	
	public synchronized boolean hasHandlers()
	{
		return events.size()>0;
	}
	
	public synchronized void fireEvent(T t)
	{
		// Observers run while this lock is held, over a copy, so a handler may add or remove one.
		for (EventInterface<T> o : new ArrayList<EventInterface<T>>(events))
		{
			// addObserver accepts null, and such entries are skipped here.
			if (o!=null) o.handleEvent(t);
		}
	}
}
