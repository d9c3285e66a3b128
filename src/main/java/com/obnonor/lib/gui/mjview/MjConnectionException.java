package com.obnonor.lib.gui.mjview;

public class MjConnectionException extends Exception {

	private static final long serialVersionUID = -2248947417895697774L;

	/**
	 * toString() and the constructors index the errors array by ordinal(), so a new or reordered
	 * constant needs its text at the same position there.
	 */
	public enum Type {
		BAD_PARAMETER,	//Wrong input parameter
		BAD_CONNECTION,	//Error building connection
		BAD_AUTHENCATION, //Error Authencation
		UNKNOWN_EXCEPTION, //Unknown exception
		UNKNOWN_ERROR //unknown error
	}	
	
	//Correspond with above Types
	private static final String errors[] = {
		"Wrong parameter",
		"Error building connection",
		"Error authencation",
		"Unknown exception",
		"Unknown error"
	};
	
	private Type errorType;
	private String errorMessage = "";
	private int errorCode = -1;
	
	//Class name where the exception happened
	private String whereHappened;
	
	/**
	 * Leaves type, location and code unset, so toString() gives an empty string.
	 */
	public MjConnectionException() {
		
	}

	public MjConnectionException(Type type, Class where) {
		super(errors[type.ordinal()]);
		errorType = type;
		whereHappened = where.toString();
	}
	
	public MjConnectionException(Throwable throwable, Class where) {
		super(throwable);
		// A cause without a message is named by its class, so toString() still has a text.
		errorMessage = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
		whereHappened = where.toString();
	}
	
	public MjConnectionException(Type type, Throwable throwable, Class where) {
		super(errors[type.ordinal()], throwable);
		errorType = type;
		whereHappened = where.toString();
	}
	
	public MjConnectionException(Type type, int code, Class where) {
		super(errors[type.ordinal()]);
		errorType = type;
		errorCode = code;
		whereHappened = where.toString();
	}

	@Override
	public String toString() {
		String message = "";
    	// Precedence: cause message, then a code above zero, then location with type text, then
    	// type text alone.
    	if (errorMessage.length() > 0) {
    		message = whereHappened + ": " + errorMessage;
    	} else if (errorCode > 0) {
    		message = whereHappened + ": (Code)" + Integer.toString(errorCode);
    	} else if (whereHappened != null) {
    		message = whereHappened + ": " + errors[errorType.ordinal()];
    	} else if (errorType != null) {
    		message = errors[errorType.ordinal()];
    	}
    	return message;
	}
	
	
}
