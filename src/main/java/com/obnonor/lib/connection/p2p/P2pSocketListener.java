/*
 * Handler base class that moves received frames from a reader thread onto the thread of this
 * handler's looper, where onDataReceived is called. interalDataReceived packs the socket and the
 * data into a message bundle under fixed keys, and handleMessage unpacks them with the same keys.
 */
package com.obnonor.lib.connection.p2p;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Listener for socket data received
 */
public abstract class P2pSocketListener extends Handler {
	
	/** Called when Data received. Override this method and do something with the data.
	 * 
	 * @param host The host who send the data
	 * @param data The data that's sent
	 */
	public abstract void onDataReceived(P2pSocket host, P2pData data);

	private static final String HOST_KEY = "host";
	private static final String DATA_KEY = "data";
	
	/**
	 * Message handler to be used by P2pSocket 
	 * Used to handle if the socket runs in a background thread
	 * 
	 * @see P2pSocketReader
	 * 
	 * @param host
	 * @param data
	 */
	public void interalDataReceived(P2pSocket host, P2pData data) {
		// Can be called from any thread; the message is queued, so onDataReceived runs later on
		// the handler's thread, in the order the frames were sent here.
		Message msg = obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(HOST_KEY, host);
		b.putSerializable(DATA_KEY, data);
		msg.setData(b);
		sendMessage(msg);
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();
		P2pSocket host = (P2pSocket) b.getSerializable(HOST_KEY);
		P2pData data = (P2pData) b.getSerializable(DATA_KEY);
		
		onDataReceived(host, data);
		super.handleMessage(msg);
	}
	
}
