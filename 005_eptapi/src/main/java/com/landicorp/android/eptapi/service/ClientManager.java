/*
 * Process-wide registry that maps application names to ClientInfo records, with access guarded by
 * synchronizing on the map. newClient creates a record with its own ObserverBinder, and
 * removeClient drops one and quits it. logout quits a logged-in client but keeps it registered,
 * and resetClients tells every binder the service crashed before quitting each client. Lookups go
 * through getClient, which maps an empty or native app name to MasterController's default app
 * name; newClient and removeClient use the name as given.
 */
package com.landicorp.android.eptapi.service;

import android.text.TextUtils;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class ClientManager {

	static final Logger logger = Logger.getLogger(ClientManager.class);
	private static final ClientManager instance;

	private Map<String, ClientInfo> clientList;

	static {
		// Built eagerly when the class loads, so instance() never returns null.
		instance = new ClientManager();
	}

	private ClientManager() {
		clientList = new HashMap<String, ClientInfo>();
	}

	public static ClientManager instance() {
		return instance;
	}

	public boolean isLogin(String appName) {
		ClientInfo clientInfo = getClient(appName);
		if (clientInfo == null) {
			return false;
		}

		return clientInfo.isLogin();
	}

	public ClientInfo newClient(String appName) {
		synchronized (clientList) {
			if (clientList.containsKey(appName)) {
				logger.warn("newClient | appName: " + appName
						+ " already exists!");
				// The old record is only taken out of the map, without quitApp; the new record
				// takes its place.
				clientList.remove(appName);
			}

			ObserverBinder appBinder = new ObserverBinder();
			ClientInfo client = new ClientInfo(appName, appBinder);
			clientList.put(appName, client);
			logger.debug("newClient | appName: " + appName + ", appBinder: "
					+ appBinder);
			return client;
		}
	}

	public void removeClient(String appName) {
		synchronized (clientList) {
			if (!clientList.containsKey(appName)) {
				logger.warn("removeClient | appName: " + appName
						+ " not exists!");
				return;
			}

			ClientInfo client = clientList.remove(appName);
			logger.debug("removeClient | appName: " + appName);
			// quitApp runs while the map lock is held.
			client.quitApp();
		}
	}

	public void logout(String appName) {
		ClientInfo client = getClient(appName);
		// An unknown client or one not logged in is left unchanged.
		if (client == null || !client.isLogin()) {
			logger.warn("logout | appName: " + appName + " is not login!");
			return;
		}

		client.quitApp();
		logger.debug("logout | appName: " + appName);
	}

	public void resetClients() {
		synchronized (clientList) {
			// Entries stay in the map; each client ends logged out, with its binder reset.
			for (String appName : clientList.keySet()) {
				ClientInfo client = clientList.get(appName);
				if (client != null) {
					ObserverBinder binder = client.getAppBinder();
					binder.notifySerivceCrash();
					client.quitApp();
					logger.debug("resetClients | appName: "
							+ client.getPackageName());
				}
			}
		}
	}

	public ClientInfo getClient(String appName_) {
		synchronized (clientList) {
			// Example: getClient("") and getClient("__DEFAULT_NATIVE_APP_NAME__") both look up
			// MasterController's default app name; any other name is used unchanged.
			String appName = convertAppNameIfNeeded(appName_);
			if (!clientList.containsKey(appName)) {
				logger.warn("getClient | appName: " + appName + " not found!");
				return null;
			}

			return clientList.get(appName);
		}
	}

	public void installListener(String appName, RemoteListener listener) {
		ClientInfo client = getClient(appName);
		if (client != null) {
			ObserverBinder binder = client.getAppBinder();
			// A client without a binder is skipped without logging.
			if (binder != null) {
				binder.installListener(listener);
				logger.debug("installListener | appName: " + appName);
			}
		} else {
			logger.warn("installListener | appName: " + appName + " not found!");
		}
	}

	public void uninstallListener(String appName, RemoteListener listener) {
		ClientInfo client = getClient(appName);
		if (client != null) {
			ObserverBinder binder = client.getAppBinder();
			if (binder != null) {
				binder.uninstallListener(listener);
				logger.debug("uninstallListener | appName: " + appName);
			}
		} else {
			logger.warn("uninstallListener | appName: " + appName
					+ " not found!");
		}
	}

	public void uninstallListeners(String appName, int eventID) {
		ClientInfo client = getClient(appName);
		if (client != null) {
			ObserverBinder binder = client.getAppBinder();
			if (binder != null) {
				binder.uninstallListeners(eventID);
				logger.debug("uninstallListeners | appName: " + appName
						+ ", eventId: 0x" + Integer.toHexString(eventID));
			}
		} else {
			logger.warn("uninstallListeners | appName: " + appName
					+ ", eventId: 0x" + Integer.toHexString(eventID)
					+ " not found!");
		}
	}

	private static String convertAppNameIfNeeded(String appName) {
		if (isNativeAppName(appName)) {
			return MasterController.getInstance().getDefaultAppName();
		} else {
			return appName;
		}
	}

	private static boolean isNativeAppName(String appName) {
		// Null, empty, or the native marker in any letter case counts as native.
		return (TextUtils.isEmpty(appName) || "__default_native_app_name__"
				.equalsIgnoreCase(appName));
	}

}
