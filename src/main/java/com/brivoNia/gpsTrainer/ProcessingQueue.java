/*
 * Runs queued work items in order on a fixed set of named worker threads. execute appends an item
 * and wakes one worker. Each worker takes the oldest item under the queue lock, runs it outside
 * the lock, and then records in isIdle whether the queue is empty.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

public class ProcessingQueue <T> 
{
	private final LinkedList<ProcessingQueueEventArgs<T>> queue;
	private final LinkedList<PoolWorker> threads;
	private boolean isIdle;
	private Context context;

	public ProcessingQueue(Context c, int nThreads, String name) 
	{
		this.context = c;
		this.queue = new LinkedList<ProcessingQueueEventArgs<T>>();
		this.threads = new LinkedList<PoolWorker>();
		this.isIdle = true;
		for (int i = 0; i < nThreads; i++)
		{
			PoolWorker pw = new PoolWorker(name);
			threads.add(pw);
			pw.start();
		}
	}
	
	/**
	 * Interrupts each worker every 100 ms until it dies, and blocks the caller meanwhile. A worker
	 * exits only from an interrupted wait on an empty queue, or from a RuntimeException while
	 * interrupted, so queued items still run first.
	 */
	public void shutdown()
	{
		Iterator<PoolWorker> i = threads.iterator();
		while (i.hasNext())
		{
			PoolWorker pw = i.next();
			while (pw.isAlive())
			{
				pw.interrupt();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

		}
	}
	
	public boolean isIdle()
	{
		synchronized (queue) 
		{
			return isIdle;
		}
	}

	public void execute(ProcessingQueueEventArgs<T> r) 
	{
		synchronized (queue) 
		{
			this.isIdle = false;
			queue.addLast(r);
			queue.notify();
		}
	}

	private class PoolWorker extends Thread 
	{
		PoolWorker(String name)
		{
			super(name);
		}
		@Override
		public void run() 
		{
			ProcessingQueueEventArgs<T> r;

			while (true) 
			{
				synchronized (queue) 
				{
					while (queue.isEmpty()) 
	                {
						try
						{
							queue.wait();
						}
						catch (InterruptedException ignored)
						{
							break;
						}
					}

					// Interrupted with nothing left to do: stop the worker
					if (queue.isEmpty())
						return;

					r = queue.removeFirst();
				}

				// If we don't catch RuntimeException,
				// the pool could leak threads
				try {
					r.run();
				}
				catch (RuntimeException e) 
				{
					// A failure while interrupted ends the worker; any other failure is logged and
					// the worker keeps going.
					if (!isInterrupted())
						Logging.getLogErrors(context).LogCrash(e);
					else
					{
						return;
					}
				}
				finally
				{
					synchronized (queue) 
					{
						isIdle = (queue.size() == 0);
					}
				}
			}
		}
	}
}
