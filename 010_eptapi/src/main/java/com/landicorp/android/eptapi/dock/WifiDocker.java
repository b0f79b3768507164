/*
 * Gives an app one Wi-Fi dock object per package name and drives it through remote requests.
 * addNetwork and callPairActivity send a command code through an Interactor, while pair sends
 * DOCKER_PAIR through MasterController and waits for the reply on an OnPairResultListener. A
 * pairing in flight is tracked by the listener id saved in ServiceVariable. The reply or a failed
 * request removes that id, which lets the next pair start. Serial and Ethernet port objects are
 * cached per package, dock and port name, so repeated lookups return the same object.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiDocker extends Docker {

	private static final Logger logger = Logger.getLogger(WifiDocker.class);
	private static final int DOCKER_PAIR = 3;
	private static final int DOCKER_ADD_NETWORK = 4;
	private static final int DOCKER_CALL_PAIR_ACTIVITY = 5;

	/**
	 * Shared by every package; keys come from DeviceKeys.createKey, and the check-then-put in
	 * getInstance runs under a lock on this map so two threads asking for the same key get one
	 * instance.
	 */
	private static Map<String, WifiDocker> DOCKERS = new ConcurrentHashMap<String, WifiDocker>();
	private static Map<String, DockPort> SERIAL_PORTS = new ConcurrentHashMap<String, DockPort>();
	private static Map<String, DockEthernet> ETHERNET_PORTS = new ConcurrentHashMap<String, DockEthernet>();
	private MasterController mMCtrl;
	/**
	 * Id handed back by ServiceVariable.saveListener for the current pairing; pair treats a
	 * listener still stored under it as a pairing in progress, and stopLocal removes by it.
	 */
	private int mOnPairListenerID;

	public static WifiDocker getInstance() {
		return getInstance(MasterController.getInstance().getDefaultAppName());
	}

	public static WifiDocker getInstance(String packageName) {
		Precondition.checkNotEmpty(packageName);
		synchronized (DOCKERS) {
			String key = DeviceKeys.createKey(packageName, "WIFI");
			if (DOCKERS.containsKey(key)) {
				return DOCKERS.get(key);
			} else {
				WifiDocker docker = new WifiDocker(packageName, "WIFI");
				DOCKERS.put(key, docker);
				return docker;
			}
		}
	}

	private WifiDocker(String packageName, String dockerName) {
		super(packageName, dockerName);
		mMCtrl = MasterController.getInstance();
	}

	public int addNetwork(final String ssid) {
		return new Interactor(packageName, dockerName) {
			@Override
			void onRequest(Parcel data) {
				data.writeByteArray(StringUtil.getGBK(ssid));
			}
		}.interact(DOCKER_ADD_NETWORK);
	}

	public int callPairActivity() {
		return new Interactor(packageName, dockerName) {
		}.interact(DOCKER_CALL_PAIR_ACTIVITY);
	}

	public synchronized void pair(OnPairResultListener listener) {
		Precondition.checkNotNull(listener);
		// A second call while a reply is pending is reported through the new listener's onError(1)
		// rather than thrown.
		if (null != ServiceVariable.getListener(packageName, mOnPairListenerID)) {
			logger.error("### pair has not finished! ###");
			listener.onError(1);
			return;
		}
		synchronized (listener) {
			// A listener may be reused on the same dock, but one still marked started for another
			// dock is rejected.
			if (listener.isStarted() && listener.getDevice() != this) {
				throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
			}
			listener.setDevice(this);
			listener.setStarted(true);
			listener.setPackageName(packageName);
		}
		// Saved before the request goes out, so a failure in the catch below can remove it again.
		mOnPairListenerID = ServiceVariable.saveListener(packageName, listener);
		Parcel data = Parcel.obtain();
		try {
			data.writeInt(DOCKER_PAIR);
			data.writeByteArray(StringUtil.getGBK(dockerName));
			mMCtrl.installListener(packageName, listener);
			mMCtrl.request(packageName, 5120, data, listener);
		} catch (RequestException e) {
			e.printStackTrace();
			// Clears the started flag and the saved id, so a later pair is not refused as still
			// running.
			listener.stopLocal();
			listener.onError(1);
		} finally {
			data.recycle();
		}
	}

	/**
	 * Returns false when nothing is stored under the current id, for example after the reply has
	 * already cleared it.
	 */
	private synchronized boolean stopLocal() {
		Integer listener = ServiceVariable.removeListener(packageName, mOnPairListenerID);
		if (listener == null) {
			return false;
		}
		mMCtrl.uninstallListener(packageName, listener);
		return true;
	}

	public DockPort getDockPort(String portName) {
		Precondition.checkNotEmpty(portName);
		synchronized (SERIAL_PORTS) {
			String key = DeviceKeys.createKey(packageName, dockerName, portName);
			if (SERIAL_PORTS.containsKey(key)) {
				return SERIAL_PORTS.get(key);
			} else {
				DockPort serialPort = new DockPort(packageName, dockerName, portName);
				SERIAL_PORTS.put(key, serialPort);
				return serialPort;
			}
		}
	}

	public DockEthernet getDockEthernet(String portName) {
		Precondition.checkNotEmpty(portName);
		synchronized (ETHERNET_PORTS) {
			String key = DeviceKeys.createKey(packageName, dockerName, portName);
			if (ETHERNET_PORTS.containsKey(key)) {
				return ETHERNET_PORTS.get(key);
			} else {
				DockEthernet ethernetPort = new DockEthernet(packageName, dockerName, portName);
				ETHERNET_PORTS.put(key, ethernetPort);
				return ethernetPort;
			}
		}
	}

	public static abstract class OnPairResultListener extends RemoteListener {

		static final int ID = 2849;
		private boolean isStarted;
		private WifiDocker device;

		public void setStarted(boolean isStarted) {
			this.isStarted = isStarted;
		}

		public boolean isStarted() {
			return isStarted;
		}

		@Override
		public final int getEventId() {
			return ID;
		}

		@Override
		protected final void onListened(Parcel data) {
			stopLocal();
			if (data.dataAvail() == 0) {
				logger.error("# OnPairResultListener | onListened | reply data error!");
				onError(1);
				return;
			}
			final int retCode = data.readInt();
			if (0 == retCode) {
				onPaired();
			} else {
				onError(retCode);
			}
		}

		@Override
		public void onCrash() {
			onError(1);
		}

		void setDevice(WifiDocker device) {
			this.device = device;
		}

		WifiDocker getDevice() {
			return device;
		}

		private void stopLocal() {
			WifiDocker device = this.device;
			synchronized (this) {
				setStarted(false);
			}
			device.stopLocal();
		}

		@Override
		public void onDetached() {
			synchronized (this) {
				setStarted(false);
			}
		}

		/**
		 * The process of paired has finished and succeed.
		 */
		public abstract void onPaired();

		/**
		 * The process of paired has finished but some error occurs.
		 * 
		 * @param errorCode
		 *            the reason why an error occurs
		 */
		public abstract void onError(int errorCode);
	}

}
