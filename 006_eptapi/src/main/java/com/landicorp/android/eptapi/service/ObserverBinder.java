/*
 * The Binder given to a client. It receives IPC transactions and dispatches them to RemoteListener
 * objects grouped by event id. A few control codes are handled ahead of event dispatch. They quit
 * the controlling client, remove a named client through ClientManager, or apply a
 * dependency-update result to MasterController's run mode. For any other code, the first int in
 * the parcel is the event id, and each listener for it gets its own parcel holding the rest of the
 * data. Install, uninstall, crash notice, reset and dispatch all lock the same mListeners monitor.
 */
package com.landicorp.android.eptapi.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseArray;

import com.landicorp.android.eptapi.dependence.UpdateInfo;
import com.landicorp.android.eptapi.dependence.VersionTools;
import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * IPC的回调ListenerReceiver的句柄
 * {@hide}
 */
 class ObserverBinder extends Binder {
     static final Logger logger = Logger.getLogger(ObserverBinder.class);

     /**
      * 已安装的listener列表
      */
     private SparseArray<LinkedList<RemoteListener>> mListeners = new SparseArray<LinkedList<RemoteListener>>();

     /**
      * Set by ClientInfo's constructor; code 256 is acted on only when this is set.
      */
     private ApplicationController mAppCtl = null;

     public ObserverBinder() {
     }

     public void setApplicationController(ApplicationController ctl) {
         mAppCtl = ctl;
     }

     @Override
     protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         logger.debug("onTransact | code :0x" + Integer.toHexString(code));

         // 256: quit app, 257: remove client, 10004: dependence update result
         if (code == 256 && mAppCtl != null) {
             mAppCtl.quitApp();
             // After the code is handled, the call still goes to Binder's default onTransact, and
             // that result is returned.
             return super.onTransact(code, data, reply, flags);
         } else if (code == 257) {
             removeClient(data);
             return super.onTransact(code, data, reply, flags);
         } else if (code == 10004) {
         	updateDependence(data);
             return super.onTransact(code, data, reply, flags);
         }

         // Binder.getCallingPid gives the pid of the process that sent this transaction.
         int callingPid = this.getCallingPid();

             logger.info("------------------RECEIVED-----------[" + code + "] " + "callingPid=" + callingPid);
             try {
                 // Marks this thread as inside an IPC callback, so listener code can check
                 // isIPCInvokeEnabled. The finally block clears the mark even if a listener
                 // throws.
                 this.mAppCtl.setIPCInvokePid(callingPid);

                 /*
                  * 这里收到回调
                  */
                 synchronized (this.mListeners) {
                     // Reading the event id moves dataPosition to the payload that follows it.
                     int eventCode = data.readInt();
                     logger.info("# MC event -> " + EventCode.getDescription(eventCode));


                     // An event with no installed listeners is only logged.
                     List<RemoteListener> l = this.mListeners.get(eventCode);
                     if ((l != null) && (!l.isEmpty())) {
                         logger.info("------------------LISTENER IS OK--------------");

                         // A copy is iterated, as a listener run here may uninstall itself.
                         for (RemoteListener listener : new LinkedList<RemoteListener>(l)) {
                             if (listener != null) {
                                 // each listener gets its own copy of the remaining data
                                 Parcel newData = Parcel.obtain();
                                 // Copies from the current position to the end. For example, with
                                 // dataSize 20 and position 4 after the event int, 16 bytes are
                                 // copied. The copy is then rewound to 0 so the listener reads the
                                 // payload from its start.
                                 newData.appendFrom(data, data.dataPosition(), data.dataSize() - data.dataPosition());
                                 newData.setDataPosition(0);
                                 // The copy is handed to the listener and is not recycled here.
                                 listener.notifyData(newData);
                             }
                         }

                         logger.info("------------------LISTENER done--------------");
                     } else {
                         logger.info("------------------LISTENER IS null--------------");
                     }

                     return super.onTransact(code, data, reply, flags);
                 }
             } finally {
                 this.mAppCtl.clearIPCInvokePid();
             }
     }

	private void removeClient(Parcel data) {
		// The parcel carries only the package name; ClientManager.removeClient then quits that
		// client.
		String appName = data.readString();
		ClientManager.instance().removeClient(appName);
	}

	private void updateDependence(Parcel data) {
		String appName = data.readString();
		// Only a result addressed to the master control context's own package is acted on; any
		// other result is ignored.
		if (MasterController.getInstance().getMasterControlContext().getPackageName().equals(appName)) {
			int result = data.readInt();
			// A result of 0 means the update succeeded. Versions are then re-read, and NORMAL is
			// set only if no further updates are still required.
			if (result == 0) {
				VersionTools.getInstance().readSoftVersion();
				List<UpdateInfo> updateInfos = VersionTools.getInstance().getFullUpdateInfos();
				if (updateInfos == null || updateInfos.isEmpty()) {
					MasterController.getInstance().setRunMode(MasterController.RunMode.NORMAL);
				} else {
					logger.warn("update success, but running environment is still unsatisfied");
				}
			} else {
				logger.error("update systemsoft fail or be refused");
				MasterController.getInstance().setRunMode(MasterController.RunMode.UNSATISFIED);
			}
		}
	}

     /**
      * 安装监听程序
      *
      * @param l 要安装的监听程序
      */
     public void installListener(RemoteListener l) {
         synchronized (this.mListeners) {
             // Listeners are grouped by getEventId, which is the same id that dispatch reads from
             // the parcel.
             LinkedList<RemoteListener> list = this.mListeners.get(l.getEventId());

             if (list == null) {
                 list = new LinkedList<RemoteListener>();

                 this.mListeners.put(l.getEventId(), list);
                 list.add(l);
             } else {
                 // A repeat install (by equals) is ignored, so one dispatch notifies a listener at
                 // most once.
                 if (!list.contains(l)) {
                     list.add(l);
                 }
             }
         }
     }

     /**
      * 卸载当前的监听程序
      *
      * @param l 要卸载的监听程序
      */
     public void uninstallListener(RemoteListener l) {
         synchronized (this.mListeners) {
             LinkedList<RemoteListener> list = this.mListeners.get(l.getEventId());

             if (list != null) {
                 list.remove(l);

                 // onDetached is called whenever a list exists for the listener's event id, even
                 // if the listener was not in that list.
                 l.onDetached();

                 // Empty lists are dropped, so dispatch and install see null for that event id.
                 if (list.isEmpty()) {
                     this.mListeners.remove(l.getEventId());
                 }
             }
         }
     }

     /**
      * 卸载当前所有监听程序
      *
      * @param eventId 事件ID
      */
     public void uninstallListeners(int eventId) {
         synchronized (this.mListeners) {
             LinkedList<RemoteListener> list = this.mListeners.get(eventId);

             // The entry is removed before any callback runs, and onDetached runs while the lock
             // is held.
             this.mListeners.remove(eventId);

             if (list != null) {
                 for (RemoteListener l : list) {
                     l.onDetached();
                 }
             }
         }
     }

     public void notifySerivceCrash() {
     	synchronized (this.mListeners) {
     		// SparseArray is walked by index, from 0 to n-1, through valueAt.
     		int n = mListeners.size();
     		for (int i = 0; i < n; i++) {
     			
			     for (RemoteListener l : this.mListeners.valueAt(i)) {
			    	 if (l != null) {
			    		 // Listeners get notifyRemoteCrash here rather than onDetached, and the
			    		 // table is cleared afterwards.
			    		 l.notifyRemoteCrash();
			    	 }
			     }
			}
             
             this.mListeners.clear();
         }
     }

	public void reset() {
		synchronized (this.mListeners) {
            int n = mListeners.size();
    		for (int i = 0; i < n; i++) {
    			// Each stored listener gets onDetached, and then the whole table is emptied.
    			for (RemoteListener l : this.mListeners.valueAt(i)) {
                	if (l != null) {
				        l.onDetached();
				    }
	            }
			}

            mListeners.clear();
        }
	}
 }
