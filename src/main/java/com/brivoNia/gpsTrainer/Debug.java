package com.brivoNia.gpsTrainer;

import android.content.Context;
import android.widget.Toast;

public class Debug {
	
	/**
	 * Displays a text message on the screen if the debug flag is set
	 * 
	 * @param context - the context in which the caller executes
	 * @param msg - the text to display
	 */
	public static void Msg (Context context, String msg){
		Globals g;
		
		// Globals is looked up through the application context. The toast shows only while the
		// debug flag is on.
		g = Globals.getInstance(context.getApplicationContext());
		if (g.getDebug())
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
