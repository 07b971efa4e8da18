/*
 * Static wrappers over android.util.Log that always use one fixed tag. The class-aware d()
 * overloads format the class and method name through AppUtils, and the varargs form applies
 * String.format first.
 */
package com.gmail.sikambr.alarmius;

import com.gmail.sikambr.alib.AppUtils;

public class Log {
	public static final String DEFAULT_TAG = "SIKAMBR";
	/**
	 * Tied to the build debug flag, which is false here.
	 */
	public static final boolean LOGV = BuildConfig.DEBUG;
	public static final boolean LOGD = BuildConfig.DEBUG;

	public static void v(String message) {
		android.util.Log.v(DEFAULT_TAG, message);
	}

	public static void d(String message) {
		android.util.Log.d(DEFAULT_TAG, message);
	}

	public static void d(Class cl, String methodName) {
		d(AppUtils.formatLog(cl, methodName));
	}

	public static void d(Class cl, String methodName, String message) {
		d(AppUtils.formatLog(cl, methodName, message));
	}

	public static void d(Class cl, String methodName, String message,
			Object... args) {
		d(AppUtils.formatLog(cl, methodName, String.format(message, args)));
	}

	public static void e(String message) {
		android.util.Log.e(DEFAULT_TAG, message);
	}

}
