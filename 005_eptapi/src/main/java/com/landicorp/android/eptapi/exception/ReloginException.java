package com.landicorp.android.eptapi.exception;

/**
 * The device service refused a login because the client is already logged in there.
 */
public class ReloginException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReloginException() {
	}
}
