package com.obnonor.lib.client.provider;

import android.os.Handler;

import com.obnonor.lib.thread.StopableThread;

import org.json.JSONObject;

/**
 * Base provider that runs every action on a new thread and posts all listener callbacks through
 * mHandler. Subclasses implement the underscored methods, which run on those background threads.
 */
public abstract class SixProvider implements SixProviderInterface {
	
	// data
	protected JSONObject mInfo;
	protected SixProviderListener mListener;
	protected boolean isConnected = false;
	/**
	 * Static, so the working directory and its depth are shared by every provider instance.
	 */
	protected static String currentWorkingDirectory = "/";
	protected static int currentWorkingDirectoryDepth = 0;
	/**
	 * At most one listing is tracked; every action stops it first.
	 */
	protected StopableThread listThread;
	/**
	 * The last disconnect started. A connect waits for it, so its late end can't undo the new
	 * connection.
	 */
	private Thread disconnectThread;

	/////////////////////////////////////////////////////////////
	// Provider Info
	@Override
	public JSONObject getInfo() {
		return mInfo;
	}
	@Override
	public void setInfo(JSONObject info) {
		mInfo = info;
	}

	/////////////////////////////////////////////////////////////
	// Provider Actions
	@Override
	public void connect() {
		
		// cancel
		cancelList();
		
		// disconnect() only starts a background thread. The connect thread below waits for it
		// to finish.
		if (isConnected) {
			// disconnect
			disconnect();
		}
		
		cancelList();
		
		// new a thread and connect
		final Thread disconnecting = disconnectThread;
		new Thread(new Runnable() {
			public void run() {
				try {
					if (disconnecting != null)
						disconnecting.join();
					_connect();
					// set connected flag
					isConnected = true;
					// For CWD
					currentWorkingDirectory = "/";
					// A fresh connection always starts at the root with depth 0.
					currentWorkingDirectoryDepth = 0;
					// notify
					notifyConnected();
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}

	@Override
	public void disconnect() {
		
		// cancel
		cancelList();
		
		if (!checkConnected()) {
			return;
		}
		
		// new a thread and disconnect
		disconnectThread = new Thread(new Runnable() {
			public void run() {
				try {
					_disconnect();
					// set connected flag
					isConnected = false;
					// For CWD
					currentWorkingDirectory = "/";
					notifyDisconnected();
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				}
			}
		});
		disconnectThread.start();
	}
	
	@Override
	public void printWorkingDirectory() {

		// cancel
		cancelList();
		
		if (!checkConnected()) {
			return;
		}
		
		// new a thread and printWorkingDirectory
		new Thread(new Runnable() {
			public void run() {
				notifyWorkingDirectory();
			}
		}).start();
	}

	@Override
	public void changeDirectory(final String directory) {
		
		// cancel
		cancelList();
		
		if (!checkConnected()) {
			return;
		}
		
		// new a thread and changeDirectory
		new Thread(new Runnable() {
			public void run() {
				try {
					// Path and depth change only after _changeDirectory succeeds, e.g. "/music/"
					// with "rock" becomes "/music/rock/" at depth 2.
					_changeDirectory(directory);
					synchronized (SixProvider.class) { // path and depth change together
						// set CurrentWorkingDirectory
						currentWorkingDirectory += directory + "/";
						// set current depth plus one
						currentWorkingDirectoryDepth = currentWorkingDirectoryDepth + 1;
					}
					// notify
					notifyWorkingDirectory();
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public void parentDirectory() {
		
		// cancel
		cancelList();
		
		if (!checkConnected()) {
			return;
		}
		
		// new a thread and changeUpDirectory
		new Thread(new Runnable() {
			public void run() {
				try {
					
					// already at root, there is no parent to go up to
					if (rootDirectory()) {
						notifyError("Already at root directory");
						return;
					}
	                                           
					_parentDirectory();
					synchronized (SixProvider.class) { // path and depth change together
						// CWD /the/long/path/ ,expect /the/long/
						int start = currentWorkingDirectory.substring(0,currentWorkingDirectory.length()-1).lastIndexOf("/");
						currentWorkingDirectory = currentWorkingDirectory.substring(0, start+1);
						// set current depth minus one
						currentWorkingDirectoryDepth = currentWorkingDirectoryDepth - 1;
					}
					notifyWorkingDirectory();
					
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				}
			}
		}).start();
	}
	@Override
	public void list(final boolean refresh) {
		
		// cancel
		cancelList();
		
		if (!checkConnected()) {
			return;
		}
		
		listThread = new StopableThread(new Runnable() {
			public void run() {
				// the CWD will be update during the _changeDirectory
				// so store it before _list(), to make sure when await for
				// callback in the other thread can get the correct CWD value
				String listWorkingDirectory = currentWorkingDirectory; 
				// Chunks are fetched until one is flagged as the end or the provider disconnects.
				boolean listEnd = false;
				
				// a disconnect stops the listing
				try {
					while (listEnd != true && isConnected) {
						JSONObject listObject = _list(refresh);
						if (null == listObject) {
							// A null chunk ends the listing with no final callback.
							return;
						}
						
						// check chunk
						listEnd = listObject.optBoolean("end", true);
						// A chunk without an "end" key counts as the last one.
						notifyList(listWorkingDirectory, listObject, listEnd);
					}
				} catch (SixProviderException e) {
					e.printStackTrace();
					notifyError(e.getMessage());
				}
			}
		});
		
		// start thread
		listThread.start();
	}

	/////////////////////////////////////////////////////////////
	// Abstract Methods
	protected abstract void _connect() throws SixProviderException;
	protected abstract void _disconnect() throws SixProviderException;
	protected abstract void _changeDirectory(final String directory) throws SixProviderException;
	protected abstract void _parentDirectory() throws SixProviderException;
	protected abstract JSONObject _list(final boolean refresh) throws SixProviderException;
	
	/////////////////////////////////////////////////////////////
	// Provider Listener
	@Override
	public void setListener(SixProviderListener listener) {
		mListener = listener;
	}
	
	public SixProviderListener getListener() {
		return mListener;
	}
	
	/////////////////////////////////////////////////////////////
	// notify
	private Handler mHandler = new Handler();
	protected void notifyConnected() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onConnected();
				}
			}
		});
	}
	protected void notifyDisconnected() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onDisconnected();
				}
			}
		});
	}
	private void notifyWorkingDirectory() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					// The directory is read when the callback runs, not when it is posted.
					mListener.onChangeDirectory(currentWorkingDirectory);
				}
			}
		});
	}
	protected void notifyList(String path, final JSONObject list, final boolean end) {
		// if we're listing the previous directory, which has changed, just ignore this result
		if (!path.equals(currentWorkingDirectory)) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onList(list, end);
				}
			}
		});
	}
	protected void notifyError(final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onError(message);
				}
			}
		});
	}
	
	/////////////////////////////////////////////////////////////
	//
	@Override
	public boolean rootDirectory() {
		// Root is decided by the depth counter, not the path string.
		if (currentWorkingDirectoryDepth == 0) {
			return true;
		}
		return false;
	}
	protected boolean checkConnected() {
		if (!isConnected) {
			// Failure is reported to the listener as an error as well as returned.
			notifyError("The provider is not connected");
			return false;
		}
		return true;
	}
	protected void cancelList() {
		// cancel pervious list thread
		if (listThread != null) {
			// A chunk from the stopped thread for a directory since left is dropped in notifyList.
			listThread.stopThread();
		}
		listThread = null;
	}
}
