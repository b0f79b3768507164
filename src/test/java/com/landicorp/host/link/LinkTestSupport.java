package com.landicorp.host.link;

import com.landicorp.liu.comm.api.BluetoothManager;
import com.landicorp.liu.comm.api.BluetoothManager_noAck;
import com.landicorp.liu.comm.api.BluetoothManager_raw;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.AudioJackManager;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.tms_for_noack.L_DownloadCallback;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test help for the link SDK: each test starts with no manager left from the one before (they
 * are singletons, and Robolectric gives each test a new Application), and SDK calls run off the
 * main thread while the main looper runs.
 */
public class LinkTestSupport {

	public static void reset() {
		ShadowLinkBluetoothAdapter.clearPeers();
		for (Class<?> manager : new Class<?>[] { BluetoothManager.class, BluetoothManager_raw.class }) {
			ReflectionHelpers.setStaticField(manager, "mBtCommManager", null);
			ReflectionHelpers.setStaticField(manager, "ConnectStateReceiverRegistered", false);
		}
		ReflectionHelpers.setStaticField(BluetoothManager_noAck.class, "sInstance", null);
		ReflectionHelpers.setStaticField(AudioJackManager.class, "mManagerInstance", null);
	}

	public static <T> T offMain(Callable<T> work) throws Exception {
		return CommHost.offMainThread(work);
	}

	/**
	 * Records the SDK's callbacks as lines, e.g. "sent", "received 0102", "download complete",
	 * "calibrated 0".
	 */
	public static class Events implements CommunicationCallBack, L_DownloadCallback, CalibrateParamCallback {
		public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		public volatile CommParameter parameter = null;

		public void onSendOK() {
			lines.add("sent");
		}

		public void onProgress(byte[] commBytes) {
			lines.add("progress " + MposReader.hex(commBytes));
		}

		public void onReceive(byte[] data) {
			lines.add("received " + MposReader.hex(data));
		}

		public void onTimeout() {
			lines.add("timeout");
		}

		public void onError(int err, String message) {
			lines.add("error " + err);
		}

		public void onDownloadComplete() {
			lines.add("download complete");
		}

		public void onDownloadProgress(int progress, int fileSize) {
		}

		public void onDownloadError(int error) {
			lines.add("download error " + error);
		}

		public void onComplete(int resultCode, CommParameter commParam) {
			parameter = commParam;
			lines.add("calibrated " + resultCode);
		}

		public void onProgress(double progress) {
		}

		public void onInformation(String info) {
		}

		/** The next line, waiting up to the seconds given; null when none came. */
		public String next(int seconds) throws InterruptedException {
			return lines.poll(seconds, TimeUnit.SECONDS);
		}
	}
}
