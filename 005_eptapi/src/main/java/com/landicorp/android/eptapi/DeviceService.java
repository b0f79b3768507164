/*
 * Static entry point for logging in to and out of the device service. Each login overload checks
 * its arguments, passes them to the shared MasterController instance and then calls
 * doUpdateDependence. The update step runs only after login returns without throwing, and only
 * while AUTO_UPDATE is true. Logout passes straight through and does no update.
 */
package com.landicorp.android.eptapi;

import android.content.Context;

import com.landicorp.android.eptapi.dependence.UpdateInfo;
import com.landicorp.android.eptapi.dependence.VersionTools;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.List;

public class DeviceService {
	/**
	 * Switch for doUpdateDependence: while false, a successful login goes no further than
	 * MasterController.
	 */
	private static boolean AUTO_UPDATE = false;

	private DeviceService() {
	}
	/**
	 * The argument check comes before the controller call, so a null context stops here and no
	 * login is attempted. If login throws, the update step is skipped too.
	 */
	public static void login(Context context) throws ServiceOccupiedException,
			ReloginException, UnsupportMultiProcess, RequestException {
		Precondition.checkNotNull(context);
		MasterController.getInstance().login(context);
		doUpdateDependence(context);
	}
	public static void login(Context context, String clientPkgName)
			throws ServiceOccupiedException, ReloginException,
			UnsupportMultiProcess, RequestException {
		Precondition.checkNotNull(context);
		// Both arguments are checked before MasterController is reached, so a bad package name
		// leaves the login state untouched.
		Precondition.checkNotEmpty(clientPkgName);
		MasterController.getInstance().login(context, clientPkgName);
		doUpdateDependence(context);
	}

	public static void login(Context context, String[] useDeviceType)
			throws ServiceOccupiedException, ReloginException,
			UnsupportMultiProcess, RequestException {
		Precondition.checkNotNull(context);
		Precondition.checkNotNullEmpty(useDeviceType);
		MasterController.getInstance().login(context, useDeviceType);
		doUpdateDependence(context);
	}
	public static void login(Context context, String clientPkgName,
			String[] useDeviceType) throws ServiceOccupiedException,
			ReloginException, UnsupportMultiProcess, RequestException {
		Precondition.checkNotNull(context);
		Precondition.checkNotEmpty(clientPkgName);
		Precondition.checkNotNullEmpty(useDeviceType);
		MasterController.getInstance()
				.login(context, clientPkgName, useDeviceType);
		doUpdateDependence(context);
	}

	/**
	 * Logout does not consult AUTO_UPDATE and performs no dependency work.
	 */
	public static void logout() {
		MasterController.getInstance().logout();
	}

	public static void logout(String clientPkgName) {
		Precondition.checkNotEmpty(clientPkgName);
		MasterController.getInstance().logout(clientPkgName);
	}

	/**
	 * Initialises VersionTools with the login context and fetches the full update list. A
	 * non-empty list is handed to MasterController under the application's own package name. Any
	 * exception is printed and swallowed, so a failed update never turns a completed login into a
	 * failure.
	 */
	private static void doUpdateDependence(Context mContext) {
		if (AUTO_UPDATE) {
			VersionTools versionTools = VersionTools.getInstance();
			try {
				versionTools.init(mContext);
				List<UpdateInfo> updateInfos = versionTools
						.getFullUpdateInfos();
				if (updateInfos != null && !updateInfos.isEmpty()) {
					// The package name comes from the application context, not from a
					// clientPkgName given to login. The update is therefore filed under the
					// calling app even when login named another client.
					String clientPkgName = mContext.getApplicationContext()
							.getPackageName();
					MasterController.getInstance().updateDependences(
							clientPkgName, updateInfos);
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
