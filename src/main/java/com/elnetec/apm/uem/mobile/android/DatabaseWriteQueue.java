package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single background thread that collects queued records and writes them to the database in
 * batches, one batch per burst of records.
 */
final public class DatabaseWriteQueue extends Thread {
	
	// Database write queue - used to batch and write data.
	private static DatabaseWriteQueue theInstance = new DatabaseWriteQueue();

	// Thread status
	private static AtomicBoolean active = new AtomicBoolean(false);

	// A thread safe blocking queue
	private BlockingQueue<DatabaseRecord> queue = new LinkedBlockingQueue<DatabaseRecord>();

	// The queue we write asynchronously into the database.
	private LinkedList<DatabaseRecord> writeQueue = new LinkedList<DatabaseRecord>();

	// The amount of time we use to poll for more items in the queue before writing the batch.
	private long pollBatchTime = 250; // Batch writes to DB every 250ms
	
	// Session id of the record that tells the thread to shut down.
	private long poisonPill = -987654321;

	/*
	 * Private constructor - use getInstance().
	 */
	private DatabaseWriteQueue() {
	}
	
	protected void accept(DatabaseRecord record) {
		// Add object  to the queue.
		queue.add(record);
	} // accept
	
	/**
	 * Builds a fresh instance after stopThread has cleared the previous one, so a stopped queue
	 * can be replaced and started again.
	 */
	protected static DatabaseWriteQueue getInstance() {
		// Check if the instance is null 
		if(theInstance==null) {
			theInstance = new DatabaseWriteQueue();
		} // if
		
		// return the instance
		return theInstance;
	} // getInstance

	@Override
	public void run() {
		Utility.zlogD("GmDbWriteQueue","Q00Database write queue initialized.");
		
		while(active.get()) {
			try
			{
				// This is a blocking call...
				DatabaseRecord thisRecord = queue.take();
				
				// stopThread queues a record with this session id; pending records are written
				// before the thread exits.
				if(thisRecord.sessionId == poisonPill) {
					Utility.zlogD("GmDbWriteQueue","Q02Database queue received shutdown command.");
					flushQueue();
					return;
				} // if - check for the poison pill
				
				// Add records to queue.
				synchronized (queue) { writeQueue.add(thisRecord); }
	
			}catch (InterruptedException e) {
				Utility.zlogE("GmDbWriteQueue","Q03Database queue interrupted while waiting for data",e);
			} // try/catch
			
			// If we get past the take, then it goes here and waits on poll for x number of ms.
			// If there are more records on the queue, then it will wait for the batch time before writing.
			// Otherwise the poll will return null and the writeQueue will be written.
			try
			{
				// Keep collecting records until none arrives within the batch time.
				while(true) {
					// Each wait is up to 250 ms, so a batch keeps growing while records arrive
					// less than 250 ms apart. With records every 100 ms, nothing is written until
					// the first 250 ms gap.
					DatabaseRecord nextRecord = queue.poll(pollBatchTime, TimeUnit.MILLISECONDS);
					
					if(nextRecord == null)
					{
						break;
					} // if
					
					// The shutdown record can also arrive mid-batch; records collected so far are
					// written first.
					if(nextRecord.sessionId == poisonPill) {
						Utility.zlogD("GmDbWriteQueue","Q02Database queue received shutdown command.");
						flushQueue();
						return;
					} // if - check for the poison pill
					
					synchronized (queue) { writeQueue.add(nextRecord); }
					
				} // while - polling queue for new records
	
			}catch (InterruptedException e) {
				Utility.zlogE("GmDbWriteQueue","Q08Database poll interrupted while waiting for data",e);
			} // try/catch
			
			// Flush the queue
			flushQueue();
			
		} // while
		
	} // run
	
	// Flush the queue.
	protected void flushQueue() {
		// A new list replaces the batch before the insert, so later adds never touch the list
		// being written.
		synchronized(queue)
		{
			// Records the thread has not taken yet are written too; the shutdown record stays queued.
			for (DatabaseRecord r; (r = queue.peek()) != null && !Long.valueOf(poisonPill).equals(r.sessionId) && queue.remove(r); ) writeQueue.add(r);
			if(writeQueue.size()>0) {
				// Copy WriteQueue now.
				LinkedList<DatabaseRecord> queueCopy = writeQueue;
				// Create a new linked list.
				writeQueue = new LinkedList<DatabaseRecord>();
				Core.mDbEvt.insertBatch(queueCopy);
			} // if
		}
	} // flushQueue

	// start thread
	@Override
	public void start() {

		// Make sure thread is not already running.
		if (!active.get()) {
			Utility.zlogD("GmDbWriteQueue", "Q06Starting DatabaseWriteQueue thread.");
			// Set before super.start() so the loop condition in run already holds when the thread
			// begins.
			active.set(true);
			super.start();
		} // if not active

	} // start

	// Stop the thread
	public void stopThread() {
		Utility.zlogD("GmDbWriteQueue","Q07Stopping DatabaseWriteQueue thread.");
		
 		// Add the poison pill to the queue.
		DatabaseRecord dbr = new DatabaseRecord(null, null, poisonPill);
		flushQueue(); // a send right after the stop must see every record accepted so far
		// Queued before clearing active; records accepted earlier stay ahead of it in FIFO order
		// and get written first.
		accept(dbr);
		active.set(false);
		
		// Nullify the instance.
		theInstance = null;
		
	} // stopThread

	/**
	 * Fields map to the Obcv, Oa and Sess columns in DbEvents.insertBatch.
	 */
	static class DatabaseRecord {
		protected String sObcv;
		protected String sOa;
		protected Long sessionId;

		public DatabaseRecord(String sobcv, String soa, Long sesId) {
			sObcv = sobcv;
			sOa = soa;
			sessionId = sesId;
		} // DatabaseRecord
	} // DatabaseRecord class

} // DatabaseWriteQueue class
