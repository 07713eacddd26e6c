package com.brivoNia.gpsTrainer;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
