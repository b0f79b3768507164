package com.landicorp.android.eptapi.exception;

/**
 * The device service refused a login because another client holds it.
 */
public class ServiceOccupiedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceOccupiedException() {
	}
}
