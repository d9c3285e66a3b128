/*
 * Runs SixTask objects each on its own thread, at most maxThreadNumber at once, and keeps the rest
 * in a bounded FIFO waiting list. A task sits in one of five collections: waiting, executing
 * (mapped to its thread), completed, stopped or error. The last three are filled only when the
 * matching keep flag is set. Tasks are identified by name: enqueueing refuses a name found
 * anywhere, and stop, retry and remove look names up. emitNewTask fills free slots after each
 * enqueue, and each TaskThread calls it once its task leaves the executing map, so a finishing
 * task starts the next one. Every change to the lists happens under the pool's monitor.
 */
package com.obnonor.lib.task;

import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/*
 * Class to keep track of the running threads. The lists are changed under the pool's lock, by
 * callers and by the task threads as they end.
 */
public class SixTaskPool<T extends SixTask> {
	private static final String TAG = "TaskPool";
    /**
     * One task at a time unless a constructor sets more.
     */
    private int maxThreadNumber;
    /**
     * Integer.MAX_VALUE leaves the waiting list effectively unbounded.
     */
    private int maxWaitingQueueSize;
    
    private LinkedList<T> waitQueue;
    /**
     * Map keys use the task's own equals and hashCode, while the duplicate checks compare names.
     */
    private HashMap<T, TaskThread> execQueue; //thread has a ref to task, map still returns it
    private LinkedList<T> cmpQueue;
    private LinkedList<T> stopQueue;
    private LinkedList<T> errorQueue;
    /**
     * All three keep flags start false, so finished tasks are dropped unless setKeepResout asks
     * otherwise.
     */
    private boolean keepCompleted = false;
	private boolean keepStopped = false;
	private boolean keepError = false;
	
	private SixTaskPoolListener mListener = null;
    
    public SixTaskPool() {
    	maxThreadNumber = 1;
    	maxWaitingQueueSize = Integer.MAX_VALUE;
    	this.waitQueue = new LinkedList<T>();
        this.execQueue = new HashMap<T, TaskThread>();
        this.cmpQueue = new LinkedList<T>();
        this.stopQueue = new LinkedList<T>();
        this.errorQueue = new LinkedList<T>();
    }
    
    public SixTaskPool(int concurrentSize) {
        this.maxThreadNumber = concurrentSize;
        this.maxWaitingQueueSize = Integer.MAX_VALUE;
        this.waitQueue = new LinkedList<T>();
        this.execQueue = new HashMap<T, TaskThread>();
        this.cmpQueue = new LinkedList<T>();
        this.stopQueue = new LinkedList<T>();
        this.errorQueue = new LinkedList<T>();
    }
    
    public SixTaskPool(int concurrentSize, int waitingSize) {
        this.maxThreadNumber = concurrentSize;
        this.maxWaitingQueueSize = waitingSize;
    	this.waitQueue = new LinkedList<T>();
        this.execQueue = new HashMap<T, TaskThread>();
        this.cmpQueue = new LinkedList<T>();
        this.stopQueue = new LinkedList<T>();
        this.errorQueue = new LinkedList<T>();
    }
    
    /**
     * One flag sets completed, error and stopped retention together.
     */
    public void setKeepResout(boolean keepResult) {
    	this.keepCompleted = keepResult;
    	this.keepError = keepResult;
    	this.keepStopped = keepResult;
    }
    
    public void setKeepResout(boolean keepCompleted, boolean keepError, boolean keepStopped) {
    	this.keepCompleted = keepCompleted;
    	this.keepError = keepError;
    	this.keepStopped = keepStopped;
    }
    
    public void setListener(SixTaskPoolListener listener) {
    	mListener = listener;
    }
    
    /*
	 * Starts waiting tasks while there are free execution slots
	 */
    private synchronized void emitNewTask() {
        // For example, with maxThreadNumber 2, one task running and three waiting, one task starts
        // and the loop stops as the map reaches 2.
        while(execQueue.size() < this.maxThreadNumber && this.waitQueue.size() > 0) {
            T task = this.waitQueue.removeFirst();
            TaskThread newRunTask = new TaskThread(task);
		    if (!newRunTask.isAlive()) {
		        try {
                    // The entry is made before start. The thread's own removal takes this same
                    // lock, so it can't run ahead of this put.
                    this.execQueue.put(newRunTask.getTask(), newRunTask);
		        	newRunTask.start();
                    LogUtil.v("Starting " + task.getName());
		        } catch (IllegalThreadStateException e) {
		            e.printStackTrace();
		        }
		    }
        }		
		//call pool listener
		if(mListener != null) {
			// This fires under the pool lock, both from callers and from task threads.
			mListener.onTaskPoolChanged();
		}
    }

	/*
	 * Add a task to the list, if it's a good task, try to start it
	 */
    public synchronized boolean enqueueTask(T task) {
    	// Each check scans one collection by name, so a name anywhere in the pool is refused,
    	// including finished tasks that were kept.
    	if (findItemInCollection(task, this.execQueue.keySet()) != null)
    		return false;
    	if (findItemInCollection(task, this.waitQueue) != null)
    		return false;
    	if (findItemInCollection(task, this.cmpQueue) != null)
    		return false;
    	if (findItemInCollection(task, this.stopQueue) != null)
    		return false;
    	if (findItemInCollection(task, this.errorQueue) != null)
    		return false;
    	// Room is checked before emitNewTask runs. With a limit of 3 and 3 waiting, the call
    	// returns false even if a slot is free.
    	if (this.waitQueue.size() >= this.maxWaitingQueueSize)
    		return false;
    	
    	this.waitQueue.addLast(task);
    	this.emitNewTask();
	  	return true;
    }
    
    public synchronized boolean enqueueFrontTask(T task) {
    	if (findItemInCollection(task, this.execQueue.keySet()) != null)
    		return false;
    	if (findItemInCollection(task, this.waitQueue) != null)
    		return false;
    	if (findItemInCollection(task, this.cmpQueue) != null)
    		return false;
    	if (findItemInCollection(task, this.stopQueue) != null)
    		return false;
    	if (findItemInCollection(task, this.errorQueue) != null)
    		return false;
    	
    	this.waitQueue.addFirst(task);//insert at front
    	
    	// The task goes in first and may start at once; trimming comes after and drops from the
    	// back. With a limit of 2, queue A,B and no free slot, adding C gives C,A,B, and B is
    	// dropped while true is returned.
    	this.emitNewTask();

    	//Limit size of waiting queue, drop from the back
    	while (this.waitQueue.size() > this.maxWaitingQueueSize)
    		this.waitQueue.removeLast();
    	
	  	return true;
    }

    public synchronized void clear() {
    	LogUtil.d(TAG, "Clearing THREAD POOL");
        this.waitQueue.clear();
        // Running threads are only asked to stop. They leave the map themselves when exec returns,
        // and may still file their task as stopped when keepStopped is set.
        for (TaskThread t : this.execQueue.values()) {
        	t.stopTask();
        }
        this.waitQueue.clear();
        this.cmpQueue.clear();
        this.stopQueue.clear();
        this.errorQueue.clear();
        if (mListener != null) {
        	mListener.onTaskPoolChanged();
        }
    }
    
   private class TaskThread extends Thread {
       private T mTask;
       private volatile boolean removed = false; // set by remove(): a stopped task is then kept nowhere
       
       public TaskThread(T task) {
    	   mTask = task;
       }
       
       public T getTask() {
    	   return this.mTask;
       }
       
       @Override
       public void run() {
     	  
     		   // The listener is read once, when the thread begins.
     		   SixTaskListener listener = this.mTask.getListener();
     		   
     		   // An exec that throws ends as an error, so its slot is freed all the same.
     		   boolean done;
     		   try {
     			   // true means completed; false or a RuntimeException means interrupted, which is
     			   // then split into stopped or error by the stopped flag.
     			   done = mTask.exec();
     		   } catch (RuntimeException e) {
     			   e.printStackTrace();
     			   done = false;
     		   }
     		   if (done) {
     			   LogUtil.v("Task Finished");
     			   // Listener callbacks run outside the pool lock and before the task leaves the
     			   // map, so inside onComplete the pool still lists the task as executing.
     			   if(listener != null)
     				   listener.onComplete(mTask);
     			   synchronized (SixTaskPool.this) {
     				   execQueue.remove(mTask);
     				   if (keepCompleted)
     					   cmpQueue.add(mTask);
     				   emitNewTask();
     			   }
     		   }
     		   else {
     			   LogUtil.v("Task Interrupted");
     			   if(listener != null)
     				   listener.onInterrupted(mTask);
     			   synchronized (SixTaskPool.this) {
     				   execQueue.remove(mTask);
     				   // Only stopTask sets this flag, so a false result without it counts as an
     				   // error.
     				   if (mTask.stopped) {
     					   LogUtil.v("Task Stopped");
     					   if (keepStopped && !removed)
     						   stopQueue.add(mTask);
     				   }
     				   else {
     					   LogUtil.v("Task Error");
     					   if (keepError)
     						   errorQueue.add(mTask);
     				   }
     				   emitNewTask();
     			   }
     		   }
     	   
       }
       
       public void stopTask() {
		   // The flag is set before onStop so that a false result from exec is filed as stopped.
		   // onStop runs on its own thread, so a caller holding the pool lock doesn't wait on it.
		   this.mTask.stopped = true;
		   new Thread(new Runnable() {
			   @Override
			   public void run() {
				   mTask.onStop();
			   }
		   }).start();
       }
   }
   
	private T findItemInCollection(T taskToFind, Collection<T> collection) {
		for (T task : collection) {
			if (taskToFind.getName().equals(task.getName())) {
				return task;
			}
		}
		return null;
	}
  
	private T findItemInCollection(String taskName, Collection<T> collection) {
		for (T task : collection) {
			if (taskName.equals(task.getName())) {
				return task;	
			}
		}
		return null;
	}
	
	public synchronized void stop(String taskName) {
		// Only running tasks are affected; a waiting or unknown name does nothing and does not
		// notify the listener.
		T taskToRemove = findItemInCollection(taskName, this.execQueue.keySet());
		if(taskToRemove != null) {
			TaskThread thread = this.execQueue.get(taskToRemove);
			LogUtil.d(taskName + " is in executing list");
			thread.stopTask();	
			if (mListener != null) {
				mListener.onTaskPoolChanged();
			}
	  		return;
		}
	}
	
	public synchronized void retry(String taskName) {
		T taskToRemove;

		taskToRemove = findItemInCollection(taskName, this.stopQueue);
		if (taskToRemove != null) {
			LogUtil.d(taskName + " is in stop list");
			// Removal must come first, because enqueueTask refuses any name still in the stop
			// list.
			this.stopQueue.remove(taskToRemove);
			// Cleared so that a later false result from exec is filed as an error unless the task
			// is stopped again.
			taskToRemove.stopped = false;
			// enqueueTask notifies the listener itself through emitNewTask, so onTaskPoolChanged
			// fires twice on this path.
			if (!this.enqueueTask(taskToRemove))
				this.stopQueue.add(taskToRemove); // the waiting queue is full
			if (mListener != null) {
				mListener.onTaskPoolChanged();
			}
	  		return;
		}
		
		taskToRemove = findItemInCollection(taskName, this.errorQueue);
		if (taskToRemove != null) {
			LogUtil.d(taskName + " is in error list");
			this.errorQueue.remove(taskToRemove);
			if (!this.enqueueTask(taskToRemove))
				this.errorQueue.add(taskToRemove); // the waiting queue is full
			if (mListener != null) {
				mListener.onTaskPoolChanged();
			}
	  		return;
		}
	}
	
  	public synchronized void remove(String taskName) {
  		LogUtil.d("remove " + taskName + " from pool");
  		T taskToRemove = null;
  		
  		// Collections are searched in the order executing, waiting, completed, stopped, error, and
  		// only the first match is acted on.
  		taskToRemove = findItemInCollection(taskName, this.execQueue.keySet());
  		
  		if(taskToRemove != null) {
  			// The task stays in the map here; its thread removes it once exec returns.
  			TaskThread thread = this.execQueue.get(taskToRemove);
  			LogUtil.d(taskName + " is in executing list");
  			thread.removed = true; // before the stop, so its end can't file it as stopped
  			thread.stopTask();	
  			if (mListener != null) {
  				mListener.onTaskPoolChanged();
  			}
  	  		return;
  		}
  		
  		taskToRemove = findItemInCollection(taskName, this.waitQueue);
  		if (taskToRemove != null) {
  			LogUtil.d(taskName + " is in waiting list");
  			this.waitQueue.remove(taskToRemove);
  			if (mListener != null) {
				mListener.onTaskPoolChanged();
			}
	  		return;
  		}
  		
  		taskToRemove = findItemInCollection(taskName, this.cmpQueue);
  		if (taskToRemove != null) {
  			LogUtil.d(taskName + " is in waiting list");
  			this.cmpQueue.remove(taskToRemove);
  			if (mListener != null) {
  				mListener.onTaskPoolChanged();
  			}
  	  		return;
  		}
  		
  		taskToRemove = findItemInCollection(taskName, this.stopQueue);
  		if (taskToRemove != null) {
  			LogUtil.d(taskName + " is in stop list");
  			this.stopQueue.remove(taskToRemove);
  			if (mListener != null) {
  				mListener.onTaskPoolChanged();
  			}
	  		return;
  		}

  		taskToRemove = findItemInCollection(taskName, this.errorQueue);
  		if (taskToRemove != null) {
  			LogUtil.d(taskName + " is in error list");
  			this.errorQueue.remove(taskToRemove);
  			if (mListener != null) {
  				mListener.onTaskPoolChanged();
  			}
	  		return;
  		}

  		
  	}

	public synchronized ArrayList<T> getList() {
		// Each task's state field is rewritten to match its collection. The new list holds the
		// same task objects, in the order executing, waiting, stopped, error, completed.
		ArrayList<T> list = new ArrayList<T>();
		for (T task : this.execQueue.keySet()) {
			task.state = SixTask.SixTaskState.EXECUTING;
			list.add(task);
		}
		for (T task : this.waitQueue) {
			task.state = SixTask.SixTaskState.WAITING;
			list.add(task);
		}
		for (T task : this.stopQueue) {
			task.state = SixTask.SixTaskState.STOPPED;
			list.add(task);
		}
		for (T task : this.errorQueue) {
			task.state = SixTask.SixTaskState.ERROR;
			list.add(task);
		}
		for (T task : this.cmpQueue) {
			task.state = SixTask.SixTaskState.COMPLETED;
			list.add(task);
		}
		return list;
	}

	public synchronized boolean isExecuting() {
		// Stays true for a stopped or removed task until its exec returns and its thread takes it
		// out of the map.
		if (this.execQueue.size() > 0) {
			return true;
		}
		return false;
	}
		
}
