package com.brivoNia.gpsTrainer;

// Portable version of class equivelant to .NET EventArgs
public class EventArgs {
	
}
