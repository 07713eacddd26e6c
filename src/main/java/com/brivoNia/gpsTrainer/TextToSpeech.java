/*
 * Turns workout values such as times, distances, speeds, paces, altitudes and waypoints into
 * sequences of short phrases, on top of the Android text-to-speech engine. The Say methods do not
 * speak directly: each phrase goes through RunState's speech-changed event, whose observer is
 * registered by the constructor. InvokeSay puts a speak task on the TTS queue and then queues
 * caching of the same text, and PlayAudioFile uses that same TTS queue for raw sounds. Once engine
 * start-up succeeds, onInit pre-caches numbers and common words on a separate caching queue.
 * shutdown removes the observer and stops the engine and both queues, after which the queue-backed
 * calls do nothing.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.brivoNia.gpsTrainer.events.DefaultSpeechChangedEvent;

/**
 * Implements OnInitListener so the platform engine reports the result of its start-up to onInit.
 */
public class TextToSpeech implements android.speech.tts.TextToSpeech.OnInitListener {
	/**
	 * Not usable from outside; instances come from the Context constructor, and getInstance
	 * returns the one held by the application object.
	 */
	private TextToSpeech() {

	}

	/**
	 * Platform engine, created in the constructor with this object as its init listener.
	 */
	private android.speech.tts.TextToSpeech mTts;
	/**
	 * Queue for caching tasks, kept apart from the speaking queue so caching work does not wait
	 * behind spoken items.
	 */
	private ProcessingQueue<String> audioCachingProcessingQueue = null;
	private ProcessingQueue<String> ttsProcessingQueue = null;
	/**
	 * Observer placed on RunState.SpeechChangedEvent; it must be removed in shutdown or it stays
	 * registered.
	 */
	private DefaultSpeechChangedEvent sce = null;
	private Context context;

	public TextToSpeech(Context c) {
		context = c;

		setmTts(new android.speech.tts.TextToSpeech(c, this));

		if (audioCachingProcessingQueue != null)
			audioCachingProcessingQueue.shutdown();
		// Both queues are built with the same context, a count of 1 and a thread name.
		audioCachingProcessingQueue = new ProcessingQueue<String>(context, 1, "TTS Caching Thread");

		if (ttsProcessingQueue != null)
			ttsProcessingQueue.shutdown();
		ttsProcessingQueue = new ProcessingQueue<String>(context, 1, "TTS Thread");

		if (sce == null) {
			// First time through.. create an event for the main context and
			// register it.
			sce = new DefaultSpeechChangedEvent(c);
		}
		else {
			// We've already done it once. Unregister the event from the last
			// context.
			RunState.getInstance(context.getApplicationContext()).SpeechChangedEvent.removeObserver(sce);
		}
		// Finally.. register the event appropriate to this context
		RunState.getInstance(context.getApplicationContext()).SpeechChangedEvent.addObserver(sce);
	}

	/**
	 * Any context works because the application context is taken from it; the cast fails with
	 * ClassCastException if the application object is not a GpsTrainerApplication.
	 */
	public static TextToSpeech getInstance(Context applicationContext) {
		return ((GpsTrainerApplication) applicationContext.getApplicationContext()).getTextToSpeech();
	}

	/**
	 * The queues are set to null after shutdown, so later InvokeSay, CacheTextToSpeech and
	 * PlayAudioFile calls are silently dropped, and waitForAudioToFinish returns at once.
	 */
	public void shutdown() {
		RunState.getInstance(context.getApplicationContext()).SpeechChangedEvent.removeObserver(sce);
		if (getmTts() != null)
			getmTts().shutdown();
		if (audioCachingProcessingQueue != null)
			audioCachingProcessingQueue.shutdown();
		if (ttsProcessingQueue != null)
			ttsProcessingQueue.shutdown();
		audioCachingProcessingQueue = null;
		ttsProcessingQueue = null;
	}

	public void CacheTextToSpeech(int resourceId) {
		CacheTextToSpeech(context.getResources().getString(resourceId));
	}

	/**
	 * Submits a TtsAudioQueueEvent for the text; after shutdown the queue is null and nothing
	 * happens.
	 */
	public void CacheTextToSpeech(String text) {
		if (audioCachingProcessingQueue != null) {
			audioCachingProcessingQueue.execute(new TtsAudioQueueEvent(context, text));
		}
	}

	/**
	 * Blocks the calling thread, polling the speaking queue every 100 ms until it is idle;
	 * interruptions are swallowed so the loop keeps waiting, and the caching queue is not checked.
	 */
	public void waitForAudioToFinish() {
		if (ttsProcessingQueue != null) {
			while (!ttsProcessingQueue.isIdle()) {
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {

				}
			}
		}
	}

	/**
	 * Speaks through the TTS queue, then queues the same text for caching followed by an "<eof>"
	 * item, as CacheAudioData also does at its end.
	 */
	public void InvokeSay(String text) {
		// Full say functionality.. but doing it in a different thread
		if (ttsProcessingQueue != null) {
			ttsProcessingQueue.execute(new TtsSpeakQueueEvent(context, text));
		}

		// -- Re-Cache the message, now that it's been spoken.
		if (!text.startsWith("<wait>")) {
			CacheTextToSpeech(text);
			CacheTextToSpeech("<eof>");
		}
	}

	/**
	 * For 500 ms this sends "<wait> 500</wait>" through the same event path as Say, so it is
	 * dropped when muted.
	 */
	public void Pause(int milliseconds) {
		if (!Globals.getInstance(context).getMute())
			RunState.getInstance(context.getApplicationContext()).OnSpeechChangedEvent("<wait> " + milliseconds + "</wait>");
	}

	/**
	 * Every spoken fragment in this class funnels through here; when mute is on the word is
	 * dropped before it reaches RunState.
	 */
	public void Say(String word) {
		if (!Globals.getInstance(context).getMute())
			RunState.getInstance(context.getApplicationContext()).OnSpeechChangedEvent(word);
	}

	/**
	 * Picks the phrase by waypoint type. When the distance is above Distance.Empty it is
	 * announced, and at zero the turn types beep instead. A null waypoint or a type not listed
	 * here says nothing.
	 */
	public void Say(Waypoint wp) {
		if (null != wp) {

			if (wp.getWaypointType() == WaypointType.Finish) {
				// A finish point only announces the distance remaining and is silent at zero.
				if (wp.getDistanceToWaypoint().IsGreaterThan(Distance.Empty))
					Say(wp.getDistanceToWaypoint());
			}
			else if (wp.getWaypointType() == WaypointType.TurnRight) {
				if (wp.getDistanceToWaypoint().IsGreaterThan(Distance.Empty)) {
					Say(R.string.In);
					Say(wp.getDistanceToWaypoint());
					// A custom description replaces the default turn phrase unless it is empty or
					// equals the TurnDetector flag value.
					if (null != wp.getDescription() && wp.getDescription().length() != 0 && !wp.getDescription().equals(TurnDetector.TURN_DETECTOR_FLAG)) {
						Say(wp.getDescription());
					}
					else {
						Say(R.string.TurnRight);
					}
				}
				else {
					Beep();
				}
			}
			else if (wp.getWaypointType() == WaypointType.TurnLeft) {
				if (wp.getDistanceToWaypoint().IsGreaterThan(Distance.Empty)) {
					Say(R.string.In);
					Say(wp.getDistanceToWaypoint());
					if (null != wp.getDescription() && wp.getDescription().length() != 0 && !wp.getDescription().equals(TurnDetector.TURN_DETECTOR_FLAG)) {
						Say(wp.getDescription());
					}
					else {
						Say(R.string.TurnLeft);
					}
				}
				else {
					Beep();
				}
			}
			else if (wp.getWaypointType() == WaypointType.TurnAround) {
				if (wp.getDistanceToWaypoint().IsGreaterThan(Distance.Empty)) {
					Say(R.string.TurnAround);
					Say(wp.getDistanceToWaypoint());
				}
				else if (Globals.getInstance(context).getDebug())
					Say(R.string.TurnAround);
				else {
					Beep();
				}
			}
			else if (wp.getWaypointType() == WaypointType.Summit) {
				if (wp.getDistanceToWaypoint().IsGreaterThan(Distance.Empty)) {
					Say(R.string.Summit);
					Say(wp.getDistanceToWaypoint());
				}
				else {
					Say(R.string.Summit);
				}
			}
			else if (wp.getWaypointType() == WaypointType.FeedZone) {
				if (wp.getDistanceToWaypoint().IsGreaterThan(Distance.Empty)) {
					Say(R.string.FeedZone);
					Say(wp.getDistanceToWaypoint());
				}
				else {
					Say(R.string.FeedZone);
				}
			}
			else if (wp.getWaypointType() == WaypointType.Announcement) {
				if (null != wp.getDescription() && wp.getDescription().length() != 0) {
					Say(wp.getDescription());
				}
				else {
					// An announcement with no text logs a warning instead of speaking.
					Logging.getLogErrors(context).LogWarning("No Announcement found.");
				}
			}
			else if (wp.getWaypointType() == WaypointType.StartInterval) {
				if (wp.getDistanceToWaypoint().IsGreaterThan(Distance.Empty)) {
					Say(R.string.Interval);
					Say(wp.getDistanceToWaypoint());
				}
				else {
					// At the start of an interval a start beep sound is played instead of speech.
					PlayAudioFile(R.raw.start_beep);
				}
			}
		}
	}

	/**
	 * The resource id is passed as its decimal string and goes on the same queue InvokeSay uses
	 * for speech.
	 */
	public void PlayAudioFile(int resourceId) {
		if (ttsProcessingQueue != null) {
			ttsProcessingQueue.execute(new PlayAudioQueueEvent(context, new StringBuilder().append(resourceId).toString()));
		}
	}

	public void Beep() {
		PlayAudioFile(R.raw.beep);
	}

	public void Say(int resourceId) {
		Say(context.getString(resourceId));
	}

	/**
	 * Speaks the decimal digits, so 25 is sent as "25".
	 */
	public void Say(Integer n) {
		Say(n.toString());
	}

	/**
	 * Rounds the time first, then speaks hours, minutes and seconds as separate fragments; in
	 * verbose mode unit words follow each part, and otherwise zeros are inserted as padding.
	 */
	public void Say(TimeSpan ts) {
		TimeSpan timeSpan;

		// The timeSpan is adjusted to round up or down to the closest number
		// when speaking
		if (Globals.getInstance(context).getHighResolution()) {
			// Adding 50 ms before truncating to tenths rounds to the nearest tenth: 1.27 s becomes
			// 1.32 s, so tenths is 3.
			timeSpan = ts.Add(TimeSpan.FromMilliseconds(50.0));
			int tenths = (int) (timeSpan.getMilliSeconds() / 100.0);
			// A time that rounds to nothing is spoken as "Zero", with "Seconds" added in verbose
			// mode.
			if (timeSpan.getHours() == 0 && timeSpan.getMinutes() == 0 && timeSpan.getSeconds() == 0 && tenths == 0) {
				Say(R.string.Zero);
				if (Globals.getInstance(context).getVerbose())
					Say(R.string.Seconds);
				return;
			}
		}
		else {
			timeSpan = ts.Add(TimeSpan.FromSeconds(.5));
			if (timeSpan.getHours() == 0 && timeSpan.getMinutes() == 0 && timeSpan.getSeconds() == 0) {
				Say(R.string.Zero);
				if (Globals.getInstance(context).getVerbose())
					Say(R.string.Seconds);
				return;
			}
		}

		if (timeSpan.getHours() >= 1) {
			Say(Integer.valueOf(timeSpan.getHours()));
			if (Globals.getInstance(context).getVerbose()) {
				if (timeSpan.getHours() == 1) {
					Say(R.string.Hour);
				}
				else {
					Say(R.string.Hours);
				}
			}
			else {
				// Without unit words the minutes are padded after the hours: 1:05 speaks "1" "0"
				// "5", and 1:00 speaks "1" "0" "0", because both checks fire when the minutes are
				// 0.
				if (timeSpan.getMinutes() <= 9)
					Say(Integer.valueOf(0));
				if (timeSpan.getMinutes() == 0)
					Say(Integer.valueOf(0));
			}
		}

		if (timeSpan.getMinutes() >= 1) {
			Say(Integer.valueOf(timeSpan.getMinutes()));
			if (Globals.getInstance(context).getVerbose()) {
				if (timeSpan.getMinutes() == 1) {
					Say(R.string.Minute);
				}
				else {
					Say(R.string.Minutes);
				}
			}
		}

		// Seconds below 10 are padded with "0" when a larger unit was spoken, so 3:07 becomes "3"
		// "0" "7".
		if (!Globals.getInstance(context).getVerbose()) {
			if (timeSpan.getSeconds() <= 9 && (timeSpan.getMinutes() >= 1 || timeSpan.getHours() >= 1))
				Say(Integer.valueOf(0));
		}

		if (Globals.getInstance(context).getHighResolution()) {
			Integer tenths = (int) (timeSpan.getMilliSeconds() / 100.0);

			// Zero seconds after minutes adds another "0" here on top of the padding above; for
			// 2:00.3 the output is "2" "0" "0" "point" "3".
			if (timeSpan.getSeconds() >= 1) {
				Say(Integer.valueOf(timeSpan.getSeconds()));
			}
			else if (!Globals.getInstance(context).getVerbose()) {
				if (timeSpan.getHours() >= 1 || timeSpan.getMinutes() >= 1)
					Say(Integer.valueOf(0));
			}

			if (tenths > 0) {
				Say(R.string.Point);
				Say(tenths);
			}

			if (Globals.getInstance(context).getVerbose()) {
				// One second with no tenths takes the singular word; any tenths, for example 1.5,
				// make it plural.
				if (timeSpan.getSeconds() >= 1 || tenths > 0) {
					if (timeSpan.getSeconds() == 1 && tenths == 0) {
						Say(R.string.Second);
					}
					else {
						Say(R.string.Seconds);
					}
				}
			}
		}
		else {
			// In verbose low-resolution mode zero seconds are omitted entirely, while non-verbose
			// mode always speaks the seconds, including 0.
			if (Globals.getInstance(context).getVerbose()) {
				if (timeSpan.getSeconds() >= 1) {
					Say(Integer.valueOf(timeSpan.getSeconds()));
					if (timeSpan.getSeconds() == 1) {
						Say(R.string.Second);
					}
					else {
						Say(R.string.Seconds);
					}
				}
			}
			else {
				Say(Integer.valueOf(timeSpan.getSeconds()));
			}
		}
	}

	/**
	 * Each unit is handled in its own branch; a unit not listed here says nothing.
	 */
	public void Say(Distance d) {
		if (d.getDistanceUnit() == DistanceUnit.StatuteMiles) {
			double miles = d.ToStatuteMiles().getValue();

			// Round to the nearest .05
			miles = Math.round(miles * 100 / 5) * .05;

			// above is the tenths digit and below the remaining hundredths, which is 0 or 5. For
			// 2.35, 35 / 10 = 3 by integer division and round(0.05 * 100) = 5, so the output is
			// "2" "point" "3" "5". Math.round absorbs the floating-point error in the fraction.
			Integer above = (int) Math.round((miles - Math.floor(miles)) * 100) / 10;
			Integer below = (int) Math.round((miles - Math.floor(miles) - (above * .1)) * 100);

			if (Math.floor(miles) >= 1) {
				Say(Integer.valueOf((int) Math.floor(miles)));
				if (above > 0 || below > 0) {
					Say(R.string.Point);
					Say(above);

					if (below > 0) {
						Say(below);
					}

					if (Globals.getInstance(context).getVerbose())
						Say(R.string.Miles);
				}
				else if (Globals.getInstance(context).getVerbose()) {
					if (Math.floor(miles) == 1) {
						Say(R.string.Mile);
					}
					else {
						Say(R.string.Miles);
					}
				}
			}
			else {
				// Under one mile no leading digit is spoken: 0.45 becomes "point" "4" "5".
				if (above > 0 || below > 0) {
					Say(R.string.Point);
					Say(above);

					if (below > 0)
						Say(below);

					if (Globals.getInstance(context).getVerbose())
						Say(R.string.Mile);
				}
				else {
					Say(R.string.Zero);
					if (Globals.getInstance(context).getVerbose())
						Say(R.string.Miles);
				}
			}
		}
		else if (d.getDistanceUnit() == DistanceUnit.Kilometers) {
			double kilos = d.ToKilometers().getValue();
			// Rounds to one decimal, so above is the tenths digit: 3.46 becomes 3.5, and above is
			// 5.
			kilos = Math.round(kilos * 10) / 10.0;

			Integer above = (int) Math.round((kilos - Math.floor(kilos)) * 10);

			if (Math.floor(kilos) >= 1) {
				Say(Integer.valueOf((int) Math.floor(kilos)));

				if (above > 0) {
					Say(R.string.Point);
					Say(above);

					if (Globals.getInstance(context).getVerbose())
						Say(R.string.Kilos);
				}
				else if (Globals.getInstance(context).getVerbose()) {
					if (Math.floor(kilos) == 1) {
						Say(R.string.Kilo);
					}
					else {
						Say(R.string.Kilos);
					}
				}
			}
			else {
				// Under one kilometre the tenth is spoken as meters: 0.3 km becomes "300".
				if (above > 0) {
					Say(Integer.valueOf(above * 100));
					if (Globals.getInstance(context).getVerbose())
						Say(R.string.Meters);
				}
				else {
					kilos = d.ToKilometers().getValue();
					kilos = Math.round(kilos * 10) / 10.0;

					Integer below = (int) Math.round((kilos - Math.floor(kilos)) * 100);

					if (below == 0) {
						Say(R.string.Zero);
					}
					else {
						Say(Integer.valueOf(below * 10));
					}
					if (Globals.getInstance(context).getVerbose())
						Say(R.string.Meters);
				}
			}
		}
		else if (d.getDistanceUnit() == DistanceUnit.Feet) {
			// Feet are rounded to whole feet.
			Integer val = (int) Math.round(d.getValue());
			if (val == 0) {
				Say(R.string.Zero);
			}
			else {
				Say(val);
			}
			if (Globals.getInstance(context).getVerbose())
				Say(R.string.Feet);
		}
		else if (d.getDistanceUnit() == DistanceUnit.Meters) {
			// Meters are rounded to the nearest hundred: 149 becomes 100 and 150 becomes 200.
			Integer val = (int) Math.round(d.getValue() / 100.0) * 100;
			if (val == 0) {
				Say(R.string.Zero);
			}
			else {
				Say(val);
			}
			if (Globals.getInstance(context).getVerbose())
				Say(R.string.Meters);
		}
	}

	/**
	 * Miles per hour keep their own branch; every other unit is converted to km/h. Values are
	 * rounded to one decimal, so 12.46 becomes "12" "point" "5", and 0.5 becomes "point" "5".
	 */
	public void Say(Speed s) {
		if (s.getUnits() == SpeedUnit.StatuteMilesPerHour) {
			double miles = s.ToStatuteMilesPerHour().getValue();

			miles = Math.round(miles * 10) / 10.0;

			Integer above = (int) Math.round(10 * (miles - Math.floor(miles)));

			if (Math.floor(miles) >= 1) {
				Say(Integer.valueOf((int) Math.floor(miles)));

				if (above > 0) {
					Say(R.string.Point);
					Say(above);

					if (Globals.getInstance(context).getVerbose())
						Say(R.string.MilesPerHour);
				}
				else if (Globals.getInstance(context).getVerbose()) {
					Say(R.string.MilesPerHour);
				}
			}
			else {
				if (above > 0) {
					Say(R.string.Point);
					Say(above);

					if (Globals.getInstance(context).getVerbose())
						Say(R.string.MilesPerHour);
				}
				else {
					Say(R.string.Zero);
					if (Globals.getInstance(context).getVerbose())
						Say(R.string.MilesPerHour);
				}
			}
		}
		else {
			double km = s.ToKilometersPerHour().getValue();

			km = Math.round(km * 10) / 10.0;
			Integer above = (int) Math.round(10 * (km - Math.floor(km)));

			if (Math.floor(km) >= 1) {
				Say(Integer.valueOf((int) Math.floor(km)));

				if (above > 0) {
					Say(R.string.Point);
					Say(above);

					if (Globals.getInstance(context).getVerbose())
						Say(R.string.KilosPerHour);
				}
				else if (Globals.getInstance(context).getVerbose())
					Say(R.string.KilosPerHour);
			}
			else {
				if (above > 0) {
					Say(R.string.Point);
					Say(above);

					if (Globals.getInstance(context).getVerbose())
						Say(R.string.KilosPerHour);
				}
				else {
					Say(R.string.Zero);
					if (Globals.getInstance(context).getVerbose())
						Say(R.string.KilosPerHour);
				}
			}
		}
	}

	/**
	 * Say(TimeSpan) reads the high-resolution flag, so the flag is turned off first to speak the
	 * pace in whole seconds and then set back. Both changes are written with apply().
	 */
	public void Say(Pace p) {
		if (null != p) {
			boolean saveHighResolution = Globals.getInstance(context).getHighResolution();
			Globals.getInstance(context).setHighResolution(false).apply();

			Say(p.ToTimeSpan());
			Globals.getInstance(context).setHighResolution(saveHighResolution).apply();

			// Verbose mode adds a per-kilometre or per-mile phrase; otherwise a minutes-per-unit
			// phrase is used.
			if (Globals.getInstance(context).getVerbose()) {
				if (p.getUnits() == (Pace.PaceUnit.MinPerKilo)) {
					Say(R.string.PerKilometer);
				}
				else {
					Say(R.string.PerMile);
				}
			}
			else {
				if (p.getUnits() == (Pace.PaceUnit.MinPerKilo)) {
					Say(R.string.MinutesPerKilo);
				}
				else {
					Say(R.string.MinutesPerMile);
				}
			}
		}
	}

	public void Say(Altitude a) {
		if (null != a) {
			Integer val;

			// Rounds to the nearest 10 in the altitude's own system: 1234 ft becomes 1230, and 4 m
			// becomes "Zero".
			if (a.getDistance().IsMetric()) {
				val = (int) Math.round(a.getDistance().ToMeters().getValue() / 10.0) * 10;
			}
			else {
				val = (int) Math.round(a.getDistance().ToFeet().getValue() / 10.0) * 10;
			}

			if (val == 0) {
				Say(R.string.Zero);
			}
			else {
				Say(val);
			}
			if (Globals.getInstance(context).getVerbose()) {
				if (a.getDistance().IsMetric()) {
					Say(R.string.Meters);
				}
				else {
					Say(R.string.Feet);
				}
			}
		}
	}

	/**
	 * Speaks a lap summary: a start beep, then time, distance rounded with Utilities.Round(d, 1)
	 * and the interval difference, with a 500 ms pause between the parts.
	 */
	public void Say(TimeSpan time, Distance d, TimeSpan interval) {
		PlayAudioFile(R.raw.start_beep);

		Pause(500);

		Say(R.string.Time);
		Say(time);

		Pause(500);

		Say(R.string.Distance);
		Say(Utilities.Round(d, 1));

		Pause(500);

		SayInterval(interval);

	}

	/**
	 * When ts is TimeSpan.MinValue nothing is spoken. A negative value, detected by its string
	 * form starting with "-", means ahead and is negated so only its size is spoken.
	 */
	public void SayCheckpoint(TimeSpan ts) {
		if (ts != TimeSpan.MinValue) {
			boolean ahead = false;
			if (ts.toString().startsWith("-")) {
				ahead = true;
				ts = ts.Negate();
			}
			Say(R.string.CheckPoint);
			Say(ts);
			if (ahead) {
				Say(R.string.Ahead);
			}
			else {
				Say(R.string.Behind);
			}
		}
	}

	/**
	 * Uses the same sign rule as SayCheckpoint but opens with the Interval phrase.
	 */
	public void SayInterval(TimeSpan ts) {
		if (ts != TimeSpan.MinValue) {
			boolean ahead = false;
			if (ts.toString().startsWith("-")) {
				ahead = true;
				ts = ts.Negate();
			}
			Say(R.string.Interval);
			Say(ts);
			if (ahead) {
				Say(R.string.Ahead);
			}
			else {
				Say(R.string.Behind);
			}
		}
	}

	@Override
	public void onInit(int status) {
		// Pre-caching runs only if the engine starts successfully; on failure nothing is cached
		// and no retry happens here.
		if (status == android.speech.tts.TextToSpeech.SUCCESS) {
			CacheAudioData();
		}
	}

	/**
	 * Queues, in order, the numbers 1 to 20, the tens to 90 and the hundreds to 1000, from which
	 * the Say methods build numbers, then the fixed words they use, ending with "<eof>".
	 */
	private void CacheAudioData() {
		CacheTextToSpeech("1");
		CacheTextToSpeech("2");
		CacheTextToSpeech("3");
		CacheTextToSpeech("4");
		CacheTextToSpeech("5");
		CacheTextToSpeech("6");
		CacheTextToSpeech("7");
		CacheTextToSpeech("8");
		CacheTextToSpeech("9");
		CacheTextToSpeech("10");
		CacheTextToSpeech("11");
		CacheTextToSpeech("12");
		CacheTextToSpeech("13");
		CacheTextToSpeech("14");
		CacheTextToSpeech("15");
		CacheTextToSpeech("16");
		CacheTextToSpeech("17");
		CacheTextToSpeech("18");
		CacheTextToSpeech("19");
		CacheTextToSpeech("20");
		CacheTextToSpeech("30");
		CacheTextToSpeech("40");
		CacheTextToSpeech("50");
		CacheTextToSpeech("60");
		CacheTextToSpeech("70");
		CacheTextToSpeech("80");
		CacheTextToSpeech("90");
		CacheTextToSpeech("100");
		CacheTextToSpeech("200");
		CacheTextToSpeech("300");
		CacheTextToSpeech("400");
		CacheTextToSpeech("500");
		CacheTextToSpeech("600");
		CacheTextToSpeech("700");
		CacheTextToSpeech("800");
		CacheTextToSpeech("900");
		CacheTextToSpeech("1000");
		CacheTextToSpeech(R.string.AudioCachingComplete);
		CacheTextToSpeech(R.string.Ahead);
		CacheTextToSpeech(R.string.Altitude);
		CacheTextToSpeech(R.string.AvgPace);
		CacheTextToSpeech(R.string.AvgSpeed);
		CacheTextToSpeech(R.string.Battery);
		CacheTextToSpeech(R.string.Behind);
		CacheTextToSpeech(R.string.CheckPoint);
		CacheTextToSpeech(R.string.Distance);
		CacheTextToSpeech(R.string.FeedZone);
		CacheTextToSpeech(R.string.Feet);
		CacheTextToSpeech(R.string.Foot);
		CacheTextToSpeech(R.string.Gained);
		CacheTextToSpeech(R.string.GpsDataReceived);
		CacheTextToSpeech(R.string.Hour);
		CacheTextToSpeech(R.string.Hours);
		CacheTextToSpeech(R.string.In);
		CacheTextToSpeech(R.string.Interval);
		CacheTextToSpeech(R.string.Kilo);
		CacheTextToSpeech(R.string.Kilos);
		CacheTextToSpeech(R.string.KilosPerHour);
		CacheTextToSpeech(R.string.LapsToGo);
		CacheTextToSpeech(R.string.Meters);
		CacheTextToSpeech(R.string.Meter);
		CacheTextToSpeech(R.string.Mile);
		CacheTextToSpeech(R.string.Miles);
		CacheTextToSpeech(R.string.MilesPerHour);
		CacheTextToSpeech(R.string.Minute);
		CacheTextToSpeech(R.string.Minutes);
		CacheTextToSpeech(R.string.MinutesPerKilo);
		CacheTextToSpeech(R.string.MinutesPerMile);
		CacheTextToSpeech(R.string.Pace);
		CacheTextToSpeech(R.string.PerKilometer);
		CacheTextToSpeech(R.string.PerMile);
		CacheTextToSpeech(R.string.Point);
		CacheTextToSpeech(R.string.ProgramCrashed);
		CacheTextToSpeech(R.string.RaceAborted);
		CacheTextToSpeech(R.string.Second);
		CacheTextToSpeech(R.string.Seconds);
		CacheTextToSpeech(R.string.Speed);
		CacheTextToSpeech(R.string.StandingStart);
		CacheTextToSpeech(R.string.Start);
		CacheTextToSpeech(R.string.Summit);
		CacheTextToSpeech(R.string.Time);
		CacheTextToSpeech(R.string.ToGo);
		CacheTextToSpeech(R.string.TurnAround);
		CacheTextToSpeech(R.string.TurnLeft);
		CacheTextToSpeech(R.string.TurnRight);
		CacheTextToSpeech(R.string.WaitingForGpsData);
		CacheTextToSpeech(R.string.Zero);
		CacheTextToSpeech("<eof>");
	}

	public android.speech.tts.TextToSpeech getmTts() {
		return mTts;
	}

	public void setmTts(android.speech.tts.TextToSpeech mTts) {
		this.mTts = mTts;
	}
}
