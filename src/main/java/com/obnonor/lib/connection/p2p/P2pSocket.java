/*
 * One end of a peer-to-peer connection: it writes framed messages to the peer and starts a
 * P2pSocketReader thread that reads the peer's frames and passes them to a listener. It is built
 * either around a socket the server accepted or by connecting out to an address and port. Both
 * paths start the reader at once, so frames can arrive before the constructor returns. Each frame
 * is three ints, the protocol prefix, the DataType ordinal and the payload length, followed by the
 * payload bytes.
 */
package com.obnonor.lib.connection.p2p;

import android.graphics.Bitmap;

import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A socket to access P2p socket
 */
public class P2pSocket implements Serializable{	
	private static final long serialVersionUID = 1L;
	
	private DataOutputStream mDataOutputStream;
	
	private String mHostname;
	
	/** 
	 * Constructor
	 * 
	 * @param socket connection socket
	 * @param listener data listener
	 * @throws IOException
	 */
	public P2pSocket(Socket socket, P2pSocketListener listener) throws IOException{
		// getHostName may do a reverse name lookup; the same name is the key the server service
		// files this peer under.
		mHostname = socket.getInetAddress().getHostName();
		DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
		mDataOutputStream = new DataOutputStream(socket.getOutputStream());
		
		// The reader gets this object so it can hand the socket to the listener with every frame
		// it reads.
		P2pSocketReader socketReader = new P2pSocketReader(this, dataInputStream, listener);
		socketReader.start();
	}
	
	/**
	 * Constructor
	 * 
	 * @param addr The host address
	 * @param port The host port
	 * @param listener Data listener
	 * @throws IOException
	 */
	public P2pSocket(InetAddress addr, int port,
			P2pSocketListener listener) throws IOException{
		Socket socket = new Socket(addr, port);
		
		mHostname = socket.getInetAddress().getHostName();
		DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
		mDataOutputStream = new DataOutputStream(socket.getOutputStream());
		
		P2pSocketReader socketReader = new P2pSocketReader(this, dataInputStream, listener);
		socketReader.start();
	}
	
	
	/**
	 * Send data
	 * 
	 * @param type The type of the data
	 * @param data The byte data
	 * @return true for success, false otherwise
	 */
	private boolean send(P2pData.DataType type, byte[] data){
		// Example: a 5-byte string goes out as PREFIX, the STRING ordinal 7, the length 5 and then
		// the 5 bytes, 17 bytes in all.
		try {
			mDataOutputStream.writeInt(P2pProtocol.PREFIX);
			mDataOutputStream.writeInt(type.ordinal());
			mDataOutputStream.writeInt(data.length);
			mDataOutputStream.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Send a string
	 * 
	 * @param msg the string to be sent
	 * @return true for success, false otherwise
	 */
	public boolean sendString(String msg){
		// getBytes encodes with the platform default charset.
		if (send(P2pData.DataType.STRING, msg.getBytes())){
			LogUtil.d("String " + msg + " Sent");
			return true;
		}else
			return false;
	}
	
	/**
	 * Send a bitmap
	 * 
	 * @param bitmap the bitmap to be sent
	 * @return true for success, false otherwise
	 */
	public boolean sendImage(Bitmap bitmap){
		
		// The receiving side turns these bytes back into a bitmap through P2pData.getImage, which
		// uses ImageUtil.Bytes2Bimap.
		byte[] data = ImageUtil.Bitmap2Bytes(bitmap);
		
		if (send(P2pData.DataType.IMAGE, data)){
			LogUtil.d("Image Sent");
			return true;
		}else
			return false;
	}
	
	/**
	 * Get the hostname of the current socket
	 * 
	 * @return hostname of the socket
	 */
	public String getHostname() {
		return mHostname;
	}
	
	/**
	 * Close the socket
	 */
	public void close(){
		// Closing a socket's stream closes the socket too, so the reader thread's blocking read
		// fails and its loop ends.
		try {
			mDataOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
