/*
 * Keeps one application-wide instance each of the speech, run state, globals and logging helpers,
 * creating each on first request with the application itself as the constructor argument. The data
 * layer is never created here; it is only stored by setDataLayer and handed back unchanged. Other
 * code reaches these objects by casting the application object to this type.
 */
package com.brivoNia.gpsTrainer;

import android.content.Context;

import com.elnetec.android.app.Application;
import com.brivoNia.gpsTrainer.interfaces.DataLayerInterface;

// create one db connection per android application instance
// then, where needed application can cast as needed
public class GpsTrainerApplication extends Application implements DataLayerInterface {
	private TextToSpeech textToSpeech = null;
	private RunState runState = null;
	private DataLayer dataLayer = null;
	private  Globals globals = null;
    private Logging logging  = null;
    
    @Override
    public TextToSpeech getTextToSpeech() {
    	if (textToSpeech == null)
    		textToSpeech = new TextToSpeech(this);
    	return textToSpeech;
    }
    
    @Override
    public Globals getGlobals() {
    	if (globals == null) {
    		globals = new Globals(this);
    	}
    	return globals;
    }
    
    @Override
    public Logging getLogging() {
    	if (logging == null) {
    		logging = new Logging(this);
    	}
    	return logging;
    }
    
    @Override
    public RunState getCurrentRunState() {
    	if (runState == null)
    		runState = new RunState(this);
    	return runState;
    }

	/**
	 * Returns null until some caller has passed a data layer to setDataLayer.
	 */
	@Override
	public DataLayer getDataLayer() {
		return dataLayer;
	}

	@Override
	public void setDataLayer(DataLayer dl) {
		dataLayer = dl;
	}

	@Override
	public Context getContext() {
		return this.getApplicationContext();
	}
}
