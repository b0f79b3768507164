package com.landicorp.android.eptapi.dependence;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the system modules that must be updated before the client can use the device service.
 * This API names no module version that it needs, so the list is always empty.
 */
public class VersionTools {
	private static final VersionTools instance = new VersionTools();
	private Context context;

	public static VersionTools getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/**
	 * Reads the installed versions again, after an update.
	 */
	public void readSoftVersion() {
	}

	public List<UpdateInfo> getFullUpdateInfos() {
		return new ArrayList<UpdateInfo>();
	}
}
