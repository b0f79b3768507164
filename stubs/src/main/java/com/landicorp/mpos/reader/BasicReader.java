/*
 * Each public call builds a BER-TLV body with the tlv, key, bytes, bcd and seconds helpers, and
 * passes it to send with an Answer that turns the reply's tags into listener values. send records
 * a Pending under the command byte in mPending, then writes the frame through exchangeData while
 * holding mSendLock. Replies reach mLink.onReceive, which runs answer on a new thread. answer
 * finds the Pending by the reply's first byte: it keeps the entry for a progress status and
 * removes it for any other status. A link error, or an ACL disconnect broadcast for the stored
 * address, sends every waiting listener to failAll, which empties the map with an error for each.
 * closeDevice clears the map without calling those listeners. init must run first, because
 * searching and opening both use the stored mContext.
 */
package com.landicorp.mpos.reader;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.android.m35class.BERTLV;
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
import com.landicorp.mpos.reader.model.MPosTag;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the mPOS reader SDK's facade BasicReader (an outside library). It finds and opens
 * the reader through 003's link (CommunicationManagerBase: Bluetooth or the audio jack) and sends
 * each call to it as a command: code(1) then BER-TLV parameters with MPosTag tags (DF5x for the
 * few the tags lack). The reader answers code(1) status(2) TLV: 9000 done, 9001 a progress
 * message (FF13) ahead of the answer, any other status its error code with the text in FF13.
 * Listeners are called on a worker thread, never through the main looper; a Bluetooth link that
 * drops without closeDevice is told with the broadcast com.landicorp.bleBroadcast.
 */
public class BasicReader {

	public static final byte CMD_DEVICE_INFO = 0x01;
	public static final byte CMD_DATE_TIME = 0x02;
	public static final byte CMD_USER_DATA = 0x03;
	public static final byte CMD_ACQUIRE_AUTH = 0x04;
	public static final byte CMD_DISPATCH_AUTH = 0x05;
	public static final byte CMD_UPDATE_MASTER_KEY = 0x06;
	public static final byte CMD_LOAD_MASTER_KEY = 0x07;
	public static final byte CMD_LOAD_PIN_KEY = 0x08;
	public static final byte CMD_LOAD_MAC_KEY = 0x09;
	public static final byte CMD_LOAD_TRACK_KEY = 0x0A;
	public static final byte CMD_CALC_MAC = 0x0B;
	public static final byte CMD_ENCRYPT_PIN = 0x0C;
	public static final byte CMD_ADD_AID = 0x0D;
	public static final byte CMD_CLEAR_AIDS = 0x0E;
	public static final byte CMD_ADD_PUBKEY = 0x0F;
	public static final byte CMD_CLEAR_PUBKEYS = 0x10;
	public static final byte CMD_WRITE_REVERSAL = 0x11;
	public static final byte CMD_CLEAR_REVERSAL = 0x12;
	public static final byte CMD_WAITING_CARD = 0x13;
	public static final byte CMD_GET_PAN = 0x14;
	public static final byte CMD_TRACK_CIPHER = 0x15;
	public static final byte CMD_TRACK_PLAIN = 0x16;
	public static final byte CMD_INPUT_PIN = 0x17;
	public static final byte CMD_START_EMV = 0x18;
	public static final byte CMD_EMV_PROCESS = 0x19;
	public static final byte CMD_EMV_CONTINUE = 0x1A;
	public static final byte CMD_EMV_COMPLETE = 0x1B;
	public static final byte CMD_EMV_STOP = 0x1C;
	public static final byte CMD_QPBOC_START = 0x1D;
	public static final byte CMD_CANCEL_TRADE = 0x1E;

	public static final int RC_OK = 0x9000;
	public static final int RC_PROGRESS = 0x9001;
	public static final int ERR_COMM = 0x8E01;
	public static final int ERR_KEY = 0x8E02;
	public static final int ERR_PIN_BYPASS = 0x8E03;
	public static final int ERR_AUTH = 0x8E04;
	public static final int ERR_NO_APP = 0x8E05;
	public static final int ERR_DATA = 0x8E06;
	public static final int ERR_TIMEOUT = 0x8E10;
	public static final int ERR_CANCEL = 0x8E12;

	/** Tags the MPosTag list lacks: the reader's Bluetooth address, a key, a clear PIN. */
	public static final String TAG_BT_MAC = "DF50";
	public static final String TAG_KEY_DATA = "DF51";
	public static final String TAG_CLEAR_PIN = "DF52";

	public static final String DISCONNECT_ACTION = "com.landicorp.bleBroadcast";

	private static final long EXCHANGE_TIMEOUT = 120000;

	private static BasicReader sInstance = null;

	private Context mContext = null;
	private volatile CommunicationManagerBase mManager = null;
	private volatile String mAddress = null;
	private final Object mSendLock = new Object();
	private final ConcurrentHashMap<Byte, Pending> mPending = new ConcurrentHashMap<Byte, Pending>();

	private interface Answer {
		void ok(Hashtable<String, BERTLV> tlv, byte[] body);
	}

	private static class Pending {
		final OnErrorListener listener;
		final Answer answer;

		Pending(OnErrorListener listener, Answer answer) {
			this.listener = listener;
			this.answer = answer;
		}
	}

	private final CommunicationCallBack mLink = new CommunicationCallBack() {
		public void onSendOK() {
		}

		public void onProgress(byte[] commBytes) {
		}

		public void onReceive(final byte[] data) {
			callBack(new Runnable() {
				public void run() {
					answer(data);
				}
			});
		}

		public void onTimeout() {
		}

		public void onError(int err, String message) {
			failAll(ERR_COMM, message);
		}
	};

	private final BroadcastReceiver mAclReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null && device.getAddress().equals(mAddress)) {
				mAddress = null;
				failAll(ERR_COMM, "设备断开");
				context.sendBroadcast(new Intent(DISCONNECT_ACTION));
			}
		}
	};

	public static synchronized BasicReader getInstance() {
		if (sInstance == null) {
			sInstance = new BasicReader();
		}
		return sInstance;
	}

	public static String getLibVersion() {
		return "_host";
	}

	public synchronized void init(Context context) {
		Context app = context.getApplicationContext();
		if (app != mContext) {
			mContext = app;
			mContext.registerReceiver(mAclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		}
	}

	public void startSearchDev(CommunicationManagerBase.DeviceSearchListener listener, boolean audio, boolean bluetooth,
			int timeout) {
		CommunicationManagerBase.searchDevices(listener, audio, bluetooth, timeout, mContext);
	}

	public void stopSearchDev() {
		CommunicationManagerBase.stopSearchDevices();
	}

	public boolean isConnected() {
		CommunicationManagerBase manager = mManager;
		return manager != null && manager.isConnected();
	}

	public void openDevice(DeviceInfo info, BasicReaderListeners.OpenDeviceListener listener) {
		openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, info, listener);
	}

	/** Opens the link on a worker thread and tells the listener there. */
	public void openDevice(final CommunicationManagerBase.CommunicationMode mode, final DeviceInfo info,
			final BasicReaderListeners.OpenDeviceListener listener) {
		callBack(new Runnable() {
			public void run() {
				CommunicationManagerBase manager = CommunicationManagerBase.getInstance(info.getDevChannel(), mContext);
				if (manager != null && manager.openDevice(info.getIdentifier(), mLink, mode) == 0) {
					mManager = manager;
					mAddress = info.getIdentifier();
					listener.openSucc();
				} else {
					listener.openFail();
				}
			}
		});
	}

	public void closeDevice(final BasicReaderListeners.CloseDeviceListener listener) {
		final CommunicationManagerBase manager = mManager;
		mManager = null;
		mAddress = null;
		mPending.clear();
		callBack(new Runnable() {
			public void run() {
				if (manager != null) {
					manager.closeDevice();
				}
				listener.closeSucc();
			}
		});
	}

	public void getDeviceInfo(final BasicReaderListeners.GetDeviceInfoListener listener, byte keyIndex) {
		send(CMD_DEVICE_INFO, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				MPosDeviceInfo info = new MPosDeviceInfo();
				info.clientSN = text(tlv, MPosTag.TAG_CLIENT_SN);
				info.deviceSN = text(tlv, MPosTag.TAG_PRODUCT_SN);
				info.electPercent = text(tlv, MPosTag.TAG_DEVICE_ELECTRICITY_PERCENT);
				info.bootSoftVer = text(tlv, MPosTag.TAG_SOFTWARE_VER_BOOT);
				info.ctrlSoftVer = text(tlv, MPosTag.TAG_SOFTWARE_VER_CTRL);
				info.userSoftVer = text(tlv, MPosTag.TAG_SOFTWARE_VER_USER);
				info.macAddress = text(tlv, TAG_BT_MAC);
				info.productModel = text(tlv, MPosTag.TAG_HARDWARE_PRODUCT_TYPE);
				listener.onGetDeviceInfoSucc(info);
			}
		});
	}

	public void getDateTime(final BasicReaderListeners.GetDateTimeListener listener) {
		send(CMD_DATE_TIME, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onGetDateTimeSucc(text(tlv, MPosTag.TAG_DATE_TIME));
			}
		});
	}

	public void getTaximeterData(final BasicReaderListeners.GetTaximeterDataListener listener, int timeout) {
		send(CMD_USER_DATA, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onGetTaximeterDataSucc(new UserData(text(tlv, MPosTag.TAG_SERIAL_NO),
						text(tlv, MPosTag.TAG_TERMINAL_NO), value(tlv, MPosTag.TAG_REVERSAL_INFO)));
			}
		});
	}

	/** The answer (DF25 RN1, DF26 RN1 encrypted, DF27 RN2) goes to the listener as it came. */
	public void acquireTerminalAuthenticationData(final BasicReaderListeners.AcquireTerminalAuthenDataListener listener) {
		send(CMD_ACQUIRE_AUTH, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onAcquireTerminalAuthenDataSucc(body);
			}
		});
	}

	public void dispatchServerAuthenticationData(byte[] data,
			final BasicReaderListeners.DispatchServerAuthenDataListener listener) {
		send(CMD_DISPATCH_AUTH, data, listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onDispatchServerAuthenDataSucc();
			}
		});
	}

	public void updateMasterKey(byte[] data, final BasicReaderListeners.UpdateMasterKeyListener listener) {
		send(CMD_UPDATE_MASTER_KEY, tlv(MPosTag.TAG_MASTERKEY_INFO, data), listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onUpdateMasterKeySucc();
			}
		});
	}

	public void loadMasterKey(byte index, byte[] data, final BasicReaderListeners.LoadMasterKeyListener listener) {
		send(CMD_LOAD_MASTER_KEY, tlv(MPosTag.TAG_MASTERKEY128_ID, new byte[] { index }, MPosTag.TAG_MASTERKEY_INFO, data),
				listener, new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						listener.onLoadMasterKeySucc();
					}
				});
	}

	public void loadPinKey(LoadKeyParameter key, final BasicReaderListeners.LoadPinKeyListener listener) {
		send(CMD_LOAD_PIN_KEY, key(key), listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onLoadPinKeySucc();
			}
		});
	}

	public void loadMacKey(LoadKeyParameter key, final BasicReaderListeners.LoadMacKeyListener listener) {
		send(CMD_LOAD_MAC_KEY, key(key), listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onLoadMacKeySucc();
			}
		});
	}

	public void loadTrackKey(LoadKeyParameter key, final BasicReaderListeners.LoadTrackKeyListener listener) {
		send(CMD_LOAD_TRACK_KEY, key(key), listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onLoadTrackKeySucc();
			}
		});
	}

	public void calculateMac(MPocCalculateMacDataIn in, final BasicReaderListeners.CalcMacListener listener) {
		send(CMD_CALC_MAC, tlv(MPosTag.TAG_MAC_KEY_INDEX, new byte[] { in.getMacKeyIndex() }, MPosTag.TAG_MAC_DATAIN,
				in.getMacDataIn()), listener, new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						listener.onCalcMacSucc(value(tlv, MPosTag.TAG_MAC));
					}
				});
	}

	public void encryptPin(EncryptPinData in, final BasicReaderListeners.EncryptPinDataListener listener) {
		send(CMD_ENCRYPT_PIN, tlv(MPosTag.TAG_PIN_KEY_INDEX, new byte[] { in.getPinKeyIndex() }, TAG_CLEAR_PIN,
				bytes(in.getPinData()), MPosTag.TAG_PAN, bytes(in.getCardNO())), listener, new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						byte[] pinblock = value(tlv, MPosTag.TAG_PIN);
						listener.onEncryptPinSucc(StringUtil.bytesToHexString(pinblock, pinblock.length));
					}
				});
	}

	/** An AID's parameters as TLV (9F06 first). */
	public void AddAid(byte[] aid, final BasicReaderListeners.AddAidListener listener) {
		send(CMD_ADD_AID, aid, listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onAddAidSucc();
			}
		});
	}

	public void clearAids(final BasicReaderListeners.ClearAidsListener listener) {
		send(CMD_CLEAR_AIDS, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onClearAidsSucc();
			}
		});
	}

	/** A CA public key as TLV (9F06 RID, 9F22 index, ...); the reader answers its check value. */
	public void addPubKey(byte[] key, final BasicReaderListeners.AddPubKeyCipherListener listener) {
		send(CMD_ADD_PUBKEY, key, listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onAddPubKeyCipherSucc(value(tlv, MPosTag.TAG_PUBLICKEY_HASH_CHECKVALUE));
			}
		});
	}

	public void clearPubKey(byte index, final BasicReaderListeners.ClearPubKeysListener listener) {
		send(CMD_CLEAR_PUBKEYS, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onClearPubKeysSucc();
			}
		});
	}

	public void writeReversal(byte[] data, final BasicReaderListeners.WriteReversalListener listener) {
		send(CMD_WRITE_REVERSAL, tlv(MPosTag.TAG_REVERSAL_INFO, data), listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onWriteReversalSucc();
			}
		});
	}

	public void clearReversal(final BasicReaderListeners.ClearReversalListener listener) {
		send(CMD_CLEAR_REVERSAL, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onClearReversalSucc();
			}
		});
	}

	/** Waits for a card: amount (12 digits), text shown, timeout in seconds. */
	public void waitingCard(BasicReaderListeners.WaitCardType type, String amount, String text, int timeout,
			final BasicReaderListeners.WaitingCardListener listener) {
		send(CMD_WAITING_CARD, tlv(MPosTag.TAG_OPER_MODE, new byte[] { (byte) type.ordinal() }, MPosTag.TAG_AMOUNT,
				bytes(amount), MPosTag.TAG_DISPLAY_TEXT_BY_LINE_COLUMN, bytes(text), MPosTag.TAG_READCARD_TIMEOUT,
				seconds(timeout)), listener, new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						listener.onWaitingCardSucc(BasicReaderListeners.CardType.values()[value(tlv, MPosTag.TAG_CARD_TYPE)[0]]);
					}
				});
	}

	public void getPANPlain(PANParameter parameter, final BasicReaderListeners.GetPANListener listener) {
		send(CMD_GET_PAN, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onGetPANSucc(text(tlv, MPosTag.TAG_PAN));
			}
		});
	}

	/** The tracks encrypted with the track key, in hex, and the expiry date (YYMM). */
	public void getTrackDataCipher(MPosTrackParameter parameter,
			final BasicReaderListeners.GetTrackDataCipherListener listener) {
		send(CMD_TRACK_CIPHER, tlv(MPosTag.TAG_TRACK_KEY_INDEX, new byte[] { parameter.getTrackKeyIndex() }), listener,
				new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						listener.onGetTrackDataCipherSucc(hex(tlv, MPosTag.TAG_TRACK1_CIPHER),
								hex(tlv, MPosTag.TAG_TRACK2_CIPHER), hex(tlv, MPosTag.TAG_TRACK3_CIPHER),
								text(tlv, MPosTag.TAG_EXPIREDATA));
					}
				});
	}

	public void getTrackDataPlain(MPosTrackParameter parameter,
			final BasicReaderListeners.GetTrackDataPlainListener listener) {
		send(CMD_TRACK_PLAIN, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onGetTrackDataPlainSucc(text(tlv, MPosTag.TAG_TRACK1), text(tlv, MPosTag.TAG_TRACK2),
						text(tlv, MPosTag.TAG_TRACK3));
			}
		});
	}

	/** PIN entry on the reader's keypad; the answer is the PIN block encrypted with the PIN key. */
	public void inputPin(MPosInputPinDataIn in, final BasicReaderListeners.InputPinListener listener) {
		send(CMD_INPUT_PIN, tlv(MPosTag.TAG_OPER_MODE, new byte[] { in.getPinMode() }, MPosTag.TAG_PIN_KEY_INDEX,
				new byte[] { in.getPinKeyIndex() }, MPosTag.TAG_PIN_INPUT_TIMEOUT, new byte[] { in.getTimeout() },
				MPosTag.TAG_AMOUNT, in.getAmount(), MPosTag.TAG_PAN, bytes(in.getPan())), listener, new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						listener.onInputPinSucc(value(tlv, MPosTag.TAG_PIN));
					}
				});
	}

	public void startEMVTrade(MPosEMVStartParameter in, final BasicReaderListeners.StartEmvTradeListener listener) {
		send(CMD_START_EMV, tlv(MPosTag.TAG_EMV_AUTHORIZED_AMOUNT, bcd(in.getAuthorizedAmount()),
				MPosTag.TAG_EMV_OTHER_AMOUNT, bcd(in.getOtherAmount()), MPosTag.TAG_EMV_TRANSACTION_TYPE,
				new byte[] { in.getTransactionType() }, MPosTag.TAG_EMV_FORCE_ONLINE,
				new byte[] { (byte) (in.isForceOnline() ? 1 : 0) }, MPosTag.TAG_EMV_TRANSACTION_DATE, bcd(in.getDate()),
				MPosTag.TAG_EMV_TRANSACTION_TIME, bcd(in.getTime())), listener, new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						listener.onStartEmvTradeSucc(new MPosSelectApplicationResult(text(tlv, MPosTag.TAG_PAN)));
					}
				});
	}

	/** Reads the selected application's records; data are more TLV for the reader, or null. */
	public void EMVProcess(byte[] data, final BasicReaderListeners.EMVProcessListener listener) {
		send(CMD_EMV_PROCESS, data == null ? new byte[0] : data, listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onEMVProcessSucc(new MPosEMVProcessResult(text(tlv, MPosTag.TAG_PAN),
						text(tlv, MPosTag.TAG_TRACK2), text(tlv, MPosTag.TAG_PANSERIAL), text(tlv, MPosTag.TAG_EXPIREDATA)));
			}
		});
	}

	public void EMVContinueTrade(MPosCardHolderValidResult in,
			final BasicReaderListeners.EMVContinueTradeListener listener) {
		send(CMD_EMV_CONTINUE, tlv(MPosTag.TAG_CARDHOLDER_VALID_STEP, new byte[] { (byte) in.getStep().ordinal() }),
				listener, new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						listener.onEMVContinueTradeSucc(new MPosEMVContinueTradeResult(
								MPosEMVContinueTradeResult.EMVContinueTradeOption.values()[value(tlv, MPosTag.TAG_DOL_TYPE)[0]],
								value(tlv, MPosTag.TAG_DOL_DATA)));
					}
				});
	}

	public void EMVComplete(MPosPBOCOnlineData in, final BasicReaderListeners.EMVCompleteListener listener) {
		send(CMD_EMV_COMPLETE, tlv(MPosTag.TAG_EMV_AUTH_RESP_CODE, in.getAuthorizationRespCode(),
				MPosTag.TAG_EMV_ISS_AUTH, in.getIssuerAuthentication(), MPosTag.TAG_EMV_71_SCRIPT, in.getScript71(),
				MPosTag.TAG_EMV_72_SCRIPT, in.getScript72()), listener, new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						MPosEMVCompleteResult result = new MPosEMVCompleteResult();
						result.setAc(MPosEMVCompleteResult.AC.values()[value(tlv, MPosTag.TAG_EMV_TRADE_RESULT)[0]]);
						result.setResponDOL(value(tlv, MPosTag.TAG_DOL_DATA));
						listener.onEMVCompleteSucc(result);
					}
				});
	}

	public void EMVStop(final BasicReaderListeners.EMVStopListener listener) {
		send(CMD_EMV_STOP, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onEMVStopSucc();
			}
		});
	}

	/** A contactless (qPBOC) read; the DOL and the track 2 text come as hex. */
	public void qpbocStartTrade(MPosQPBOCStartTradeParameter in, final BasicReaderListeners.QpbocStartListener listener) {
		send(CMD_QPBOC_START, tlv(MPosTag.TAG_EMV_AUTHORIZED_AMOUNT, bcd(in.getTradeAmount()),
				MPosTag.TAG_EMV_OTHER_AMOUNT, bcd(in.getOtherAmount()), MPosTag.TAG_EMV_TRANSACTION_TYPE,
				new byte[] { in.getTradeType() }, MPosTag.TAG_EMV_TRANSACTION_DATE, bcd(in.getDate()),
				MPosTag.TAG_EMV_TRANSACTION_TIME, bcd(in.getTime()), MPosTag.TAG_EMV_FORCE_ONLINE,
				new byte[] { in.getOnlineFlag() }), listener, new Answer() {
					public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
						listener.onQpbocStartSucc(
								BasicReaderListeners.QpbocStartTrade.values()[value(tlv, MPosTag.TAG_DOL_TYPE)[0]],
								hex(tlv, MPosTag.TAG_DOL_DATA), text(tlv, MPosTag.TAG_PAN), hex(tlv, MPosTag.TAG_TRACK2),
								text(tlv, MPosTag.TAG_PANSERIAL), text(tlv, MPosTag.TAG_EXPIREDATA));
					}
				});
	}

	/** Ends a card wait or PIN entry under way; it fails with 0x8E12. */
	public void cancelTrade(final BasicReaderListeners.CancelTradeListener listener) {
		send(CMD_CANCEL_TRADE, new byte[0], listener, new Answer() {
			public void ok(Hashtable<String, BERTLV> tlv, byte[] body) {
				listener.onCancelTradeSucc();
			}
		});
	}

	/**
	 * Sends a command; the answer goes to the listener (through answer) on a worker thread. Sends
	 * are one at a time: each waits for the link's ACK.
	 */
	private void send(byte cmd, byte[] body, final OnErrorListener listener, Answer answer) {
		CommunicationManagerBase manager = mManager;
		if (manager == null || !manager.isConnected()) {
			error(listener, ERR_COMM, "设备未连接");
			return;
		}
		mPending.put(cmd, new Pending(listener, answer));
		List<Byte> data = new ArrayList<Byte>(body.length + 1);
		data.add(cmd);
		for (byte b : body) {
			data.add(b);
		}
		int ret;
		synchronized (mSendLock) {
			ret = manager.exchangeData(data, EXCHANGE_TIMEOUT, mLink);
		}
		if (ret != 0 && mPending.remove(cmd) != null) {
			error(listener, ERR_COMM, "通讯失败 " + ret);
		}
	}

	private void answer(byte[] data) {
		if (data.length < 3) {
			return;
		}
		int status = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
		byte[] body = Arrays.copyOfRange(data, 3, data.length);
		Hashtable<String, BERTLV> tlv = TlvUtils.parseTLV(body);
		Pending pending = status == RC_PROGRESS ? mPending.get(data[0]) : mPending.remove(data[0]);
		if (pending == null) {
			return;
		}
		String text = text(tlv, MPosTag.TAG_DISPLAY_TEXT_BY_LINE_COLUMN);
		if (status != RC_OK && status != RC_PROGRESS) {
			pending.listener.onError(status, text);
			return;
		}
		if (text != null && pending.listener instanceof BasicReaderListeners.WaitingCardListener) {
			((BasicReaderListeners.WaitingCardListener) pending.listener).onProgressMsg(text);
		}
		if (status == RC_OK) {
			pending.answer.ok(tlv, body);
		}
	}

	private void failAll(int code, String text) {
		for (Byte cmd : mPending.keySet()) {
			Pending pending = mPending.remove(cmd);
			if (pending != null) {
				error(pending.listener, code, text);
			}
		}
	}

	private static void error(final OnErrorListener listener, final int code, final String text) {
		callBack(new Runnable() {
			public void run() {
				listener.onError(code, text);
			}
		});
	}

	private static void callBack(Runnable work) {
		new Thread(work, "BasicReader-callback").start();
	}

	private static byte[] key(LoadKeyParameter key) {
		return tlv(MPosTag.TAG_MASTERKEY128_ID, new byte[] { key.getMasterKeyIndex() }, MPosTag.TAG_WORKKEY_ID,
				new byte[] { key.getKeyID() }, TAG_KEY_DATA, key.getKey());
	}

	/** Tags and values in turn; a null value is left out. */
	public static byte[] tlv(Object... tagsAndValues) {
		List<BERTLV> list = new ArrayList<BERTLV>();
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			if (tagsAndValues[i + 1] != null) {
				list.add(new BERTLV((String) tagsAndValues[i], (byte[]) tagsAndValues[i + 1]));
			}
		}
		return TlvUtils.makeTlvHex(list);
	}

	public static byte[] value(Hashtable<String, BERTLV> tlv, String tag) {
		BERTLV t = tlv.get(tag);
		return t == null ? null : t.getValueBytes();
	}

	public static String text(Hashtable<String, BERTLV> tlv, String tag) {
		byte[] v = value(tlv, tag);
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	private static String hex(Hashtable<String, BERTLV> tlv, String tag) {
		byte[] v = value(tlv, tag);
		return v == null ? null : StringUtil.bytesToHexString(v, v.length);
	}

	public static byte[] bytes(String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] bcd(String digits) {
		return digits == null ? null : StringUtil.hexStringToBytes(digits);
	}

	private static byte[] seconds(int timeout) {
		return new byte[] { (byte) (timeout >> 8), (byte) timeout };
	}
}
