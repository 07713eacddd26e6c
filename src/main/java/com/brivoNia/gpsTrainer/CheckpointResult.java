/*
 * A plain holder for three DateTime values: a checkpoint, a start window and a new start. Each has
 * a getter and a setter and stays null until set.
 */
package com.brivoNia.gpsTrainer;

public class CheckpointResult {
	private DateTime checkPoint;
	private DateTime startWindow;
	private DateTime newStart;

	public DateTime getCheckPoint() {
		return checkPoint;
	}

	public void setCheckPoint(DateTime checkPoint) {
		this.checkPoint = checkPoint;
	}

	public DateTime getStartWindow() {
		return startWindow;
	}

	public void setStartWindow(DateTime startWindow) {
		this.startWindow = startWindow;
	}

	public DateTime getNewStart() {
		return newStart;
	}

	public void setNewStart(DateTime newStart) {
		this.newStart = newStart;
	}
}
