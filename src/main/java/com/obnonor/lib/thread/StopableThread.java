/*
 * Thread subclass whose stop is cooperative: stopThread only sets the interrupt flag, so the
 * Runnable must react to it.
 */
package com.obnonor.lib.thread;

/**
 * A Thread running a Runnable that can be asked to stop.
 */
public class StopableThread extends Thread {

	public StopableThread(Runnable runnable) {
		super(runnable);
	}

	/**
	 * Asks the thread to stop by interrupting it; the Runnable ends at its next blocking call or
	 * interruption check.
	 */
	public void stopThread() {
		interrupt();
	}
}
