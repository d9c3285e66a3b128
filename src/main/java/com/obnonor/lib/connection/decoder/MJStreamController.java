/*
 * Splits a multipart stream into the byte payloads that lie between boundaries. Both constructors
 * wrap the input in a buffered DataInputStream shared with a StreamSplit and build the boundary
 * from a prefix plus the boundary parameter of a content type, taken either from the stream's own
 * leading headers or from the caller. getMJSequence is then called once per part, reading that
 * part's headers and then its bytes up to the next boundary. closeMJStream closes the shared
 * stream.
 */
package com.obnonor.lib.connection.decoder;

import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MJStreamController {
	private static final String TAG = "MJStreamController";
    
	/**
	 * Kept as is when no content-type header is found, so parts are then split on a bare "--".
	 */
	private String mBoundary = "--";
    private final DataInputStream mDataInputStream;
    private final StreamSplit mStreamSplit;
    
    public MJStreamController(InputStream inputStream,
    		String boundaryPrefix) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(inputStream));
		mStreamSplit = new StreamSplit(mDataInputStream);
		// Reading the headers here advances the shared stream, so later part reads start after
		// them.
		Map<String,String> headers = readHeader();
		if (headers != null){
			String contentType = headers.get("content-type");
			LogUtil.i(TAG, contentType);
			if (contentType != null){
				// Example: prefix "--" and content type "multipart/x-mixed-replace;boundary=frame"
				// give the boundary "--frame".
				mBoundary = boundaryPrefix + getBoundaryString(contentType);
				LogUtil.i(TAG, mBoundary);
			}
		}
    }
    
    public MJStreamController(InputStream inputStream,
    		String contentType, String boundaryPrefix) {
		mDataInputStream = new DataInputStream(new BufferedInputStream(inputStream));
		mStreamSplit = new StreamSplit(mDataInputStream);
		mBoundary = boundaryPrefix + getBoundaryString(contentType);
		LogUtil.i(TAG, mBoundary);
    }
    
    
    /**
     * Returns null both when the stream is already at its end and when reading the headers throws.
     */
    public Map<String, String> readHeader(){
    	LogUtil.v(TAG, "Parsing Header");
    	Hashtable<String, String> result = null;
    	if (mStreamSplit == null)
    		return null;
    	if (mStreamSplit.isAtStreamEnd()){
    		LogUtil.e(TAG, "Stream End");
    		return null;
    	}
    	
    	try {
    		result = mStreamSplit.readHeaders();    		
    	} catch (IOException e1) {
			result = null;
		}
    	
        return result;
    }
        
    /**
     * Failures before the part body throw DecoderException, while a failed body read or an empty
     * body returns null, so callers must handle both outcomes.
     */
    public byte[] getMJSequence() throws DecoderException{
    	if (mStreamSplit == null) return null;
    	if (mStreamSplit.isAtStreamEnd()){
    		LogUtil.e(TAG, "Stream End");
    		throw new DecoderException(DecoderException.Type.UNEXPECTED_END_OF_STREAM, MJStreamController.class);
    	}
    	
    	try{
    		// The part's headers are read and dropped; only the body is returned.
    		mStreamSplit.readHeaders();
    	} catch (IOException e1) {
    		LogUtil.e(TAG, "Read Header Failed");
    		throw new DecoderException(DecoderException.Type.READ_HEADER_FAILED, MJStreamController.class);
		}
    	byte[] bb = null;
		try {
			bb = mStreamSplit.readToBoundary(mBoundary);
		} catch (IOException e) {
			LogUtil.e(TAG, "readToBoundary Failed");
			e.printStackTrace();
			return null;
		} catch (DecoderException e){
			return null;
		}
		if (bb.length == 0){
			LogUtil.e(TAG, "Empty Image Read");
			bb = null;
		}
		return bb;
    }
    
    public void closeMJStream(){
    	if (mDataInputStream != null)
    		try {
				mDataInputStream.close();
			} catch (IOException e) {
				LogUtil.e(TAG, "Close Input Sequence Failed", e);
			}
    }
    
	public static String getBoundaryString(String contentType) {
		String boundary = null;
		// Group 1 takes everything after boundary= up to the next semicolon or the end, so
		// "x;boundary=abc;charset=y" yields "abc" and a quoted value keeps its quotes; the group
		// is optional, so "boundary=;" yields null.
		Pattern p = Pattern.compile("(?s)boundary=([^;]+)?;?"); // up to a parameter that follows
		Matcher m = p.matcher(contentType);
		if (m.find()) {
			boundary = m.group(1);
		} 
		LogUtil.d(TAG, "MotionJpeg: get boundary = " + boundary + "from " + contentType);
		return boundary;
	}
}
