package com.landicorp.android.eptapi.device;

/**
 * A print call was made outside Printer.Progress: printing is only done inside a print job.
 */
public class OnlySupportProgressException extends Exception {
	private static final long serialVersionUID = 1L;
}
