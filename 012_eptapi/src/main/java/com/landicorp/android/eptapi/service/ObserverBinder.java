/*
 * Binder handed to the service at login, through which the service pushes events to the app. Each
 * incoming transaction starts with an int event id, and the rest of its payload goes to every
 * RemoteListener registered under that id. Listeners are kept per id without duplicates, and the
 * map is only touched while holding its own lock. The same object forwards a forced quit to the
 * controller and a service death to all listeners.
 */
package com.landicorp.android.eptapi.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ObserverBinder extends Binder {
	private HashMap<Integer, LinkedList<RemoteListener>> mListeners = new HashMap<Integer, LinkedList<RemoteListener>>();
	private ApplicationController mAppCtl = null;

	public void setApplicationController(ApplicationController controller) {
		mAppCtl = controller;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		// Code 256 is the service forcing this client to quit
		if (code == 256 && mAppCtl != null) {
			mAppCtl.quitApp();
			return super.onTransact(code, data, reply, flags);
		}
		Log.i("ObsserverBinder", "------------------RECEIVED-----------[" + code + "]");

		synchronized (mListeners) {
			// The event id is read first, so data's position now marks the start of the payload.
			// Each listener gets its own rewound copy of those remaining bytes, so no two share a
			// read position.
			int eventCode = data.readInt();
			Log.i("ObserverCode", "code[" + eventCode + "]");
			List<RemoteListener> l = mListeners.get(eventCode);
			if (l == null || l.isEmpty()) {
				Log.i("ObsserverBinder", "------------------LISTENER IS null--------------");
			} else {
				Log.i("ObsserverBinder", "------------------LISTENER IS OK--------------");
				// Listeners run while the lock is held. Iteration runs over a copy, so a listener
				// that installs or uninstalls during notifyData does not disturb it.
				for (RemoteListener listener : new LinkedList<RemoteListener>(l)) {
					if (listener != null) {
						Parcel newData = Parcel.obtain();
						newData.appendFrom(data, data.dataPosition(),
								data.dataSize() - data.dataPosition());
						newData.setDataPosition(0);
						listener.notifyData(newData);
					}
				}
				Log.i("ObsserverBinder", "------------------LISTENER done--------------");
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * Lists are created on first use per event id. A listener already present, compared with
	 * equals, is not added twice.
	 */
	public void installListener(RemoteListener listener) {
		synchronized (mListeners) {
			LinkedList<RemoteListener> l = mListeners.get(listener
					.getEventId());
			if (l == null) {
				l = new LinkedList<RemoteListener>();
				mListeners.put(listener.getEventId(), l);
				l.add(listener);
			} else {
				if (!l.contains(listener)) {
					l.add(listener);
				}
			}
		}
	}

	/**
	 * An emptied list is removed from the map, so only ids with listeners stay as keys.
	 */
	public void uninstallListener(RemoteListener listener) {
		synchronized (mListeners) {
			LinkedList<RemoteListener> l = mListeners.get(listener
					.getEventId());
			if (l != null) {
				l.remove(listener);
				if (l.isEmpty()) {
					mListeners.remove(listener.getEventId());
				}
			}
		}
	}

	public void uninstallListeners(int id) {
		synchronized (mListeners) {
			mListeners.remove(id);
		}
	}

	/**
	 * Every listener is told of the crash, then the table is emptied, so none gets later events
	 * until it is installed again.
	 */
	public void notifySerivceCrash() {
		synchronized (mListeners) {
			for (Map.Entry<Integer, LinkedList<RemoteListener>> listenerEntry : mListeners
					.entrySet()) {
				for (RemoteListener l : listenerEntry.getValue()) {
					if (l != null) {
						l.notifyRemoteCrash();
					}
				}
			}
			mListeners.clear();
		}
	}

	/**
	 * Drops all listeners without notifying them. logout and quitApp use it.
	 */
	public void reset() {
		synchronized (mListeners) {
			mListeners.clear();
		}
	}
}
