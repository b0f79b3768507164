package com.landicorp.android.eptapi.dock;

/**
 * A serial port of a docker, named by the device service.
 */
public class DockPort extends Docker {
	protected final String portName;

	DockPort(String packageName, String dockerName, String portName) {
		super(packageName, dockerName);
		this.portName = portName;
	}
}
