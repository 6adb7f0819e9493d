/*
 * Static helpers pass each tag and message unchanged to the matching android.util.Log level. log()
 * writes at verbose level.
 */
package com.zalrizo.personalmobileradio.utils;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * The throwable is handed on so that its stack trace follows the message.
	 */
	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}

	public static void log(String tag, String msg) {
		Log.v(tag, msg);
	}
}
