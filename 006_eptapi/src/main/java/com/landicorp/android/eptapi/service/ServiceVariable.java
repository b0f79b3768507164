package com.landicorp.android.eptapi.service;

import android.annotation.SuppressLint;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.HashMap;

/**
 * Global table that maps generated listener keys to the listeners waiting for an event, shared by
 * the whole process. A key is kept while its operation runs, so a saved listener marks the device
 * busy. The per-package overloads keep one table for each client package.
 */
public class ServiceVariable {
	static final Logger logger = Logger.getLogger(ServiceVariable.class);

    /**
     * listener的关键值,自动增加此值即可
     */
    private static int mListenerKey = 1;


    @SuppressLint("UseSparseArrays")
	private static HashMap<Integer, RemoteListener> mListeners = new HashMap<Integer, RemoteListener>();

    private static HashMap<String, HashMap<Integer, RemoteListener>> mPackageListeners = new HashMap<String, HashMap<Integer, RemoteListener>>();

    public static RemoteListener getListener(int key) {
        synchronized (mListeners) {
            return mListeners.get(key);
        }
    }

    public static int saveListener(
            RemoteListener listener) {
    	synchronized (mListeners) {
    		// Key 0 is never issued. After Integer.MAX_VALUE the counter wraps to MIN_VALUE,
    		// negative keys follow, and on reaching 0 it restarts at 1.
    		if (mListenerKey == 0) {
    			mListenerKey = 1;
    		}
    		
    		mListeners.put(mListenerKey, listener);
    		// Returns the key before the increment, so the first key issued is 1.
    		return mListenerKey++;
    	}
    }

    public static RemoteListener removeListener(int key) {
        synchronized (mListeners) {
            return mListeners.remove(key);
        }
    }

    public static RemoteListener getListener(String packageName, int key) {
        synchronized (mListeners) {
            HashMap<Integer, RemoteListener> listeners = mPackageListeners.get(packageName);
            return listeners == null ? null : listeners.get(key);
        }
    }

    /**
     * Keys come from the same counter as the process-wide table.
     */
    public static int saveListener(String packageName, RemoteListener listener) {
        synchronized (mListeners) {
            int key = saveListener(listener);
            mListeners.remove(key);
            HashMap<Integer, RemoteListener> listeners = mPackageListeners.get(packageName);
            if (listeners == null) {
                listeners = new HashMap<Integer, RemoteListener>();
                mPackageListeners.put(packageName, listeners);
            }
            listeners.put(key, listener);
            return key;
        }
    }

    /**
     * @return the event id of the listener removed, or null when none was saved under the key
     */
    public static Integer removeListener(String packageName, int key) {
        synchronized (mListeners) {
            HashMap<Integer, RemoteListener> listeners = mPackageListeners.get(packageName);
            RemoteListener listener = listeners == null ? null : listeners.remove(key);
            return listener == null ? null : listener.getEventId();
        }
    }

    public static void clear() {
        synchronized (mListeners) {
            mListeners.clear();
            mPackageListeners.clear();
        }
    }
}
