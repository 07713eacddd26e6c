package com.brivoNia.gpsTrainer;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * The TtsAudioQueueEvent synthesizes text to audio files in the audio cache
 * directory and registers them with the text to speech engine. The
 * <i>&lt;eof&gt;</i> control string saves the global settings instead.
 */
public class TtsAudioQueueEvent extends ProcessingQueueEventArgs<String> {

	/** To provide raw resources. */
	private Context context;

	/**
	 * Instantiates a new tts audio queue event.
	 * 
	 * @param c
	 *            the c
	 * @param work
	 *            the work
	 */
	public TtsAudioQueueEvent(Context c, String work) {
		super(work);
		this.context = c;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		String szFile;
		File userCacheFile;
		File cacheFile;
		int rc;

		/* Run synthesis at background priority */
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// "<eof>" is a control entry, not text to speak; it only flushes the global settings.
		if (work.equals("<eof>")) {
			/* Write our global keys here which may have changed */
			Globals.getInstance(this.context).apply();
			return;
		} else {
			/* Find out if the audio label exists in our preferences file */
			szFile = Globals.getInstance(this.context).getSettings().GetString(work);
			// The settings map each label to the path of its synthesized file.
			userCacheFile = new File(szFile);

			/* If it exists and is valid add an entry for the file before returning */
			if ((szFile != null) && (szFile.length() != 0) && (userCacheFile.length() != 0)) {
				synchronized (TextToSpeech.getInstance(this.context).getmTts()) {
					TextToSpeech.getInstance(this.context).getmTts().addSpeech(work, szFile);
				}
				return;
			} else if (userCacheFile.exists()) {

				/* delete file if it exists - it shouldn't (possible if cache directory wiped) */
				userCacheFile.delete();

			}

			/*
			 * Create a temp file in the audio cache directory and, as provided by the TextToSpeech function,
			 * synthesize audio data to the file.
			 */
			File mAudioCacheDir = getAudioCacheDir();
			try {
				// A unique temporary name keeps labels from overwriting each other's audio.
				cacheFile = File.createTempFile("gpsTrainer", ".wav", mAudioCacheDir);

				/* Synthesize label to file */
				if (cacheFile.exists()) {
					synchronized (TextToSpeech.getInstance(this.context).getmTts()) {
						// The engine lock is held while waiting, so no other queue event uses the
						// engine until the file is written. Polling every 100 ms ends once
						// isSpeaking reports false.
						rc = TextToSpeech.getInstance(this.context).getmTts()
								.synthesizeToFile(work, new java.util.HashMap<String, String>(), cacheFile.getAbsolutePath());
						while (rc == android.speech.tts.TextToSpeech.SUCCESS) {

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								cacheFile.delete();
							}

							if (TextToSpeech.getInstance(this.context).getmTts().isSpeaking() != true) {
								/* Wipe this - this one has been processed */
								break;
							}
						}
					}
				}

				/* Does the file exist and have data? */
				if (cacheFile.exists() && cacheFile.length() > 0) {
					// The path is stored only for a non-empty file, so a failed synthesis is tried
					// again on the next request.
					Globals.getInstance(this.context).getSettings().SetString(work, cacheFile.getAbsolutePath());
					synchronized (TextToSpeech.getInstance(this.context).getmTts()) {
						TextToSpeech.getInstance(this.context).getmTts()
								.addSpeech(work, cacheFile.getAbsolutePath());
					}
				} else {
					/* file doesn't exist or is invalid. Delete cached file and log error. */
					cacheFile.delete();
					Logging.getLogErrors(this.context).LogInfo("Unable to synthesize " + work + " to file.");
				}
			} catch (IOException e) {
				/*
				 * We have a severe error (either sdcard not mounted, full or not initialized) - bail
				 */
				Logging.getLogErrors(this.context).LogCrash(e);
				return;
			}

		}

	}

	/**
	 * Gets file location for caching synthesized text.
	 * 
	 * @return the audio cache dir
	 */
	private File getAudioCacheDir() {
		File audioCacheDir;
		// Store audio files in the external cache dir if it is available
		File externalCacheDir = context.getExternalCacheDir();
		// Falls back to the internal cache when external storage is unavailable.
		if (externalCacheDir == null) {
			audioCacheDir = context.getCacheDir();
		} else {
			audioCacheDir = externalCacheDir;
		}
		File mAudioCacheDir = new File(audioCacheDir, "audio");
		// mkdirs is true only when the directory was just created, so the .nomedia file, which
		// keeps the audio out of media scans, is written once.
		if ((mAudioCacheDir != null) && (mAudioCacheDir.mkdirs())) {
			// Create the .nomedia file
			File noMedia = new File(mAudioCacheDir, ".nomedia");
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
				Logging.getLogErrors(context).LogCrash(e);
			}
		}
		return mAudioCacheDir;
	}
}
