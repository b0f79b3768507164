/*
 * Keeps one shared connection to the card device. It opens the connection over the audio jack or
 * over a channel addressed by a MAC string, exchanges data through it and closes it. getInstance
 * hands out the single instance, fills in its context from CoreData.appContext while it is still
 * unset, and hooks the headset-plug broadcast once a context exists. Open, send, close and
 * connection queries all go through mCommunicateManager, which each successful open replaces, and
 * every open and send passes the shared cbImp as callback. Opening and closing send a broadcast
 * with the new state, and most operations first pass isReady, which only checks that a context
 * exists.
 */
package com.landicorp.android.mispos;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.landicorp.android.m35class.CoreData;
import com.landicorp.android.util.DebugHelper;
import com.landicorp.android.util.MisposAppPara;
import com.landicorp.landiMposAduioCheck.GetConfigAdapter;
import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.tms_for_noack.L_DownloadCallback;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.HeadsetPlugReceiver;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.sdcard.SDCard;
import com.landicorp.system.ProductInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要用于管理设备的链接和断开，以及数据收发
 */
public class DeviceManager implements HeadsetPlugReceiver.OnHeadsetDetechedChangeListener{
	// 通讯部分
	public CommunicationManagerBase mCommunicateManager;
	// 通讯部分
	public CommunicationCallBackImp cbImp = new CommunicationCallBackImp();

	// 音频状态
	private boolean isAudioIn = false; 
	// 音频设备的接入对象
	private GetConfigAdapter audioAdapter;
	/**
	 * Read when the instance is created, so it is null if CoreData.appContext is not set yet;
	 * getInstance fills it in later.
	 */
	private Context context = CoreData.appContext;
	private CommParamLoader<AudioCommParam> param = new CommParamLoader<AudioCommParam>(
			"audio");

	private static DeviceManager instance;

	/**
	 * Creates the singleton on first use with no locking. Each call also retries the context
	 * lookup and the receiver registration, and both do nothing once they have succeeded.
	 */
	public static DeviceManager getInstance() {
		if (instance == null) {
			instance = new DeviceManager();
		}
		if (instance.context == null)
			instance.context = CoreData.appContext;
		instance.listenHeadsetPlug();
		return instance;
	}

	/**
	 * Makes sure the receiver is registered at most once per instance.
	 */
	private boolean headsetPlugRegistered = false;

	/**
	 * Once a context is known: listens to the shared HeadsetPlugReceiver and registers it for the
	 * headset-plug broadcast, so that plugging the audio jack in and out is seen.
	 */
	private void listenHeadsetPlug() {
		// With no context the flag stays false, so a later getInstance call tries again.
		if (headsetPlugRegistered || context == null)
			return;
		headsetPlugRegistered = true;
		HeadsetPlugReceiver.getInstance().setListener(this);
		context.registerReceiver(HeadsetPlugReceiver.getInstance(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	DeviceManager() {

	}

	private static final String M15_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/M15CommParams.xml";

	/*
	 * 系统的完整路径： 例如：mnt/sdcard/TestApp/M18
	 */
	private static final String SysConfigPath = new SDCard().getSDCardPath()
			+ "TestApp/" + ProductInfo.getModel() + "/";
	/*
	 * 配置文件的完整路径例如：mnt/sdcard/TestApp/M18/M18.xml
	 */
	private static final String CONFIG_NAME_XML = SysConfigPath + ProductInfo.getModel()
			+ ".xml";

	/**
	 * Opens the device on the audio jack in duplex mode. Its parameters come from a file on the SD
	 * card when storage is mounted and the file loads, and from the bundled resource otherwise.
	 */
	public boolean openM15Device() {
		if (!isReady("openM15Device"))
			return false;

		AudioCommParam audioCommParam = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// A null result means the file could not be loaded, so the code falls back to the
			// resource.
			audioCommParam = param.LoadFromFileSystem(CONFIG_NAME_XML);

			if (audioCommParam == null) {

				audioCommParam = param
						.LoadFromResource(M15_PATH_RESOURCE_STRING);
			}
		} else {
			audioCommParam = param.LoadFromResource(M15_PATH_RESOURCE_STRING);
		}

		CommParameter cp = new CommParameter(audioCommParam,
				CommParameter.CommParamType.TYPE_AUDIOJACK);

		DeviceInfo devInfo = new DeviceInfo();

		devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK); // 音频
		devInfo.setIdentifier(null);
		mCommunicateManager = CommunicationManagerBase.getInstance(
				CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK,
				context);
		// openDevice returning 0 counts as success; any other code returns false without sending a
		// broadcast.
		if (mCommunicateManager != null
				&& mCommunicateManager.openDevice(devInfo.getIdentifier(), cp,
						cbImp,
						CommunicationManagerBase.CommunicationMode.MODE_DUPLEX) == 0) {
			DebugHelper.fwh("openM15Device true");
			sendConnectStateBroadcast(true);
			return true;
		} else {
			DebugHelper.fwh("openM15Device false");
			return false;
		}
	}

	/**
	 * A non-empty mac selects the channel in CoreData.channel with mac as identifier; null or ""
	 * selects the audio jack with no identifier, so openDevice("") opens on AUDIOJACK.
	 */
	public boolean openDevice(String mac) {
		if (!isReady("openDevice"))
			return false;
		DebugHelper.fwh("openDevice begin");

		DeviceInfo devInfo = new DeviceInfo();

		if (mac != null && mac.length() > 0) {
			devInfo.setDevChannel(CoreData.channel); // 蓝牙
			devInfo.setIdentifier(mac);
		} else {
			devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK); // 音频
			devInfo.setIdentifier(null);
		}

		// Replaces any manager from an earlier open, so later calls act on this channel.
		mCommunicateManager = CommunicationManagerBase.getInstance(
				devInfo.getDevChannel(), context);
		if (mCommunicateManager != null
				&& mCommunicateManager.openDevice(devInfo.getIdentifier(),
						cbImp) == 0) {
			DebugHelper.fwh("openDevice true");
			sendConnectStateBroadcast(true);
			return true;
		} else {
			DebugHelper.fwh("openDevice false");
			return false;
		}
	}

	/**
	 * Chooses the channel the same way as openDevice, but opens in duplex mode with a pin through
	 * openDeviceWithSetpin.
	 */
	public boolean openDeviceWithPin(String mac, String pin) {
		if (!isReady("openDeviceWithPin"))
			return false;
		DebugHelper.fwh("openDeviceWithPin begin");

		DeviceInfo devInfo = new DeviceInfo();

		if (mac != null && mac.length() > 0) {
			devInfo.setDevChannel(CoreData.channel); // 蓝牙
			devInfo.setIdentifier(mac);
		} else {
			devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK); // 音频
			devInfo.setIdentifier(null);
		}

		mCommunicateManager = CommunicationManagerBase.getInstance(
				devInfo.getDevChannel(), context);
		if (mCommunicateManager != null
				&& mCommunicateManager.openDeviceWithSetpin(mac, pin, cbImp,
						CommunicationManagerBase.CommunicationMode.MODE_DUPLEX) == 0) {
			DebugHelper.fwh("openDeviceWithPin true");
			sendConnectStateBroadcast(true);
			return true;
		} else {
			DebugHelper.fwh("openDeviceWithPin false");
			return false;
		}
	}

	/**
	 * Sends the disconnected broadcast whenever a context exists, even when no manager was ever
	 * opened.
	 */
	public void closeDevice() {
		if (!isReady("closeDevice"))
			return;
		DebugHelper.fwh("closeDevice");
		if (mCommunicateManager != null)
			mCommunicateManager.closeResource();
		sendConnectStateBroadcast(false);
	}

	/**
	 * Returns true only when exchangeData accepts the request with 0; the reply arrives later
	 * through cbImp.
	 */
	public boolean sendData(byte[] data, int timeout) {
		if (!isReady("sendData "))
			return false;
		DebugHelper.fwh("sendData timeout = " + timeout);

		if (mCommunicateManager == null) {
			return false;
		}
		// Boxes each byte into a List because exchangeData takes a List of Byte.
		List<Byte> send = new ArrayList<Byte>();

		for (int i = 0; i < data.length; i++) {
			send.add(data[i]);
		}

		cbImp.setWaitTimeout(timeout);

		// The manager gets the timeout multiplied by 1000, so 30 becomes 30000, while cbImp keeps
		// the unscaled 30.
		int result = mCommunicateManager.exchangeData(send, timeout * 1000,
				cbImp);
		if (result == 0) {
			// The callback's own timer starts only after the send is accepted.
			cbImp.startTimer();
			return true;
		}
		return false;

	}

	/**
	 * Uses the Bluetooth-channel manager from getInstance, not mCommunicateManager, and maps its
	 * result of 0 to true.
	 */
	public boolean printSlip(String devAddr, byte[] message) {
		DebugHelper.fwh("printSlip");
		CommunicationManagerBase manager = CommunicationManagerBase
				.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH,context);
		if (manager.printer(devAddr, message)==0) {
			return true;
		}
		return false;
	}

	/**
	 * False when there is no context or nothing has been opened yet.
	 */
	public boolean hasConnect() {
		if (!isReady("hasConnect "))
			return false;
		boolean conn = false;
		if (mCommunicateManager != null) {
			conn = mCommunicateManager.isConnected();
		}
		DebugHelper.fwh("hasConnect = " + conn);
		return conn;
	}

	public void breakOpenProcess() {
		if (mCommunicateManager != null) {
			mCommunicateManager.breakOpenProcess();
		}
	}

	public boolean cancelExchange() {
		if (mCommunicateManager != null) {
			if (mCommunicateManager.cancelExchange() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when the current manager's channel is AUDIOJACK; compareTo returns 0 only for the
	 * same enum constant.
	 */
	public boolean isAudioCommunicatiom() {
		if (mCommunicateManager != null) {
			if (mCommunicateManager.getDeviceCommunicationChannel().compareTo(
					CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes straight through to the static search, so it needs no open device.
	 */
	public void searchDevices(CommunicationManagerBase.DeviceSearchListener dsl,
			boolean detectAudioDevice, boolean detectBluetoothDevice,
			long timeout, Context activity) {
		CommunicationManagerBase.searchDevices(dsl, detectAudioDevice,
				detectBluetoothDevice, timeout, activity);
	}

	public void stopSearching() {
		CommunicationManagerBase.stopSearchDevices();
	}

	/**
	 * Like printSlip, works through the Bluetooth-channel manager, here fetched with the
	 * application context of context.
	 */
	public void updateFirmware(String filePath, L_DownloadCallback cb) {
		CommunicationManagerBase mbBase = CommunicationManagerBase
				.getInstance(
						CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH,
						context.getApplicationContext());
		mbBase.downLoad(filePath, cb);
	}

	/**
	 * Records the jack state in isAudioIn: true when plugged in, false when unplugged.
	 */
	@Override
	public void onHeadsetDetechedChanged(boolean flag) {
		if (flag) {// 插入
			DebugHelper.fwh("检测到音频设备插入");
			isAudioIn = true;
		} else {// 拔出
			DebugHelper.fwh("检测到音频设备拔出");
			isAudioIn = false;
		}
	}

	/**
	 * Each receiver gets the connection state as the boolean extra named connected.
	 */
	private void sendConnectStateBroadcast(boolean connected) {
		DebugHelper.fwh(MisposAppPara.getInstance().getBroadcastActionName() + ":SendBroadcast");
		Intent intent = new Intent();
		intent.setAction("com.landicorp.android.ConnectState");
		intent.putExtra("connected", connected);
		context.sendBroadcast(intent);
	}

	/**
	 * Package-private guard; name is used only in the log line.
	 */
	boolean isReady(String name) {
		if (context == null) {
			DebugHelper.fwh(name + "error!  context=null");
			return false;
		}
		return true;
	}
}
