/*
 * A process-wide singleton registry of ClientInfo objects, keyed by package name. newClient builds
 * a fresh binder and client each time and replaces any entry already stored under that name.
 * removeClient, logout and resetClients end a client through quitApp. Lookups go through
 * getClient, which maps an empty name or the fixed native placeholder name to MasterController's
 * default app name, so native callers reach that app's client. The listener methods forward to the
 * client's ObserverBinder and only log when the package is unknown. Map access is guarded by
 * synchronizing on clientList.
 */
package com.landicorp.android.eptapi.service;

import android.text.TextUtils;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class ClientManager {
    static final Logger logger = Logger.getLogger(ClientManager.class);
    private static final ClientManager instance = new ClientManager();

    /**
     * Every read and write of this map happens inside a synchronized block on the map itself.
     */
    private Map<String, ClientInfo> clientList = new HashMap<String, ClientInfo>();

    private ClientManager() {
    }

    public static ClientManager instance() {
        return instance;
    }

    public boolean isLogin(String pkgName) {
        ClientInfo client = getClient(pkgName);
        // An unknown package counts as not logged in, and getClient logs a warning in that case.
        return client == null ? false : client.isLogin();
    }

    public ClientInfo newClient(String pkgName) {
        synchronized (clientList) {
            // The old client is only dropped from the map; quitApp is not called on it here.
            if (clientList.containsKey(pkgName)) {
                logger.warn("newClient | appName: " + pkgName + " already exists!");
                clientList.remove(pkgName);
            }

            ObserverBinder appBinder = new ObserverBinder();
            // The key is the name exactly as given. It does not go through convertAppNameIfNeeded,
            // unlike the key used in getClient.
            ClientInfo client = new ClientInfo(pkgName,appBinder);
            clientList.put(pkgName, client);

            logger.debug("newClient | appName: " + pkgName + ", appBinder: " + appBinder);
            return client;
        }
    }

    public void removeClient(String pkgName) {
        synchronized (clientList) {
            if (!clientList.containsKey(pkgName)) {
                logger.warn("removeClient | appName: " + pkgName + " not exists!");
                return;
            }
            ClientInfo client = clientList.remove(pkgName);

            logger.debug("removeClient | appName: " + pkgName);
            // quitApp runs while the clientList lock is still held.
            client.quitApp();
        }
    }
    
    public void logout(String pkgName) {
         ClientInfo client = getClient(pkgName);
         // The login check keeps quitApp from running on a client that is already logged out.
         // Unknown and logged-out packages both take the warning branch.
         if (client != null && client.isLogin()) {
             // logout leaves the client in the map; only removeClient deletes entries.
             client.quitApp();
             logger.debug("logout | appName: " + pkgName);
         } else {
         	logger.warn("logout | appName: " + pkgName + " is not login!");
         }
    }

    public void resetClients() {
        synchronized (clientList) {
            // Entries stay in the map. Each client is told about the crash and then quit, so it
            // ends up logged out.
            for (String pkgName : clientList.keySet()) {
                ClientInfo client = clientList.get(pkgName);
                if (client != null) {
                	// notifySerivceCrash empties the listener table, so the reset inside the
                	// quitApp that follows finds no listeners to call onDetached on.
                	client.getAppBinder().notifySerivceCrash();
					client.quitApp();
					logger.debug("resetClients | appName: " + client.getPackageName());
				}
            }
        }
    }

    public ClientInfo getClient(String pkgName) {
        synchronized (clientList) {
        	// For example, "" or "__DEFAULT_NATIVE_APP_NAME__" (matched without regard to case)
        	// are both looked up under MasterController's default app name.
        	String appName = convertAppNameIfNeeded(pkgName);
            if (!clientList.containsKey(appName)) {
                logger.warn("getClient | appName: " + appName + " not found!");
                return null;
            }
            return clientList.get(appName);
        }
    }

    public void installListener(String pkgName, RemoteListener listener) {
        ClientInfo client = getClient(pkgName);
        if (client != null) {
            ObserverBinder appBinder = client.getAppBinder();
            if (appBinder != null) {
                appBinder.installListener(listener);

                logger.debug("installListener | appName: " + pkgName);
            }
        } else {
        	logger.warn("installListener | appName: " + pkgName + " not found!");
        }
    }

    public void uninstallListener(String pkgName, RemoteListener listener) {
        ClientInfo client = getClient(pkgName);
        if (client != null) {
            ObserverBinder appBinder = client.getAppBinder();
            if (appBinder != null) {
                appBinder.uninstallListener(listener);

                logger.debug("uninstallListener | appName: " + pkgName);
            }
        } else {
        	logger.warn("uninstallListener | appName: " + pkgName + " not found!");
        }
    }

    public void uninstallListeners(String pkgName, int eventId) {
        ClientInfo client = getClient(pkgName);
        if (client != null) {
            ObserverBinder appBinder = client.getAppBinder();
            if (appBinder != null) {
                appBinder.uninstallListeners(eventId);

                // The event id is logged in hex.
                logger.debug("uninstallListeners | appName: " + pkgName + ", eventId: 0x" + Integer.toHexString(eventId));
            }
        } else {
        	logger.warn("uninstallListeners | appName: " + pkgName + ", eventId: 0x" + Integer.toHexString(eventId) + " not found!");
        }
    }

    private static String convertAppNameIfNeeded(String packageName) {
		if (isNativeAppName(packageName)) {
			return MasterController.getInstance().getDefaultAppName();
		} else {
			return packageName;
		}
	}

	private static boolean isNativeAppName(String packageName) {
		// TextUtils.isEmpty is true for both null and "", so both are treated as the native name.
		return TextUtils.isEmpty(packageName) || "__default_native_app_name__".equalsIgnoreCase(packageName);
	}
}
