package com.landicorp.android.eptapi.dependence;

/**
 * One system module that must be updated: its name, the version installed and the version the
 * client needs.
 */
public class UpdateInfo {
	private String updateModule;
	private String systemVersion;
	private String updateVersion;

	public UpdateInfo(String updateModule, String systemVersion, String updateVersion) {
		this.updateModule = updateModule;
		this.systemVersion = systemVersion;
		this.updateVersion = updateVersion;
	}

	public String getUpdateModule() {
		return updateModule;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public String getUpdateVersion() {
		return updateVersion;
	}
}
