/*
 * Holds a work payload; subclasses implement run, which a queue worker calls.
 */
package com.brivoNia.gpsTrainer;

abstract public class ProcessingQueueEventArgs<T>
{
	protected T work;
	
	public T getWork()
	{
		return work;
	}

	public ProcessingQueueEventArgs(T work)
	{
		super();
		this.work=work;
	}

	abstract public void run();
}
