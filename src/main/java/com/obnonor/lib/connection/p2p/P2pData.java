/*
 * Serializable wrapper that pairs a byte array with a DataType tag; this is how peer-to-peer
 * payloads travel between devices and through the listener's message bundle. The reader builds one
 * from the type ordinal received on the wire, and the typed getters return null when the tag does
 * not match.
 */
package com.obnonor.lib.connection.p2p;

import android.graphics.Bitmap;

import com.obnonor.lib.utils.ImageUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Handles the data of P2p transfer. We use byte array to transfer among devices
 * P2pData is the wrapper.
 */
public class P2pData implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public enum DataType {
		COMMAND,
		BYTE,
		SHORT,
		INTEGER,
		LONG,
		FLOAT,
		DOUBLE,
		STRING,
		IMAGE,
		DATA,
	}
	
	private DataType mType;
	private byte[] mData;
	
	/**
	 * Constructor
	 * 
	 * @param enumIndex the enum value of the current data type
	 * @param data  the byte data
	 */
	public P2pData(int enumIndex, byte[] data){
		// The index is the ordinal written by the sender; a value outside the enum range throws
		// ArrayIndexOutOfBoundsException, which is why the reader checks the range before calling
		// this.
		mType = DataType.values()[enumIndex];
		mData = data;
	}
	
	/**
	 * Constructor
	 * 
	 * @param type the enum type of the current data type
	 * @param data  the byte data
	 */
	public P2pData(DataType type, byte[] data){
		mType = type;
		mData = data;
	}
	
	/**
	 * Get The image.
	 * @return The image, or null if the data is not an image
	 */
	public Bitmap getImage(){
		if (mType == DataType.IMAGE)
			return ImageUtil.Bytes2Bimap(mData);
		else
			return null;
	}
	
	/**
	 * Get String from byte data
	 * 
	 * @return The String
	 */
	public String getString(){
		if (mType == DataType.STRING){
			try {
				// Java requires every platform to support UTF-8, so the catch branch is not
				// expected to run.
				return new String(mData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}else
			return null;
	}
	
	/**
	 * Show if the current data contains an image
	 * 
	 * @return true if contains an image, false otherwise
	 */
	public boolean isImage(){
		// The answer comes from the tag alone; the bytes are never checked to be a decodable
		// image.
		if (mType == DataType.IMAGE)
			return true;
		else
			return false;
	}
	
	/**
	 * Show if the current data contains a String
	 * 
	 * @return true if contains a String, false otherwise
	 */
	public boolean isString(){
		if (mType == DataType.STRING)
			return true;
		else
			return false;
	}
	
	/**
	 * Return the data
	 * 
	 * @return data contained
	 */
	public byte[] getData(){
		// Returns the stored array itself, not a copy, so changes made by the caller show up in
		// this object.
		return mData;
	}

}
