package com.gmail.sikambr.alarmius;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
