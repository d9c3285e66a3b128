/*
 * Background thread that reads framed messages from one connection and forwards each to the
 * listener until a read fails or a frame is malformed, then closes the input stream. getData
 * parses the prefix, type-ordinal and length ints followed by the payload, and returns null for
 * any problem, which is also the loop's stop signal.
 */
package com.obnonor.lib.connection.p2p;

import com.obnonor.lib.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * It's in charge of
 * 1. Read data from the input stream
 * 2. Pass it to the listener
 */
public class P2pSocketReader extends Thread{
	
	private static final int READ_CHUNK_SIZE = 8192;
	
	private DataInputStream mDataInputStream;
	private P2pSocketListener mListener;
	private P2pSocket mSocket;
	
	/**
	 * @param host socket the data belongs to
	 * @param dis socket inputstream
	 * @param listener Called when data received.
	 * 
	 */
	public P2pSocketReader(P2pSocket host,
			DataInputStream dis,
			P2pSocketListener listener) {
		mSocket = host;
		this.mDataInputStream = dis;
		this.mListener = listener;
	}
	
	@Override
	public void run() {
		P2pData data;
		// With a null listener frames are still read and dropped, which keeps the stream in step.
		while((data = getData()) != null) {
			if (mListener != null){
				mListener.interalDataReceived(mSocket, data);
			}
		}
		// The peer is gone or out of step, so the socket is closed with its stream.
		try {
			mDataInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.run();
	}
	
	/**
	 * Read data from the inputstream remotely.
	 * 
	 * @return the data read
	 */
	private P2pData getData(){
		int prefix;
		int type;
		int length;
		int lengthCount = 0;
		
		P2pData result = null;
		
		try {
			prefix = mDataInputStream.readInt();
			LogUtil.v("Prefix " + prefix + " Received");
			if (prefix != P2pProtocol.PREFIX){
				LogUtil.e("Wrong Prefix Received");
				return null;
			}
			type = mDataInputStream.readInt();
			// This range check keeps P2pData's ordinal lookup within the enum.
			if (type < 0 || type >= P2pData.DataType.values().length){
				LogUtil.e("Wrong Type Received");
				return null;
			}
			length = mDataInputStream.readInt();
			byte[] received = new byte[0];
			// A zero length gives an empty payload; a negative length never equals lengthCount, so
			// the frame is rejected below.
			if (length > 0){
				// Example: a length of 20000 is read with requests of at most 8192, 8192 and 3616
				// bytes; any read may return fewer, and the loop goes on until the count reaches
				// the length.
				int chunkSize = Math.min(length, READ_CHUNK_SIZE);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
				byte[] chunk = new byte[chunkSize];
				while (length > lengthCount){
					int r = mDataInputStream.read(chunk, 0, Math.min(chunk.length, length-lengthCount));
					// End of stream in the middle of a payload leaves lengthCount short, so the
					// length check below rejects the frame.
					if (r == -1)
						break;
					buffer.write(chunk, 0, r);
					lengthCount += r;
				}
				received = buffer.toByteArray();
			}
			
			if (length == lengthCount){
				result = new P2pData(type, received);
			}else{
				LogUtil.e("Length not match ( " + length + " v.s. " + lengthCount);
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		return result;
	}
}
