/*
 * Gates log calls by a chosen level and sends each enabled message both to LogRemote and to the
 * Android log under one shared tag. setup sets the static flags that every v/d/i/w/e method
 * checks; before setup is called, every level except verbose is on.
 */
package com.obnonor.lib.utils;

import android.util.Log;

import com.obnonor.lib.utils.remotelog.LogRemote;

public class LogUtil {
	public enum DebugLevel {
		VERBOSE, INFO, DEBUG, WARNING, ERROR
	}

	/**
	 * Only setup assigns this; the log methods check the per-level flags below instead.
	 */
	private static DebugLevel DEBUG_LEVEL = DebugLevel.DEBUG;// select the debug
																// level
	private static String DEBUG_TAG = "Demo Application"; // the debug tag
	private static boolean VERBOSE = false;
	private static boolean INFO = true;
	private static boolean DEBUG = true;
	private static boolean WARNING = true;
	private static boolean ERROR = true;

	public static void setup(DebugLevel level, String debugTag) {
		DEBUG_LEVEL = level;
		DEBUG_TAG = debugTag;
		// Each line reads the flag set on the line before, giving the cascade VERBOSE, DEBUG,
		// INFO, WARNING, ERROR. For example, setup(INFO) turns off VERBOSE and DEBUG and leaves
		// the rest on, while setup(ERROR) leaves only ERROR.
		LogUtil.VERBOSE = DEBUG_LEVEL == DebugLevel.VERBOSE;
		LogUtil.DEBUG = VERBOSE | DEBUG_LEVEL == DebugLevel.DEBUG;
		LogUtil.INFO = DEBUG | DEBUG_LEVEL == DebugLevel.INFO;
		LogUtil.WARNING = INFO | DEBUG_LEVEL == DebugLevel.WARNING;
		LogUtil.ERROR = WARNING | DEBUG_LEVEL == DebugLevel.ERROR;
	}

	public static void v(String log) {
		if (VERBOSE) {
			LogRemote.log(DebugLevel.VERBOSE, log);
			Log.v(DEBUG_TAG, log);
		}
	}

	public static void v(String logState, String log) {
		if (VERBOSE) {
			LogRemote.log(DebugLevel.VERBOSE, logState, log);
			Log.v(DEBUG_TAG, logState + ": " + log);
		}
	}

	public static void d(String log) {
		if (DEBUG) {
			LogRemote.log(DebugLevel.DEBUG, log);
			Log.d(DEBUG_TAG, log);
		}
	}

	public static void d(String logState, String log) {
		if (DEBUG) {
			LogRemote.log(DebugLevel.DEBUG, logState, log);
			Log.d(DEBUG_TAG, logState + ": " + log);
		}
	}

	public static void w(String log) {
		if (WARNING) {
			LogRemote.log(DebugLevel.WARNING, log);
			Log.w(DEBUG_TAG, log);
		}
	}

	public static void w(String logState, String log) {
		if (WARNING) {
			LogRemote.log(DebugLevel.WARNING, logState, log);
			Log.w(DEBUG_TAG, logState + ": " + log);
		}
	}

	public static void e(String log) {
		if (ERROR) {
			LogRemote.log(DebugLevel.ERROR, log);
			Log.e(DEBUG_TAG, log);
		}
	}

	public static void e(String logState, String log) {
		if (ERROR) {
			LogRemote.log(DebugLevel.ERROR, logState, log);
			Log.e(DEBUG_TAG, logState + ": " + log);
		}
	}

	/**
	 * The remote entry joins logState with the exception text, while the Android log gets the full
	 * exception with its stack trace.
	 */
	public static void e(String error, String logState, Exception e) {
		if (ERROR) {
			LogRemote.log(DebugLevel.ERROR, error, logState + " "
					+ e.toString());
			Log.e(DEBUG_TAG, error + " :" + logState, e);
		}
	}

	public static void e(String error, Exception e) {
		if (ERROR) {
			LogRemote.log(DebugLevel.ERROR, error, e.toString());
			Log.e(DEBUG_TAG, error, e);
		}
	}

	public static void e(Throwable e) {
		if (ERROR) {
			// Goes only to LogRemote, the message first and then one entry per stack frame;
			// nothing reaches the Android log.
			StackTraceElement[] stackTrace = e.getStackTrace();
			LogRemote.log(DebugLevel.ERROR, e.getLocalizedMessage());
			for (StackTraceElement stackTraceElement : stackTrace) {
				LogRemote.log(DebugLevel.ERROR, stackTraceElement.toString());
			}
		}
	}

	public static void i(String debugState, String log) {
		if (INFO) {
			// Only log goes to LogRemote here; debugState appears just in the Android log, unlike
			// i2, which passes both.
			LogRemote.log(DebugLevel.INFO, log);
			Log.i(DEBUG_TAG, debugState + " :" + log);
		}
	}
	
	public static void i2(String debugState, String log) {
		if (INFO) {
			LogRemote.log(DebugLevel.INFO, debugState, log);
			Log.i(DEBUG_TAG, debugState + " " + log);
		}
	}
}
