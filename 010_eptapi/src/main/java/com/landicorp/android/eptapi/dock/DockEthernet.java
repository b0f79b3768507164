package com.landicorp.android.eptapi.dock;

/**
 * An Ethernet port of a docker, named by the device service.
 */
public class DockEthernet extends Docker {
	protected final String portName;

	DockEthernet(String packageName, String dockerName, String portName) {
		super(packageName, dockerName);
		this.portName = portName;
	}
}
