/*
 * Callback that receives a RunState value.
 */
package com.brivoNia.gpsTrainer.interfaces;

import com.brivoNia.gpsTrainer.RunState;

public interface RunStateEventInterface
{
	public void handleRunStateEvent(RunState state);
}
