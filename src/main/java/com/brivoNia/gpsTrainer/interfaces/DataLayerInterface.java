package com.brivoNia.gpsTrainer.interfaces;

import android.content.Context;

import com.brivoNia.gpsTrainer.DataLayer;
import com.brivoNia.gpsTrainer.Globals;
import com.brivoNia.gpsTrainer.Logging;
import com.brivoNia.gpsTrainer.RunState;
import com.brivoNia.gpsTrainer.TextToSpeech;

/**
 * Gives access to the application-wide objects. After setDataLayer, a DataLayer reference obtained
 * from an earlier getDataLayer call may no longer be the current one.
 */
public interface DataLayerInterface
{
	public Context getContext();
	public RunState getCurrentRunState();
	
	public DataLayer getDataLayer();
	/**
	 * Method for replacing the DataLayer with another copy.
	 * @param nDataLayer New DataLayer.
	 */
	public void setDataLayer(DataLayer nDataLayer);
	
	/**
	 * Method for getting the Logging class instance.
	 * @return Logging class instance.
	 */
	public Logging getLogging();

	/**
	 * Method for getting the globals defaults.
	 * @return Globals class instance.
	 */
	public Globals getGlobals();
	
	/**
	 * Method for getting the Text To Speech class instance.
	 * @return TextToSpeech class instance.
	 */
	public TextToSpeech getTextToSpeech();

}
