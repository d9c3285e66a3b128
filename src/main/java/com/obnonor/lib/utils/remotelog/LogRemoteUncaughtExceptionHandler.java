/*
 * Meant to be installed as the default handler.
 */
package com.obnonor.lib.utils.remotelog;

import com.obnonor.lib.utils.LogUtil;

/**
 * Writes an uncaught throwable into the remote log, ends and uploads the log, then hands the
 * throwable on to the handler that was the default before.
 */
public class LogRemoteUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Read once, when the object is built. If it were read inside uncaughtException after
	 * installation, it would return this handler and recurse.
	 */
	private final Thread.UncaughtExceptionHandler mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		LogUtil.e(throwable);
		LogRemote.end(true);
		// Null when no default existed before. The throwable is then only logged, and nothing else
		// handles it.
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, throwable);
		}
	}
}
