/*
 * Splits a multipart byte stream, reading the wrapped DataInputStream one byte at a time. A caller
 * alternates readHeaders, for each part's header block, with readToBoundary, for that part's body.
 * Both methods share the stream position and the end flag. Nothing is read ahead, so no byte past
 * a header line or a boundary is consumed. isAtStreamEnd tells the caller when no parts remain.
 */
package com.obnonor.lib.connection.decoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Reads a multipart stream: header blocks, and the bytes up to each boundary.
 */
public class StreamSplit {

	private final DataInputStream mDataInputStream;
	/**
	 * Set by readLine or readToBoundary once read returns -1. It is never cleared, so one instance
	 * serves one stream.
	 */
	private boolean mStreamEnd = false;

	public StreamSplit(DataInputStream dataInputStream) {
		mDataInputStream = dataInputStream;
	}

	public boolean isAtStreamEnd() {
		return mStreamEnd;
	}

	/**
	 * Reads header lines up to the blank line that ends them, keyed by lower-case name. Lines
	 * with no colon (a status line, a boundary line) and blank lines before the first header are
	 * passed over.
	 */
	public Hashtable<String, String> readHeaders() throws IOException {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		String line;
		while ((line = readLine()) != null) {
			// Blank lines before any header are skipped, so the CR LF after a boundary does not
			// end an empty block. The first blank line after a header ends the block.
			if (line.length() == 0) {
				if (headers.isEmpty())
					continue;
				break;
			}
			int colon = line.indexOf(':');
			// colon > 0 also drops lines that begin with a colon. A later header with the same
			// name overwrites the earlier one.
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	/**
	 * Returns the bytes before the next occurrence of the boundary, which is consumed.
	 */
	public byte[] readToBoundary(String boundary) throws IOException, DecoderException {
		// ISO-8859-1 maps each char below 256 to one byte, so the marker compares byte for byte
		// with the raw stream.
		byte[] marker = boundary.getBytes("ISO-8859-1");
		byte[] buffer = new byte[8192];
		int length = 0;
		int b;
		while ((b = mDataInputStream.read()) != -1) {
			// Doubles the buffer when it is full: 8192, then 16384, and so on, so a body of any
			// size fits.
			if (length == buffer.length)
				buffer = Arrays.copyOf(buffer, length * 2);
			buffer[length++] = (byte) b;
			// The tail is checked after every byte. With boundary "--b" and stream bytes "xy--b",
			// the match comes at length 5, and the method returns the first 2 bytes, "xy".
			if (length >= marker.length && endsWith(buffer, length, marker))
				return Arrays.copyOf(buffer, length - marker.length);
		}
		// The stream ended without the boundary. The bytes read so far are dropped, and the caller
		// gets the exception.
		mStreamEnd = true;
		throw new DecoderException(DecoderException.Type.FAIL_TO_READ_BOUNDARY, StreamSplit.class);
	}

	private static boolean endsWith(byte[] buffer, int length, byte[] marker) {
		for (int i = 1; i <= marker.length; i++) {
			if (buffer[length - i] != marker[marker.length - i])
				return false;
		}
		return true;
	}

	/**
	 * One line without its CR LF, or null at the end of the stream.
	 */
	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = mDataInputStream.read()) != -1) {
			if (b == '\n') {
				int end = line.length();
				// Strips a CR before the LF, so both CR LF and bare LF line endings give the same
				// text.
				if (end > 0 && line.charAt(end - 1) == '\r')
					line.setLength(end - 1);
				return line.toString();
			}
			// Each byte becomes one char, which is the ISO-8859-1 reading, so header bytes above
			// 127 are not decoded as UTF-8.
			line.append((char) b);
		}
		mStreamEnd = true;
		// A last line with no newline is still returned. null comes only when no byte at all was
		// read.
		return line.length() > 0 ? line.toString() : null;
	}
}
