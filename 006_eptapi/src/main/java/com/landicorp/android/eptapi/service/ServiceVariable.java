package com.landicorp.android.eptapi.service;

import android.annotation.SuppressLint;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.HashMap;

/**
 * Global table that maps generated listener keys to event ids, shared by the whole process.
 */
public class ServiceVariable {
	static final Logger logger = Logger.getLogger(ServiceVariable.class);

    /**
     * listener的关键值,自动增加此值即可
     */
    private static int mListenerKey = 1;


    @SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Integer> mListeners = new HashMap<Integer, Integer>();

    public static Integer getListener(int key) {
        synchronized (mListeners) {
            return mListeners.get(key);
        }
    }

    public static int saveListener(
            RemoteListener listener) {
    	return saveListener(listener.getEventId());
    }
    
    public static int saveListener(int eventId) {
    	synchronized (mListeners) {
    		// Key 0 is never issued. After Integer.MAX_VALUE the counter wraps to MIN_VALUE,
    		// negative keys follow, and on reaching 0 it restarts at 1.
    		if (mListenerKey == 0) {
    			mListenerKey = 1;
    		}
    		
    		mListeners.put(mListenerKey, eventId);
    		// Returns the key before the increment, so the first key issued is 1.
    		return mListenerKey++;
    	}
    }

    public static Integer removeListener(int key) {
        synchronized (mListeners) {
            return mListeners.remove(key);
        }
    }

    public static void clear() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }
}
