/*
 * Plays one raw audio resource, whose id is the work string in decimal. It blocks its worker
 * thread until playback ends, polling every 100 ms and ignoring interrupts, then releases the
 * player.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.media.MediaPlayer;

public class PlayAudioQueueEvent extends ProcessingQueueEventArgs<String> 
{
	private Context context = null;
	public PlayAudioQueueEvent(Context context, String RawResourceId) 
	{
		super(RawResourceId);
		this.context = context;
	}

	@Override
	public void run() 
	{
		
		MediaPlayer mp = MediaPlayer.create(context, Integer.parseInt(work));
		mp.start();
		while (mp.isPlaying())
		{
			try 
			{
				Thread.sleep(100);
			} catch (InterruptedException e) 
			{
			}
		}
		mp.release();
	}
}
