/*
 * Wraps a card reader SDK object into one singleton that connects the reader over audio or
 * Bluetooth, loads keys, encrypts PINs, computes MACs and runs card reads for magnetic, contact IC
 * and contactless cards. Connecting stores the device info that later calls read: getDeviceInfo
 * and the PIN-pad choice in every card path depend on it. The key, AID, public-key, MAC and
 * PIN-encryption calls block the caller on a latch until the SDK callback arrives and then return
 * a shared field. Card reads are callback chains: readCard waits for a card, branches by card type
 * into proMagCard, proIcCard or proRfCard, and reports through the stored listener.
 * emvSecondIssuance finishes an IC trade with the issuer reply through that same listener, so it
 * belongs after a readCard that reached an online request.
 */
package com.landicorp.android.mpos.newReader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landicorp.android.mpos.reader.util.MposLibUtils;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.CardHolderValidationStep;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.android.m35class.BERTLV;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

/**
 * MPos刷卡器(连接\复位)
 */
public class LandiReader {
	// 实例化本对象
	private static LandiReader mBasicSimpleReader = null;
	// 底层二次封装的對象
	private BasicReader basicReader = null;
	// SDK版本号
	private static final String sdkVersion = "V2.0.1_20160328";
	// 根密钥索引
	private static final byte LOAD_KEY_INDEX = 0x00;

	/**
	 * Set by both connect methods and used by ReceiveBroadCast to report a disconnect; it stays
	 * null until one of them has been called.
	 */
	private PublicInterface.ConnectDeviceListener connectDeviceListener = null;
	// 获取设备信息
	private MPosDeviceInfo glbDevInfo = null;

	/**
	 * Result slot shared by loadKey, clearAids and clearPuks: each clears it, starts its request,
	 * and reads it after its latch opens, so these calls are meant to run one at a time.
	 */
	private boolean flag = false;
	/**
	 * Written by the encryptPin callback before the latch is released, and read by encClearPin
	 * after it; null means the device reported an error.
	 */
	private String pinBlockString = null;
	/**
	 * Holds the result of calMac in the same way: the MAC bytes on success, null on error.
	 */
	private byte[] macOut;
	/**
	 * Listener of the current readCard; every step of proMagCard, proIcCard and proRfCard and the
	 * later emvSecondIssuance report to it, so a new readCard replaces it for any trade still
	 * running.
	 */
	private PublicInterface.ReadCardListener readCardDelegate = null;
	/**
	 * Kept apart from readCardDelegate so a getCardNo call does not replace the listener of a card
	 * trade.
	 */
	private PublicInterface.ReadCardListener readPanDelegate = null;

	/**
	 * Registered once, by the constructor, for the action string used there; every broadcast it
	 * receives is reported as a disconnect, whatever its extras.
	 */
	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("deviceDisconnect", "设备断开了连接xxx");
			// Goes to the listener of the most recent connect call, so a connect must have run
			// before the first such broadcast arrives.
			connectDeviceListener.deviceDisconnect();
		}
	}


	/**
	 * 初始化底层读卡器并注册断开连接广播
	 * @param
	 */
	private LandiReader(Context context) {
		// The reader is initialised before the disconnect receiver is registered. Registration
		// uses the application context of the first successful getInstance call only.
		basicReader = BasicReader.getInstance();
		basicReader.init(context);
		// 对象
		ReceiveBroadCast receiver = new ReceiveBroadCast();
		// 注册广播接收者
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter(
				"com.landicorp.bleBroadcast"));
	}



	/**
	 * 获取单例
	 * 
	 * @param
	 * @return
	 */
	public synchronized static LandiReader getInstance(Context context) {
		// 当对象不空时,返回本对象
		if (null != mBasicSimpleReader) {
			// Once built, the instance is reused and the context passed to later calls is ignored.
			return mBasicSimpleReader;
		}
		// 当本对象为空时,实例化本对象
		try {
			// Building the instance initialises the SDK reader and registers the disconnect
			// receiver, so both happen only on the first successful call.
			mBasicSimpleReader = new LandiReader(context);
		} catch (Exception e) {
			Log.e("LandiReader", "LandiReader init failed", e);
			// On failure the field stays null, so the caller gets null and the next call tries
			// again.
			mBasicSimpleReader = null;
		}
		// Synchronized, so two threads calling at once cannot each build an instance and register
		// a second receiver.
		return mBasicSimpleReader;
	}

	/**
	 * 获取lib版本
	 * 
	 * @return
	 */
	public String getLibVersion() {
		// The two version strings are joined with no separator between them.
		return new StringBuilder().append(sdkVersion)
				.append(BasicReader.getLibVersion()).toString();
	}

	/**
	 * 搜索可用的设备（蓝牙、音频）
	 * 
	 * @param timeOut
	 * @param deviceSearchListener
	 */
	public void startSearchDev(int timeOut,
			final CommunicationManagerBase.DeviceSearchListener deviceSearchListener) {
		// Same call as searchBluetoothDev except that the first boolean flag is true here.
		basicReader.startSearchDev(deviceSearchListener, true, true, timeOut);
	}

	/**
	 * 只搜索蓝牙设备
	 * 
	 * @param timeOut
	 * @param deviceSearchListener
	 */
	public void searchBluetoothDev(int timeOut,
			final CommunicationManagerBase.DeviceSearchListener deviceSearchListener) {
		// Differs from startSearchDev only in passing false for the first flag.
		basicReader.startSearchDev(deviceSearchListener, false, true, timeOut);
	}

	/**
	 * 停止搜索设备
	 */
	public void stopSearchDev() {
		basicReader.stopSearchDev();
	}

	/**
	 * 查询主动连接状态
	 * 
	 * @return
	 */
	public boolean isConnect() {
		return basicReader.isConnected();
	}

	/**
	 * 连接音频
	 * 
	 * @param listener
	 */
	public void connectDeviceWithAudio(
			final PublicInterface.ConnectDeviceListener listener) {
		// Kept for the disconnect receiver as well as for this connect's own callbacks.
		connectDeviceListener = listener;
		DeviceInfo devInfo = new DeviceInfo();
		// Only the channel is set; the audio path needs no identifier, unlike the Bluetooth one.
		devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
		// Connecting takes two steps: open the channel, then fetch device info with
		// LOAD_KEY_INDEX; success is reported only once the info has arrived and been stored.
		basicReader
				.openDevice(
						devInfo,
						new BasicReaderListeners.OpenDeviceListener() {
							@Override
							public void openSucc() {
								// 获取设备信息
								basicReader
										.getDeviceInfo(
												new BasicReaderListeners.GetDeviceInfoListener() {
													@Override
													public void onError(
															int errCode,
															String errDesc) {
														// The error and success results of the info request
														// are posted to the main looper, so listener UI code
														// runs on the main thread.
														new Handler(Looper.getMainLooper()).post(new Runnable() {
															@Override
															public void run() {
																listener.connectFailed(null);
															}
															});
													}

													@Override
													public void onGetDeviceInfoSucc(
															MPosDeviceInfo deviceInfo) {
														// Stored before success is posted, so getDeviceInfo
														// and the PIN-pad checks in the card paths can read
														// it once connectSuccess fires.
														glbDevInfo = deviceInfo;

														new Handler(
																Looper.getMainLooper())
																.post(new Runnable() {
																	@Override
																	public void run() {
																		listener.connectSuccess();
																	}
																});
													}
												},
												LOAD_KEY_INDEX);
							}

							@Override
							public void openFail() {
								// Unlike the info callbacks, this one is not posted to the main
								// looper; it runs on whatever thread the SDK uses for the
								// callback.
								listener.connectFailed(null);
							}
						});
	}

	/**
	 * 连接蓝牙
	 * 
	 * @param deviceMAC
	 *            蓝牙MAC地址
	 * @param listener
	 */
	public void connectDeviceWithBluetooth(String deviceMAC,
			final PublicInterface.ConnectDeviceListener listener) {
		// Same sequence as the audio connect; the differences are the MAC identifier and the
		// explicit duplex mode on openDevice.
		connectDeviceListener = listener;
		DeviceInfo devInfo = new DeviceInfo();
		devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		// The MAC string is passed through as given; it is not checked here.
		devInfo.setIdentifier(deviceMAC);
		// On success the device info is fetched and stored in glbDevInfo before connectSuccess is
		// posted to the main thread.
		basicReader
				.openDevice(
						CommunicationManagerBase.CommunicationMode.MODE_DUPLEX,
						devInfo,
						new BasicReaderListeners.OpenDeviceListener() {

							@Override
							public void openSucc() {
								// 获取设备信息
								basicReader
										.getDeviceInfo(
												new BasicReaderListeners.GetDeviceInfoListener() {
													@Override
													public void onError(
															int errCode,
															String errDesc) {
														new Handler(
																Looper.getMainLooper())
																.post(new Runnable() {
																	@Override
																	public void run() {
																		listener.connectFailed(null);
																	}
																});
													}

													@Override
													public void onGetDeviceInfoSucc(
															MPosDeviceInfo deviceInfo) {
														glbDevInfo = deviceInfo;
														new Handler(
																Looper.getMainLooper())
																.post(new Runnable() {
																	@Override
																	public void run() {
																		listener.connectSuccess();
																	}
																});
													}
												},
												LOAD_KEY_INDEX);
							}

							@Override
							public void openFail() {
								// Called directly on the SDK callback thread, like the audio
								// version.
								listener.connectFailed(null);
							}
						});
	}


	/**
	 * 获取设备信息
	 * @return
	 */
	public MposDeviceInfo getDeviceInfo() {
		// Copies fields from the info stored by the last successful connect into the public model;
		// before any connect glbDevInfo is null and this method throws.
		MposDeviceInfo devInfo = new MposDeviceInfo();
		devInfo = new MposDeviceInfo();
		devInfo.setCSN(glbDevInfo.clientSN);// 客户序列号
		devInfo.setLandiSn(glbDevInfo.deviceSN);// 设备序列号
		// The battery text must be a plain integer string, or parseInt throws
		// NumberFormatException.
		devInfo.setBatteryPercent(Integer.parseInt(glbDevInfo.electPercent));// 电池电量百分比
		devInfo.setBootVer(glbDevInfo.bootSoftVer);// Boot版本
		devInfo.setCtrlVer(glbDevInfo.ctrlSoftVer);// Ctrl版本
		devInfo.setUserVer(glbDevInfo.userSoftVer);// User版本
		devInfo.setBtMac(glbDevInfo.macAddress);// MAC地址
		devInfo.setDevTyoe(glbDevInfo.productModel);// 机器型号
		return devInfo;
	}

	/**
	 * 加载密钥
	 * @param type
	 * @param key
	 * @param kcv
	 */
	public boolean loadKey(PublicInterface.KeyType type, byte[] key, byte[] kcv) {

		// Cleared first so that any path that never reaches a success callback returns false.
		flag = false;

		// 检查密钥长度合法性
		if (key.length != 8 && key.length != 16 && key.length != 24) {
			// Only 8, 16 or 24 byte keys are accepted; any other length returns false without
			// reaching the device.
			return false;
		}

		// 检查密钥校验值合法性
		if (kcv.length < 4) {
			// The check value needs at least four bytes; only the first four are copied.
			return false;
		}

		byte[] data;
		// Builds the payload as key bytes followed by four check-value bytes, with an 8-byte key
		// widened to 16 first: 8 bytes gives 8+8+4=20, 16 bytes gives 16+4=20, 24 bytes gives
		// 24+4=28.
		if (key.length == 8) {
			data = new byte[16 + 4];
		} else {
			data = new byte[key.length + 4];
		}

		// 密钥值
		System.arraycopy(key, 0, data, 0, key.length);
		// For an 8-byte key, bytes 8 to 15 are filled from the fixed hex constant and the check
		// value moves to offset 16.
		if (key.length == 8) {
			System.arraycopy(
					StringUtil.hexStringToBytes("0000000000000000"), 0, data, 8,
					8);
			// 密钥校验值
			System.arraycopy(kcv, 0, data, key.length + 8, 4);
		} else {
			// 密钥校验值
			System.arraycopy(kcv, 0, data, key.length, 4);
		}

		// The same payload goes to the PIN, MAC and track key loads with key ID 0 and master key
		// index 0; the master key path uses data directly with LOAD_KEY_INDEX.
		LoadKeyParameter loadKey = new LoadKeyParameter();
		loadKey.setKey(data);
		loadKey.setKeyID((byte) 0x00);
		loadKey.setMasterKeyIndex((byte) 0x00);

		// One count is enough, because each branch below releases it exactly once, through either
		// its success or its error callback.
		final CountDownLatch startSignal = new CountDownLatch(1);

		// 加载PIN密钥
		if (type == PublicInterface.KeyType.PIN_KEY) {
			basicReader.loadPinKey(loadKey,
					new BasicReaderListeners.LoadPinKeyListener() {

						@Override
						public void onError(int errCode, String errDesc) {
							startSignal.countDown();
						}

						@Override
						public void onLoadPinKeySucc() {
							flag = true;
							startSignal.countDown();
						}
					});
		}
		// 加载MAC密钥
		else if (type == PublicInterface.KeyType.MAC_KEY) {
			basicReader.loadMacKey(loadKey,
					new BasicReaderListeners.LoadMacKeyListener() {

						@Override
						public void onError(int errCode, String errDesc) {
							startSignal.countDown();
						}

						@Override
						public void onLoadMacKeySucc() {
							flag = true;
							startSignal.countDown();
						}
					});
		}
		// 加载TDK密钥
		else if (type == PublicInterface.KeyType.TDK_KEY) {
			basicReader.loadTrackKey(loadKey,
					new BasicReaderListeners.LoadTrackKeyListener() {

						@Override
						public void onError(int errCode, String errDesc) {
							startSignal.countDown();
						}

						@Override
						public void onLoadTrackKeySucc() {
							flag = true;
							startSignal.countDown();
						}
					});
		}
		// 加载根密钥
		else if (type == PublicInterface.KeyType.MASTER_KEY) {
			// Master key load: the root key index goes as a separate argument instead of inside a
			// LoadKeyParameter.
			basicReader.loadMasterKey(LOAD_KEY_INDEX, data,
					new BasicReaderListeners.LoadMasterKeyListener() {
						@Override
						public void onError(int errCode, String errDesc) {
							startSignal.countDown();
						}

						@Override
						public void onLoadMasterKeySucc() {
							flag = true;
							startSignal.countDown();
						}
					});
		} else {
			// A type that matches no branch releases the latch at once, so the method returns
			// false without calling the device.
			startSignal.countDown();
		}

		try {
			// Blocks the calling thread until a callback counts down; if the thread is
			// interrupted, the trace is printed and the current flag, possibly still false, is
			// returned.
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// True only if the matching success callback ran before the latch opened.
		return flag;
	}

	/**
	 * 清除EMV AID 配置
	 */
	public boolean clearAids() {

		// Same blocking pattern as loadKey: clear the flag, send the request, wait, and return
		// whether the success callback set it.
		flag = false;
		final CountDownLatch startSignal = new CountDownLatch(1);
		// Any error callback only opens the latch, leaving the result false.
		basicReader.clearAids(new BasicReaderListeners.ClearAidsListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				startSignal.countDown();
			}

			@Override
			public void onClearAidsSucc() {
				flag = true;
				startSignal.countDown();
			}
		});

		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 清除PUK
	 */
	public boolean clearPuks() {
		flag = false;
		final CountDownLatch startSignal = new CountDownLatch(1);
		// Public keys are cleared at LOAD_KEY_INDEX, the index shared by every key operation in
		// this class.
		basicReader.clearPubKey(LOAD_KEY_INDEX,
				new BasicReaderListeners.ClearPubKeysListener() {

					@Override
					public void onError(int errCode, String errDesc) {
						startSignal.countDown();
					}

					@Override
					public void onClearPubKeysSucc() {
						flag = true;
						startSignal.countDown();
					}
				});

		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * 计算MAC
	 * @param macSourceData
	 * @return
	 */
	public byte[] calMac(byte[] macSourceData) {

		// The MAC is computed with the key at LOAD_KEY_INDEX, the slot loadKey fills with MAC_KEY.
		MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
		macParameter.setMacKeyIndex(LOAD_KEY_INDEX);
		macParameter.setMacDataIn(macSourceData);

		final CountDownLatch startSignal = new CountDownLatch(1);

		// Blocks like loadKey; the callback writes macOut before opening the latch, so the read
		// after await sees this call's result.
		basicReader.calculateMac(macParameter,
				new BasicReaderListeners.CalcMacListener() {

					@Override
					public void onError(int errCode, String errDesc) {
						// Cleared on error so the caller cannot get the MAC from an earlier call.
						macOut = null;
						startSignal.countDown();
					}

					@Override
					public void onCalcMacSucc(byte[] mac) {
						macOut = mac;
						startSignal.countDown();

					}
				});
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Null when the device reported an error; on interruption it is whatever the field held at
		// that moment.
		return macOut;

	}

	/**
	 * 明文PIN加密
	 * @param clearPin 密码的ASCII码字符串
	 * @param cardNo 卡号（PAN）
	 * @return
	 */
	public String encClearPin(String clearPin, String cardNo) {

		// The clear PIN and card number are passed through unchanged; the PIN block is made with
		// the key at LOAD_KEY_INDEX.
		EncryptPinData encryptPinData = new EncryptPinData();
		encryptPinData.setPinKeyIndex(LOAD_KEY_INDEX);
		encryptPinData.setPinData(clearPin);
		encryptPinData.setCardNO(cardNo);

		final CountDownLatch startSignal = new CountDownLatch(1);

		basicReader.encryptPin(encryptPinData,
				new BasicReaderListeners.EncryptPinDataListener() {

					@Override
					public void onError(int errCode, String errDesc) {
						pinBlockString = null;
						startSignal.countDown();
					}

					@Override
					public void onEncryptPinSucc(String pinblock) {
						pinBlockString = pinblock;
						startSignal.countDown();
					}
				});
		try {
			startSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The PIN block string from the device, or null after an error callback.
		return pinBlockString;
	}

	/**
	 * 读卡（刷卡）
	 * @param amount 付款金额
	 * @param overtime 操作超时时间
	 * @param lightString 具体参考底层库接口文档（BasicReader.waitingCard()）
	 * @param needEncTrack 是否需要加密磁道
	 * @param needPin 是否需要密码键盘输入密码
	 * @param readCardListener
	 */
	public void readCard(long amount, int overtime, String lightString,
			final boolean needEncTrack, final boolean needPin,
			final PublicInterface.ReadCardListener readCardListener) {

		// The amount is zero-padded to twelve digits, e.g. 1234 becomes "000000001234"; a negative
		// amount would give a minus sign inside the field.
		final String transAmout = String.format("%012d", amount);
		final int timeOut = overtime;
		// 获取委托
		readCardDelegate = readCardListener;
		// 校验卡、字符串描述、超时时间、回调函数监听
		basicReader
				.waitingCard(
						BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD,
						transAmout, lightString, timeOut,
						new BasicReaderListeners.WaitingCardListener() {

							@Override
							public void onError(int errCode, String errDesc) {
								// Error codes are routed by value: 0x8E11 and 0x8E12 both go to
								// cancelReadCard, 0x8E10 to operaTimeOut, and any other code to
								// failReadCard.
								if (errCode == 0x8E11) {
									readCardDelegate.cancelReadCard();
								} else if (errCode == 0x8E12) {
									readCardDelegate.cancelReadCard();
								} else if (errCode == 0x8E10) {
									readCardDelegate.operaTimeOut();
								} else {
									readCardDelegate.failReadCard();
								}
							}

							@Override
							public void onWaitingCardSucc(
									BasicReaderListeners.CardType cardType) {
								// The detected card type picks the follow-up flow; each flow gets
								// the raw amount and formats it again itself.
								if (cardType == BasicReaderListeners.CardType.MAGNETIC_CARD) {
									proMagCard(amount, needEncTrack, needPin,
											timeOut);
								} else if (cardType == BasicReaderListeners.CardType.IC_CARD) {
									proIcCard(amount, needEncTrack, needPin,
											timeOut);
								} else if (cardType == BasicReaderListeners.CardType.RF_CARD) {
									proRfCard(amount, needEncTrack, needPin,
											timeOut);
								} else {
									// Any card type other than the three handled ones is reported
									// as a read failure.
									readCardDelegate.failReadCard();
								}
							}

							// Progress messages are compared in full with fixed prompt texts; any
							// other text, including a partial match, is ignored.
							@Override
							public void onProgressMsg(String msg) {
								// 磁条卡
								if (msg.equalsIgnoreCase("请刷卡或插入IC卡")) {
									readCardDelegate.notifyReadCard();
								}
								// IC卡
								else if (msg.equalsIgnoreCase("请插入IC卡")) {
									readCardDelegate.insertICcard();
								}
								// 重刷
								else if (msg.equalsIgnoreCase("请重刷")) {
									readCardDelegate.reswipeCard();
								}
								// 电量低
								else if (msg.equalsIgnoreCase("请刷卡或插入IC卡,设备电量低,请及时充电!")) {
									readCardDelegate
											.notifyReadCardAndLowPower();
								}
							}
						});
	}

	/**
	 * 密码键盘输入密码
	 * @param amount
	 * @param overtime
	 * @param PAN
	 * @param inputPinListener
	 */
	public void inputPin(long amount, int overtime, String PAN,
			final PublicInterface.ReadCardListener inputPinListener) {
		final int timeOut = overtime;

		// Builds the PIN request from the amount as packed digits, e.g. "000000001234" becomes the
		// six bytes 00 00 00 00 12 34, with the timeout cast to a byte, so 200 wraps to -56.
		MPosInputPinDataIn inputPinParameter = MposLibUtils
				.createMPosInputPinDataIn((byte) 0x01, (byte) 0x00,
						(byte) timeOut, StringUtil.hexStringToBytes(String
								.format("%012d", amount)), PAN);

		basicReader.inputPin(inputPinParameter,
				new BasicReaderListeners.InputPinListener() {

					@Override
					public void onError(int errCode, String errDesc) {
						// Same routing of codes as readCard, except that cancellation goes to
						// cancelInputPin and other errors to failReadPin.
						if (errCode == 0x8E10) {
							inputPinListener.operaTimeOut();
						} else if (errCode == 0x8E11) {
							inputPinListener.cancelInputPin();
						} else if (errCode == 0x8E12) {
							inputPinListener.cancelInputPin();
						} else {
							inputPinListener.failReadPin();
						}
					}

					@Override
					public void onInputPinSucc(byte[] pinblock) {

						// The card info passed on holds only the PIN block; no account or track
						// data is set here.
						MposCardInfo mposCardInfo = new MposCardInfo();

						mposCardInfo.setEncrypPin(pinblock); // 密码加密的数据
						inputPinListener.readCardSuccess(mposCardInfo);

					}
				});
	}

	// 处理磁条卡
	private void proMagCard(final long transAmout,
			final boolean needEncTrack, final boolean needPin,
			final int timeOut) {

		// The plain PAN is read first, and every later step in this flow needs it for the card
		// info and the PIN request.
		PANParameter panParameter = new PANParameter();
		basicReader.getPANPlain(panParameter,
				new BasicReaderListeners.GetPANListener() {

					@Override
					public void onError(int errCode, String errDesc) {
						readCardDelegate.failReadCard();
					}

					@Override
					public void onGetPANSucc(final String PAN) {
						// needEncTrack picks the cipher-track request, which also returns the
						// expiry date, or the plain-track request, whose expiry is taken from
						// track 2.
						if (needEncTrack) {
							MPosTrackParameter trackParameter = new MPosTrackParameter();
							trackParameter.setTrackKeyIndex(LOAD_KEY_INDEX);// TDK密钥索引
							basicReader
									.getTrackDataCipher(
											trackParameter,
											new BasicReaderListeners.GetTrackDataCipherListener() {

												@Override
												public void onError(
														int errCode,
														String errDesc) {
													readCardDelegate
															.failReadCard();
												}

												@Override
												public void onGetTrackDataCipherSucc(
														String track1,
														String track2,
														String track3,
														String cardExpireData) {

													final MposCardInfo mposCardInfo = new MposCardInfo();
													mposCardInfo.setAccount(PAN); // 账号
													mposCardInfo
															.setTrack1Data(track1);
													mposCardInfo
															.setTrack2Data(track2);
													mposCardInfo
															.setTrack3Data(track3);
													mposCardInfo
															.setCardExpDate(cardExpireData);
													mposCardInfo
															.setCardType(BasicReaderListeners.CardType.MAGNETIC_CARD);

													// The built-in PIN pad is used only when PIN is
													// needed and the product model starts with "M3",
													// ignoring case; the model must be at least two
													// characters long or substring throws.
													if (needPin
															&& glbDevInfo.productModel
																	.substring(
																			0,
																			2)
																	.equalsIgnoreCase(
																			"M3")) {
														readCardDelegate
																.notifyInputPin();
														// The PIN request carries the same amount packing
														// and byte timeout as the public inputPin, with the
														// PAN read above.
														MPosInputPinDataIn inputPinParameter = MposLibUtils
																.createMPosInputPinDataIn(
																		(byte) 0x01,
																		(byte) 0x00,
																		(byte) timeOut,
																		StringUtil
																				.hexStringToBytes(String
																						.format("%012d",
																								transAmout)),
																		PAN);
														basicReader
																.inputPin(
																		inputPinParameter,
																		new BasicReaderListeners.InputPinListener() {
																			@Override
																			public void onError(
																					int errCode,
																					String errDesc) {
																				// Code 0x8E03 still reports success, with the card
																				// info but no PIN block; the remaining codes are
																				// routed as in inputPin.
																				if (errCode == 0x8E03) {
																					readCardDelegate
																							.readCardSuccess(mposCardInfo);
																				} else if (errCode == 0x8E10) {
																					readCardDelegate
																							.operaTimeOut();
																				} else if (errCode == 0x8E11) {
																					readCardDelegate
																							.cancelInputPin();
																				} else if (errCode == 0x8E12) {
																					readCardDelegate
																							.cancelInputPin();
																				} else {
																					readCardDelegate
																							.failReadPin();
																				}

																			}

																			@Override
																			public void onInputPinSucc(
																					byte[] pinblock) {

																				mposCardInfo
																						.setEncrypPin(pinblock); // 密码加密的数据
																				readCardDelegate
																						.readCardSuccess(mposCardInfo);
																			}
																		});
													}
													// 没有密码键盘
													else {
														// Without the built-in PIN pad the card info is
														// reported at once, with no PIN.
														readCardDelegate
																.readCardSuccess(mposCardInfo);
													}

												}
											});
						}
						// 不加密仅获取明文,走流程
						else {

							// The track parameter is sent with no key index set, since plain data
							// is requested here.
							MPosTrackParameter trackParameter = new MPosTrackParameter();
							basicReader
									.getTrackDataPlain(
											trackParameter,
											new BasicReaderListeners.GetTrackDataPlainListener() {

												@Override
												public void onError(
														int errCode,
														String errDesc) {
													readCardDelegate
															.failReadCard();
												}

												@Override
												public void onGetTrackDataPlainSucc(
														String track1,
														String track2,
														String track3) {
													final MposCardInfo mposCardInfo = new MposCardInfo();
													mposCardInfo.setAccount(PAN); // 账号
													mposCardInfo
															.setTrack1Data(track1);
													mposCardInfo
															.setTrack2Data(track2);
													mposCardInfo
															.setTrack3Data(track3);
													mposCardInfo
															.setCardType(BasicReaderListeners.CardType.MAGNETIC_CARD);

													// 二磁道分隔符后4位为有效期
													for (int idx = 0; idx < track2
															.length(); idx++) {
														// The expiry date is the four characters after the
														// first 'D', 'd' or '=' in track 2, e.g.
														// "1234=2512101" gives "2512"; with no separator the
														// date is left unset, and fewer than four characters
														// after it would throw.
														if (track2.charAt(idx) == 'D'
																|| track2
																		.charAt(idx) == 'd'
																|| track2
																		.charAt(idx) == '=') {
															mposCardInfo
																	.setCardExpDate(track2
																			.substring(
																					idx + 1,
																					idx + 1
																							+ 4));
															break;
														}
													}

													// 使用内置密码键盘处理
													if (needPin
															&& glbDevInfo.productModel
																	.substring(
																			0,
																			2)
																	.equalsIgnoreCase(
																			"M3")) {
														// Same PIN handling as the cipher-track branch; a
														// 0x8E03 error again reports the card without a PIN
														// block.
														readCardDelegate
																.notifyInputPin();
														MPosInputPinDataIn inputPinParameter = MposLibUtils
																.createMPosInputPinDataIn(
																		(byte) 0x01,
																		(byte) 0x00,
																		(byte) timeOut,
																		StringUtil
																				.hexStringToBytes(String
																						.format("%012d",
																								transAmout)),
																		PAN);
														basicReader
																.inputPin(
																		inputPinParameter,
																		new BasicReaderListeners.InputPinListener() {
																			@Override
																			public void onError(
																					int errCode,
																					String errDesc) {
																				if (errCode == 0x8E03) {
																					readCardDelegate
																							.readCardSuccess(mposCardInfo);
																				} else if (errCode == 0x8E10) {
																					readCardDelegate
																							.operaTimeOut();
																				} else if (errCode == 0x8E11) {
																					readCardDelegate
																							.cancelInputPin();
																				} else if (errCode == 0x8E12) {
																					readCardDelegate
																							.cancelInputPin();
																				} else {
																					readCardDelegate
																							.failReadPin();
																				}

																			}

																			@Override
																			public void onInputPinSucc(
																					byte[] pinblock) {
																				mposCardInfo
																						.setEncrypPin(pinblock); // 密码加密的数据
																				readCardDelegate
																						.readCardSuccess(mposCardInfo);
																			}
																		});
													}
													// 没有密码键盘
													else {
														readCardDelegate
																.readCardSuccess(mposCardInfo);
													}
												}
											});
						}
					}

				});
	}

	// 处理接触式IC卡
	@SuppressLint("SimpleDateFormat")
	private void proIcCard(final long transAmout,
			final boolean needEncTrack, final boolean needPin,
			final int timeOut) {
		// EMV交易处理
		MPosEMVStartParameter startEMVParameter = new MPosEMVStartParameter();
		// Only the authorised amount varies; the other amount is fixed at twelve zeros and the
		// trade type at 0x00.
		startEMVParameter.setAuthorizedAmount(String
				.format("%012d", transAmout));
		startEMVParameter.setOtherAmount("000000000000");
		startEMVParameter.setTransactionType((byte) 0x00);
		startEMVParameter.setForceOnline(true);
		// From a 14-character yyyyMMddHHmmss stamp, characters 2 to 7 give the two-digit year,
		// month and day, and characters 8 to 13 give hour, minute and second.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String now = df.format(new Date());
		startEMVParameter.setDate(now.substring(2, 8).toString());
		startEMVParameter.setTime(now.substring(8, 14)
				.toString());

		// The contact IC flow is a chain: start the trade, run EMV processing, continue with
		// holder verification marked complete, and build card info only if the device asks to go
		// online.
		basicReader.startEMVTrade(startEMVParameter,
				new BasicReaderListeners.StartEmvTradeListener() {
					@Override
					public void onError(int errCode, String errDesc) {
						readCardDelegate.failReadCard();
					}

					@Override
					public void onStartEmvTradeSucc(
							MPosSelectApplicationResult result) {
						// Readers whose model does not start with "M3" get the PIN requested from
						// the caller here, using the PAN from application selection, and the EMV
						// steps carry on without waiting for it.
						if (needPin && !glbDevInfo.productModel.substring(0, 2)
								.equalsIgnoreCase("M3")) {
							MposCardInfo requestPinInfo = new MposCardInfo();
							requestPinInfo.setAccount(result.getPan());
							readCardDelegate.requestInputPin(requestPinInfo);
						}

						// No parameter is passed to EMV processing; the PAN, track 2, sequence
						// number and expiry used later come from its result.
						basicReader.EMVProcess(
								null,
								new BasicReaderListeners.EMVProcessListener() {
									@Override
									public void onError(int errCode,
											String errDesc) {
										readCardDelegate.failReadCard();
									}

									@Override
									public void onEMVProcessSucc(
											final MPosEMVProcessResult emvProcessResult) {
										// EMV交易预处理
										MPosCardHolderValidResult cardHolderRlt = new MPosCardHolderValidResult(); // 持卡人验证结果
										// Holder verification is sent as already complete, so this
										// flow skips any PIN step inside the EMV kernel.
										cardHolderRlt
												.setStep(CardHolderValidationStep.COMPLETE);
										basicReader
												.EMVContinueTrade(
														cardHolderRlt,
														new BasicReaderListeners.EMVContinueTradeListener() {
															@Override
															public void onError(
																	int errCode,
																	String errDesc) {
																readCardDelegate
																		.failReadCard();
															}

															@Override
															public void onEMVContinueTradeSucc(
																	MPosEMVContinueTradeResult result) {
																// Only an online request yields card data, with the
																// returned DOL as the tag 55 data; any other option
																// is reported as failReadCard.
																if (result
																		.getOption() == MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) {

																	// 封装交易数据
																	final MposCardInfo mposCardInfo = new MposCardInfo();
																	mposCardInfo
																			.setAccount(emvProcessResult
																					.getPan());
																	mposCardInfo
																			.setTrack2Data(emvProcessResult
																					.getTrack2());
																	mposCardInfo
																			.setIcCardSeqNumber(emvProcessResult
																					.getPanSerial());
																	mposCardInfo
																			.setIcTag55Data(result
																					.getDol());
																	mposCardInfo
																			.setCardType(BasicReaderListeners.CardType.IC_CARD);
																	mposCardInfo
																			.setCardExpDate(emvProcessResult
																					.getExpireData());

																	// M3 readers take the PIN on the built-in pad only
																	// after the device has asked to go online, with the
																	// PAN from the EMV process result.
																	if (needPin
																			&& glbDevInfo.productModel
																					.substring(
																							0,
																							2)
																					.equalsIgnoreCase(
																							"M3")) {
																		readCardDelegate
																				.notifyInputPin();
																		MPosInputPinDataIn inputPinParameter = MposLibUtils
																				.createMPosInputPinDataIn(
																						(byte) 0x01,
																						(byte) 0x00,
																						(byte) timeOut,
																						StringUtil
																								.hexStringToBytes(String
																										.format("%012d",
																												transAmout)),
																						emvProcessResult
																								.getPan());
																		basicReader
																				.inputPin(
																						inputPinParameter,
																						new BasicReaderListeners.InputPinListener() {
																							@Override
																							public void onError(
																									int errCode,
																									String errDesc) {
																								// As in the magnetic flow, 0x8E03 reports the card
																								// info without a PIN block.
																								if (errCode == 0x8E03) {
																									readCardDelegate
																											.readCardSuccess(mposCardInfo);
																								} else if (errCode == 0x8E10) {
																									readCardDelegate
																											.operaTimeOut();
																								} else if (errCode == 0x8E11) {
																									readCardDelegate
																											.cancelInputPin();
																								} else if (errCode == 0x8E12) {
																									readCardDelegate
																											.cancelInputPin();
																								} else {
																									readCardDelegate
																											.failReadPin();
																								}

																							}

																							@Override
																							public void onInputPinSucc(
																									byte[] pinblock) {
																								mposCardInfo
																										.setEncrypPin(pinblock); // 密码加密的数据
																								readCardDelegate
																										.readCardSuccess(mposCardInfo);
																							}
																						});
																	}
																	// 没有内置密码键盘
																	else {
																		readCardDelegate
																				.readCardSuccess(mposCardInfo);
																	}
																}
																// 交易失败
																else {
																	// Any option other than an online request ends here,
																	// with no card info.
																	readCardDelegate
																			.failReadCard();
																}
															}
														});
									}
								});
					}
				});
	}

	// 处理非接IC卡
	@SuppressLint("SimpleDateFormat")
	private void proRfCard(final long transAmout,
			final boolean needEncTrack, final boolean needPin,
			final int timeOut) {
		// 交易处理
		MPosQPBOCStartTradeParameter qpbocTradeData = new MPosQPBOCStartTradeParameter();
		// The contactless trade takes the same amount padding and date and time split as the IC
		// flow, with trade type 0x00 and online flag 1.
		qpbocTradeData.setTradeAmount(String.format("%012d", transAmout));
		qpbocTradeData.setOtherAmount("000000000000");
		qpbocTradeData.setTradeType((byte) 0x00);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String now = df.format(new Date());
		qpbocTradeData.setDate(now.substring(2, 8).toString());
		qpbocTradeData.setTime(now.substring(8, 14)
				.toString());
		// Unlike the contact flow, one qPBOC call returns everything needed, so no further EMV
		// steps run before the card info is built.
		qpbocTradeData.setOnlineFlag((byte) 1);
		// 具体可以参考底层库接口文档

		basicReader.qpbocStartTrade(
				qpbocTradeData,
				new BasicReaderListeners.QpbocStartListener() {
					@Override
					public void onError(int errCode, String errDesc) {
						readCardDelegate.failReadCard();
					}

					@Override
					public void onQpbocStartSucc(
							BasicReaderListeners.QpbocStartTrade result,
							String onlineDol, String pan, String track2,
							String panSer, String expData) {
						// 封装交易数据
						final MposCardInfo mposCardInfo = new MposCardInfo();
						mposCardInfo.setAccount(pan);
						mposCardInfo.setTrack2Data(track2);
						mposCardInfo.setIcCardSeqNumber(panSer);
						// The online data comes back as a hex string and is turned into bytes for
						// tag 55, whereas the IC flow stores the DOL returned by the device.
						mposCardInfo.setIcTag55Data(StringUtil
								.hexStringToBytes(onlineDol));
						mposCardInfo
								.setCardType(BasicReaderListeners.CardType.RF_CARD);
						mposCardInfo.setCardExpDate(expData);

						// Only M3 models take the PIN on the built-in pad here; for other models
						// no PIN request is made to the caller in this flow, unlike the contact IC
						// flow.
						if (needPin
								&& glbDevInfo.productModel.substring(0, 2)
										.equalsIgnoreCase("M3")) {
							readCardDelegate.notifyInputPin();
							MPosInputPinDataIn inputPinParameter = MposLibUtils
									.createMPosInputPinDataIn(
											(byte) 0x01,
											(byte) 0x00,
											(byte) timeOut,
											StringUtil.hexStringToBytes(String
													.format("%012d", transAmout)),
											pan);
							basicReader
									.inputPin(
											inputPinParameter,
											new BasicReaderListeners.InputPinListener() {
												@Override
												public void onError(
														int errCode,
														String errDesc) {
													// 0x8E03 reports the card without a PIN block;
													// 0x8E10, 0x8E11, 0x8E12 and other codes are routed
													// as in the other flows.
													if (errCode == 0x8E03) {
														readCardDelegate
																.readCardSuccess(mposCardInfo);
													} else if (errCode == 0x8E10) {
														readCardDelegate
																.operaTimeOut();
													} else if (errCode == 0x8E11) {
														readCardDelegate
																.cancelInputPin();
													} else if (errCode == 0x8E12) {
														readCardDelegate
																.cancelInputPin();
													} else {
														readCardDelegate
																.failReadPin();
													}

												}

												@Override
												public void onInputPinSucc(
														byte[] pinblock) {
													mposCardInfo
															.setEncrypPin(pinblock); // 密码加密的数据
													readCardDelegate
															.readCardSuccess(mposCardInfo);
												}
											});
						}
						// 无内置键盘
						else {
							readCardDelegate.readCardSuccess(mposCardInfo);
						}
					}
				});
	}

	/**
	 * 获取卡号
	 * @param overtime 超时时间
	 * @param lightString 显示内容
	 * @param readPanListener
	 */
	public void getCardNo(final int overtime, String lightString,
			final PublicInterface.ReadCardListener readPanListener) {
		final int timeOut = overtime;
		// 获取委托
		readPanDelegate = readPanListener;
		// The wait uses a zero amount, and the card is taken only as far as its PAN; no trade is
		// started.
		basicReader.waitingCard(
				BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD,
				"000000000000", lightString, timeOut,
				new BasicReaderListeners.WaitingCardListener() {

					@Override
					public void onError(int errCode, String errDesc) {
						if (errCode == 0x8E11) {
							readPanDelegate.cancelReadCard();
						} else if (errCode == 0x8E12) {
							readPanDelegate.cancelReadCard();
						} else if (errCode == 0x8E10) {
							readPanDelegate.operaTimeOut();
						} else {
							readPanDelegate.failReadCard();
						}
					}

					@Override
					public void onWaitingCardSucc(
							BasicReaderListeners.CardType cardType) {

						// The card type is not checked; the plain PAN is read the same way for
						// magnetic, contact and contactless cards.
						PANParameter panParameter = new PANParameter();
						basicReader.getPANPlain(panParameter,
								new BasicReaderListeners.GetPANListener() {

									@Override
									public void onError(int errCode,
											String errDesc) {
										readPanDelegate.failReadCard();
									}

									@Override
									public void onGetPANSucc(String PAN) {

										MposCardInfo readCardNo = new MposCardInfo();
										readCardNo.setAccount(PAN);

										readPanDelegate
												.readCardSuccess(readCardNo);
									}
								});
					}

					// Progress texts map to the same listener calls as in readCard, but go to
					// readPanDelegate.
					@Override
					public void onProgressMsg(String msg) {
						// 磁条卡
						if (msg.equalsIgnoreCase("请刷卡或插入IC卡")) {
							readPanDelegate.notifyReadCard();
						}
						// IC卡
						else if (msg.equalsIgnoreCase("请插入IC卡")) {
							readPanDelegate.insertICcard();
						}
						// 重刷
						else if (msg.equalsIgnoreCase("请重刷")) {
							readPanDelegate.reswipeCard();
						}
						// 电量低
						else if (msg
								.equalsIgnoreCase("请刷卡或插入IC卡,设备电量低,请及时充电!")) {
							readPanDelegate.notifyReadCardAndLowPower();
						}
					}
				});
	}

	/**
	 * EMV 二次发卡调用入口
	 *
	 * @param responseCode    Tag8A授权响应码（2位）
	 * @param icOnlineData	    IC卡联机返回数据
	 */
	public void emvSecondIssuance(String responseCode, String icOnlineData) {
		MPosPBOCOnlineData MPOSOnlineData = new MPosPBOCOnlineData();
		// Only a response code of exactly two characters goes on to the device; anything else,
		// including null, is reported as failure with null card info.
		if (responseCode != null && 2 == responseCode.length()) {
			// The response code is sent as the bytes of its characters, not parsed as hex.
			MPOSOnlineData.setAuthorizationRespCode(responseCode.getBytes());

			byte[] icData = StringUtil.hexStringToBytes(icOnlineData);
			// The issuer data must be a hex string; it is parsed into TLV objects keyed by tag
			// text.
			Hashtable<String, BERTLV> tlvs = TlvUtils.parseTLV(icData);
			BERTLV t;

			// Tags 91, 71 and 72 are copied, if present, into issuer authentication, script 71 and
			// script 72; other tags are not sent on.
			t = tlvs.get("91");
			if (t != null) {
				byte[] issuerAuth = t.getValueBytes();
				MPOSOnlineData.setIssuerAuthentication(issuerAuth);
			}

			t = tlvs.get("71");
			if (t != null) {
				MPOSOnlineData.setScript71(t.getValueBytes());
			}

			t = tlvs.get("72");
			if (t != null) {
				MPOSOnlineData.setScript72(t.getValueBytes());
			}

			// Completion reports through readCardDelegate, so it relies on the listener of the
			// readCard that started this IC trade.
			basicReader.EMVComplete(MPOSOnlineData,
					new BasicReaderListeners.EMVCompleteListener() {
						@Override
						public void onError(int errCode, String errDesc) {
							// On error the failure carries no card info, and the EMV session is
							// then stopped with its result ignored.
							readCardDelegate.emvSecondIssuanceFail(null);
							basicReader
									.EMVStop(new BasicReaderListeners.EMVStopListener() {
										@Override
										public void onError(int errCode,
												String errDesc) {

										}

										@Override
										public void onEMVStopSucc() {

										}

									});
						}

						@Override
						public void onEMVCompleteSucc(
								MPosEMVCompleteResult result) {
							MposCardInfo mposCardInfo = new MposCardInfo();
							mposCardInfo.setIcTag55Data(result.getResponDOL());
							// Only an approve result is a success; any other result is reported as
							// failure, but still with the device's response DOL as tag 55 data.
							if (result.getAc() == MPosEMVCompleteResult.AC.AC_APPROVE) {
								readCardDelegate
										.emvSecondIssuanceSuccess(mposCardInfo);
							} else {
								readCardDelegate
										.emvSecondIssuanceFail(mposCardInfo);
							}
							// 二次校验交易结束调用
							basicReader
									.EMVStop(new BasicReaderListeners.EMVStopListener() {
										@Override
										public void onError(int errCode,
												String errDesc) {

										}

										@Override
										public void onEMVStopSucc() {

										}

									});

						}
					});
		} else {
			// The device is not contacted and no EMV stop is sent when the response code is
			// rejected.
			readCardDelegate.emvSecondIssuanceFail(null);
		}

	}

	/**
	 * 取消读卡（刷卡）操作
	 */
	public void cancelTrade() {
		// The request goes out without waiting for its result; success and error are both ignored.
		basicReader.cancelTrade(new BasicReaderListeners.CancelTradeListener() {
			@Override
			public void onError(int errCode, String errDesc) {
			}

			@Override
			public void onCancelTradeSucc() {

			}
		});
	}

	/**
	 * 关闭通道
	 */
	public void closeDevice() {
		// The close is not awaited and no result is reported to the caller; isConnect can be used
		// to check the state afterwards.
		basicReader.closeDevice(new BasicReaderListeners.CloseDeviceListener(){
			@Override
			public void closeSucc() {

			}
		});
	}


}
