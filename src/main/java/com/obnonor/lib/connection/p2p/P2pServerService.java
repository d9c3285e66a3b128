/*
 * Bound service that listens on a port chosen by the subclass and keeps one P2pSocket per
 * connecting host. onCreate opens the server socket and starts ServerThread, which loops on accept
 * and wraps each connection in a P2pSocket that starts its own reader thread. onDestroy stops the
 * loop, closes the server socket and then every socket still held.
 */
package com.obnonor.lib.connection.p2p;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Run p2p server on the device, wait for other device to connect
 * if other devices connects
 * 		{@link ServerThread} accept and store the connecting socket.
 */
public abstract class P2pServerService extends Service{
	
	/**
	 * Called twice in onCreate, once to open the port and once for the log, so it should return
	 * the same value each time.
	 */
	protected abstract int getPort();
	
	private ServerSocket mServerSocket;
	private ServerThread mServerThread;
	
	/**
	 * Read when each connection is accepted, so setListener affects only sockets accepted
	 * afterwards.
	 */
	private P2pSocketListener mListener;
	
	// Filled by the server thread while onDestroy may be closing its sockets.
	private ConcurrentHashMap<String, P2pSocket> mSocketMap = new ConcurrentHashMap<String, P2pSocket>();
	// Earlier sockets of a host that connected again: still open, closed on destroy.
	private ConcurrentLinkedQueue<P2pSocket> mEarlierSockets = new ConcurrentLinkedQueue<P2pSocket>();
	
	public P2pServerService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}
	
    /**
     * Lets a client bound in the same process reach the service object directly, for example to
     * call setListener.
     */
    public final class LocalBinder extends Binder {
        public P2pServerService getService() {
            return P2pServerService.this;
        }
    }
	
	@Override
	public void onCreate() {		
		super.onCreate();
		try {
			mServerSocket = new ServerSocket(getPort());
			LogUtil.e("Starting Server Socket on Port " + getPort());
			mServerThread = new ServerThread();
			mServerThread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class ServerThread extends Thread{
		private volatile boolean threadRunning = true;
		private Socket tSocket;
		
		public void stopThread(){
			threadRunning = false;
		}
		
		@Override
		public void run() {
			super.run();
			while(threadRunning){
				try{
					LogUtil.d("Waiting for connection... ");
					// Blocks until a peer connects; once the server socket is closed this throws,
					// the catch logs it and the loop condition is checked again.
					tSocket = mServerSocket.accept();
					String hostname = tSocket.getInetAddress().getHostName();
					LogUtil.d("Connection comming from " + hostname);
					// Keyed by host name, so the map holds only the newest socket of each host.
					P2pSocket replaced = mSocketMap.put(hostname, new P2pSocket(tSocket, mListener));
					if (replaced != null)
						mEarlierSockets.add(replaced); // the host connected again
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			// Both stay null when onCreate could not open the port.
			if (mServerThread != null) {
				// The flag is cleared before the close so that when the close makes accept throw,
				// the loop sees false and ends.
				mServerThread.stopThread();
				mServerSocket.close();
			}
			// P2pSocket.close handles its own IOException, so only closing the server socket can
			// jump to the catch.
			for (P2pSocket socket : mSocketMap.values())
				socket.close();
			for (P2pSocket socket : mEarlierSockets)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public void setListener(P2pSocketListener listener){
		mListener = listener;
	}
  
}
