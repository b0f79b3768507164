/*
 * Runs request-response exchanges for the whole app through one shared instance. transferPacket
 * selects the device named by the type setting, configures it, and waits for it to report ready. A
 * worker thread then packs the packet, adds an optional MAC and prefixes a header. It sends the
 * result as hex over CustomHttpUrlClient or through a factory Connection, strips the response
 * header, unpacks it and checks the MAC. Progress goes to the state listener and the outcome to
 * the result listener. init must supply settings first; transferThread, waitingReady and the
 * kept-alive connection are the state that abort and later transfers consult.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.haipo.CustomHttpUrlClient;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.JLog;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.ConnectTimeoutException;

public class Communication {
	private static final String TAG = "Communication";
	/**
	 * Progress codes passed to the state listener during a transfer; STATE_READY follows each
	 * reported result.
	 */
	public static final int STATE_READY = 0;
	public static final int STATE_START = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_SENDING = 3;
	public static final int STATE_RECEIVING = 4;
	public static final int STATE_PACKING = 5;
	public static final int STATE_UNPACKING = 6;
	public static final int STATE_TRANSFERING = 7;
	public static final int STATE_WAITING_DEVICE_READY = 8;

	/**
	 * Result codes passed, with a text description, to the result listener.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_IO_ERROR = 1;
	public static final int RESULT_CONNECT_TIMEOUT = 3;
	public static final int RESULT_SEND_TIMEOUT = 4;
	public static final int RESULT_RECV_TIMEOUT = 5;
	public static final int RESULT_CALCMAC_ERROR = 6;
	public static final int RESULT_CHECKMAC_ERROR = 7;
	public static final int RESULT_OTHER_ERROR = 8;
	public static final int RESULT_PACK_ERROR = 9;
	public static final int RESULT_UNPACK_ERROR = 10;
	public static final int RESULT_REJECT = 11;
	public static final int RESULT_ABORT = 12;

	/**
	 * Thread and runnable of the current or last transfer; abort() and isTransfering() test
	 * whether this thread is still alive.
	 */
	private Thread transferThread;
	private TransferProcess transferProcess;

	private SyncedSettings settings;
	private OnTransferStateChangeListener onStateChange;
	private OnTransferResultListener onTransferResult;
	private Timer waitReadyTimer;
	/**
	 * Connection reused across transfers while the keep_alive parameter is "true"; set to null
	 * whenever it is disconnected.
	 */
	private Connection keepLiveConnection;
	/**
	 * Holds the connection of the exchange in progress so abort() can interrupt it from another
	 * thread.
	 */
	private ConnectionAbortHandler connectionAbortHandler = new ConnectionAbortHandler();
	private boolean onlyPreDialForModem;
	/**
	 * True from the start of a device wait until the transfer thread has been started, the wait
	 * times out or abort() runs. It is volatile because those paths may run on different threads.
	 */
	private volatile boolean waitingReady;

	/**
	 * Created eagerly; every caller shares its settings, listeners and transfer state.
	 */
	private static Communication instance = new Communication();

	public static Communication getInstance() {
		return instance;
	}

	/**
	 * Must run before parameters are read or a transfer starts, since getParameter returns null
	 * until settings exist. Only devices reporting support are initialised, and the modem patch is
	 * set before the modem's init.
	 */
	public synchronized void init(Context context, SyncedSettings settings) {
		JLog.i(context.toString());
		this.settings = settings;
		if (Wireless.getInstance().isSupport()) {
			Wireless.getInstance().init(context);
		}
		if (Ethernet.getInstance().isSupport()) {
			Ethernet.getInstance().init(context);
		}
		if (ModemDevice.getInstance().isSupport()) {
			ModemDevice.getInstance().setPatch(
					settings.getValue("modem.patch"));
			ModemDevice.getInstance().init(context);
		}
		if (Wifi.getInstance().isSupport()) {
			Wifi.getInstance().init(context);
		}
	}

	public synchronized void restore() {
		if (Wireless.getInstance().isSupport()) {
			Wireless.getInstance().restore();
		}
		if (Ethernet.getInstance().isSupport()) {
			Ethernet.getInstance().restore();
		}
		if (ModemDevice.getInstance().isSupport()) {
			ModemDevice.getInstance().restore();
		}
		if (Wifi.getInstance().isSupport()) {
			Wifi.getInstance().restore();
		}
	}

	/**
	 * When true, preDial configures a modem only and leaves other device types untouched.
	 */
	public void setOnlyPreDialForModem(boolean onlyPreDialForModem) {
		this.onlyPreDialForModem = onlyPreDialForModem;
	}

	public synchronized void setParameter(String key, String value) {
		settings.setValue(key, value);
	}

	public synchronized void syncParameters() {
		settings.sync();
	}

	/**
	 * Returns null before init, which getDevice then treats as no configured device.
	 */
	public synchronized String getParameter(String key) {
		return settings == null ? null : settings.getValue(key);
	}

	public synchronized void setOnTransferStateChangeListener(
			OnTransferStateChangeListener listener) {
		this.onStateChange = listener;
	}
	
	/**
	 * Cancels a pending device wait, which reports RESULT_ABORT if that wait was still running. If
	 * a transfer thread is alive, it flags that thread and aborts its live connection. Returns
	 * true only in that last case.
	 */
	public boolean abort() {
		
		if (waitReadyTimer != null) {
			waitReadyTimer.cancel();
		}
		waitingReady = false;
		if(transferThread != null&&transferThread.isAlive()){
			transferProcess.setAbort(true);
			connectionAbortHandler.abort();
			return true;
		}
		return false;
	}

	public void preDial() {
		CommunicationDevice device = getDevice();
		if (onlyPreDialForModem) {
			if (device instanceof ModemDevice) {
				initDevice(device);
			}
		} else {
			initDevice(device);
		}
	}

	public void hangUp() {
		CommunicationDevice device = getDevice();
		if (device instanceof ModemDevice) {
			ModemDevice modemDevice = (ModemDevice) device;
			modemDevice.disable();
		}
		// Only a modem is disabled, but a kept-alive connection is closed for every device type.
		disconnectKeepLiveConnection();
	}

	private void disconnectKeepLiveConnection() {
		synchronized (this) {
			if (keepLiveConnection != null) {
				try {
					keepLiveConnection.disconnect();
				} catch (CommunicateInterruptException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}catch(RuntimeException e){
					 throw e;
				}finally{
					keepLiveConnection = null;
				}
			}
		}
	}

	/**
	 * Calls listener.onReady at once when no device is configured. Otherwise it waits for the
	 * device to report state 0, or for the timeout parameter in seconds to pass, defaulting to 60.
	 * For example, "30" schedules the timeout task at 30000 ms.
	 */
	public synchronized void waitForReady(final OnReadyListener listener) {
		final CommunicationDevice device = getDevice();

		if (device == null) {
			listener.onReady();
		} else {
			String connectTimeoutStr = getParameter("timeout");
			if (connectTimeoutStr == null) {
				connectTimeoutStr = "60";
			}
			int timeout = Integer.parseInt(connectTimeoutStr);
			// Timer subclass coupling the timeout task with a device state listener. isStoped lets
			// only the first of ready, timeout or cancel act, and isInner marks cancels made by
			// ready or timeout so they do not report RESULT_ABORT.
			waitReadyTimer = new Timer() {

				TimerTask task;
				{
					task = new TimerTask() {

						@Override
						public void run() {
							// While waitReadyTimer refers to this timer, this block and the
							// synchronized cancel share one monitor, so only one of timeout and
							// ready gets past the isStoped check.
							synchronized (waitReadyTimer) {
								if (!isStoped) {
									device.stopListen();
									// The device is reset only on timeout, not when it becomes
									// ready.
									device.reset();
									isInner = true;
									waitReadyTimer.cancel();
									listener.onTimeout();
								}
							}
						}
					};
				}

				private boolean isStoped;
				private boolean isInner;

				// Also stops the device listener; RESULT_ABORT is reported only when cancelled
				// from outside, as abort() does.
				public synchronized void cancel() {
					super.cancel();
					if (!isStoped) {
						device.stopListen();
						isStoped = true;
						if (!isInner) {
							notifyResult(RESULT_ABORT, "用户取消");
						}
					}
				};

				// the passed task is ignored; the inner timeout task is scheduled instead
				public void schedule(TimerTask task, long delay) {
					// Ignores the task argument, schedules the inner timeout task instead, then
					// starts listening for device state changes.
					super.schedule(this.task, delay);
					device.listenState(new OnStateChangeListener() {

						@Override
						public void onStateMessageReceived(String msg) {
						}

						@Override
						public void onStateChanged(int state) {
							Log.d(TAG, "-----------------------------state------------------------" + state);
							// State 0 counts as ready: the timer is cancelled quietly and the
							// caller's onReady runs, which in transferPacket starts the transfer
							// thread.
							if (state == 0) {
								synchronized (waitReadyTimer) {
									if (!isStoped) {
										device.stopListen();
										isInner = true;
										waitReadyTimer.cancel();
										listener.onReady();
									}
								}
							}
						}
					});
				};

			};
			// The null task is never used because schedule is overridden above.
			waitReadyTimer.schedule(null, timeout * 1000);
		}
	}

	/**
	 * Builds an unresolved localhost:0 address, then writes the device IP into its private addr
	 * field by reflection; the result is passed to connect and simpleSendAndReceive. If reflection
	 * fails, the error is printed and the unresolved localhost address is returned.
	 */
	public SocketAddress getLocalAddress() {
		CommunicationDevice device = getDevice();
		if (device == null) {
			Log.w(TAG, "the device has not config when get local address");
			return null;
		}
		InetAddress ip = device.getAddress();
		if (ip == null) {
			return null;
		}
		InetSocketAddress result = InetSocketAddress.createUnresolved(
				"localhost", 0);
		Field field;
		try {
			field = result.getClass().getDeclaredField("addr");
			field.setAccessible(true);
			field.set(result, ip);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Maps the type parameter to a device. wireless, eth, modem and wifi give shared instances,
	 * and any name starting with nul_ gives a new NulCommDevice on each call. Any other value or a
	 * missing parameter gives null.
	 */
	private CommunicationDevice getDevice() {
		String deviceType = getParameter("type");
		if (deviceType == null) {
			Log.e(TAG, "the device type of communication is not exist!");
			return null;
		}
		CommunicationDevice device = null;
		if (deviceType.equals("wireless")) {
			device = Wireless.getInstance();
		} else if (deviceType.equals("eth")) {
			device = Ethernet.getInstance();
		} else if (deviceType.equals("modem")) {
			device = ModemDevice.getInstance();
		} else if (deviceType.equals("wifi")) {
			device = Wifi.getInstance();
		} else if (deviceType.startsWith("nul_")) {
			device = new NulCommDevice();
		}
		return device;
	}

	private boolean initDevice(CommunicationDevice device) {
		if (!initDeviceInner(device)) {
			Log.w(TAG, "Comm Device Init Fail!");
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the device was configured; null and unrecognised devices give false.
	 */
	private boolean initDeviceInner(CommunicationDevice device) {
		if (device instanceof Wireless) {
			// With the APN setting turned off, the system APN is used and the device is only
			// enabled.
			if ("false".equals(getParameter("wireless.apnEnabled"))) {
				device.enable();
				Log.i(TAG, " ---------- use system wireless apn ---------- ");
				return true;
			}
			Wireless wireless = (Wireless) device;
			// Short-circuits: a failing setApn skips the auth step and applyChange.
			if (wireless.setApn(getParameter("wireless.apn"))
					&& wireless.setAuthInfo(getParameter("wireless.username"),
							getParameter("wireless.password"))
					&& wireless.applyChange()) {
				return true;
			}
			return false;
		}

		if (device instanceof Ethernet) {
			Ethernet eth = (Ethernet) device;
			String useDhcpStr = getParameter("eth.useDhcp");
			// Only the exact string "true" selects DHCP; any other value, or none, applies the
			// static IP, mask and gateway.
			if ("true".equals(useDhcpStr)) {
				eth.setUseStaticIp(false);
			} else {
				eth.setStaticIpConfig(getParameter("eth.localIp"),
						getParameter("eth.mask"), getParameter("eth.gateway"));
				eth.setUseStaticIp(true);
			}

			return eth.applyChange();
		}

		if (device instanceof ModemDevice) {
			ModemDevice modemDevice = (ModemDevice) device;
			modemDevice.setBps(getParameter("modem.bps"));
			modemDevice.setPrefixNumber(getParameter("modem.prefix"));
			String phoneNum = getParameter("modem.phoneNum");
			if (phoneNum == null) {
				phoneNum = "0";
			}

			modemDevice.setATForEnable(getParameter("modem.atOnEnable"));
			modemDevice.setDialWay(getParameter("modem.dialWay"));
			modemDevice.setRecallTimes(getParameter("modem.recallTimes"));

			// modem.phoneNum is the host count: "2" adds modem.phone1 then modem.phone2, while a
			// missing count becomes "0" and adds none. A non-numeric value makes parseInt throw.
			int num = Integer.parseInt(phoneNum);
			modemDevice.clearHosts();
			for (int i = 0; i < num; i++) {
				modemDevice.addHost(getParameter("modem.phone" + (i + 1)));
			}
			modemDevice.enable();
			modemDevice.dialUp();
			return true;
		}

		// Wi-Fi and nul_ devices need no setup here.
		if (device instanceof Wifi) {
			return true;
		}
		if (device instanceof NulCommDevice) {
			return true;
		}

		return false;
	}

	public synchronized void setOnTransferResultListener(
			OnTransferResultListener onTransferResult) {
		this.onTransferResult = onTransferResult;
	}

	public synchronized boolean isTransfering() {
		if (transferThread != null && transferThread.isAlive()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Entry point for one exchange. If a previous transfer or device wait is still active, it
	 * rechecks after 100 ms sleeps. retryTimes starts at 5 and is decremented before each check,
	 * so after four sleeps, about 400 ms, it returns without reporting any result.
	 */
	public void transferPacket(
			final BaseConnectionFactory<?> factory, final Packet packet,
			final Packet responsePacket, final boolean useMac) {
		int retryTimes = 5;
		while (waitingReady || (transferThread != null && transferThread.isAlive())) {
			retryTimes--;
			if (retryTimes <= 0) {
				Log.w(TAG,
						"transfer packet fail, the working thread is not end after retry!");
				return;
			}
			try {
				Log.w(TAG, "the working thread is not end! sleep 100 msec to retry! ["
						+ retryTimes+"]");
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		// A device setup failure is only logged; the following device wait decides whether the
		// transfer goes ahead.
		notifyState(STATE_START);
		CommunicationDevice device = getDevice();
		initDevice(device);
		notifyState(STATE_WAITING_DEVICE_READY);
		// Set before waitForReady so a concurrent transferPacket treats this transfer as busy even
		// before its thread exists.
		waitingReady = true;
		waitForReady(new OnReadyListener() {

			@Override
			public void onTimeout() {
				waitingReady = false;
				notifyResult(RESULT_CONNECT_TIMEOUT, "网络初始化失败");
			}

			@Override
			public void onReady() {
		// Runs on whichever thread signals readiness: the caller's when no device is configured,
		// otherwise the device state callback's.
		JLog.i("开始发送数据");
		Log.d(TAG, "===========================SEND START==========================");
		transferInner(factory, packet, responsePacket, useMac);
		// Cleared only after transferInner has set and started transferThread, so the busy check
		// in transferPacket never sees a gap.
		waitingReady = false;
			}
		});

		
	}

	private void transferInner(final BaseConnectionFactory<?> factory, 
			final Packet packet,
			final Packet responsePacket, final boolean useMac) {

		
		// The inner assignment publishes the runnable in transferProcess so abort() can flag it.
		transferThread = new Thread(transferProcess = new TransferProcess() {

			@Override
			public void run() {
				// An abort made before the thread runs is honoured before any packing.
				if(this.isAbort()){
					notifyResult(RESULT_ABORT, "用户取消");
					return;
				}
				boolean result = false;
				try {
					notifyState(STATE_PACKING);
					byte[] origBuffer = packet.toBinary();
					// A null toBinary result counts as a packing failure, reported with the
					// packet's own error text when it has one.
					if (origBuffer != null) {
						// The same calculator, or null without MAC, is used later to verify the
						// response.
						BaseMacCalculator macCalculator = (useMac) ? factory.createMacCalculator()
								: null;
						boolean addMacResult = addMac(macCalculator,
									packet, origBuffer);
						if (!addMacResult) {
								notifyResult(RESULT_CALCMAC_ERROR,
										"MAC计算失败");
								return;
							} else {
							PacketHeaderHandler headerHandler = factory
									.createPacketHeaderHandler(settings);
							// Second abort check, after the MAC and before anything is sent.
							if(isAbort()){
								notifyResult(RESULT_ABORT, "用户取消");
								return;
							}
							byte[] appendedBuffer = appendHeader(headerHandler,
									origBuffer, packet);
							final byte[] respBuffer;
							// Above SDK level 15 the framed bytes go as a hex string through
							// CustomHttpUrlClient, whose callbacks drive the connecting, sending
							// and receiving states. Lower levels use a Connection from the
							// factory.
							if (Build.VERSION.SDK_INT > 15) {
								CustomHttpUrlClient customclient = CustomHttpUrlClient
										.getInstance();
								customclient
										.setStateListener(new CustomHttpUrlClient.ConnectionState() {

											@Override
											public void startConnection() {
												notifyState(STATE_CONNECTING);
											}

											@Override
											public void sendConnection() {
												notifyState(STATE_SENDING);
											}

											@Override
											public void receiveConnection() {
												notifyState(STATE_RECEIVING);
											}
										});
								String zhengshu = customclient.postZhengshu(
										BytesUtil
												.bytes2HexString(appendedBuffer),
										FinanceApplication.getContext());

								// A missing reply, or one of 5 characters or fewer, is reported as
								// an I/O error instead of being decoded.
								if (TextUtils.isEmpty(zhengshu)
										|| zhengshu.length() <= 5) {
									notifyResult(RESULT_IO_ERROR,
											"返回数据失败 ，请稍后重试");
									return;
								}
								respBuffer = BytesUtil.hexString2Bytes(zhengshu);
							} else {
								respBuffer = sendAndRecv(factory,
										appendedBuffer);
							}

							JLog.i("recv " + respBuffer.length + " bytes");
							// The header handler decides how much of the front of the response is
							// header; that length sets where the body starts.
							byte[] responseHeader = headerHandler
									.getHeader(respBuffer);
							byte[] responseBuffer = removeHeader(
									respBuffer, responseHeader.length);
							responsePacket.setHeader(responseHeader);
							notifyState(STATE_UNPACKING);
							if (!responsePacket.fromBinary(responseBuffer)) {
								Log.d("Communicaion",
										"unpack error - "
												+ responsePacket.getError());
								String error = responsePacket.getError();
								if (error != null) {
									notifyResult(RESULT_UNPACK_ERROR, error);
								} else {
									notifyResult(RESULT_UNPACK_ERROR, "解包失败");
								}
							} else {
								// The MAC is checked only after a successful unpack; with no
								// calculator the check passes.
								if(!checkMac(macCalculator, responsePacket,
										responseBuffer)){
									notifyResult(RESULT_CHECKMAC_ERROR,
									"本地MAC校验错!");
						} else {
									result = true;
									JLog.i("成功.....");
									notifyResult(RESULT_SUCCESS,"数据传输成功");
								}
								}
						}

					} else {
						String error = packet.getError();
						if (error != null) {
							notifyResult(RESULT_PACK_ERROR, error);
						} else {
							notifyResult(RESULT_PACK_ERROR, "打包失败");
						}
					}

				} catch (SocketTimeoutException e) {
									notifyResult(RESULT_IO_ERROR,
											"数据接收超时，请稍后重试");
								} catch (ConnectTimeoutException e) {
									e.printStackTrace();
									notifyResult(RESULT_IO_ERROR,
											"数据连接超时，请稍后重试");
								} catch (CommunicateTimeoutException e) {
									e.printStackTrace();
									// isConnecting chooses between RESULT_CONNECT_TIMEOUT and
									// RESULT_RECV_TIMEOUT, while the socket and connect timeouts
									// above are reported as RESULT_IO_ERROR.
									notifyResult(e
											.isConnecting() ? RESULT_CONNECT_TIMEOUT
											: RESULT_RECV_TIMEOUT, e.getMessage());
									} catch (IOException e) {
								e.printStackTrace();
								notifyResult(RESULT_IO_ERROR,
										"通讯失败，请稍后重试");
				} catch (CommunicateRejectException e) {
									notifyResult(RESULT_REJECT, e.getMessage());
				} catch (CommunicateInterruptException e) {
									notifyResult(RESULT_ABORT, "用户取消");
								} catch (ArrayIndexOutOfBoundsException e) {
									e.printStackTrace();
									notifyResult(RESULT_IO_ERROR, "服务器连接失败，请稍后重试");
				} finally {
					// Any outcome other than success drops the kept-alive connection, so a later
					// keep-alive transfer reconnects instead of reusing that link.
					if (!result) {
						disconnectKeepLiveConnection();
					}
				}
			}
		});
		JLog.i("执行到了");
		transferThread.start();
	}

	/**
	 * Chooses between the kept-alive connection and a new one from the factory. With keep_alive
	 * "true", the first call creates, stores and connects a connection, and later calls reuse it
	 * without connecting. Otherwise any stored connection is closed and a new one is made, then
	 * disconnected after the exchange even if send or receive throws.
	 */
	private byte[] sendAndRecv(BaseConnectionFactory<?> factory,
			byte[] sendBuffer) throws CommunicateTimeoutException, IOException,
			CommunicateRejectException, CommunicateInterruptException {
		Connection connection = null;
		boolean isKeepAliveParameter = "true".equals(getParameter("keep_alive"));
		boolean isFirstTime = false;
		if (!isKeepAliveParameter || keepLiveConnection == null) {
			isFirstTime = true;
		}
		if (isKeepAliveParameter) {
			connection = keepLiveConnection;
		} else {
			disconnectKeepLiveConnection();
		}
		if (connection == null) {
			connection = factory.createConnection(settings);
		}
		if (isKeepAliveParameter) {
			if (keepLiveConnection == null) {
				keepLiveConnection = connection;
			}
			}

		connectionAbortHandler.setConnection(connection);
		// A simple-I/O connection exchanges the buffer in one call with the local address, so only
		// STATE_TRANSFERING is reported.
		if (connection.isSimpleIO()) {
			notifyState(STATE_TRANSFERING);
			return connection.simpleSendAndReceive(getLocalAddress(), sendBuffer);
		} else {
			Log.d(TAG, "connecting --------------- ");
			if (isFirstTime) {
				notifyState(STATE_CONNECTING);
				connection.connect(getLocalAddress());
			}

			Log.d(TAG, "sending --------------- ");
			notifyState(STATE_SENDING);
			JLog.e("send " + sendBuffer.length + " bytes");
			byte[] result;
			try {
				connection.send(sendBuffer);
				Log.d(TAG, "receiving --------------- ");
				notifyState(STATE_RECEIVING);
				result = connection.receive();
			} finally {
				if (!isKeepAliveParameter) {
					connection.disconnect();
				}
			}
			return result;
		}
	}

	/**
	 * A PacketHeaderHandlerV2 builds the header from the body and packet; a plain handler builds
	 * it without them. The output is header then body, so a 2-byte header and 40-byte body give 42
	 * bytes.
	 */
	private <T extends Packet> byte[] appendHeader(
			PacketHeaderHandler headerHandler,
			byte[] body, T packet) {
		byte[] header;
		if(headerHandler instanceof PacketHeaderHandlerV2){
			header  = ((PacketHeaderHandlerV2)headerHandler).makeHeader(body, packet);
		}else{
			header = headerHandler.makeHeader();
		}
		byte[] sendBuffer = new byte[body.length + header.length];
		System.arraycopy(header, 0, sendBuffer, 0, header.length);
		System.arraycopy(body, 0, sendBuffer, header.length, body.length);
		return sendBuffer;
	}

	/**
	 * Drops the first headerLen bytes: a 50-byte response with a 2-byte header yields a 48-byte
	 * body.
	 */
	private byte[] removeHeader(byte[] result, int headerLen) {
		byte[] body = new byte[result.length - headerLen];
		System.arraycopy(result, headerLen, body, 0, body.length);
		return body;
	}

	/**
	 * Writes the MAC in place over the last mac.length bytes of the packed buffer, so the packed
	 * form must reserve that space at its end. With a 100-byte buffer and an 8-byte MAC, bytes 92
	 * to 99 are replaced. A null MAC means failure, and no calculator means success.
	 */
	private <T extends Packet> boolean addMac(
			BaseMacCalculator<T> macCalculator, Packet packet, byte[] packetBuffer) {
		if (macCalculator == null) {
			Log.d(TAG, "-----this transaction has no mac-----");
			return true;
		}
		byte[] mac = ((BaseMacCalculator) macCalculator).calculateMac(packet, packetBuffer);
		if (mac != null) {
			System.arraycopy(mac, 0, packetBuffer, packetBuffer.length
					- mac.length, mac.length);
			return true;
		} else {
			return false;
		}
	}

	private <T extends Packet> boolean checkMac(
			BaseMacCalculator<T> macCalculator, Packet responsePacket,
			byte[] responseBuffer) {
		return (macCalculator == null) ? true : ((BaseMacCalculator) macCalculator).checkMac(responsePacket,
				responseBuffer);
	}

	private synchronized void notifyState(int state) {
		if (onStateChange != null) {
			onStateChange.onCommunicationStateChange(state);
		}
	}

	/**
	 * STATE_READY follows the result only when a result listener is set.
	 */
	private synchronized void notifyResult(int resultCode, String resultDesc) {

		if (onTransferResult != null) {
			onTransferResult.onTransferFinish(resultCode, resultDesc);
			notifyState(STATE_READY);
		}

	}
	
	/**
	 * Runnable with a volatile abort flag that abort() sets from another thread and run() checks
	 * between steps.
	 */
	abstract class TransferProcess implements Runnable{
		private volatile boolean abort;

		public boolean isAbort() {
			return abort;
}

		public void setAbort(boolean abort) {
			this.abort = abort;
		}
		
	}


	/**
	 * Synchronises access to the current connection between the transfer thread and abort(); abort
	 * clears it, so a second abort does nothing.
	 */
	class ConnectionAbortHandler {
		private Connection connection;

		public synchronized void abort() {
			if (connection != null) {
				connection.abort();
				connection = null;
			}
		}

		public synchronized void setConnection(Connection connection) {
			this.connection = connection;
		}

		public synchronized void reset() {
			setConnection(null);
		}
	}

	public interface OnTransferStateChangeListener {
		public void onCommunicationStateChange(int state);
	}

	public interface OnReadyListener {
		public void onReady();

		public void onTimeout();
	}

	public interface OnTransferResultListener {
		public void onTransferFinish(int resultCode, String resultDesc);
	}

}
