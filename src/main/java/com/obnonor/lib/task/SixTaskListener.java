package com.obnonor.lib.task;

/*
 * Public Interface to be implemented by object wanting to get callback
 * when the task's status changed; pass it to a SixTask via its
 * constructor or SixTask.setListener.
 */
public interface SixTaskListener {
    /*
     * Callback function that gets called on completion
     */
    public abstract void onComplete(SixTask task);
    
    /*
     * Callback function that gets called on progress (Updates to view, etc.)
     */
    public abstract void onProgress(SixTask task, long numItems, long totalItems);
    
    /*
     * Callback function that gets called when the task was stopped or failed
     */
    
    public abstract void onInterrupted(SixTask task);

}
