package com.brivoNia.gpsTrainer;

/// <summary>
/// Distance units of measure
/// </summary>
public enum DistanceUnit {
	/**
	 * Declaration order fixes the ordinals and the order of values().
	 */
	Kilometers,
	Meters,
	Centimeters,
	NauticalMiles,
	StatuteMiles,
	Feet,
	Inches,
	barg
}
