/*
 * Starts a firmware update on the connected device by sending a fixed byte sequence. When the
 * reply starts with 0x90 0x00, it downloads the file at filePath through the same communication
 * manager and passes download progress straight to the caller. The static end flag, cleared at the
 * start of each call, lets only the first of error, timeout or completion reach the caller, and
 * completion also closes the manager's resource before onSucc. The method fails early with a
 * message when no manager exists or it is not connected.
 */
package com.landicorp.android.mispos;

import com.landicorp.android.util.DebugHelper;
import com.landicorp.android.util.MisposUtils;
import com.landicorp.tms_for_noack.L_DownloadCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.util.ArrayList;
import java.util.List;

public class UpdateTerminal {

	public interface UpdateCallback {

		public void onSucc();

		public void onProgress(int current, int total);

		public void onError(String rspCode, String rspMsg);
	}

	/**
	 * Static, so all calls share it; starting a second update before the first ends clears it for
	 * both.
	 */
	private static boolean end = false;

	public static void updateFirmware(final String filePath,
			final UpdateCallback cb) {

		end = false;
		final CommunicationManagerBase cmManager = DeviceManager.getInstance().mCommunicateManager;
		if (cmManager == null) {
			cb.onError("", "设备未初始化");
			return;
		} else if (!cmManager.isConnected()) {
			cb.onError("", "设备未连接！");
			return;
		}

		// These bytes are sent as they are and are not built from filePath.
		List<Byte> data = new ArrayList<Byte>();
		data.add((byte) 0xf6);
		data.add((byte) 0x00);
		data.add((byte) 0x07);
		data.add((byte) 0x53);
		data.add((byte) 0x44);
		data.add((byte) 0xdd);
		data.add((byte) 0x5a);
		data.add((byte) 0xa5);
		data.add((byte) 0x00);
		data.add((byte) 0xff);
		data.add((byte) 0xca);
		data.add((byte) 0x03);

		final L_DownloadCallback downloadCallback = new L_DownloadCallback() {
			@Override
			public void onDownloadProgress(int current, int total) {
				cb.onProgress(current, total);
			}

			@Override
			public void onDownloadError(int error) {

				// Stops a second report once a result has already been delivered.
				if (end)
					return;

				end = true;

				DebugHelper.fwh("DownloadCallback onDownloadError " + error);

				cb.onError(error + "", "更新失败");
			}

			@Override
			public void onDownloadComplete() {
				DebugHelper.fwh("onDownloadComplete()");

				if (end)
					return;

				end = true;

				cmManager.closeResource();
				cb.onSucc();
			}
		};

		TimeoutCallBack callBack = new TimeoutCallBack() {

			@Override
			public void onTimeout() {

				if (end)
					return;

				end = true;
				cb.onError("", "发送数据超时");
			}

			@Override
			public void onSendOK() {

			}

			@Override
			public void onReceive(byte[] data) {

				// A reply whose first two bytes are 0x90 and 0x00 starts the download without
				// setting end, so later download events can still report. Any other reply,
				// including null or a single byte, is a failure.
				if (data != null && data.length >= 2 && data[0] == (byte) 0x90
						&& data[1] == (byte) 0x00) {
					cmManager.downLoad(filePath, downloadCallback);
					return;
				}

				if (end)
					return;

				end = true;

				DebugHelper.fwh("AIDLCommCallBack " + data);
				// The reply bytes, as hex, become the rspCode.
				cb.onError(MisposUtils.bytes2HexString(data), "进入固件更新模式失败!");
			}

			@Override
			public void onProgress(byte[] data) {

			}

			@Override
			public void onError(int arg0, String arg1) {

				DebugHelper.fwh("AIDLCommCallBack onError " + arg0 + arg1);

				if (end)
					return;

				end = true;
				cb.onError("", "固件更新失败");
			}

		};
		// Only stores 30 on the callback; exchangeData gets its own wait of 60000.
		callBack.setWaitTimeout(30);
		cmManager.exchangeData(data, 60000L, callBack);
	}

}
