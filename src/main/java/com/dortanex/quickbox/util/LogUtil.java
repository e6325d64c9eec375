/*
 * Writes info-level lines to the Android log, under one fixed tag or the caller's class name.
 */
package com.dortanex.quickbox.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "QuickBox";

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * Tagged with the class's simple name.
	 */
	public static void info(Class<?> clazz, String msg) {
		Log.i(clazz.getSimpleName(), msg);
	}
}
