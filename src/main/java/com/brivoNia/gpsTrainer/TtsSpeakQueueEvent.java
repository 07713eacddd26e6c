package com.brivoNia.gpsTrainer;

import android.content.Context;

/**
 * This queue event either speaks its text or, for a
 * <i>&lt;wait&gt;</i> entry, plays silence for the given duration.
 */
public class TtsSpeakQueueEvent extends ProcessingQueueEventArgs<String> {

	private Context context;

	public TtsSpeakQueueEvent(Context c, String work) {
		super(work);
		context = c;
	}

	@Override
	public void run() {
		int rc;

		/* Run at urgent audio priority */
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// Holds the engine lock for the whole utterance, so speak and synthesis events never
		// interleave.
		synchronized (TextToSpeech.getInstance(context).getmTts()) {

			if (work.startsWith("<wait>")) {
				/* Play silence for the duration given in the tag */
				String szDelay = work.substring("<wait>".length(), work.indexOf("</wait")).trim();
				int delay = Integer.parseInt(szDelay);
				rc = TextToSpeech.getInstance(context).getmTts()
						.playSilence(delay, android.speech.tts.TextToSpeech.QUEUE_ADD, null);
			} else {
				/* If its not in the file cache we'll use the text engine. */
				rc = TextToSpeech.getInstance(context).getmTts()
						.speak(work, android.speech.tts.TextToSpeech.QUEUE_ADD, null);
			}
			// The event ends only once the engine stops speaking. An interrupt is ignored and
			// polling continues.
			while (rc == android.speech.tts.TextToSpeech.SUCCESS) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				if (TextToSpeech.getInstance(context).getmTts().isSpeaking() != true) {
					/* Wipe this - this one has been processed */
					break;
				}
			}
		}
	}
}
