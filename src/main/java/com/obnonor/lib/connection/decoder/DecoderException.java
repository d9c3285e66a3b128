/*
 * Checked exception for decoding failures that records a failure type, an optional numeric code or
 * cause message, and the class it was raised from. The message given to Exception comes from the
 * errors table by the type's ordinal, and toString prefers the cause message, then the code, then
 * the type text.
 */
package com.obnonor.lib.connection.decoder;

public class DecoderException extends Exception {

	private static final long serialVersionUID = 3180766323883037445L;
	
	public enum Type {
		UNEXPECTED_END_OF_STREAM,
		READ_HEADER_FAILED,
		FAIL_TO_READ_BOUNDARY,
		UNKNOWN_EXCEPTION,
		UNKNOWN,
	}
	
	/**
	 * Indexed by Type.ordinal(), so its order and length must match the enum; a new constant with
	 * no string here makes the lookup throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] errors = { 
		"Unexpected end of stream",
		"Read header failed",
		"Failed to read boundary",
		"Unknown exception",
		"Unknown error",
	};
	
	private Type errorType;
	private String errorMessage = "";
	/**
	 * -1 means no code; toString shows only codes above zero, so a code of 0 falls through to the
	 * type text.
	 */
	private int errorCode = -1;
	
	private String whereHappened;
	
	

	public DecoderException() {
		super();
	}
	
	public DecoderException(Type type, Class<?> clazz) {
		super(errors[type.ordinal()]);
		errorType = type;
		whereHappened = clazz.toString();
	}
	
	public DecoderException(Throwable t, Class<?> clazz) {
		super(t);
		// A cause without a message is named by its class, so toString() still has a text.
		errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
		whereHappened = clazz.toString();
	}
	
	public DecoderException(Type type, Throwable t, Class<?> clazz) {
		super(errors[type.ordinal()],t);
		errorType = type;
		whereHappened = clazz.toString();
	}
	
	public DecoderException(Type type, int error, Class<?> clazz) {
		super(errors[type.ordinal()]);
		errorType = type;
		errorCode = error;
		whereHappened = clazz.toString();
	}
	
	/**
	 * Example: READ_HEADER_FAILED raised from MJStreamController gives "class
	 * com.obnonor.lib.connection.decoder.MJStreamController: Read header failed"; with code 5 it
	 * ends in ": (Code)5" instead.
	 */
	public String toString() {
		String result = "";
		if (errorMessage.length() > 0) {
			result = whereHappened + ": " + errorMessage;
		} else if (errorCode > 0) {
			result = whereHappened + ": (Code)" + Integer.toString(errorCode);
		} else if (whereHappened != null) {
			result = whereHappened + ": " + errors[errorType.ordinal()];
		} else if (errorType != null) {
			result = errors[errorType.ordinal()];
		}
		return  result;
	}

}
