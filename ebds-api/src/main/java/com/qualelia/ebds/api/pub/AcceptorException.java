package com.qualelia.ebds.api.pub;

/**
 * Raised when the port or the device cannot do what was asked.
 */
public class AcceptorException extends Exception {

	public AcceptorException(String message) {
		super(message);
	}

	public AcceptorException(String message, Throwable cause) {
		super(message, cause);
	}
}
