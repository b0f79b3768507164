package com.landicorp.android.eptapi.exception;

/**
 * The device service refused a login from a second process of the same client.
 */
public class UnsupportMultiProcess extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportMultiProcess() {
	}
}
