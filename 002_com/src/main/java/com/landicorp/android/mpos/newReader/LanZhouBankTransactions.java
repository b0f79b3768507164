/*
 * Drives a Bluetooth card reader for a payment terminal: connecting, signing in, downloading
 * master, work and IC-card keys and AID parameters, balance inquiry, purchase, purchase void and
 * reversal. Each operation checks the connection, reads user data (trace number, terminal number,
 * stored reversal record) and then the device datetime, builds a request map, and passes it to the
 * caller's onSuccess together with a ServiceCallback. The caller sends the map to the host and
 * returns the reply through sendServiceData, where the method validates it and continues. Card
 * flows read the card and PIN through LandiReader, compute a MAC through BasicReader, and verify
 * the MAC of the reply. State lives in the fields userData, results and terminalTransDatetime and
 * in the static lists, so a query must precede its matching download, and only one operation
 * should run at a time.
 */
package com.landicorp.android.mpos.newReader;

import android.content.Context;
import android.util.Log;

import com.landicorp.android.mpos.lanzhoubankinterface.ChargeBackCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.ConnectCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.ConsumeCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.ConsumeCancleCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.DownAIDCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.DownkeyInfoCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.LoginCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.MainAccountBalanceCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.QueryICAIDInfoCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.QueryICKkeyInfoCallBack;
import com.landicorp.android.mpos.lanzhoubankinterface.ServiceCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.UpdateMainKeyCallback;
import com.landicorp.android.mpos.lanzhoubankinterface.UpdateWorkKeyCallback;
import com.landicorp.android.mpos.reader.util.AidManager;
import com.landicorp.android.mpos.reader.util.MacStringManager;
import com.landicorp.android.mpos.reader.util.PukKeyMananger;
import com.landicorp.android.mpos.reader.util.StringToMap;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.android.m35class.BERTLV;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Singleton wrapper around the two reader objects. Every public operation is asynchronous: it
 * returns before its listener chain finishes, and outcomes arrive only through the callback passed
 * in.
 */
public class LanZhouBankTransactions{
	private static final String TAG = "LanZhouBankTransactions";
	/**
	 * The single shared instance, created lazily by getInstance and never reset by this class.
	 */
	private static LanZhouBankTransactions mBasicTransactionReader = null;
	/**
	 * Used for Bluetooth search and connect and for reading cards with PIN entry; all other device
	 * commands go through basicReader.
	 */
	private LandiReader reader = null;
	/**
	 * Issues the device commands: user data, datetime, authentication data, MAC calculation, key
	 * and parameter loading, and reversal storage.
	 */
	private BasicReader basicReader = null;
	/**
	 * Static, so every caller sees the same value. Only Login sets it, when the sign-in reply has
	 * RspCode "00", and only the close-success listener in DisConnectBth clears it.
	 */
	public static boolean glIsSignFlag = false; // 签到状态标志
	/**
	 * Holds the device datetime for flows that use it several callbacks deeper. It is sliced up to
	 * index 14, so it must be at least 14 characters long.
	 */
	private String terminalTransDatetime; // 交易的时间日期
	/**
	 * Map of the running operation. It starts as the outgoing request; card flows then replace it
	 * with the host reply, and chargeBack fills it from the parsed reversal record. Overlapping
	 * operations overwrite each other's map.
	 */
	private HashMap<String, String> results; // 交易临时数据
	/**
	 * Null until queryICAIDInfo first succeeds. After that it holds the parsed AID entries that
	 * downLoadICAID reads with a 1-based index.
	 */
	public static List<String> glAidList; // IC卡的AID 列表
	/**
	 * Null until queryICKeyInfo first succeeds. After that it holds the parsed public-key entries
	 * that downLoadICKey reads with a 1-based index.
	 */
	public static List<String> glPuKeyList; // IC卡的公钥列表
	/**
	 * First 48 characters of the field48 reply in updateWorkKey. Both the PIN-key load and the
	 * track-key load read prefixes of it.
	 */
	private String pinKey; // PIN秘钥
	/**
	 * Characters 48 to 96 of the same field48 reply. Both the MAC-key load and the track-key load
	 * read prefixes of it.
	 */
	private String makKey;// MAC密钥
	/**
	 * The tdk value from the work-key reply. Only its first 40 characters are loaded into the
	 * device.
	 */
	private String tracKey;// 磁道秘钥
	/**
	 * Refreshed from getTaximeterData at the start of every operation. It supplies traceNo and
	 * terminalNo to the requests, and its taximeter bytes are what Login and chargeBack treat as
	 * the stored reversal record.
	 */
	private UserData userData; // 终端流水号、终端号等数据
	// 构造方法，初始化
	private LanZhouBankTransactions(Context context) {
		// Both readers are obtained as singletons, and basicReader is initialised with the
		// context. Any exception here propagates to getInstance, which turns it into a null
		// return.
		reader = LandiReader.getInstance(context);
		basicReader = BasicReader.getInstance();
		basicReader.init(context);
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances. Only the context of the
	 * first successful call is kept, and later contexts are ignored. If construction throws, null
	 * is returned and the instance stays unset, so the next call tries again.
	 */
	public static synchronized LanZhouBankTransactions getInstance(
			Context context) {
		if (mBasicTransactionReader != null) {
			return mBasicTransactionReader;
		}
		try {
			mBasicTransactionReader = new LanZhouBankTransactions(context);
		} catch (Exception mException) {
			mBasicTransactionReader = null;
		}
		return mBasicTransactionReader;
	}

	/*
	 * 搜索并连接蓝牙设备
	 */
	public void ScanAndConnect(int searchTime, final String deviceSn,
	        final ConnectCallback callback) {
		// When already connected, success is reported at once without scanning, so callers may
		// call this method unconditionally. Error codes sent to the callback: 0 when no device
		// matched, 9 when the connect attempt failed, 3 when the device later disconnected.
		if (isConnect()) {
			callback.onConnectSuc();
			return;
		}
		Log.e(TAG, "ScanAndConnect deviceSn>>" + deviceSn);
		// searchTime is passed through unchanged. The listener below connects to a device whose
		// advertised name equals deviceSn.
		reader.searchBluetoothDev(searchTime,
				new CommunicationManagerBase.DeviceSearchListener() {
					// Set on the first name match and read only by discoverComplete, to tell
					// "nothing matched" apart from a connect outcome that is still pending.
					private boolean found = false;

					@Override
					public void discoverOneDevice(DeviceInfo arg0) {
						// Devices with a null or empty name are skipped before the comparison,
						// which keeps equals from being called on null.
						if (arg0.getName() == null
								|| arg0.getName().length() <= 0) {
							return;
						}
						// Case-sensitive exact match. Each discovered device with this name starts
						// its own connect call.
						if (arg0.getName().equals(deviceSn)) {
							found = true;
							// 连接蓝牙设备
							reader.connectDeviceWithBluetooth(arg0.getIdentifier(),
									new PublicInterface.ConnectDeviceListener() {
										@Override
										public void deviceDisconnect() {
											// A disconnect after a successful connection arrives
											// through the same callback, as error 3.
											callback.onError(3, "设备已断开");
										}

										@Override
										public void connectSuccess() {
											Log.d(TAG, "[connectSuccess] 蓝牙连接成功！！！");
											callback.onConnectSuc();
										}

										@Override
										public void connectFailed(
												String errorMesg) {
											// 搜索成功，未连接上
											callback.onError(9, "蓝牙连接失败");
										}
									});
						}
					}

					@Override
					public void discoverComplete() {
						// Reports an error only when no device matched. When one matched, the
						// outcome comes from the connect listener instead.
						if (!found)
							callback.onError(0, "未匹配到设备");
					}
				});
	}

	public void DisConnectBth(final ConnectCallback callback) {
		// Only a close-success listener is supplied, so the sign-in flag and onDisConnectSuc
		// change only when the device confirms the close.
		basicReader.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
			@Override
			public void closeSucc() {
				glIsSignFlag = false;
				callback.onDisConnectSuc();
			}
		});
	}

	/*
	 * 查询蓝牙连接状态
	 */
	public boolean isConnect() {
		// Asks basicReader for its live connection state; nothing is cached here.
		return basicReader.isConnected();
	}

	/*
	 * 查询签到状态
	 */
	public boolean isSignIn(){
		// Reports the static flag set by Login. It does not query the device or the host.
		return glIsSignFlag;
	}
	
	/****
	 * 签到
	 */

	public void Login(final LoginCallback callback) {
		// Sign-in. The chain is: user data, then datetime, then a request map handed to the
		// caller, then a check of the reply's RspCode. Without a connection the callback gets
		// error 3 at once and no device call is made.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		// User data is read first so the datetime listener can use traceNo, terminalNo and the
		// reversal bytes. The trailing 30 is passed through unchanged, as in every call of this
		// method below.
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
					@Override
					public void onError(int ErrCode, String errCode) {
						// Device errors are forwarded with 0 as the first argument, the same as
						// every other error path in this class.
						callback.onError(0, ErrCode, errCode);
					}

					@Override
					public void onGetTaximeterDataSucc(UserData UserData) {
						// Stored in the field so nested callbacks, and later operations, use the
						// same trace and terminal numbers.
						userData = UserData;
						basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() {
							@Override
							public void onError(int Errcode, String ErrInfo) {
								callback.onError(0, Errcode, ErrInfo);
							}

							@Override
							public void onGetDateTimeSucc(String Datetime) {
								// 获取设备日期，放入签到所需报文
								results = new HashMap<String, String>();
								
								// chargebackinfo is "01" when the reader holds non-empty reversal
								// bytes and "00" when they are null or empty. chargeBack reads the
								// same bytes when it resends a reversal.
								if(userData.getTaximeterData()==null||userData.getTaximeterData().length==0){
									//无冲正
									results.put("chargebackinfo", "00");
								}else{
									//有冲正
									results.put("chargebackinfo", "01");
								}
								// The trace number goes into both ReqSn and field11; every request
								// in this class does the same.
								results.put("ReqSn", userData.traceNo);
								results.put("TerNo", userData.terminalNo);
								Log.d(TAG,"TerNO is >>"+userData.terminalNo);
								results.put("field11", userData.traceNo);
								// Datetime slicing, e.g. "12345678901234" gives ReqDt "12345678"
								// and ReqTm "901234", and characters 2 to 8 give the field60 tail
								// "345678". A shorter string throws
								// StringIndexOutOfBoundsException.
								results.put("ReqDt", Datetime.substring(0, 8));
								results.put("ReqTm",
										Datetime.substring(8, 14));
								// field60 is a 5-character code, then a fixed padded block, then
								// datetime characters 2 to 8. Each operation uses its own code
								// with the same middle block, and chargeBack reads the first 5
								// characters to choose its reversal code.
								results.put(
										"field60",
										"89900"
												+ "                 127.0.0.0      "
												+ Datetime.substring(2, 8));
								results.put("field70", "001");
								
								// The hand-off used throughout: the caller receives the request
								// map plus a ServiceCallback, must exchange the map with the host,
								// and must call sendServiceData with the reply. The process
								// argument is ignored everywhere in this class.
								callback.onSuccess(new ServiceCallback() {
									@Override
									public void sendServiceData(
											HashMap<String, String> serviceData,
											int process) {
										// RspCode must be exactly the two characters "00". A null,
										// wrong-length or other code gives error 3 and leaves the
										// sign-in flag unchanged.
										if ((serviceData.get("RspCode") == null)
												|| (serviceData.get("RspCode")
														.length() != 2)
												|| !(serviceData.get("RspCode")
														.equals("00"))) {
											callback.onError(0,
													3, "返回RspCode错！");
											return;
										}
										// The flag is set before onSuccess, so isSignIn already
										// returns true inside the caller's handler. The result map
										// is empty.
										glIsSignFlag = true;
										HashMap<String, String> result = new HashMap<String, String>();
										callback.onSuccess(result);
									}
								}, results);
							}
						});
					}
				}, 30);
	}

	/****** 主密钥下载 ***** */
	public void updateMainKey(final UpdateMainKeyCallback callback) {
		// Master-key download in two host rounds. First a mutual authentication exchange
		// (TRADETYPE 0013); then, only after the terminal accepts the host's data, a key request
		// (TRADETYPE 0007) whose field48 is written with updateMasterKey. Without a connection the
		// callback gets error 3 at once.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
					@Override
					public void onError(int ErrCode, String errCode) {
						callback.onError(0, ErrCode, errCode);
					}

					@Override
					public void onGetTaximeterDataSucc(UserData UserData) {
						userData = UserData;
						basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() {
							@Override
							public void onError(int Errcode, String ErrInfo) {
								callback.onError(0, Errcode, ErrInfo);
							}

							@Override
							public void onGetDateTimeSucc(String Datetime) {
								// Kept in the field because the first request's ReqDt, ReqTm and
								// field60 are built two callbacks later.
								terminalTransDatetime = Datetime;
								// The terminal returns its authentication data as a TLV byte
								// string, which is parsed into tags below.
								basicReader
										.acquireTerminalAuthenticationData(new BasicReaderListeners.AcquireTerminalAuthenDataListener() {
											@Override
											public void onError(int Errcode,
													String ErrInfo) {
												callback.onError(0, Errcode,
														ErrInfo);
											}

											@Override
											public void onAcquireTerminalAuthenDataSucc(
													byte[] TerminalData) {
												// Null or empty data stops the flow with error 3
												// before any parsing.
												if ((TerminalData == null)
														|| (TerminalData.length == 0)) {
													callback.onError(
															0,
															3, "终端未返回认证数据");
													return;
												}
												HashMap<String, String> result = new HashMap<String, String>();
												// 认证随机数RN1
												Hashtable<String, BERTLV> tlvHashTable = TlvUtils
														.parseTLV(TerminalData);
												// Three tags are looked up by uppercase name: DF25
												// (RN1), DF26 (encrypted RN1) and DF27 (RN2). Each
												// needs a non-empty value, otherwise the flow stops
												// with error 3.
												BERTLV tlvRN1 = tlvHashTable
														.get("DF25"
																.toUpperCase());
												if ((tlvRN1.getValueBytes() == null)
														|| (tlvRN1.getLength() == 0)) {
													callback.onError(
															0,
															3, "终端未返回认证随机数");
													return;
												}
												// Each value is stored as hex under its own key, and
												// all three are joined again in field61.
												result.put(
														"RN1",
														StringUtil
																.bytesToHexString(
																		tlvRN1.getValueBytes(),
																		tlvRN1.getLength()));
												// 将认证加密数据放入报文
												BERTLV tlvEnRN1 = tlvHashTable
														.get("DF26"
																.toUpperCase());
												if ((tlvEnRN1.getValueBytes() == null)
														|| (tlvEnRN1
																.getLength() == 0)) {
													callback.onError(
															0,
															3, "终端未返回认证加密数据");
													return;
												}
												result.put(
														"RN1ENCRYPT",
														StringUtil
																.bytesToHexString(
																		tlvEnRN1.getValueBytes(),
																		tlvEnRN1.getLength()));
												// 获取RN2
												BERTLV tlvRN2 = tlvHashTable
														.get("DF27"
																.toUpperCase());
												if ((tlvRN2.getValueBytes() == null)
														|| (tlvRN2.getLength() == 0)) {
													callback.onError(
															0,
															3, "终端未返回RN2");
													return;
												}
												result.put(
														"RN2",
														StringUtil
																.bytesToHexString(
																		tlvRN2.getValueBytes(),
																		tlvRN2.getLength()));
												// 后台报文
												result.put(
														"TRADETYPE",
														"0013");
												// The first request repeats the trace number, date
												// and time fields built in Login, but uses field60
												// code 89904.
												result.put("ReqSn", userData.traceNo);
												result.put(
														"ReqDt",
														terminalTransDatetime
																.substring(0, 8));
												result.put(
														"ReqTm",
														terminalTransDatetime
																.substring(8, 14));
												result.put("TerNo", userData.terminalNo);
												result.put("field11", userData.traceNo);
												result.put(
														"field60",
														"89904"
																+ "                 127.0.0.0      "
																+ terminalTransDatetime
																		.substring(
																				2,
																				8));
												// field61 is RN1 hex, then encrypted RN1 hex, then
												// RN2 hex, all uppercased. E.g. three values whose
												// hex strings are 16 characters each give a
												// 48-character field61.
												result.put(
														"field61",
														StringUtil
																.bytesToHexString(
																		tlvRN1.getValueBytes(),
																		tlvRN1.getLength())
																.toUpperCase()
																+ StringUtil
																		.bytesToHexString(
																				tlvEnRN1.getValueBytes(),
																				tlvEnRN1.getLength())
																		.toUpperCase()
																+ StringUtil
																		.bytesToHexString(
																				tlvRN2.getValueBytes(),
																				tlvRN2.getLength())
																		.toUpperCase());
												// First host round. The reply must carry the host's
												// RN2 material in field61.
												callback.onSuccess(new ServiceCallback() {
													@Override
													public void sendServiceData(
															HashMap<String, String> serviceData,
															int process) {
														// field61 must be exactly 32 characters; any other
														// length, or null, gives error 3. Characters 0 to 16
														// are taken as RN2 and 16 to 32 as encrypted RN2.
														if ((serviceData.get("field61") == null)
																|| (serviceData
																		.get("field61")
																		.length() != 32)) {
															callback.onError(
																	0,
																	3, "返回随机数错！");
															return;
														}
														// 前台返回RN2和加密RN2
														String rn2 = serviceData
																.get("field61")
																.substring(0, 16);
														String enRn2 = serviceData
																.get("field61")
																.substring(16, 32);
														// 将RN2和加密RN2以TLV格式发给终端校验
														List<BERTLV> list = new ArrayList<BERTLV>();
														// The TLV values are the ASCII bytes of the
														// 16-character substrings (getBytes), not
														// hex-decoded, so each value holds 16 bytes. DF27 is
														// the same tag the terminal used for RN2, and DF28
														// carries the encrypted form.
														BERTLV tlvRn2 = new BERTLV(
																"DF27", rn2.getBytes());
														list.add(tlvRn2);
														BERTLV tlvEnRn2 = new BERTLV(
																"DF28", enRn2.getBytes());
														list.add(tlvEnRn2);

														// 让pos进行校验真伪
														basicReader
																.dispatchServerAuthenticationData(
																		TlvUtils.makeTlvHex(list),
																		new BasicReaderListeners.DispatchServerAuthenDataListener() {
																			@Override
																			public void onError(
																					int Errcode,
																					String ErrInfo) {
																				callback.onError(
																						0,
																						Errcode,
																						ErrInfo);
																			}

																			@Override
																			public void onDispatchServerAuthenDataSucc() {
																				// Runs only after the terminal accepts the host's
																				// authentication data. User data is read again so
																				// the key request carries the current trace number
																				// instead of the one used for authentication.
																				basicReader
																						.getTaximeterData(
																								new BasicReaderListeners.GetTaximeterDataListener() {
																									@Override
																									public void onError(
																											int ErrCode,
																											String errCode) {
																										callback.onError(
																												0,
																												ErrCode,
																												errCode);
																									}

																									@Override
																									public void onGetTaximeterDataSucc(
																											UserData UserData) {
																										// Overwrites the shared userData, which the 0007
																										// request below reads.
																										userData = UserData;
																										basicReader
																												.getDateTime(new BasicReaderListeners.GetDateTimeListener() {
																													@Override
																													public void onError(
																															int Errcode,
																															String ErrInfo) {
																														callback.onError(
																																0,
																																Errcode,
																																ErrInfo);
																													}

																													@Override
																													public void onGetDateTimeSucc(
																															String Datetime) {
																														// A new map, separate from the first request's map,
																														// for the key request with field60 code 89903.
																														HashMap<String, String> result = new HashMap<String, String>();
																														result.put(
																																"TRADETYPE",
																																"0007");
																														result.put(
																																"ReqSn",
																																userData.traceNo);
																														result.put(
																																"ReqDt",
																																Datetime.substring(
																																		0,
																																		8));
																														result.put(
																																"ReqTm",
																																Datetime.substring(
																																		8,
																																		14));
																														result.put(
																																"TerNo",
																																userData.terminalNo);
																														result.put(
																																"field11",
																																userData.traceNo);

																														result.put(
																																"field60",
																																"89903"
																																		+ "                 127.0.0.0      "
																																		+ Datetime
																																				.substring(
																																						2,
																																						8));
																														// Second host round; its reply must carry the key
																														// data in field48.
																														callback.onSuccess(new ServiceCallback() {
																															@Override
																															public void sendServiceData(
																																	HashMap<String, String> serviceData,
																																	int process) {
																																// field48 is checked before RspCode, so a reply
																																// missing both reports the key-data error.
																																if ((serviceData
																																		.get("field48") == null)
																																		|| (serviceData
																																				.get("field48")
																																				.length() == 0)) {
																																	callback.onError(
																																			0,
																																			3,
																																			"返回主密钥数据错！");
																																	return;
																																}

																																if ((serviceData
																																		.get("RspCode") == null)
																																		|| (serviceData
																																				.get("RspCode")
																																				.length() != 2)
																																		|| !(serviceData
																																				.get("RspCode")
																																				.equals("00"))) {
																																	callback.onError(
																																			0,
																																			3,
																																			"返回RspCode错！");
																																	return;
																																}
																																// 获取主密钥
																																String masterKeyAndCheckValue = serviceData
																																		.get("field48");
																																// The key bytes are the field48 string encoded with
																																// the platform default charset, not hex-decoded as
																																// in the AID and public-key downloads. The array
																																// allocated on this line is replaced on the next.
																																byte[] masterKeyData = new byte[masterKeyAndCheckValue
																																		.getBytes().length];
																																masterKeyData = masterKeyAndCheckValue
																																		.getBytes();
																																// Success is reported only after the device confirms
																																// the write, with an empty result map.
																																basicReader
																																		.updateMasterKey(
																																				masterKeyData,
																																				new BasicReaderListeners.UpdateMasterKeyListener() {
																																					@Override
																																					public void onError(
																																							int Errcode,
																																							String ErrInfo) {
																																						callback.onError(
																																								0,
																																								Errcode,
																																								ErrInfo);
																																					}

																																					@Override
																																					public void onUpdateMasterKeySucc() {
																																						callback.onSuccess(new HashMap<String, String>());
																																					}
																																				});

																															}
																														},
																																result);
																													}
																												});
																									}
																								},
																										30);
																			}
																		});
													}
												}, result);
											}
										});
							}
						});
					}
				}, 30);
	}

	/*****
	 * 公钥查询，解析出的公钥列表存在成员变量glPuKeyList里面
	 */

	public void queryICKeyInfo(final QueryICKkeyInfoCallBack callback) {
		// Public-key list query. Unlike Login, the request carries a MAC made with key index 0
		// before it is handed to the caller. The parsed list is stored in glPuKeyList, which
		// downLoadICKey requires.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
					@Override
					public void onError(int ErrCode, String errCode) {
						callback.onError(0, ErrCode, errCode);
					}

					@Override
					public void onGetTaximeterDataSucc(UserData UserData) {
						userData = UserData;
						basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() {
							@Override
							public void onError(int Errcode, String ErrInfo) {
								callback.onError(0, Errcode, ErrInfo);
							}

							@Override
							public void onGetDateTimeSucc(String Datetime) {
								// The field map is replaced. field48 "100", field70 "340" and the
								// field122 string are sent as they stand.
								results = new HashMap<String, String>();
								results.put("ReqSn", userData.traceNo);
								results.put("ReqDt", Datetime.substring(0, 8));
								results.put("ReqTm",
										Datetime.substring(8, 14));
								results.put("TerNo", userData.terminalNo);
								results.put("field11", userData.traceNo);
								results.put("field48", "100");
								results.put(
										"field60",
										"89971"
												+ "                 127.0.0.0      "
												+ Datetime.substring(2, 8));
								results.put("field70",
										"340");
								results.put("field122", "000006000300000000000010100000");
								// MacStringManager turns the map into a string; that string's
								// bytes are the MAC input, computed with key index 0.
								MacStringManager macString = new MacStringManager();
								macString.setMacStrig(results);
								MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
								macParameter.setMacKeyIndex((byte) 0);
								macParameter.setMacDataIn(macString
										.getMacStrig().getBytes());
								basicReader
										.calculateMac(
												macParameter,
												new BasicReaderListeners.CalcMacListener() {
													@Override
													public void onError(
															int Errcode,
															String ErrInfo) {
														callback.onError(
																0, Errcode,
																ErrInfo);
													}

													@Override
													public void onCalcMacSucc(
															byte[] encrypedMacDatas) {
														// field128 is set to the first 8 characters of the
														// MAC's hex string, left in the case
														// bytesToHexString returns, unlike the uppercased
														// MAC of the card flows. It is added after the MAC
														// string was built, so it is not part of that input.
														results.put(
																"field128",
																StringUtil
																	.bytesToHexString(
																		encrypedMacDatas,
																		encrypedMacDatas.length)
																	.substring(0,
																		8));
														// The request is handed to the caller only after the
														// MAC succeeds. A MAC error is forwarded with the
														// device's code.
														callback
																.onSuccess(new ServiceCallback() {
																	@Override
																	public void sendServiceData(
																			HashMap<String, String> serviceData,
																			int process) {
																		// field48 must be non-empty before RspCode is
																		// checked, so an empty list reports the list error
																		// even when RspCode is "00".
																		if ((serviceData
																				.get("field48") == null)
																				|| (serviceData
																						.get("field48")
																						.length() == 0)) {
																			callback.onError(
																					0,
																					3,
																					"返回公钥列表错！");
																			return;
																		}
																		if ((serviceData
																				.get("RspCode") == null)
																				|| (serviceData
																						.get("RspCode")
																						.length() != 2)
																		|| !(serviceData
																				.get("RspCode")
																				.equals("00"))) {
																			callback.onError(
																					0,
																					3,
																					"返回RspCode错！");
																			return;
																		}
																		Log.d(TAG,
																				"[公钥查询返回]Field48>>"
																						+ serviceData
																								.get("field48"));
																		// field48 is split into a count and entry data. E.g.
																		// "2ABCD" gives count 2 and data "ABCD". The count
																		// is one character, so it reads 0 to 9; a non-digit
																		// throws NumberFormatException.
																		String PukeyInfo = serviceData
																				.get("field48")
																				.substring(1);
																		int totalPukeyInfo = Integer
																				.parseInt(serviceData
																						.get("field48")
																						.substring(
																								0,
																								1));
																		// The list is replaced as a whole, so indexes passed
																		// to downLoadICKey always refer to the latest query.
																		// NeedDownCount is the size of the parsed list, not
																		// the declared count.
																		glPuKeyList = new ArrayList<String>();
																		PukKeyMananger pukKeyMananger = new PukKeyMananger();
																		glPuKeyList= pukKeyMananger.parsePukeyListInfo(PukeyInfo,totalPukeyInfo);
																		HashMap<String, String> result = new HashMap<String, String>();
																		result.put(
																		    "NeedDownCount",
																		    String.valueOf(glPuKeyList.size()));
																		callback.onSuccess(result);
																	}
																},
																		results);
													}
												});
							}
						});
					}
				}, 30);
	}

	/*****
	 * 单个公钥下载 参数游标index（从1开始）根据glPuKeyList列表循环下发 要求一个密钥一个密钥的下载
	 */

	public void downLoadICKey(final DownkeyInfoCallBack callback,
	        final int ICKeyIndex) {
		// Downloads one public key per call. Callers step ICKeyIndex from 1 up to the
		// NeedDownCount returned by queryICKeyInfo. A null list, meaning no query has succeeded
		// yet, gives error 3 before any device call.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		if (glPuKeyList == null) {
			callback.onError(0, 3, "请先查询公钥列表");
			return;
		}
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
					@Override
					public void onError(int ErrCode, String errCode) {
						callback.onError(0, ErrCode, errCode);
					}

					@Override
					public void onGetTaximeterDataSucc(
							UserData UserData) {
						userData = UserData;
						basicReader
								.getDateTime(new BasicReaderListeners.GetDateTimeListener() {
									@Override
									public void onError(int Errcode,
											String ErrInfo) {
										callback.onError(0, Errcode, ErrInfo);
									}

									@Override
									public void onGetDateTimeSucc(String Datetime) {
										results = new HashMap<String, String>();
										results.put("ReqSn",
												userData.traceNo);
										results.put("ReqDt",
												Datetime.substring(0, 8));
										results.put("ReqTm",
												Datetime.substring(8, 14));
										results.put("TerNo",
												userData.terminalNo);
										results.put("field11",
												userData.traceNo);
										// The index is 1-based. Index 0 or an index above the list
										// size throws IndexOutOfBoundsException inside the
										// datetime callback, and the caller's callback is never
										// reached.
										results.put("field48", glPuKeyList
												.get(ICKeyIndex - 1));
										results.put(
												"field60",
												"89972"
														+ "                 127.0.0.0      "
														+ Datetime.substring(
																2, 8));
										results.put("field70",
												"350");
										results.put("field122",
												"000006000300000000000010100000");
										MacStringManager macString = new MacStringManager();
										macString.setMacStrig(results);
										MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
										macParameter.setMacKeyIndex((byte) 0);
										macParameter.setMacDataIn(macString
												.getMacStrig().getBytes());
										basicReader
												.calculateMac(
														macParameter,
														new BasicReaderListeners.CalcMacListener() {
															@Override
															public void onError(
																	int Errcode,
																	String ErrInfo) {
																callback.onError(
																		0,
																		Errcode,
																		ErrInfo);
															}

															@Override
															public void onCalcMacSucc(
																	byte[] encrypedMacDatas) 
															{
																// Same MAC handling as queryICKeyInfo: field128
																// holds the first 8 characters of the MAC hex, not
																// uppercased.
																results.put(
																"field128",
																StringUtil
																.bytesToHexString(
																encrypedMacDatas,
																encrypedMacDatas.length)
																.substring(
																0, 8));
																callback.onSuccess(new ServiceCallback() 
																	{
																		@Override
																		public void sendServiceData(
																				HashMap<String, String> serviceData,
																				int process)
																		{
																			// The reply's field48 must be non-empty and RspCode
																			// must be "00" before anything is written to the
																			// device.
																			if (    (serviceData.get("field48") == null)
																				 || (serviceData.get("field48").length() == 0))
																			{
																				callback.onError(0,3,"返回公钥内容错！");
																				return;
																			}
																			if (  (serviceData.get("RspCode") == null)
																				||(serviceData.get("RspCode").length() != 2)
																				|| !(serviceData.get("RspCode")
																						.equals("00")))
																			{
																				callback.onError(0,3,"返回RspCode错！");
																				return;
																			}					
																			// field48 is hex-decoded into bytes before
																			// addPubKey, unlike the master key, which is passed
																			// as string bytes.
																			byte[] pubKey = StringUtil.hexStringToBytes(serviceData.get("field48"));
																			basicReader.addPubKey(pubKey, new BasicReaderListeners.AddPubKeyCipherListener()
																			{
																				@Override
																				public void onError(int Errcode,String ErrInfo)
																				{
																					Log.d(TAG,"[下载公钥参数]添加1条公钥参数失败！");
																					callback.onError(0, Errcode, ErrInfo);
																				}

																				@Override
																				public void onAddPubKeyCipherSucc(byte[] Ciphertext)
																				{
																					Log.d(TAG,"添加1条公钥参数成功！");
																					// Success passes null rather than a map, so the
																					// caller's handler must not dereference the result.
																					callback.onSuccess(null);
																				}																							
																			});
																		}
																	},results);
															}
														});
									}
								});
					}
				}, 30);
	}

	/******
	 ****** IC卡AID参数查询，解析出的AID列表存在成员变量glAidList里面
	 */

	public void queryICAIDInfo(final QueryICAIDInfoCallBack callback) {
		// AID list query. Built like queryICKeyInfo but with field60 code 89974 and field70 "370".
		// The parsed list goes to glAidList for downLoadICAID.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
					@Override
					public void onError(int ErrCode, String errCode) {
						callback.onError(0, ErrCode, errCode);
					}

					@Override
					public void onGetTaximeterDataSucc(UserData UserData) {
						userData = UserData;
						basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() 
						{
							@Override
							public void onError(int Errcode, String ErrInfo) 
							{
								callback.onError(0, Errcode, ErrInfo);
							}

							@Override
							public void onGetDateTimeSucc(String Datetime) 
							{

								// Replaces the shared map. The same timestamp, trace number and
								// field122 pattern as the public-key query is used.
								results = new HashMap<String, String>();
								results.put("ReqSn", userData.traceNo);
								results.put("ReqDt", Datetime.substring(0, 8));
								results.put("ReqTm",
										Datetime.substring(8, 14));
								results.put("TerNo", userData.terminalNo);
								results.put("field11", userData.traceNo);
								results.put("field48", "100");
								results.put(
										"field60",
										"89974"
												+ "                 127.0.0.0      "
												+ Datetime.substring(2, 8));
								results.put("field70", "370");
								results.put("field122", "000006000300000000000010100000");
								MacStringManager macString = new MacStringManager();
								macString.setMacStrig(results);
								MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
								macParameter.setMacKeyIndex((byte) 0);
								macParameter.setMacDataIn(macString
										.getMacStrig().getBytes());
								basicReader
										.calculateMac(
												macParameter,
												new BasicReaderListeners.CalcMacListener() {
													@Override
													public void onError(
															int Errcode,
															String ErrInfo) {
														callback.onError(
																0, Errcode,
																ErrInfo);
													}

													@Override
													public void onCalcMacSucc(
															byte[] encrypedMacDatas) {
														// Here the 8-character MAC prefix is uppercased,
														// unlike the public-key flows.
														results.put(
																"field128",
																StringUtil
																		.bytesToHexString(
																				encrypedMacDatas,
																				encrypedMacDatas.length)
																		.substring(
																				0,
																				8)
																		.toUpperCase());
														callback.onSuccess(new ServiceCallback() {
															@Override
															public void sendServiceData(
																	HashMap<String, String> serviceData,
																	int process) {
																// A missing or empty field48 is rejected first, then
																// a non-"00" RspCode, each with error 3.
																if ((serviceData
																		.get("field48") == null)
																		|| (serviceData
																				.get("field48")
																				.length() == 0)) {
																	callback.onError(
																			0,
																			3,
																			"返回AID列表错！");
																	return;
																}
																if ((serviceData
																		.get("RspCode") == null)
																		|| (serviceData
																				.get("RspCode")
																				.length() != 2)
																|| !(serviceData
																		.get("RspCode")
																		.equals("00"))) {
																	callback.onError(
																			0,
																			3,
																			"返回RspCode错！");
																	return;
																}

																// The same one-character count prefix as the
																// public-key list. E.g. "3..." declares 3 entries,
																// and the rest is passed to AidManager.
																String aidListInfo = 
																		serviceData
																		.get("field48")
																		.substring(1);
																int totalAidList = 
																		Integer.parseInt(serviceData
																		.get("field48")
																		.substring(0,1));
																glAidList = new ArrayList<String>(); 
																AidManager aidManager = new AidManager();
																// 解析得到AID列表
																glAidList = aidManager.parseAidList(aidListInfo,totalAidList);																															
																// NeedDownCount comes from the parsed list's size,
																// which is what callers should use as the upper
																// index for downLoadICAID.
																HashMap<String, String> result = new HashMap<String, String>();
																result.put(
																		"NeedDownCount",
																		String.valueOf(glAidList
																				.size()));
																Log.d(TAG,
																		"[IC卡AID参数查询]results data="
																				+ result.toString());
																callback.onSuccess(result);
															}
														},
																results);
													}
												});
							}
						});
					}
				}, 30);
	}

	/*****
	 * 单个AID下载，参数游标index（从1开始）根据glAidList列表循环下发
	 */

	public void downLoadICAID(final DownAIDCallBack callback,
	        final int ICAIDIndex) {
		// Downloads one AID per call, using a 1-based index into glAidList. Without a prior
		// successful queryICAIDInfo the list is null and the call fails with error 3.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		if (glAidList == null) {
			Log.d(TAG, "glAidList is null");
			callback.onError(0, 3, "请先查询AID列表");
			return;
		}

		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
					@Override
					public void onError(int ErrCode, String errCode) {
						callback.onError(0, ErrCode, errCode);
					}

					@Override
					public void onGetTaximeterDataSucc(UserData UserData) {
						userData = UserData;
						basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() 
						{
							@Override
							public void onError(int Errcode, String ErrInfo) {
								callback.onError(0, Errcode, ErrInfo);
							}

							@Override
							public void onGetDateTimeSucc(String Datetime) {
								results = new HashMap<String, String>();
								results.put("ReqSn", userData.traceNo);
								results.put("ReqDt", Datetime.substring(0, 8));
								results.put("ReqTm",
										Datetime.substring(8, 14));
								results.put("TerNo", userData.terminalNo);
								results.put("field11", userData.traceNo);
								// The list entry for this index is sent as field48. An
								// out-of-range index throws inside the datetime callback.
								results.put("field48", glAidList
										.get(ICAIDIndex - 1));
								results.put(
										"field60",
										"89975"
												+ "                 127.0.0.0      "
												+ Datetime.substring(2, 8));
								results.put("field70",
										"380");
								results.put("field122", "000006000300000000000010100000");
								MacStringManager macString = new MacStringManager();
								macString.setMacStrig(results);
								MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
								macParameter.setMacKeyIndex((byte) 0);
								macParameter.setMacDataIn(macString
										.getMacStrig().getBytes());
								basicReader
										.calculateMac(
												macParameter,
												new BasicReaderListeners.CalcMacListener() {
													@Override
													public void onError(
															int Errcode,
															String ErrInfo) {
														callback.onError(
																0, Errcode,
																ErrInfo);
													}

													@Override
													public void onCalcMacSucc(
															byte[] encrypedMacDatas) {
														// field128 uses the 8-character MAC prefix without
														// uppercasing, as in the public-key download.
														results
																.put("field128",
																		StringUtil
																				.bytesToHexString(
																						encrypedMacDatas,
																						encrypedMacDatas.length)
																				.substring(
																						0,
																						8));
														callback.onSuccess(new ServiceCallback() {
															@Override
															public void sendServiceData(
																	HashMap<String, String> serviceData,
																	int process) {
																// Checked before RspCode, so an empty field48
																// reports the AID-content error.
																if ((serviceData.get("field48") == null) || (serviceData.get("field48").length() == 0)) 
																{
																	Log.d(TAG,"后台返回AID内容错！");
																	callback.onError(0,3,"后台返回AID内容错！");
																	return;
																}

																if ((serviceData
																		.get("RspCode") == null)
																		|| (serviceData
																				.get("RspCode")
																				.length() != 2)
																|| !(serviceData
																		.get("RspCode")
																		.equals("00"))) 
																{
																	callback.onError(0,3,"返回RspCode错！");
																	return;
																}
																// 添加1条AID参数
																byte[] Parameters = StringUtil.hexStringToBytes(serviceData.get("field48"));
																basicReader.AddAid(Parameters,new BasicReaderListeners.AddAidListener() {
																		@Override
																		public void onError(int Errcode,String ErrInfo)
																		{
																			Log.d(TAG,"[下载AID参数]添加1条AID参数失败！");
																			callback.onError(0, Errcode, ErrInfo);
																		}
																		@Override
																		public void onAddAidSucc() 
																		{
																			Log.d(TAG,"[下载AID参数]添加1条AID参数成功！");
																			// Success returns the shared results map, i.e. this
																			// AID's request fields including field128, not the
																			// host reply.
																			callback.onSuccess(results);
																		}
																	});
															}
														},results);
													}
												});
							}
						});
					}
				}, 30);
	}

	/*****
	 ****** 工作秘钥下载
	 */

	public void updateWorkKey(final UpdateWorkKeyCallback callback) {
		// Work-key download. The request is handed off without a MAC, unlike the parameter
		// queries. The reply's field48 is split into PIN and MAC keys, tdk is the track key, and
		// the three are loaded in the order PIN, MAC, track, each only after the previous load
		// succeeds.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener()
		{
					@Override
					public void onError(int ErrCode, String errCode) {
						callback.onError(0, ErrCode, errCode);
					}

					@Override
					public void onGetTaximeterDataSucc(UserData UserData) {
						userData = UserData;
						basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() 
						{
							@Override
							public void onError(int Errcode, String ErrInfo) {
								callback.onError(0, Errcode, ErrInfo);
							}

							@Override
							public void onGetDateTimeSucc(String Datetime) {
								// A local map that shadows the results field, so the field keeps
								// whatever the previous operation left in it.
								HashMap<String, String> results = new HashMap<String, String>();
								results.put("ReqSn", userData.traceNo);
								results.put("ReqDt", Datetime.substring(0, 8));
								results.put("ReqTm",
										Datetime.substring(8, 14));
								results.put("TerNo", userData.terminalNo);
								results.put("field11", userData.traceNo);
								results.put(
										"field60",
										"89902"
												+ "                 127.0.0.0      "
												+ Datetime.substring(2, 8));
								results.put("field70",
										"101");
								results.put("field122", "000005000300000000000013100000");
								callback.onSuccess(new ServiceCallback() {
									@Override
									public void sendServiceData(
											HashMap<String, String> serviceData,
											int process) {
										// field48 must be exactly 96 characters, 48 for each key,
										// and tdk must be non-empty; otherwise error 3 and nothing
										// is loaded.
										if ((serviceData.get("field48") == null)
												|| (serviceData
														.get("field48")
														.length() != 96)) {
											callback.onError(0,
													3, "返回field48工作密钥内容错！");
											return;
										}
										if ((serviceData.get("tdk") == null)
												|| (serviceData.get("tdk")
														.length() == 0)) {
											callback.onError(0,
													3, "返回磁道密钥内容错！");
											return;
										}
										// pin密钥
										pinKey = serviceData.get("field48")
												.substring(0, 48);
										// mac密钥
										makKey = serviceData.get("field48")
												.substring(48, 96);
										// 磁道密钥
										tracKey = serviceData.get("tdk");
										// 依次下载PIN密钥、MAC密钥、磁道密钥
										// 下载PIN密钥
										LoadKeyParameter keyParameter = new LoadKeyParameter();
										// PIN key goes under master-key index 0 and key id 0. Only
										// the first 40 hex characters of the 48-character pinKey
										// are loaded; the last 8 are not sent here.
										keyParameter.setMasterKeyIndex((byte) 0);
										keyParameter.setKeyID((byte) 0);
										keyParameter.setKey(StringUtil
												.hexStringToBytes(pinKey
														.substring(0, 40)));
										basicReader
												.loadPinKey(
														keyParameter,
														new BasicReaderListeners.LoadPinKeyListener() {
															@Override
															public void onError(
																	int Errcode,
																	String Errinfo) {
																Log.d(TAG,
																		"loadPinKey onError!!!");
																callback.onError(
																		0,
																		Errcode,
																		Errinfo);
															}

															@Override
															public void onLoadPinKeySucc() {
																// 下载mac,成功后接着下载磁道密钥
																LoadKeyParameter keyParameter = new LoadKeyParameter();
																// The MAC key uses the same indexes as the PIN key
																// and likewise loads only the first 40 of its 48
																// characters.
																keyParameter
																		.setMasterKeyIndex((byte) 0);
																keyParameter
																		.setKeyID((byte) 0);
																keyParameter
																		.setKey(StringUtil
																				.hexStringToBytes(makKey
																						.substring(
																								0,
																								40)));
																basicReader
																		.loadMacKey(
																				keyParameter,
																				new BasicReaderListeners.LoadMacKeyListener() {
																					@Override
																					public void onError(
																							int Errcode,
																							String Errinfo) {
																						Log.d(TAG,
																								"loadMacKey onError!!!");
																						callback.onError(
																								0,
																								Errcode,
																								Errinfo);
																					}

																					@Override
																					public void onLoadMacKeySucc() {
																						// The track key goes under master-key index 0x07.
																						// Its value is tracKey's first 40 characters, then
																						// pinKey's first 32, then makKey's first 32, i.e.
																						// 104 hex characters. A tdk shorter than 40
																						// characters throws StringIndexOutOfBoundsException.
																						LoadKeyParameter keyParameter = new LoadKeyParameter();
																						keyParameter
																								.setMasterKeyIndex((byte) 0x07);
																						keyParameter
																								.setKeyID((byte) 0);
																						keyParameter
																								.setKey(StringUtil
																										.hexStringToBytes(tracKey
																												.substring(
																														0,
																														40)
																												+ pinKey
																														.substring(
																																0,
																																32)
																												+ makKey
																														.substring(
																																0,
																																32)));
																						basicReader
																								.loadTrackKey(
																										keyParameter,
																										new BasicReaderListeners.LoadTrackKeyListener() {
																											@Override
																											public void onError(
																													int Errcode,
																													String Errinfo) {
																												Log.d(TAG,
																														"loadTrackKey onError!!!");
																												callback.onError(
																														0,
																														Errcode,
																														Errinfo);
																											}

																											@Override
																											public void onLoadTrackKeySucc() {
																												// Empty map; the loaded keys are also kept in the
																												// pinKey, makKey and tracKey fields.
																												HashMap<String, String> rslt = new HashMap<String, String>();
																												callback.onSuccess(rslt);
																											}
																										});

																					}
																				});

															}
														});

									}
								}, results);
							}
						});
					}
				}, 30);
	}

	/*****
	 ****** 主账户余额查询：读卡、计算MAC后上送，再校验后台返回报文的MAC
	 */

	public void MainAccountBalance(final MainAccountBalanceCallback callback) {
		// Balance inquiry. The chain is: user data, datetime, card read with PIN, request fields
		// by card type, MAC, hand-off, then verification of the reply. Reply checks run in order:
		// ReqSn length, field41 length, MAC match, RspCode. No reversal is written in this flow.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
			@Override
			public void onError(int ErrCode, String errCode) {
				callback.onError(0, ErrCode, errCode);
			}

			@Override
			public void onGetTaximeterDataSucc(UserData UserData) {
				userData = UserData;
				basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() {
					@Override
					public void onError(int Errcode, String ErrInfo) {
						Log.e(TAG, "Error getDateTime[" + ErrInfo + "]");
						callback.onError(0, Errcode, ErrInfo);
					}

					@Override
					public void onGetDateTimeSucc(String Datetime) {
						// Kept for readCardSuccess, which builds the timestamp fields after the
						// card is read.
						terminalTransDatetime = Datetime;
						// Amount 0, since no money moves. The remaining arguments are passed
						// through unchanged.
						reader.readCard(0L, 60, "主账户余额查询", true, true,
								new PublicInterface.ReadCardListener() {
									@Override
									public void readCardSuccess(
											final MposCardInfo cardInfo) {
										// A new map per card read. The first three fields repeat
										// the pattern used by every request here.
										results = new HashMap<String, String>();
										results.put("ReqSn", userData.traceNo);
										results.put("ReqDt",
												terminalTransDatetime.substring(
														0, 8));
										results.put("ReqTm",
												terminalTransDatetime.substring(
														8, 14));
										results.put("TerNo", userData.terminalNo);
										results.put("field2",
												cardInfo.getAccount());
										results.put("field11", userData.traceNo);
										// Fields depend on card type. IC cards get entry mode 051
										// and uppercased field55; magnetic cards get 021, no
										// field14 or field23, and an empty field55; RF cards get
										// 071. Any other type gets only the common fields.
										if (cardInfo.getCardType() == BasicReaderListeners.CardType.IC_CARD) {
											results.put("field14",
													cardInfo.getCardExpDate());
											results.put("field22", "051");
											results.put("field23",
													cardInfo.getIcCardSeqNumber());
											results.put("field25", "00");
											results.put("field35",
													cardInfo.getTrack2Data());
											results.put("field55",
													StringUtil
															.bytesToHexString(
																	cardInfo.getIcTag55Data(),
																	cardInfo.getIcTag55Data().length)
															.toUpperCase());
											results.put("field122", "000006000300000000000012100000");
										} else if (cardInfo.getCardType() == BasicReaderListeners.CardType.MAGNETIC_CARD) {// 磁条卡
											results.put("field22", "021");
											// 服务点条件码
											results.put("field25", "00");
											results.put("field35",
													cardInfo.getTrack2Data());
											results.put("field55", "");
											results.put("field122", "000006000300000000000011100000");
										} else if (cardInfo.getCardType() == BasicReaderListeners.CardType.RF_CARD) 
										{
											// 14是有效期，22读卡模式，23卡片序列号，25服务点条件码
											results.put("field14",
													cardInfo.getCardExpDate()); // 有效期
											results.put("field22", "071"); // 非接读卡
											results.put(
													"field23",
													cardInfo.getIcCardSeqNumber()); // 卡片序列号
											results.put("field25", "00");
											// 磁道数据按GBK转码
											try {
												// For RF cards the track-2 data is hex-decoded and
												// read as GBK text. If GBK is unsupported, the
												// exception is printed and field35 stays absent.
												results.put(
														"field35",
														new String(
																StringUtil
																		.hexStringToBytes(cardInfo
																				.getTrack2Data()),
																"GBK"));
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											// RF field55 is hex but not uppercased, unlike the IC
											// branch.
											results.put("field55", StringUtil
													.bytesToHexString(
															cardInfo.getIcTag55Data(),
															cardInfo.getIcTag55Data().length));
											results.put("field122",
													"000006000300000000000012100000");
										}
										//服务点读取能力
										results.put("field26", "12"); 
										//交易货币代码
										results.put("field49", "156");
										//加密后的PIN
										results.put(
												"field52",
												StringUtil
														.bytesToHexString(
																cardInfo.getEncrypPin(),
																cardInfo.getEncrypPin().length));
										//安全信息控制
										results.put("field53",
												"2600000000000000");
										// 60域：交易类型码+IP+日期
										results.put(
												"field60",
												"80000"
														+ "                 127.0.0.0      "
														+ terminalTransDatetime
																.substring(2, 8));
										// 计算MAC
										MacStringManager macString = new MacStringManager();
										// The common fields (26, 49, 52, 53 and field60 with code
										// 80000) are already in the map, so they are part of the
										// MAC input.
										macString.setMacStrig(results);
										MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
										macParameter.setMacKeyIndex((byte) 0);
										// An empty MAC string stops the flow with error 3 before
										// the device is asked for a MAC.
										if ((macString.getMacStrig() == null)
												|| (macString.getMacStrig()
														.length() == 0)) {
											callback.onError(0,
													3, "获取计算MAC数据错");
											return;
										}
										macParameter.setMacDataIn(macString
												.getMacStrig().getBytes());
										basicReader
										.calculateMac(
												macParameter,
												new BasicReaderListeners.CalcMacListener() {
													@Override
													public void onError(
															int Errcode,
															String ErrInfo) {
														callback.onError(
																0, Errcode,
																ErrInfo);
													}
													@Override
													public void onCalcMacSucc(
															byte[] encrypedMacDatas)
													{
														Log.e(TAG,"[余额查询]终端计算MAC>>"+StringUtil.bytesToHexString(
		                                        						encrypedMacDatas,encrypedMacDatas.length));
														if ((encrypedMacDatas == null) || (encrypedMacDatas.length == 0)) 
														{
															callback.onError(0,
																	3, "计算MAC错");
															return;
														}
														
														// The uppercased first 8 characters of the MAC hex
														// become field128 of the request.
														results.put("field128",
																StringUtil
																		.bytesToHexString(
																				encrypedMacDatas,
																				encrypedMacDatas.length)
																		.substring(
																				0,
																				8)
																		.toUpperCase());
														callback.onSuccess(new ServiceCallback() 
														{
															@Override
															public void sendServiceData(
																		HashMap<String, String> returnedData,int process) 
															{
																Log.d(TAG,"余额查询交易APP下发数据>>"+returnedData.toString());
																// The reply's ReqSn must be exactly 6 characters; it
																// is copied into field11.
																if((returnedData.get("ReqSn")==null)||(returnedData.get("ReqSn").length()!=6))
																{
																	Log.e(TAG,"后台返回流水号有误>>"+returnedData.get("ReqSn"));
																	callback.onError(0,3,"后台返回流水号有误");
																	return;
																}
																String traceNo = returnedData.get("ReqSn");
																//将得到的流水号赋值给11域用于mac校验
										                        returnedData.put("field11",traceNo);
										                        
																// field41 must be exactly 8 characters; it is copied
																// into TerNo. Together with field11 this gives the
																// reply the same keys the request MAC string was
																// built from.
																if((returnedData.get("field41")==null)||(returnedData.get("field41").length()!=8))
																{
																	Log.e(TAG,"后台返回终端号有误>>"+returnedData.get("field41"));
																	callback.onError(0,3,"后台返回终端号有误");
																	return;
																}	
																String termNo= returnedData.get("field41");
										                        returnedData.put("TerNo",termNo);
										                        
										                        // From here results is the reply map; the request
										                        // map is no longer referenced. field128 and RspCode
										                        // below are read from the reply.
										                        results  = returnedData;
										                        // 校验后台返回报文的MAC
										                        MacStringManager macString = new MacStringManager();
										                        macString.setMacStrig(returnedData);
										                        MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
										                        macParameter.setMacKeyIndex((byte) 0);
										            			
										            			if((macString.getMacStrig()==null)||(macString.getMacStrig().length()==0))
										            			{
										            				callback.onError(0,3,"获取计算MAC数据错");
										            				return;
										            			}
										            			macParameter.setMacDataIn(macString.getMacStrig().getBytes());
										            			// The MAC is computed again, this time over the
										            			// reply, with the same key index 0.
										            			basicReader.calculateMac(macParameter, new BasicReaderListeners.CalcMacListener(){
											                			 @Override
											                	            public void onError(int Errcode, String ErrInfo) {
											                			        Log.d(TAG,"[验证返回报文]计算MAC校验错!ErrInfo>>"+ErrInfo);
											                					callback.onError(0, Errcode, ErrInfo);
											                			     }
											                			 @Override
											                			public void onCalcMacSucc(byte[] Mac) {
											                				Log.d(TAG,"终端计算得到MAC值>>"+StringUtil.bytesToHexString(Mac,Mac.length).toUpperCase());
											                				if((Mac==null)||(Mac.length==0))
											                				{
											                						Log.d(TAG,"计算MAC长度错误!");
											                			        		callback.onError(0, 3, "计算MAC长度错！");
											                			        		return;
											                				}
											                				String TerminalMacString =  StringUtil.bytesToHexString(Mac, Mac.length).toUpperCase();
											                			    // The first 8 characters of the terminal's MAC must
											                			    // equal the reply's field128, ignoring case. A
											                			    // missing field128 becomes the text "null" through
											                			    // String.valueOf, does not match, and gives error 8.
											                			    if((TerminalMacString.substring(0, 8).toUpperCase()).equals(String.valueOf(results.get("field128")).toUpperCase())){
											                			       Log.d(TAG,"[验证返回报文]MAC校验成功!");	
											                			       
											                			       	
																				// RspCode is checked only after the MAC matches, so
																				// a tampered reply gives error 8 and a declined one
																				// gives error 3.
																				if ((results.get("RspCode") == null)
																						|| (results.get("RspCode").length() != 2)
																						|| !(results.get("RspCode").equals("00"))) 
																				{
																					callback.onError(0,3,"返回RspCode错！");
																					return;
																				}
																				// 将打印数据等，界面显示的数据打包返给前台														
																				callback.onSuccess(results);
											                			       
											                			    }else{
											                			    	Log.d(TAG,"[验证返回报文]MAC校验不匹配!");
											                			    	Log.d(TAG,"后台返回MAC>>"+String.valueOf(results.get("field128")).toUpperCase());
											                			    	Log.d(TAG,"终端计算MAC>>"+TerminalMacString.substring(0, 8).toUpperCase());
											                			        callback.onError(0, 8, "MAC校验不匹配！");
											                			    }
											                			}	
											            			});
											            			
															}					
														},results);				
													}
												});
									}

									@Override
									public void cancelReadCard() {
										// Read-card outcomes map to callback codes: user cancel
										// and read failure give 3, timeout gives 2, and prompts go
										// to onProcess with 0.
										callback.onError(0, 3, "用户取消读卡");
									}

									@Override
									public void notifyInputPin() {
										callback.onProcess(
												0, "请输入PIN");
									}

									@Override
									public void reswipeCard() {
										callback.onProcess(
												0, "请重新刷卡");
									}

									@Override
									public void requestInputPin(
											MposCardInfo cardInfo) {
										callback.onProcess(
												0,
												"请重新输入密码");
									}

									@Override
									public void operaTimeOut() {
										callback.onError(0,
												2, "用户操作超时");
									}

									@Override
									public void cancelInputPin() {
										callback.onError(0, 3, "用户取消输入密码");
									}

									@Override
									public void insertICcard() {
										callback.onProcess(
												0, "请插入IC卡");
									}

									// Second-issuance, PIN-read-failure and read-card
									// notifications are ignored in this flow.
									@Override
									public void emvSecondIssuanceSuccess(
											MposCardInfo arg0) {
									}

									@Override
									public void emvSecondIssuanceFail(
											MposCardInfo arg0) {
									}

									@Override
									public void failReadCard() {
										callback.onError(0, 3, "读取卡片失败");
									}

									@Override
									public void failReadPin() {
									}

									@Override
									public void notifyReadCard() {
									}

									@Override
									public void notifyReadCardAndLowPower() {
									}
								});
					}
				});
			}
		}, 30);
	}

	/*****
	 ****** 消费交易：读卡、计算MAC、写冲正数据后上送，再校验后台返回报文的MAC
	 */

	public void Consume(final String amount, final ConsumeCallback callback) {
		// Purchase. Like the balance inquiry, but the request carries the amount and TRADETYPE
		// "consume", and a reversal record is stored on the device before the request is handed
		// off, so chargeBack can resend it if the exchange does not finish.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
			@Override
			public void onError(int ErrCode, String errCode) {
				callback.onError(0, ErrCode, errCode);
			}

			@Override
			public void onGetTaximeterDataSucc(UserData UserData) {
				userData = UserData;
				basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() {
					@Override
					public void onError(int Errcode, String ErrInfo) {
						callback.onError(0, Errcode, ErrInfo);
					}

					@Override
					public void onGetDateTimeSucc(String Datetime) {
						terminalTransDatetime = Datetime;
						// The amount string is parsed with Long.parseLong inside the datetime
						// callback; non-numeric text throws NumberFormatException there. The same
						// string is sent unchanged as field4.
						reader.readCard(Long.parseLong(amount), 60, "消费",
								 true, true,
								new PublicInterface.ReadCardListener() {
									@Override
									public void readCardSuccess(
											final MposCardInfo cardInfo) {
										results = new HashMap<String, String>();
										results.put("ReqSn", userData.traceNo);
										results.put("ReqDt",
												terminalTransDatetime.substring(
														0, 8));
										results.put("ReqTm",
												terminalTransDatetime.substring(
														8, 14));
										results.put("TerNo", userData.terminalNo);
										// 账号
										results.put("field2",
												cardInfo.getAccount());
										// 金额
										results.put("field4", amount);
										// 终端流水号
										results.put("field11", userData.traceNo);
										// Same card-type branches and entry modes (051, 021, 071)
										// as the balance inquiry.
										if (cardInfo.getCardType() == BasicReaderListeners.CardType.IC_CARD) {
											results.put("field14",
													cardInfo.getCardExpDate());
											results.put("field22", "051");
											results.put("field23",
													cardInfo.getIcCardSeqNumber());
											results.put("field25", "00");
											results.put("field35",
													cardInfo.getTrack2Data());
											results.put("field55",
													StringUtil
															.bytesToHexString(
																	cardInfo.getIcTag55Data(),
																	cardInfo.getIcTag55Data().length)
															.toUpperCase());
											results.put("field122", "000006000300000000000012100000");
										} else if (cardInfo.getCardType() == BasicReaderListeners.CardType.MAGNETIC_CARD) {// 磁条卡
											results.put("field22", "021");
											// 服务点条件码
											results.put("field25", "00");
											results.put("field35",
													cardInfo.getTrack2Data());
											results.put("field55", "");
											results.put("field122", "000006000300000000000011100000");
										} else if (cardInfo.getCardType() == BasicReaderListeners.CardType.RF_CARD) 
										{
											// 14是有效期，22读卡模式，23卡片序列号，25服务点条件码
											results.put("field14",
													cardInfo.getCardExpDate());
											results.put("field22", "071");
											results.put(
													"field23",
													cardInfo.getIcCardSeqNumber());
											results.put("field25", "00");
											// RF track-2 conversion as in the balance inquiry: if
											// GBK is unsupported, field35 is left out.
											try {
												results.put(
														"field35",
														new String(
																StringUtil
																		.hexStringToBytes(cardInfo
																				.getTrack2Data()),
																"GBK"));
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											results.put("field55", StringUtil
													.bytesToHexString(
															cardInfo.getIcTag55Data(),
															cardInfo.getIcTag55Data().length));
											results.put("field122",
													"000006000300000000000012100000");
										}
										//服务点读取能力
										results.put("field26", "12"); 
										//交易货币代码
										results.put("field49", "156");
										//加密后的PIN
										results.put(
												"field52",
												StringUtil
														.bytesToHexString(
																cardInfo.getEncrypPin(),
																cardInfo.getEncrypPin().length)
														.toUpperCase());
										//安全信息控制
										results.put("field53", "2600000000000000");
										// 60域：交易类型码+IP+日期
										results.put(
												"field60",
												"80011"
														+ "                 127.0.0.0      "
														+ terminalTransDatetime
																.substring(2, 8));
										// 交易类型，计算MAC
										results.put("TRADETYPE","consume");
										// The map already holds TRADETYPE and field60 code 80011
										// when the MAC string is built; chargeBack later reads
										// that 80011 prefix.
										MacStringManager macString = new MacStringManager();
										macString.setMacStrig(results);
										MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
										macParameter.setMacKeyIndex((byte) 0);
			
										// An empty MAC string stops the flow with error 3; no
										// reversal is written.
										if ((macString.getMacStrig() == null)|| (macString.getMacStrig().length() == 0)) {
											callback.onError(0,
													3, "获取计算MAC数据错");
											return;
										}
										macParameter.setMacDataIn(macString
												.getMacStrig().getBytes());
										basicReader.calculateMac(
												macParameter,
												new BasicReaderListeners.CalcMacListener() {
													@Override
													public void onError(
															int Errcode,
															String ErrInfo) {
														callback.onError(
																0, Errcode,
																ErrInfo);
													}

													@Override
													public void onCalcMacSucc(
															byte[] encrypedMacDatas) {
														if ((encrypedMacDatas == null) || (encrypedMacDatas.length == 0)) 
														{
															callback.onError(0,3, "计算MAC错");
															return;
														}
														// After field128 is set, the whole map's toString
														// text ("{key=value, ...}" form, including field128)
														// is written as the reversal record in the default
														// charset. chargeBack decodes it as GBK and parses
														// it back with StringToMap.
														results.put("field128",
																StringUtil.bytesToHexString(encrypedMacDatas,encrypedMacDatas.length).substring(0,8).toUpperCase());
														
														// 写入冲正数据
														basicReader.writeReversal(results.toString().getBytes(), new BasicReaderListeners.WriteReversalListener(){
	
															@Override
															public void onError(int Errcode, String ErrInfo) {
																Log.d(TAG,"[消费]写冲正数据错误，ErrInfo>>"+ErrInfo);
																// If the reversal cannot be stored, the flow stops
																// with error 3 and the host is never contacted.
																callback.onError(0,3,"写冲正数据错误！errDesc>>" + ErrInfo);
															}
	
															@Override
															public void onWriteReversalSucc() 
															{
																// The request reaches the caller only after the
																// reversal record is stored.
																callback.onSuccess(new ServiceCallback() {
																	@Override
																	public void sendServiceData(
																		HashMap<String, String> returnedData,int process) 
																	{
																		Log.d(TAG,"消费交易APP下发数据>>"+returnedData.toString());
																		// The reply is checked as in the balance inquiry: a
																		// 6-character ReqSn copied into field11, then an
																		// 8-character field41 copied into TerNo.
																		if((returnedData.get("ReqSn")==null)||(returnedData.get("ReqSn").length()!=6))
																		{
																			Log.e(TAG,"后台返回流水号有误>>"+returnedData.get("ReqSn"));
																			callback.onError(0,3,"后台返回流水号有误");
																			return;
																		}
																		String traceNo = returnedData .get("ReqSn");
																		//将得到的流水号赋值给11域用于mac校验
												                        returnedData.put("field11",traceNo);
												                        
																		if((returnedData.get("field41")==null)||(returnedData.get("field41").length()!=8))
																		{
																			Log.e(TAG,"后台返回终端号有误>>"+returnedData.get("field41"));
																			callback.onError(0,3,"后台返回终端号有误");
																			return;
																		}	
																		String termNo= returnedData.get("field41");
												                        returnedData.put("TerNo",termNo);
												                        // The reply replaces the request in results before
												                        // its MAC is verified.
												                        results  = returnedData;
												                        // 校验后台返回报文的MAC
												                        MacStringManager macString = new MacStringManager();
												                        macString.setMacStrig(returnedData);
												                        MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
												                        macParameter.setMacKeyIndex((byte) 0);
												            			
												            			if((macString.getMacStrig()==null)||(macString.getMacStrig().length()==0))
												            			{
												            				callback.onError(0,3,"获取计算MAC数据错");
												            				return;
												            			}
												            			macParameter.setMacDataIn(macString.getMacStrig().getBytes());
												            			basicReader.calculateMac(macParameter, new BasicReaderListeners.CalcMacListener(){
													                			 @Override
													                	            public void onError(int Errcode, String ErrInfo) {
													                			        Log.d(TAG,"[验证返回报文]计算MAC校验错!ErrInfo>>"+ErrInfo);
													                					callback.onError(0, Errcode, ErrInfo);
													                			     }
													                			 @Override
													                			public void onCalcMacSucc(byte[] Mac) {
													                				Log.d(TAG,"终端计算得到MAC值>>"+StringUtil.bytesToHexString(Mac,Mac.length).toUpperCase());
													                				if((Mac==null)||(Mac.length==0))
													                				{
													                						Log.d(TAG,"计算MAC长度错误!");
													                			        		callback.onError(0, 3, "计算MAC长度错！");
													                			        		return;
													                				}
													                				String TerminalMacString =  StringUtil.bytesToHexString(Mac, Mac.length).toUpperCase();
													                			    // A case-insensitive comparison of the first 8 MAC
													                			    // characters with the reply's field128; a mismatch
													                			    // gives error 8.
													                			    if((TerminalMacString.substring(0, 8).toUpperCase()).equals(String.valueOf(results.get("field128")).toUpperCase())){
													                			       Log.d(TAG,"[验证返回报文]MAC校验成功!");	
													                			       // A matching MAC with a non-"00" RspCode gives error
													                			       // 3. This class does not clear the reversal record
													                			       // on any reply.
													                			       if((results.get("RspCode") == null)|| (results.get("RspCode").length() != 2)||!(results.get("RspCode").equals("00")))
																					   {
													                			    	   callback.onError(0,3,"返回RspCode错！");
													                			    	   return;
																					    }
													                			    	
													                			    	// 将打印数据等，界面显示的数据打包返给前台														
																						callback.onSuccess(results);
													                			       
													                			    }else{
													                			    	Log.d(TAG,"[验证返回报文]MAC校验不匹配!");
													                			    	Log.d(TAG,"后台返回MAC>>"+String.valueOf(results.get("field128")).toUpperCase());
													                			    	Log.d(TAG,"终端计算MAC>>"+TerminalMacString.substring(0, 8).toUpperCase());
													                			        callback.onError(0, 8, "MAC校验不匹配！");
													                			    }
													                			}	
																		});
														
													}			
																	
												},results);						
															}	
														});
												}
											});
									}

									@Override
									public void cancelReadCard() {
										// Card-reader events map to the same callback codes as in
										// the balance inquiry.
										callback.onError(0, 3, "用户取消读卡");
									}

									@Override
									public void notifyInputPin() {
										callback.onProcess(
												0, "请输入密码");
									}

									@Override
									public void reswipeCard() {
										callback.onProcess(
												0, "请重新刷卡");
									}

									@Override
									public void requestInputPin(
											MposCardInfo cardInfo) {
										callback.onProcess(
												0,
												"请重新输密码");
									}

									@Override
									public void operaTimeOut() {
										callback.onError(0,
												2, "用户操作超时");
									}

									@Override
									public void cancelInputPin() {
										callback.onError(0,3, "用户取消输入密码");
									}

									@Override
									public void insertICcard() {
										callback.onProcess(
												0, "请插入IC卡");
									}

									@Override
									public void emvSecondIssuanceSuccess(
											MposCardInfo arg0) {
									}

									@Override
									public void emvSecondIssuanceFail(
											MposCardInfo arg0) {
									}

									@Override
									public void failReadCard() {
										callback.onError(0, 3, "读取卡片失败");
									}

									@Override
									public void failReadPin() {
									}

									@Override
									public void notifyReadCard() {
									}

									@Override
									public void notifyReadCardAndLowPower() {
									}
								});
					}
				});
			}
		}, 30);
	}

	/*****
	 ****** 消费撤销
	 */
	public void ConsumeCancelTran(final HashMap<String, String> serviceData,
	        final ConsumeCancleCallback callback) {
		// Purchase void. The caller passes the original purchase map, which must hold field4
		// (amount), ReqSn, ReqDt and ReqTm. A card is read with the readCard flag false (true in
		// the other card flows), a request referring to the original goes into field90, a reversal
		// record is stored, and the reply is verified as in Consume.
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		// serviceData is used here before any other step, so a null map throws right away.
		Log.d(TAG, "消费撤销交易APP下发参数数据>>ReqSn=" + serviceData.get("ReqSn"));
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
					@Override
					public void onError(int ErrCode, String errCode) {
						callback.onError(0, ErrCode, errCode);
					}

					@Override
					public void onGetTaximeterDataSucc(UserData UserData) {
						userData = UserData;
						basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() {
							@Override
							public void onError(int Errcode, String ErrInfo) {
								callback.onError(0, Errcode, ErrInfo);
							}

							@Override
							public void onGetDateTimeSucc(String Datetime) {
								terminalTransDatetime = Datetime;
								// The original amount must be numeric, otherwise Long.parseLong
								// throws. The same string is copied into field4.
								reader.readCard(Long.parseLong(serviceData
										.get("field4")), 60, "消费撤销", 
										true, false,
										new PublicInterface.ReadCardListener() {
											@Override
											public void readCardSuccess(
													final MposCardInfo cardInfo) {
												results = new HashMap<String, String>();
												results.put("ReqSn", userData.traceNo);
												results.put("ReqDt",
														terminalTransDatetime
																.substring(0, 8));
												results.put("ReqTm",
														terminalTransDatetime
																.substring(8, 14));
												results.put("TerNo", userData.terminalNo);
												// 账号
												results.put("field2",
														cardInfo.getAccount());
												results.put("field4",
														serviceData.get("field4"));
												// 流水号
												results.put("field11",
														userData.traceNo);
												if (cardInfo.getCardType() == BasicReaderListeners.CardType.IC_CARD) {
													results.put("field14",
															cardInfo.getCardExpDate());
													// Entry modes here are 052, 022 and 072, against
													// 051, 021 and 071 in the purchase and balance
													// flows.
													results.put("field22", "052");
													results.put("field23",
															cardInfo.getIcCardSeqNumber());
													results.put("field25", "00");
													results.put("field35",
															cardInfo.getTrack2Data());
													results.put("field55",
															StringUtil
																	.bytesToHexString(
																			cardInfo.getIcTag55Data(),
																			cardInfo.getIcTag55Data().length)
																	.toUpperCase());
													results.put("field122", "000006000300000000000012100000");
												} else if (cardInfo.getCardType() == BasicReaderListeners.CardType.MAGNETIC_CARD) {// 磁条卡
													results.put("field22", "022");
													// 服务点条件码
													results.put("field25", "00");
													results.put("field35",
															cardInfo.getTrack2Data());
													results.put("field55", "");
													results.put("field122", "000006000300000000000011100000");
												} else if (cardInfo.getCardType() == BasicReaderListeners.CardType.RF_CARD) 
												{
													// 14是有效期，22读卡模式，23卡片序列号，25服务点条件码，磁道数据按GBK转码
													results.put("field14",
															cardInfo.getCardExpDate());
													results.put("field22", "072");
													results.put(
															"field23",
															cardInfo.getIcCardSeqNumber());
													results.put("field25", "00");
													try {
														results.put(
																"field35",
																new String(
																		StringUtil
																				.hexStringToBytes(cardInfo
																						.getTrack2Data()),
																		"GBK"));
													} catch (UnsupportedEncodingException e) {
														e.printStackTrace();
													}
													results.put("field55", StringUtil
															.bytesToHexString(
																	cardInfo.getIcTag55Data(),
																	cardInfo.getIcTag55Data().length));
													results.put("field122",
															"000006000300000000000012100000");
												}
												// 货币代码
												results.put("field49", "156");
												// field52 is sent empty, and field26 is not set in
												// this flow.
												results.put("field52", "");
												results.put(
														"field53",
														"2600000000000000");
												results.put(
														"field60",
														"80013"
																+ "                 127.0.0.0      "
																+ terminalTransDatetime
																		.substring(2, 8));
												// 90域封装原交易信息： 0200+原流水号+MMdd+原时分秒+00004478210+00004478210
												results.put("field90", "0200"+ 
														serviceData.get("ReqSn")
														+serviceData.get("ReqDt").substring(4, 8) 
														+serviceData.get("ReqTm") 
														+ "00004478210"+ "00004478210");
												// 调用mac
												results.put("TRADETYPE","consumeCancel");
												// field90 (built above) is "0200", then the original
												// ReqSn, ReqDt characters 4 to 8, the original ReqTm
												// and two fixed 11-character strings. E.g. ReqSn
												// "000123", ReqDt "12345678", ReqTm "901234" start
												// it as "02000001235678901234". An original ReqDt
												// shorter than 8 characters throws.
												MacStringManager macString = new MacStringManager();
												macString.setMacStrig(results);
												MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
												macParameter.setMacKeyIndex((byte) 0);
					
												if ((macString.getMacStrig() == null)|| (macString.getMacStrig().length() == 0)) {
													callback.onError(0,3, "获取计算MAC数据错");
													return;
												}
												macParameter.setMacDataIn(macString
														.getMacStrig().getBytes());
												basicReader.calculateMac(
														macParameter,
														new BasicReaderListeners.CalcMacListener() {
															@Override
															public void onError(
																	int Errcode,
																	String ErrInfo) {
																Log.d(TAG,"[消费撤销]计算MAC错，ErrInfo>>"+ErrInfo);
																callback.onError(
																		0,
																		Errcode, ErrInfo);
															}
															@Override
															public void onCalcMacSucc(byte[] encrypedMacDatas) 
															{
																if((encrypedMacDatas==null)||(encrypedMacDatas.length==0))
																{
																	Log.d(TAG,"[消费撤销]终端计算MAC长度错！");
																	callback.onError(0,3,"终端计算MAC长度错！");
																	return;
																}
																// The uppercased 8-character MAC prefix becomes
																// field128 before the reversal record is written, so
																// the stored record includes it.
																results.put("field128",StringUtil.bytesToHexString(encrypedMacDatas,
																		encrypedMacDatas.length) .substring(0, 8) .toUpperCase());
																Log.d(TAG,"消费撤销上送数据>>ReqSn="+results.get("ReqSn"));
																// The reversal record is stored the same way as in
																// Consume; on failure the device's code is forwarded
																// and the host is not contacted.
																basicReader.writeReversal(results.toString().getBytes(), new BasicReaderListeners.WriteReversalListener()
																{
					
																	@Override
																	public void onError(
																			int Errcode,
																			String ErrInfo)
																	{
																		Log.d(TAG,"[消费撤销]写冲正数据错！");
																		callback.onError(0,Errcode, ErrInfo);
																	}
					
																	@Override
																	public void onWriteReversalSucc() 
																	{
																		callback.onSuccess(new ServiceCallback() {
						
																		    @Override
																			public void sendServiceData(HashMap<String, String> returnedData, int process) 
																		    {
																		    	Log.d(TAG,"消费撤销交易APP下发数据>>ReqSn="+returnedData.get("ReqSn"));
																				if((returnedData.get("ReqSn")==null)||(returnedData.get("ReqSn").length()!=6))
																				{
																					Log.e(TAG,"后台返回流水号有误>>"+returnedData.get("ReqSn"));
																					callback.onError(0,3,"后台返回流水号有误");
																					return;
																				}
																				String traceNo = returnedData .get("ReqSn");
																				//将得到的流水号赋值给11域用于mac校验
														                        returnedData.put("field11",traceNo);
														                        
																				if((returnedData.get("field41")==null)||(returnedData.get("field41").length()!=8))
																				{
																					Log.e(TAG,"后台返回终端号有误>>"+returnedData.get("field41"));
																					callback.onError(0,3,"后台返回终端号有误");
																					return;
																				}	
																				String termNo= returnedData.get("field41");
														                        returnedData.put("TerNo",termNo);
														                        // The reply replaces the request. The MAC check
														                        // below uses the reply's own field128.
														                        results=returnedData;
														                        // 校验后台返回报文的MAC
														                        MacStringManager macString = new MacStringManager();
														                        macString.setMacStrig(results);
														                        MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
														                        macParameter.setMacKeyIndex((byte) 0);
														            			
														            			if((macString.getMacStrig()==null)||(macString.getMacStrig().length()==0))
														            			{
														            				Log.d(TAG,"[消费撤销]获取计算MAC数据错！");
														            				callback.onError(0,3,"获取计算MAC数据错");
														            				return;
														            			}
														            			macParameter.setMacDataIn(macString.getMacStrig().getBytes());
														            			basicReader.calculateMac(macParameter, new BasicReaderListeners.CalcMacListener(){
															                			 @Override
															                	            public void onError(int Errcode, String ErrInfo) {
															                			        Log.d(TAG,"[消费撤销]计算MAC数据错！"+ErrInfo);
															                					callback.onError(0, Errcode, ErrInfo);
															                			     }
															                			 @Override
															                			public void onCalcMacSucc(byte[] Mac) {
															                				Log.d(TAG,"终端计算得到MAC值>>"+StringUtil.bytesToHexString(Mac,Mac.length).toUpperCase());
															                				if((Mac==null)||(Mac.length==0))
															                				{
															                						Log.d(TAG,"[消费撤销]计算MAC长度错误！");
															                			        		callback.onError(0, 3, "[消费撤销]计算MAC长度错误");
															                			        		return;
															                				}
															                				String TerminalMacString =  StringUtil.bytesToHexString(Mac, Mac.length).toUpperCase();
															                			    // The terminal's MAC prefix is compared with
															                			    // field128 ignoring case; a mismatch gives error 8
															                			    // and RspCode is not inspected.
															                			    if((TerminalMacString.substring(0, 8).toUpperCase()).equals(String.valueOf(results.get("field128")).toUpperCase())){
															                			       Log.d(TAG,"[消费撤销]MAC校验成功！");	
															                			       if((results.get("RspCode") == null)|| (results.get("RspCode").length() != 2)||!(results.get("RspCode").equals("00"))) 
																							   {
																								callback.onError(0,3,"返回RspCode错！");
																								return;
																							    }											                			       
															                					// 将打印数据等，界面显示的数据打包返给前台														
																							    callback.onSuccess(results);
															                			       
															                			    }else{
															                			    	Log.d(TAG,"[消费撤销]MAC校验错误！");
															                			    	Log.d(TAG,"[消费撤销]后台下发MAC>>"+String.valueOf(results.get("field128")).toUpperCase());
															                			    	Log.d(TAG,"[消费撤销]终端计算MAC>>"+TerminalMacString.substring(0, 8).toUpperCase());
															                			        callback.onError(0, 8, "MAC校验错！");
															                			    }
															                			}	
														            			});
		
																		    }                                
																		},results);					
																	}
					
																});
					
															}
														});
											}

											@Override
											public void cancelReadCard() {
												// Cancel, timeout and read-failure events map to
												// codes 3, 2 and 3.
												callback.onError(0, 3, "取消读卡");
											}

											@Override
											public void notifyInputPin() {
												callback.onProcess(
														0, "请输入密码");
											}

											@Override
											public void reswipeCard() {
												Log.d(TAG,"[消费撤销]reswipeCard");
												callback.onProcess(
														0,
														"请重新刷卡");
											}

											@Override
											public void requestInputPin(
													MposCardInfo arg0) {
												Log.d(TAG,"[消费撤销]requestInputPin");
												callback.onProcess(
														0, "请重新输入密码");
											}

											@Override
											public void operaTimeOut() {
												callback.onError(
														0, 2,
														"用户操作超时");
											}

											@Override
											public void cancelInputPin() {
												callback.onError(0, 3, "用户取消输密码");
											}

											@Override
											public void insertICcard() {
												callback.onProcess(
														0, "请插入IC卡");
											}

											@Override
											public void emvSecondIssuanceSuccess(
													MposCardInfo arg0) {
											}

											@Override
											public void emvSecondIssuanceFail(
													MposCardInfo arg0) {
											}

											@Override
											public void failReadCard() {
												callback.onError(0, 3, "读取卡片失败");
											}

											@Override
											public void failReadPin() {
											}

											@Override
											public void notifyReadCard() {
												// Here the read-card notification is forwarded as
												// progress, while Consume and the balance inquiry
												// ignore it.
												callback.onProcess(
														0, "请刷卡/插卡/刷卡");
											}

											@Override
											public void notifyReadCardAndLowPower() {
											}

										});
							}
						});
					}
				}, 30);
	}

	/*****
	 ****** 交易冲正：读取终端保存的冲正数据，更换交易类型、流水号和交易时间后上送
	 */
	public void chargeBack(final ChargeBackCallBack callback) {
		// Reversal. The stored record is read from user data, decoded as GBK and parsed back into
		// a map. The reversal code, field90, date, time and trace number are replaced, a new MAC
		// is computed, and the map is handed off. The reply's MAC is checked before its RspCode,
		// and the record is cleared only after both pass.
		Log.d(TAG, "进入冲正流程...");
		if (!isConnect()) {
			callback.onError(0, 3, "请先连接设备");
			return;
		}
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
					@Override
					public void onError(int ErrCode, String errCode) {
						callback.onError(0, ErrCode, errCode);
					}

					@Override
					public void onGetTaximeterDataSucc(UserData UserData) {
						userData = UserData;

						basicReader.getDateTime(new BasicReaderListeners.GetDateTimeListener() 
						{
							@Override
							public void onError(int Errcode, String ErrInfo) {
								callback.onError(0, Errcode, ErrInfo);
							}

							@Override
							public void onGetDateTimeSucc(String Datetime) {
								terminalTransDatetime = Datetime;
								// Stays null if GBK decoding fails.
								String voidData = null;
								results = new HashMap<String, String>();
								if(userData.getTaximeterData()!=null)
								{
									// Log only. The null check keeps .length from being read on a
									// null array.
									Log.d(TAG,"[冲正数据]>>"+StringUtil.bytesToHexString(userData.getTaximeterData(),userData.getTaximeterData().length));
								}
								// Non-empty bytes are decoded as GBK. Null or empty bytes mean
								// there is nothing to reverse: error 3, and no MAC or host
								// exchange.
								if(userData.getTaximeterData()!=null&&userData.getTaximeterData().length!=0)
								{
									try {
										voidData = new String(userData.getTaximeterData(),"GBK");
										Log.d(TAG,"[冲正]有冲正数据!");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}else{
									Log.d(TAG, "[冲正]无冲正数据!");
                                    callback.onError(0, 3, "无冲正数据！！");
                                    return;
								}
								Log.d(TAG,"[冲正]String voidData="+voidData);
								// Parses the "{key=value, ...}" text that Consume and
								// ConsumeCancelTran wrote with HashMap.toString.
								results = StringToMap.StringToMapString(voidData);
								Log.d(TAG,"转换后的results="+results.toString());
								Log.d(TAG,"冲正交易日期时间>>"+terminalTransDatetime);
								Log.d(TAG,"原交易日期时间>>"+results.get("ReqDt")+results.get("ReqTm"));
								Log.d(TAG,"[冲正数据2]>>"+results.toString());
								if(results == null){
								    Log.d(TAG,"[冲正]获取冲正数据错误！");
									callback.onError(0, 3, "获取冲正数据错误！");
									return;
								}
								
								// 获取冲正交易类型
								if(results.get("field60").substring(0, 5).equals("80011"))
								{
									// Prefix 80011, written by Consume, becomes 80012; prefix
									// 80013, written by ConsumeCancelTran, becomes 80014. Either
									// way field60 is rebuilt with the reversal datetime's
									// characters 2 to 8. Any other prefix leaves field60 as
									// stored.
									results.remove("field60");
									results.put("field60","80012                 127.0.0.0      "+Datetime.substring(2, 8));
								}else if(results.get("field60").substring(0, 5).equals("80013"))
								{
									results.remove("field60");
									results.put("field60","80014                 127.0.0.0      "+Datetime.substring(2, 8));
								}
															
								// 原交易信息放入90域
								results.put( "field90","0200"
										    +results.get("ReqSn")
										    +results.get("ReqDt").substring(4, 8) 
										    +results.get(("ReqTm")) 
										    + "00004478210"+ "00004478210");
								// field90 above was built from the record's original ReqSn, ReqDt
								// and ReqTm, so it must come before the lines that overwrite them.
								// The stored field128 is removed here, and a new one is added only
								// after the MAC is calculated.
								results.remove("field128");
								//更换交易时间
								results.remove("ReqDt");
								// ReqDt and ReqTm get the datetime of the reversal, not of the
								// original transaction.
								results.put("ReqDt",
										terminalTransDatetime.substring(0,8));
								results.remove("ReqTm");
								results.put("ReqTm",
										terminalTransDatetime.substring(8,14));
								//更换终端流水号
								results.remove("field11");
								// field11 and ReqSn get the trace number just read from the
								// device, so the reversal has its own sequence number while
								// field90 keeps the original one.
								results.put("field11", userData.traceNo);
								results.remove("ReqSn");
								results.put("ReqSn", userData.traceNo);
								// 调用mac
								MacStringManager macString = new MacStringManager();
								macString.setMacStrig(results);
								MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
								macParameter.setMacKeyIndex((byte) 0);

								// Unlike the other MAC steps, this flow does not check for an
								// empty MAC string before the device call.
								macParameter.setMacDataIn(macString.getMacStrig()
										.getBytes());
								basicReader.calculateMac(macParameter,
										new BasicReaderListeners.CalcMacListener() {
											@Override
											public void onError(int Errcode,
													String ErrInfo) {
												Log.d(TAG, "[冲正]计算MAC错误");
												callback.onError(0, Errcode,
														ErrInfo);
											}

											@Override
											public void onCalcMacSucc(
													byte[] encrypedMacDatas) {
												// Uppercased 8-character MAC prefix, as in the
												// purchase flows.
												results.put("field128",
														StringUtil.bytesToHexString(encrypedMacDatas,encrypedMacDatas.length).substring(0, 8).toUpperCase());
												callback.onSuccess(new ServiceCallback() 
												{
													@Override
													public void sendServiceData(
															HashMap<String, String> serviceData,
															int process)
													{
														Log.d(TAG,"[冲正APP返回数据]>>"+serviceData.toString());
														// The same reply checks as the other card flows: a
														// 6-character ReqSn copied into field11, then an
														// 8-character field41 copied into TerNo.
														if((serviceData.get("ReqSn")==null)||(serviceData.get("ReqSn").length()!=6))
														{
															Log.e(TAG,"后台返回流水号有误>>"+serviceData.get("ReqSn"));
															callback.onError(0,3,"后台返回流水号有误");
															return;
														}
														//将得到的流水号赋值给11域用于mac校验
														serviceData.put("field11",serviceData.get("ReqSn"));
														if((serviceData.get("field41")==null)||(serviceData.get("field41").length()!=8))
														{
															Log.e(TAG,"后台返回终端号有误>>"+serviceData.get("field41"));
															callback.onError(0,3,"后台返回终端号有误");
															return;
														}
														serviceData.put("TerNo",serviceData.get("field41"));
														// The reply replaces the reversal request in results
														// before its MAC is checked.
														results = serviceData;
														// 校验后台返回报文的MAC
														MacStringManager macString = new MacStringManager();
														macString.setMacStrig(results);
														MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
														macParameter.setMacKeyIndex((byte) 0);
														if((macString.getMacStrig()==null)||(macString.getMacStrig().length()==0))
														{
															callback.onError(0,3,"获取计算MAC数据错");
															return;
														}
														macParameter.setMacDataIn(macString.getMacStrig().getBytes());
														basicReader.calculateMac(macParameter, new BasicReaderListeners.CalcMacListener(){
															@Override
															public void onError(int Errcode, String ErrInfo) {
																Log.d(TAG,"[冲正]计算MAC校验错!ErrInfo>>"+ErrInfo);
																callback.onError(0, Errcode, ErrInfo);
															}
															@Override
															public void onCalcMacSucc(byte[] Mac) {
																if((Mac==null)||(Mac.length==0))
																{
																	Log.d(TAG,"[冲正]计算MAC长度错误!");
																	callback.onError(0, 3, "计算MAC长度错！");
																	return;
																}
																String TerminalMacString = StringUtil.bytesToHexString(Mac, Mac.length).toUpperCase();
																String hostMac = results.get("field128");
																// Unlike the other flows, a missing field128 and a
																// MAC hex shorter than 8 characters are caught
																// explicitly; both give error 8. The host value is
																// uppercased before the comparison.
																if((hostMac == null)||(TerminalMacString.length() < 8)
																		||!(TerminalMacString.substring(0, 8).equals(hostMac.toUpperCase())))
																{
																	Log.d(TAG,"[冲正]MAC校验不匹配!");
																	callback.onError(0, 8, "MAC校验不匹配！");
																	return;
																}
																// Checked only after the MAC matches; a declined
																// reversal gives error 3 and keeps the stored
																// record.
																if ((results.get("RspCode") == null)|| (results.get("RspCode").length() != 2)
																|| !(results.get("RspCode").equals("00")))
																{
																	callback.onError(0,3,"[冲正]返回RspCode错！");
																	return;
																}
																//清除冲正数据
																Log.d(TAG,"冲正交易成功，清除终端冲正数据...");
																// Clearing is requested only after a verified "00"
																// reply, so a failed reversal leaves the record for
																// another chargeBack. onSuccess does not wait for
																// the clear to finish.
																clearChargeBackInfo();
																callback.onSuccess(results);
															}
														});
													}
												},results);
											}
											
										});							
							}
						});
					}
				}, 30);
	}

	/*******************************************************************************************************************************************************************
	 * 清除冲正数据
	 */
	public boolean clearChargeBackInfo()
	{
		// Returns false only when not connected. True means the clear request was issued, not that
		// it succeeded; the device's answer is only logged.
		if (!isConnect()) 
		{
			return false;
		}
		basicReader.clearReversal(new BasicReaderListeners.ClearReversalListener()
		{
			@Override
			public void onError(int Errcode, String ErrInfo) {
				Log.d(TAG,"清除冲正数据错误！"+ErrInfo);							
			}

			@Override
			public void onClearReversalSucc() {
				Log.d(TAG,"清除冲正数据成功！");															
			}	
		});
		return true;
	}
	
}
