package com.obnonor.lib.task;

/*
 * Tasks that can be run in the threadpool
 */
public abstract class SixTask {
	
	public static enum SixTaskState {
		WAITING, EXECUTING, COMPLETED, STOPPED, ERROR
	};
	
	protected String mName;
	public boolean stopped = false; // used by task pool class to signal task that it is stopped and should stop processing
	
	public SixTaskState state = SixTaskState.WAITING;

	//some thing that you'd like the task to keep track of (not part of threadpool specific)
	public Object item;
	
	protected SixTaskListener mListener;
	
	public SixTask(String name) {
		mName = name;
		mListener = null;
	}
	
	public SixTask(String name, SixTaskListener listener) {
		mName = name;
		mListener = listener;
	}
	
	public String getName() {
		return mName;
	}
	
	/*
	 * Set the change listener.
	 */
	public void setListener(SixTaskListener listener) {
		mListener = listener;
	}
	
	public SixTaskListener getListener() {
		return mListener;
	}

	
	/**
	 * Returning true sends the task to the completed path. Returning false sends it to the stopped
	 * or error path, chosen by the stopped flag. onStop is called on a separate thread while exec
	 * may still be running.
	 */
	public abstract boolean exec();
	//asks the task to stop
	public abstract boolean onStop();

}
