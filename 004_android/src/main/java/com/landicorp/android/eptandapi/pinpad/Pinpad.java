package com.landicorp.android.eptandapi.pinpad;

/**
 * The finance framework's name for the terminal pinpad: the device API's Pinpad itself.
 */
public class Pinpad extends com.landicorp.android.eptapi.pinpad.Pinpad {

	public Pinpad(int kapId, String name) {
		super(kapId, name);
	}
}
