/*
 * Speaks each word it receives through the shared text-to-speech instance. A null context, or no
 * instance being returned, makes it do nothing.
 */
package com.brivoNia.gpsTrainer.events;

import android.content.Context;

import com.brivoNia.gpsTrainer.TextToSpeech;
import com.brivoNia.gpsTrainer.interfaces.EventInterface;

public class DefaultSpeechChangedEvent implements EventInterface<String>
{
	Context context;

	public DefaultSpeechChangedEvent(Context c)
	{
		context=c;
	}

	@Override
	public void handleEvent(String word)
	{
		if (context!=null)
		{
			TextToSpeech tts = TextToSpeech.getInstance(context);
			if (tts!=null) tts.InvokeSay(word);
		}
	}
	
}
