package com.ralriren.mule.network;

/**
 * Exception that is thrown when a response received from the master server
 * cannot be read or reports an error.
 */

public class MasterResponseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private String userMessage;

	public MasterResponseException(String message, String response,
			Exception ex) {
		// getMessage() appends the raw response for logs; getUserMessage() keeps only the short
		// text.
		super(message + "\nResponse:\n" + response, ex);
		this.userMessage = message;
	}

	public String getUserMessage() {
		return userMessage;
	}
}
