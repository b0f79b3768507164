/*
 * Wraps the raw Bluetooth link in the framed protocol without acknowledgements. exchangeData packs
 * the command into one DATA frame and sends it through BluetoothManager_raw. Its callback
 * mRawCallback gathers the incoming bytes into mReceived, cuts them into frames with nextFrame,
 * and passes DATA payloads to the caller's onReceive and MESSAGE payloads to onProgress. Every
 * other call, from opening to download, goes straight to the raw link. One instance is shared
 * through getInstance, and each open or exchange that supplies a callback replaces mCallback.
 */
package com.landicorp.liu.comm.api;

import android.content.Context;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;
import com.landicorp.tms_for_noack.L_CommData;
import com.landicorp.tms_for_noack.L_CommDataFormat;
import com.landicorp.tms_for_noack.L_DownloadCallback;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth link that frames the data as the link protocol does but sends and expects no ACK:
 * a command goes out as one data frame, and each data frame of the device reaches onReceive,
 * a message frame onProgress. Connection, search and download are those of the raw link,
 * BluetoothManager_raw, which carries the frames.
 */
public class BluetoothManager_noAck extends CommunicationManagerBase {

	private static final String DEBUG_TAG = "BluetoothManager_noAck";

	/**
	 * Created by the first call to getInstance(Context); getInstance() returns null until then.
	 */
	private static BluetoothManager_noAck sInstance = null;

	private final BluetoothManager_raw mRaw;

	/**
	 * The caller's callback; every event of mRawCallback is dropped while it is null.
	 */
	private CommunicationCallBack mCallback = null;

	/**
	 * Bytes received but not yet cut into frames. They are guarded by this instance's monitor,
	 * which onReceive, nextFrame and exchangeData share.
	 */
	private final List<Byte> mReceived = new ArrayList<Byte>();

	private final CommunicationCallBack mRawCallback = new CommunicationCallBack() {
		public void onSendOK() {
			if (mCallback != null) {
				mCallback.onSendOK();
			}
		}

		public void onProgress(byte[] commBytes) {
			if (mCallback != null) {
				mCallback.onProgress(commBytes);
			}
		}

		public void onReceive(byte[] data) {
			// Bytes are appended under the lock, and frames are then taken one at a time, so the
			// caller's callbacks run outside the lock.
			synchronized (BluetoothManager_noAck.this) {
				for (byte b : data) {
					mReceived.add(b);
				}
			}
			L_CommData frame;
			// One chunk can hold several frames or only part of one. The loop stops when nextFrame
			// finds no complete frame, and the remaining bytes wait for the next chunk.
			while ((frame = nextFrame()) != null) {
				// A frame without data yields an empty payload rather than null.
				byte[] payload = frame.getData() == null ? new byte[0] : StringUtil.ByteList2byteArray(frame.getData());
				if (mCallback != null && frame.getType() == L_CommDataFormat.DATA) {
					mCallback.onReceive(payload);
				} else if (mCallback != null && frame.getType() == L_CommDataFormat.MESSAGE) {
					mCallback.onProgress(payload);
				}
			}
		}

		public void onTimeout() {
			if (mCallback != null) {
				mCallback.onTimeout();
			}
		}

		public void onError(int err, String message) {
			if (mCallback != null) {
				mCallback.onError(err, message);
			}
		}
	};

	private BluetoothManager_noAck(Context ctx) {
		mRaw = BluetoothManager_raw.getInstance(ctx);
	}

	public static synchronized BluetoothManager_noAck getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new BluetoothManager_noAck(ctx);
		} else {
			// Later calls keep the first instance but still pass the new context to
			// BluetoothManager_raw.getInstance.
			BluetoothManager_raw.getInstance(ctx);
		}
		return sInstance;
	}

	public static BluetoothManager_noAck getInstance() {
		return sInstance;
	}

	/**
	 * Takes the next whole frame off the received bytes; null until one is complete. Bytes
	 * before an STX and frames that break the format are dropped.
	 */
	private synchronized L_CommData nextFrame() {
		// Bytes before the STX byte 0x02 are discarded, so a frame always starts at index 0.
		while (!mReceived.isEmpty() && mReceived.get(0) != 0x02) {
			mReceived.remove(0);
		}
		if (mReceived.size() < 6) {
			return null;
		}
		// Bytes 4 and 5 hold the data length, high byte first, and a whole frame is that length
		// plus 8 bytes; for example, length 0x0010 needs 24 bytes.
		int length = ((mReceived.get(4) & 0xFF) << 8) | (mReceived.get(5) & 0xFF);
		if (mReceived.size() < length + 8) {
			return null;
		}
		List<Byte> frame = mReceived.subList(0, length + 8);
		byte[] bytes = StringUtil.ByteList2byteArray(frame);
		// Clearing the subList view removes the frame's bytes from mReceived.
		frame.clear();
		try {
			return FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(bytes), 1000);
		} catch (Exception e) {
			BluetoothLog.w(DEBUG_TAG, "frame dropped: " + e.getMessage());
			// A frame that fails to unpack has already been removed. An empty L_CommData is
			// returned so that the loop in onReceive keeps going.
			return new L_CommData();
		}
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK;
	}

	@Override
	public int getCommunicationMode() {
		return mRaw.getCommunicationMode();
	}

	@Override
	public int openDevice(String deviceAddress, CommParameter commParam, CommunicationCallBack commCallBack, CommunicationMode mode) {
		mCallback = commCallBack;
		return mRaw.openDevice(deviceAddress, commParam, mRawCallback, mode);
	}

	@Override
	public int openDevice(String deviceAddress, CommunicationCallBack commCallBack, CommunicationMode mode) {
		mCallback = commCallBack;
		return mRaw.openDevice(deviceAddress, mRawCallback, mode);
	}

	@Override
	public int openDevice(String deviceAddress, CommunicationCallBack commCallBack) {
		mCallback = commCallBack;
		return mRaw.openDevice(deviceAddress, mRawCallback);
	}

	/**
	 * This variant and the next give no callback, and they leave mCallback as it was.
	 */
	@Override
	public int openDevice(String deviceAddress, CommParameter commParam) {
		return mRaw.openDevice(deviceAddress, commParam);
	}

	@Override
	public int openDevice(String deviceAddress) {
		return mRaw.openDevice(deviceAddress);
	}

	@Override
	public int openDeviceWithSetpin(String deviceAddress, String pin, CommunicationCallBack commCallBack, CommunicationMode mode) {
		mCallback = commCallBack;
		return mRaw.openDeviceWithSetpin(deviceAddress, pin, mRawCallback, mode);
	}

	@Override
	public int openDeviceWithSetpin(String deviceAddress, String pin, CommunicationCallBack commCallBack) {
		mCallback = commCallBack;
		return mRaw.openDeviceWithSetpin(deviceAddress, pin, mRawCallback);
	}

	@Override
	public int exchangeData(List<Byte> sendData, long timeout) {
		// Reuses the callback of the last open or exchange.
		return exchangeData(sendData, timeout, mCallback);
	}

	@Override
	public int exchangeData(List<Byte> sendData, long timeout, CommunicationCallBack commCallBack) {
		mCallback = commCallBack;
		synchronized (this) {
			// Leftover bytes of an earlier exchange are dropped so they cannot join this reply.
			mReceived.clear();
		}
		List<Byte> frame = FrameUtil.PackBluetoothFrame(new L_CommData(L_CommDataFormat.DATA, sendData)).toByteList();
		return mRaw.exchangeData(frame, timeout, mRawCallback);
	}

	@Override
	public int cancelExchange() {
		return mRaw.cancelExchange();
	}

	@Override
	public void closeDevice() {
		mRaw.closeDevice();
	}

	@Override
	public void closeResource() {
		mRaw.closeResource();
	}

	@Override
	public boolean calibrateCommParameter(String deviceAddress, CalibrateParamCallback calibrateCallback) {
		return mRaw.calibrateCommParameter(deviceAddress, calibrateCallback);
	}

	@Override
	public void stopCalibrate() {
		mRaw.stopCalibrate();
	}

	@Override
	public ArrayList<DeviceInfo> getBondedDevices() {
		return mRaw.getBondedDevices();
	}

	@Override
	public boolean isConnected() {
		return mRaw.isConnected();
	}

	@Override
	public void downLoad(String filePath, L_DownloadCallback downloadcallback) {
		mRaw.downLoad(filePath, downloadcallback);
	}

	@Override
	public void newDownload(String filePath, L_DownloadCallback downloadcallback) {
		mRaw.newDownload(filePath, downloadcallback);
	}

	@Override
	public void downLoad(String filePath, L_DownloadCallback downloadcallback, String downloadParameter) {
		mRaw.downLoad(filePath, downloadcallback, downloadParameter);
	}

	@Override
	public void cancelDownload() {
		mRaw.cancelDownload();
	}

	@Override
	public void breakOpenProcess() {
		mRaw.breakOpenProcess();
	}
}
