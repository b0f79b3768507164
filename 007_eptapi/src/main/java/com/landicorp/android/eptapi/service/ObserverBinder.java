package com.landicorp.android.eptapi.service;

import android.annotation.SuppressLint;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Used to monitor the control requests(callback), send the message from remote service to
 * client.
 */
class ObserverBinder extends Binder {

	/**
	 * Use this map to store all the listeners.
	 */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, LinkedList<RemoteListener>> mListeners = new HashMap<Integer, LinkedList<RemoteListener>>();
	
	/**
	 * The application controller the binder belongs.
	 */
    private ApplicationController mAppCtl = null;

    public void setApplicationController(ApplicationController controller) {
        mAppCtl = controller;
    }
	

		
	/**
	 * Override the onTransact callback function of <code>Binder</code>, receive request
	 * data from remote service.
	 * <p>
	 * Code 256 forces the client to quit. For other codes, the incoming data after the
	 * event id is forwarded to the listeners of that event.
	 * </p>
     * 
	 * @param code The request code.
	 * @param data The incoming data information.
	 * @param reply The request reply.
	 */
	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply,
			int flags) throws RemoteException {
		
		// Code 256 is treated as a quit only once a controller is set. Without one it falls
		// through and its first int is read as an event id.
		if (code == 256 && mAppCtl != null) {
            mAppCtl.quitApp();
            return super.onTransact(code, data, reply, flags);
        }

        Log.i("ObsserverBinder","------------------RECEIVED-----------[" + code + "]");

        // The lock is held while notifying. A listener running on the IPC thread executes inside
        // this loop and may install or uninstall a listener for the same event from onListened,
        // so the loop runs over a copy of the list.
        synchronized (mListeners) {

			// Read the event id.
			int id = data.readInt();
            Log.i("ObserverCode", "code[" + id + "]");

			// The first field of the Parcel is the listener event id, we just forward other fields
			// to the listeners.
			List<RemoteListener> l = mListeners.get(id);

			if (l != null && !l.isEmpty()) {
				Log.i("ObsserverBinder", "------------------LISTENER IS OK--------------");
				for (RemoteListener listener : new LinkedList<RemoteListener>(l)) {
                    if (listener != null) {
                        Parcel newData = Parcel.obtain();
                        // Each listener gets its own rewound copy of the bytes after the event id,
                        // because each copy is recycled after that listener's onListened.
                        newData.appendFrom(data, data.dataPosition(), data.dataSize() - data.dataPosition());
                        newData.setDataPosition(0);
                        listener.notifyData(newData);
                    }
                }
				Log.i("ObsserverBinder", "------------------LISTENER done--------------");
			} else {
				Log.i("ObsserverBinder", "------------------LISTENER IS null--------------");
			}
			return super.onTransact(code, data, reply, flags);
		}

	}
	
	/**
	 * Put the new listener into the hash map, unless it is already registered for its event.
     * 
	 * @param listener The new listener.
	 */
    public void installListener(RemoteListener listener) {

        synchronized (mListeners) {

            // The list is keyed by getEventId() at install time, so that value must not change
            // before uninstall. Duplicates are rejected by equals().
            LinkedList<RemoteListener> list = mListeners.get(listener.getEventId());
            if (list == null) {
                list = new LinkedList<RemoteListener>();
                mListeners.put(listener.getEventId(), list);
                list.add(listener);
            } else {

                if (!list.contains(listener)) {
                    list.add(listener);
                }
            }
        }
    }
	
	/**
	 * Remove the specific listener from the hash map and detach it.
     * 
	 * @param listener The removed listener.
	 */
    public void uninstallListener(RemoteListener listener) {

        synchronized (mListeners) {

            LinkedList<RemoteListener> list = mListeners.get(listener.getEventId());
            if (list != null) {

                list.remove(listener);
                // onDetached is called whenever a list exists for the event, even if this listener
                // was not in it.
                listener.onDetached();

                if (list.isEmpty()) {
                    mListeners.remove(listener.getEventId());
                }
            }
        }
    }

	public void uninstallListeners(int eventId) {

		synchronized (mListeners) {

			// The whole list is removed in one step, and each removed listener is detached.
			LinkedList<RemoteListener> list = mListeners.remove(eventId);
			if (list != null) {
				for (RemoteListener listener : list) {
					listener.onDetached();
				}
			}
		}
	}


	/**
	 * If the application controller binded to the monitor binder detects that
	 * the master control service crashes, it will notify all the current listeners that
	 * there is something wrong happening. and the listeners should do something in response
	 * to the crash message.
	 * <p>
	 * It also clears all the listeners in the hash map.
	 * </p>
	 */
    public void notifySerivceCrash() {

        synchronized (mListeners) {

            for (Map.Entry<Integer, LinkedList<RemoteListener>> listenerEntry : mListeners.entrySet()) {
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
	 * Release all the listeners just like before there isn't any listeners in the hash map.
	 */
	public void reset() {

		synchronized (mListeners) {
			for (Map.Entry<Integer, LinkedList<RemoteListener>> listenerEntry : mListeners.entrySet()) {
				for (RemoteListener l : listenerEntry.getValue()) {
					if (l != null) {
						// Unlike notifySerivceCrash, listeners here get onDetached and not
						// onCrash.
						l.onDetached();
					}
				}
			}
            mListeners.clear();
		}

	}
}
