package com.landicorp.android.eptapi.service;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the system services of the terminal by name. A binder registered here is found first;
 * else the name is looked up in android.os.ServiceManager, which apps reach only by reflection.
 */
public class SystemServiceManager {
	private static final Map<String, IBinder> services = new HashMap<String, IBinder>();

	public static void register(String name, IBinder service) {
		synchronized (services) {
			services.put(name, service);
		}
	}

	/**
	 * @return the binder, or null when no service has that name
	 */
	public static IBinder getService(String name) throws Exception {
		synchronized (services) {
			if (services.containsKey(name)) {
				return services.get(name);
			}
		}
		return (IBinder) Class.forName("android.os.ServiceManager")
				.getMethod("getService", String.class).invoke(null, name);
	}
}
