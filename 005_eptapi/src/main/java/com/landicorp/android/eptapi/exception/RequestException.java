package com.landicorp.android.eptapi.exception;

/**
 * A request to the device service failed: the client is not logged in, the service is missing or
 * down, or the caller lacks the permission.
 */
public class RequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public RequestException() {
	}

	public RequestException(String message) {
		super(message);
	}
}
