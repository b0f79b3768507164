package com.landicorp.android.eptapi.dock;

/**
 * A docking base of the terminal, named by the device service, as one client package uses it.
 */
public class Docker {
	protected final String packageName;
	protected final String dockerName;

	public Docker(String packageName, String dockerName) {
		this.packageName = packageName;
		this.dockerName = dockerName;
	}
}
