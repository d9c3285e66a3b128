/*
 * One callback with no arguments, so a listener must re-read the pool's state itself.
 */
package com.obnonor.lib.task;

/*
 * Called whenever tasks are added to, started in, stopped in or removed from a SixTaskPool.
 */
public interface SixTaskPoolListener {
	public void onTaskPoolChanged();
}
