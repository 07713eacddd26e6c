/*
 * Wraps a bearing in decimal degrees; Empty is a null reference.
 */
package com.brivoNia.gpsTrainer;

public class Angle {
	public static final Angle Empty = null;
	double angle;

	public Angle(double bearingTo) {
		this.angle = bearingTo;
	}

	public double decimalDegrees() {
		return angle;
	}
}
