/*
 * Drives one named PIN pad device, confining every key, MAC, encryption and PIN-entry call to the
 * single key area given at construction through KeyHandle and KapId objects built with the same
 * area number. Most operations run through the inner Executer. It rejects a closed device, runs
 * one device call or a short sequence of them, and stores the returned code in lastError. It then
 * reports true only for code 0; check() lets a sequence stop at its first failing step. PIN entry
 * is asynchronous: startPinEntry registers a callback that turns device state codes into
 * INPUTSTATE values, lastError and the isInputing flag, then forwards them to the
 * OnPinInputListener. open() must succeed before any other call, or each call fails with
 * ERROR_INVALID_KEY_HANDLE.
 */
package com.landicorp.android.eptapi.pinpad;

import android.util.Log;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.pinpad.BooleanWraper;
import com.landicorp.pinpad.DesMode;
import com.landicorp.pinpad.IntWraper;
import com.landicorp.pinpad.KapId;
import com.landicorp.pinpad.KapInfo;
import com.landicorp.pinpad.KeyCfg;
import com.landicorp.pinpad.KeyHandle;
import com.landicorp.pinpad.KeyInfo;
import com.landicorp.pinpad.MacMode;
import com.landicorp.pinpad.PinEntryCfg;
import com.landicorp.pinpad.PinEntryEvent;
import com.landicorp.pinpad.PinEntryEventListener;
import com.landicorp.pinpad.PinpadCfg;
import com.landicorp.pinpad.PinpadDevice;
import com.landicorp.pinpad.PinpadInfo;
import com.landicorp.pinpad.TusnInfo;

import java.util.Arrays;

/**
 * PINPAD处理器类。该类提供用于调用PINPAD提供的功能的方法
 */
public class Pinpad {
	/**
	 * Set true when PIN entry starts or an in-progress key event arrives. Cleared by setLastError,
	 * which every Executer run and every entry event calls, and by onPinInputed for any state
	 * other than INPUTSTATE_INPUTING.
	 */
	private boolean isInputing = false;

	/**
	 * 密钥值为主控密钥
	 */
	public static final int KEYTYPE_MASTER_KEY = 0;
	/**
	 * 密钥值为主密钥
	 */
	public static final int KEYTYPE_MAIN_KEY = 0;
	/**
	 * 密钥值为MAC密钥
	 */
	public static final int KEYTYPE_MAC_KEY = 1;
	/**
	 * 密钥值为PIN密钥
	 */
	public static final int KEYTYPE_PIN_KEY = 2;
	/**
	 * 密钥值为磁道密钥
	 */
	public static final int KEYTYPE_TD_KEY = 3;

	/**
	 * 用于数据加解密的密钥
	 */
	public static final int KEYTYPE_TD_KEY_2 = 4;

	/**
	 * 用于数据加解密的密钥
	 */
	public static final int KEYTYPE_ENC_DEC_KEY = 4;

	/**
	 * PIN输入成功
	 */
	public static final int INPUTSTATE_SUCCESS = 0;

	/**
	 * PIN输入中
	 */
	public static final int INPUTSTATE_INPUTING = 1;

	/**
	 * PIN输入异常
	 */
	public static final int INPUTSTATE_ERROR = 2;

	/**
	 * PIN输入取消
	 */
	public static final int INPUTSTATE_CANCEL = 3;

	/**
	 * 指定MAC计算算法为单次DES加密填充，只适用于固定长度
	 */
	public static final int MAC_PADDING_MODE_1 = (0x00);
	
	/**
	 * 指定MAC计算算法为填充到8的倍数
	 */
	public static final int MAC_PADDING_MODE_2 = (0x01<<4);
	
	/**
	 * 指定MAC计算算法为ISO 9797标准
	 */
	public static final int MAC_ALG_ISO9797 = (0x00);
	
	/**
	 * 指定MAC计算算法为AES
	 */
	public static final int MAC_ALG_AES = (0x01);
	
	/**
	 * 磁道数据机密数据中添加路由密钥加密信息
	 */
	public static final int MAC_USE_ROUTEENC = (0x01<<8);
	
	/**
	 * 磁道加密时表示在加密的磁道中添加路由密钥产生的加密信息
	 */
	public static final int MAGTRACK_USE_ROUTEENC = (0x01<<8);

	/**
	 * 取消按键
	 */
	public static final int KEY_CANCEL = 27;

	/**
	 * 确认按键
	 */
	public static final int KEY_ENTER = 13;

	/**
	 * 清除按键
	 */
	public static final int KEY_CLEAR = 101;

	/**
	 * 用户按取消
	 */
	public static final int CANCEL_INPUT_REASON_CANCELLED_BY_USER = 1;

	/**
	 * 失去Foreground状态
	 */
	public static final int CANCEL_INPUT_REASON_LOSE_FOREGROUND = 2;

	/**
	 * 错误码
	 */
	/**
	 * 无错误
	 */
	public static final int ERROR_NONE = 0;

	/**
	 * 错误
	 */
	public static final int ERROR_ERROR = 1;

	/**
	 * 操作取消
	 */
	public static final int ERROR_ABOLISH = 0x1b;

	/**
	 * 基准
	 */
	public static final int ERROR_BASE = (0x20);

	/**
	 * 用户指定名称的pinpad不存在
	 */
	public static final int ERROR_NO_SUCH_PINPAD = (ERROR_BASE + 0);

	/**
	 * PINPAD调用失败，无效实参
	 */
	public static final int ERROR_INVALID_ARGUMENT = (ERROR_BASE + 1);

	/**
	 * 空间不足
	 */
	public static final int ERROR_NO_ENOUGH_SPACE = (ERROR_BASE + 2);

	/**
	 * 超时
	 */
	public static final int ERROR_TIME_OUT = (ERROR_BASE + 3);

	/**
	 * 通讯错误
	 */
	public static final int ERROR_COMM_ERR = (ERROR_BASE + 4);

	/**
	 * 当前PINPAD版本不支持该功能
	 */
	public static final int ERROR_UNSUPPORTED_FUNC = (ERROR_BASE + 5);

	/**
	 * PINPAD忙!
	 */
	public static final int ERROR_BUSY = (ERROR_BASE + 6);

	/**
	 * 无指定密钥
	 */
	public static final int ERROR_NO_SUCH_KEY = (ERROR_BASE + 7);

	/**
	 * 敏感服务认证错误
	 */
	public static final int ERROR_FAIL_TO_AUTH = (ERROR_BASE + 9);

	/**
	 * 输入PIN 时，用户按取消退出
	 */
	public static final int ERROR_CANCELLED_BY_USER = (ERROR_BASE + 10);

	/**
	 * 无PIN
	 */
	public static final int ERROR_NO_PIN_ENTERED = (ERROR_BASE + 11);

	/**
	 * DUKPT计数器溢出
	 */
	public static final int ERROR_DUKPT_COUNTER_OVERFLOW = (ERROR_BASE + 12);

	/**
	 * 不可重复打开Pinpad设备
	 */
	public static final int ERROR_REOPEN_PINPAD = (ERROR_BASE + 13);

	/**
	 * pinpad模块当前状态错误或者当前状态不支持该调用
	 */
	public static final int ERROR_BAD_STATUS = (ERROR_BASE + 14);

	/**
	 * 超出密钥的用途
	 */
	public static final int ERROR_BAD_KEY_USAGE = (ERROR_BASE + 15);

	/**
	 * 密钥的用途错
	 */
	public static final int ERROR_BAD_MODE_OF_KEY_USE = (ERROR_BASE + 16);

	/**
	 * 无效的密钥句柄
	 */
	public static final int ERROR_INVALID_KEY_HANDLE = (ERROR_BASE + 17);

	/**
	 * 该操作指定的密钥区不存在
	 */
	public static final int ERROR_NO_SUCH_KAP = (ERROR_BASE + 18);

	/**
	 * 指定的密钥区已经存在
	 */
	public static final int ERROR_KAP_ALREADY_EXIST = (ERROR_BASE + 19);

	/**
	 * 待下载的密钥用途与用途模式不匹配
	 */
	public static final int ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH = (ERROR_BASE + 20);

	/**
	 * 无法使用目标密钥区之外的密钥或同时引用了不同密钥区的密钥
	 */
	public static final int ERROR_REFER_TO_KEY_OUTSIDE_KAP = (ERROR_BASE + 22);
	
	/**
	 *     无权限访问Pinpad
	 */
	public static final int ERROR_PERMISSION_DENY = (ERROR_BASE + 30);
	
	/**
	 *     无权限访问该密钥区
	 */
	public static final int ERROR_ACCESSING_KAP_DENY = (ERROR_BASE + 31);
	
	/**
	 *    该密钥区不兼容
	 */
	public static final int ERROR_WRONG_KAP_MODE = (ERROR_BASE + 32);
	
	/**
	 *    PIN输入调用太频繁
	 */
	public static final int ERROR_PIN_ENTRY_TOO_FREQUENTLY = (ERROR_BASE + 40);
	
	/**
	 *    当前密钥区的dukpt机构尚未初始化
	 */
	public static final int ERROR_DUKPT_NOT_INITED = (ERROR_BASE + 41);
	
	/**
	 *    当前操作和指定密钥系统不兼容，或者某操作中两个相关密钥系统不兼容
	 */
	public static final int ERROR_INCOMPATIBLE_KEY_SYSTEM = (ERROR_BASE + 42);
	
	/**
	 *    当前待载入的密文密钥的格式太简单
	 */
	public static final int ERROR_ENC_KEY_FMT_TOO_SIMPLE = (ERROR_BASE + 43);
	
	/**
	 *    当前待载入的密钥和设备中已有的其他密钥重复，禁止下载
	 */
	public static final int ERROR_SAME_KEY_VALUE_DETECTED = (ERROR_BASE + 44);
	
	/**
	 *    当前待载入的密文密钥的打包内容错误
	 */
	public static final int ERROR_KEYBUNDLE_ERR = (ERROR_BASE + 45);
	
	/**
	 *    调用磁道加密操作太频繁
	 */
	public static final int ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY = (ERROR_BASE + 46);
	
	/**
	 * PIN输入超时
	 */
	public static final int EXTEND_ERR_INPUT_TIMEOUT = 0xff01;

	/**
	 * PIN输入通讯异常
	 */
	public static final int EXTEND_ERR_INPUT_COMM_ERR = 0xff02;

	/**
	 * 未知的PIN输入错误
	 */
	public static final int EXTEND_ERR_INPUT_UNKNOWN = 0xff03;

	/**
	 * 主密钥基准偏移
	 */
	public static final int KEYOFFSET_MAINKEY = 1;

	/**
	 * PIN密钥基准偏移
	 */
	public static final int KEYOFFSET_PINKEY = 100;

	/**
	 * MAC密钥基准偏移
	 */
	public static final int KEYOFFSET_MACKEY = 108;

	/**
	 * 磁道密钥基准偏移
	 */
	public static final int KEYOFFSET_TDKEY = 116;

	/**
	 * 无效的密文密钥格式，或者未设置加密密钥格式，需要通过setEncKeyFormat 的方法设置加密密钥格式
	 */
	public static final int ENC_KEY_FMT_INVALID = -1;

	/**
	 * 普通格式
	 */
	public static final int ENC_KEY_FMT_NORMAL = 0;

	/**
	 * ICBC格式
	 */
	public static final int ENC_KEY_FMT_ICBC = 1;

	/**
	 * TR31格式
	 */
	public static final int ENC_KEY_FMT_TR31 = 3;

	/**
	 * Passed to PinpadDevice.openDevice by open(); the constructor also derives isIpp from it.
	 */
	private final String deviceName;
	/**
	 * Key area number; getKapId and makeKeyHandle wrap it as KapId(0, kapid), so every key this
	 * instance touches lives in that one area.
	 */
	private int kapid;
	/**
	 * May be null; onPinInputed then only updates isInputing and returns.
	 */
	private OnPinInputListener listener = null;
	/**
	 * Null until open() succeeds and again after close(); startPinEntry and Executer.execute test
	 * it before any device call.
	 */
	PinpadDevice device;
	/**
	 * Two-byte PIN length range passed as-is to each PinEntryCfg; default {0, 6}.
	 * setPinLengthLimit stores the caller's array reference.
	 */
	private byte[] lenLimit = new byte[] { (byte) 0, (byte) 6 };
	/**
	 * Default 60; used as the timeout argument of the online PinEntryCfg and as
	 * mTimeoutBetweenPinKeys for offline entry, read only when an entry starts.
	 */
	private int timeout = 60;
	/**
	 * Written only by setLastError: the device return code after an Executer run (0 on success),
	 * or an ERROR_/EXTEND_ERR_ code after an entry event.
	 */
	private int lastError;
	/**
	 * Selects reaction mode 15 instead of 0 in every PinEntryCfg.
	 */
	private boolean isIpp;

	/**
	 * Passed to every loadEncKey call; setEncKeyFormat changes it for later loads.
	 */
	private int encKeyFormat = ENC_KEY_FMT_NORMAL;

	/**
	 * 创建一个pinpad处理器
	 * 
	 * @param kapid
	 *            密钥区编号
	 * @param name
	 *            pinpad设备名
	 */
	public Pinpad(int kapid, String name) {
		super();
		this.deviceName = name;
		this.kapid = kapid;
		// name.equals throws NullPointerException for a null name, so a device name is required;
		// only the exact string "IPP" sets isIpp.
		isIpp = name.equals("IPP");
	}

	/**
	 * 获取用于操作的pinpad设备
	 * 
	 * @return 返回操作设备的句柄
	 */
	public PinpadDevice getInnerDevice() {
		// Returns null before open() or after close().
		return device;
	}

	/**
	 * Asks the device about the area first and creates it only when the reply is
	 * ERROR_NO_SUCH_KAP. Any other reply is returned unchanged: 0 when the area already exists,
	 * otherwise that failure code. format() relies on this.
	 */
	private int createKap() {
		int ret;
		KapInfo info = new KapInfo();
		ret = device.getKapInfo(new KapId(0, kapid), info);
		if (ret == ERROR_NO_SUCH_KAP) {
			ret = device.createKap(new KapId(0, kapid), "",
					null);
		}
		return ret;
	}

	/**
	 * 设置要求输入的PIN的长度范围
	 * 
	 * @param len
	 *            长度范围
	 */
	public void setPinLengthLimit(byte[] len) {
		// A null argument is ignored and the previous range stays in force.
		if (null != len) {
			lenLimit = len;
		}
	}

	/**
	 * 启动联机密码输入流程，PIN输入事件将被回传至用户指定的监听器
	 * 
	 * @param masterkey
	 *            工作密钥索引
	 */
	public void inputOnlinePin(int masterkey) {
		// With a null card number the 8-byte account field stays all zeros.
		inputOnlinePin(null, masterkey);
	}

	/**
	 * 启动联机密码输入流程，PIN输入事件将被回传至用户指定的监听器
	 * 
	 * @param accNum
	 *            卡号
	 * @param masterkey
	 *            工作密钥索引
	 */
	public void inputOnlinePin(byte[] accNum, int masterkey) {
		// Example: a 10-byte accNum contributes its first 8 bytes; a 5-byte one fills bytes 0–4
		// and leaves bytes 5–7 zero.
		byte[] pan = new byte[(8)];
		if (accNum != null) {
			// 卡号数据最多取8字节，不足部分补0
			System.arraycopy(accNum, 0, pan, 0, pan.length < accNum.length ? pan.length
							: accNum.length);
		}
		// masterkey becomes the index of the key handle used to form the PIN block, inside this
		// instance's key area.
		startPinEntry(true, masterkey, pan);
	}

	/**
	 * Builds an online or offline entry configuration, starts entry on the device, and routes
	 * every later state change through onPinInputed. Failures detected here are reported to the
	 * listener synchronously, before this method returns.
	 */
	private void startPinEntry(boolean isOnlinePin, int mastkeyId,
			final byte[] accNum) {
		// Without an open device the listener receives onError(ERROR_INVALID_KEY_HANDLE) at once
		// and no entry starts.
		if (device == null) {
			setLastError(Pinpad.ERROR_INVALID_KEY_HANDLE);
			onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
			return;
		}
		PinEntryCfg cfg;
		if (isOnlinePin) {
			// Online entry: mode 0 with the key handle, the 8-byte account field, the length
			// range, the timeout, 300, and a reaction mode chosen by isIpp.
			cfg = new PinEntryCfg((byte) 0, makeKeyHandle(
					mastkeyId), accNum, lenLimit, (byte) 0,
					(byte) 0, timeout, 300,
					isIpp ? 15 : 0);
		} else {
			// 离线明文密码KEYID 传空值
			cfg = new PinEntryCfg((byte) 3, null, null, lenLimit);
			cfg.mTimeoutBetweenPinKeys = timeout;
			cfg.mReactionMode = isIpp ? 15 : 0;
		}
		// Set before the device call so isInputing() is already true while it runs; if the start
		// fails, setLastError below clears it again.
		isInputing = true;
		int ret = device.startPinEntry(new PinEntryEventListener() {

			// Each device state maps to a lastError value and an INPUTSTATE: -1 and 2 give unknown
			// error, 3 timeout, 7 communication error, 4 cancel, 0 a key press, and 1 and 5
			// success. Any other state is ignored, with no listener call and no flag change. The
			// callback always returns 0.
			public int onPinEntryEvent(PinEntryEvent event) {
				switch (event.mState) {
				case -1:
				case 2:
					setLastError(EXTEND_ERR_INPUT_UNKNOWN);
					onPinInputed(INPUTSTATE_ERROR, 0, null, event.mKeyCode);
					break;
				case 4:
					// setLastError clears isInputing here, and onPinInputed then restores or keeps
					// it according to the state, so this order is required.
					setLastError(ERROR_NONE);
					onPinInputed(INPUTSTATE_CANCEL, 0, null, event.mKeyCode);
					break;
				case 3:
					setLastError(EXTEND_ERR_INPUT_TIMEOUT);
					onPinInputed(INPUTSTATE_ERROR, 0, null, event.mKeyCode);
					break;
				case 7:
					setLastError(EXTEND_ERR_INPUT_COMM_ERR);
					onPinInputed(INPUTSTATE_ERROR, 0, null, event.mKeyCode);
					break;
				case 5:
					setLastError(ERROR_NONE);
					// Success without a PIN block: onConfirm receives null with isEmpty true.
					onPinInputed(INPUTSTATE_SUCCESS, event.mPinNumInputed, null,
							event.mKeyCode);
					break;
				case 0:
					setLastError(ERROR_NONE);
					onPinInputed(INPUTSTATE_INPUTING, event.mPinNumInputed,
							null, event.mKeyCode);
					break;
				case 1:
					setLastError(ERROR_NONE);
					// Success with the device's PIN block, which onPinInputed passes through
					// changePinDataFormat before onConfirm.
					onPinInputed(INPUTSTATE_SUCCESS, event.mPinNumInputed,
							event.mPinBlock, event.mKeyCode);
					break;
				default:
					break;
				}
				return 0;
			}
		}, cfg);
		// A non-zero start code becomes lastError and is reported as onError before this method
		// returns.
		if (ret != 0) {
			setLastError(ret);
			onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
		}
	}

	/**
	 * 启动离线密码输入流程，PIN输入事件将被回传至用户指定的监听器
	 */
	public void inputOfflinePin() {
		// If no device is open, startPinEntry's error path clears this flag again through
		// setLastError.
		isInputing = true;
		startPinEntry(false, 0, null);
	}

	/**
	 * 计算MAC 计算MAC在设备内部进行
	 * 
	 * @param type
	 *            MAC算法
	 * @param mackeyid
	 *            MAC密钥索引
	 * @param data
	 *            需要计算MAC的原文
	 * @return 计算得到的MAC
	 * */
	public byte[] calcMAC(final int type, final int mackeyid, final byte[] data) {
		// Filled by macGenerate and returned only when the whole sequence succeeds; otherwise the
		// method returns null and lastError holds the failing code.
		final byte[] mac = new byte[(8)];
		return new Executer() {
			@Override
			int onExecute() {
				int macPadding = Pinpad.MAC_PADDING_MODE_1;
				int macAlgorthm = Pinpad.MAC_ALG_ISO9797;
				boolean useRouteEnc = false;
				
				
				// Any bit in 0xf00 turns on route encryption; MAC_USE_ROUTEENC (0x100) is one such
				// bit.
				if((type & 0xf00) > 0){
					useRouteEnc = true;
				}else{
					useRouteEnc = false;
				}
				// Low nibble 0 selects MAC_PADDING_MODE_1 and 1 selects MAC_PADDING_MODE_2 (0x10);
				// any other nibble keeps the default MODE_1.
				switch(type & 0x000f){
				case 0x00:
					macPadding = Pinpad.MAC_PADDING_MODE_1;
					break;
				case 0x01:
					macPadding = Pinpad.MAC_PADDING_MODE_2;
					break;
				}
				// Bits 4–7 equal to 0x10 select AES; anything else keeps ISO 9797. Example: type
				// 0x111 gives route encryption, padding MODE_2 and AES.
				switch(type & 0x00f0){
				case 0x00:
					macAlgorthm = Pinpad.MAC_ALG_ISO9797;
					break;
				case 0x10:
					macAlgorthm = Pinpad.MAC_ALG_AES;
					break;
				}
				MacMode macMode = new MacMode((byte)macPadding, (byte)macAlgorthm, (byte)0,useRouteEnc);
				// macInit uses an 8-byte all-zero initial vector; check() throws on failure, so no
				// data is loaded after a failed init and the init code becomes lastError.
				check(device.macInit(
						macMode , new byte[8],
						(char) 0, makeKeyHandle(mackeyid)));
				// 数据超过1024字节时分批加载
				if (data.length <= 1024) {
					// Inputs of up to 1024 bytes, including an empty array, are loaded in one
					// call.
					check(device.macLoadData(data));
				} else {
					loadMacData(data);
				}
				// macGenerate's code is returned unchecked and becomes the Executer result.
				return device.macGenerate(mac);
			}

			// Feeds the data in 1024-byte chunks in order; check() on each chunk stops the loop
			// and the whole MAC at the first failing load.
			void loadMacData(byte[] data) {
				int offset = 0;
				int tailSize = 0;
				int totalSize = data.length;
				int segment = 1024;
				// Ceiling division: 2500 bytes gives 2 + 1 = 3 chunks of 1024, 1024 and 452 bytes;
				// 2048 bytes gives exactly 2.
				int split = totalSize / segment
						+ ((totalSize % segment == 0) ? 0 : 1);
				for (int i = 0; i < split; i++) {
					if ((totalSize - offset) >= segment) {
						tailSize = segment;
					} else {
						tailSize = totalSize - offset;
					}
					byte[] data2 = Arrays.copyOfRange(data, offset,
							offset + tailSize);
					check(device.macLoadData(data2));
					offset += tailSize;
				}
			}
		}.execute() ? mac : null;
	}

	/**
	 * Every handle shares this instance's key area and the fixed middle value 0; only the index
	 * varies.
	 */
	private KeyHandle makeKeyHandle(int index) {
		return new KeyHandle(getKapId(), 0, index);
	}

	/**
	 * 计算KCV
	 * 
	 * @param keyid
	 *            myKeyIndex 密钥索引
	 * @return 返回计算得到的KCV
	 */
	public byte[] calcKCV(final int keyid) {
		// Returned only when getKcv succeeds; null otherwise.
		final byte[] kcv = new byte[4];
		return new Executer() {
			@Override
			int onExecute() {
				return device.getKcv(makeKeyHandle(keyid), kcv);
			}
		}.execute() ? kcv : null;
	}

	/**
	 * 加密磁道数据
	 * 
	 * @param type
	 *            加密算法
	 * @param tdkeyid
	 *            加密密钥索引
	 * @param in
	 *            需要加密的原文数据
	 * @return 返回计算得到的密文
	 */
	public byte[] encryptMagTrack(final int type, final int tdkeyid,
			final byte[] in) {
		// The buffer is the input length plus 8 bytes, and the result is trimmed to the length the
		// device reports in outlen. A null input throws here, before execute runs.
		int length = in.length + 8;
		final byte[] data2 = new byte[length];
		final IntWraper outlen = new IntWraper();

		return new Executer() {

			@Override
			int onExecute() {
				boolean useRouteEnc = false;

				// Same 0xf00 route-encryption test as calcMAC; the full type is also passed as a
				// char, so its low bits reach the device unchanged.
				if((type & 0xf00) > 0){
					useRouteEnc = true;
				}else{
					useRouteEnc = false;
				}

				return device.encryptMagTrackData(
						makeKeyHandle(tdkeyid), (char) type, useRouteEnc, in,
						outlen, data2);
			}
		}.execute() ? BytesUtil.subBytes(data2, 0, outlen.getIntValue()) : null;
	}

	/**
	 * 加密数据
	 * 
	 * @param keyId
	 *            密钥索引
	 * @param in
	 *            待加密数据
	 * @return 返回加密后的数据
	 */
	public byte[] encryptData(final int keyId, final byte[] in) {
		// Output buffer is input length plus 8, trimmed to outLen. DesMode(0, 0) here versus (1,
		// 0) in decryptData is the only difference between the two methods.
		final byte[] encryptedData = new byte[in.length + 8];
		final IntWraper outLen = new IntWraper();
		return new Executer() {
			@Override
			int onExecute() {
				DesMode desMode = new DesMode(
						(byte) 0,
						(byte) 0					);
				return device.calculateDes(makeKeyHandle(keyId),
						desMode, null, in, outLen,
						encryptedData);
			}
		}.execute() ? BytesUtil.subBytes(encryptedData, 0, outLen.getIntValue()) : null;
	}

	/**
	 * 解密数据
	 * 
	 * @param keyId
	 *            密钥索引
	 * @param in
	 *            待解密数据
	 * @return 返回解密后的数据
	 */
	public byte[] decryptData(final int keyId, final byte[] in) {
		// Mirrors encryptData, with DesMode first byte 1; a null third argument is passed to
		// calculateDes in both.
		final byte[] decrypt = new byte[in.length + 8];
		final IntWraper outLen = new IntWraper();
		return new Executer() {
			@Override
			int onExecute() {
				DesMode desMode = new DesMode(
						(byte) 1,
						(byte) 0					);
				return device.calculateDes(makeKeyHandle(keyId),
						desMode, null, in, outLen,
						decrypt);
			}
		}.execute() ? BytesUtil.subBytes(decrypt, 0, outLen.getIntValue()) : null;
	}

	/**
	 * 重置PINPAD模块。此操作将清除有关密码输入的设置
	 * 
	 * @return 是否成功
	 */
	public boolean reset() {
		return new Executer() {
			@Override
			int onExecute() {
				// Only key tone is set; every other PinpadCfg field keeps its default.
				PinpadCfg cfg = new PinpadCfg();
				cfg.mEnableKeyTone=true;
				return device.resetPinpad(cfg);
			}
		}.execute();
	}

	/**
	 * 当前Pinpad处理器是否已经关联到底层设备
	 * 
	 * @return 是否已经关联到底层设备
	 */
	public boolean isOpen() {
		if (device != null)
			return true;
		else
			return false;
	}

	/**
	 * 打开该Pinpad处理器（关联到底层Pinpad设备，使之能操作底层设备）
	 * 
	 * @return 是否打开成功
	 */
	public boolean open() {
		// Calling open() again while a device is held keeps it and returns true without reopening.
		if (device != null) {
			return true;
		}
		// If openDevice returns null, device stays null and every later operation fails with
		// ERROR_INVALID_KEY_HANDLE.
		device = PinpadDevice.openDevice(deviceName);
		if (device != null) {
			return true;
		}
		return false;
	}

	/**
	 * 关闭该Pinpad处理器（解除与底层设备的关联）
	 * 
	 * @return 是否关闭成功
	 */
	public boolean close() {
		// Always returns true. The listener, key area, format and entry settings are kept, so a
		// later open() reuses them.
		if (device == null) {
			return true;
		}
		device.closeDevice();
		device = null;
		return true;
	}

	/**
	 * 设置PIN输入事件监听器
	 * 
	 * @param listener
	 */
	public void setOnPinInputListener(OnPinInputListener listener) {
		// An entry already running picks up the new listener on its next event, since onPinInputed
		// reads this field per event.
		this.listener = listener;
	}

	/**
	 * 是否正在输入PIN
	 * 
	 * @return 当前状态
	 */
	public boolean isInputing() {
		return isInputing;
	}

	/**
	 * 设置主密钥
	 * 
	 * @param keyid
	 *            主密钥索引
	 * @param mkey
	 *            主密钥明文
	 * @return 操作结果
	 */
	public boolean loadMainKey(final int keyid, final byte[] mkey) {
		// Switches the key area to work mode after a successful load.
		return loadMainKey(keyid, mkey, true);
	}

	/**
	 * 设置主密钥
	 * 
	 * @param keyid
	 *            主密钥索引
	 * @param mkey
	 *            主密钥明文
	 * @param needSwitch
	 *            是否需要激活密钥区
	 * @return 操作结果
	 */
	public boolean loadMainKey(final int keyid, final byte[] mkey,
			boolean needSwitch) {
		// Loads the key in plain text under the fixed main-key KeyCfg, which loadEncryptMainKey
		// and the KEYTYPE_MAIN_KEY case of loadWorkKey also use.
		boolean ret = new Executer() {

			@Override
			int onExecute() {
				KeyHandle tmk = makeKeyHandle(keyid);
				
				KeyCfg keyCfg = new KeyCfg((byte) (0X0C),
						'T', 'D', (byte) 0, (byte)0x4e);
				return device.loadPlainTextKey(tmk, keyCfg, mkey);
			}
		}.execute();
		// Only a successful load triggers the switch; then the switch's result and lastError
		// replace those of the load.
		if (ret && needSwitch) {
			return switchToWorkMode();
		} else {
			return ret;
		}
	}
	
	/**
	 * 使用指定密钥解密写入主密钥
	 * @param encKeyId：解密密钥索引
	 * @param keyId：主密钥索引
	 * @param key：主密钥密文
	 * @param kcv：校验码
	 * @return 是否写入成功且校验码一致
	 */
	public boolean loadEncryptMainKey(final int encKeyId, final int keyId,
			final byte[] key, final byte[] kcv) {
		// Three dependent steps: encrypted load, KCV read-back and comparison. A non-zero device
		// code from either call is returned at once, so lastError shows where it stopped.
		return new Executer() {
			@Override
			int onExecute() {
				KeyHandle encKeyHandle = makeKeyHandle(encKeyId);
				KeyHandle keyHandle = makeKeyHandle(keyId);
				KeyCfg cfg = new KeyCfg((byte) (0X0C),
						'T', 'D', (byte) 0, (byte)0x4e);
				
				int ret =device.loadEncKey(encKeyHandle, keyHandle, encKeyFormat, cfg, key);
				if(ret != 0){
					return ret;
				}
				
				byte[] calcKcv = new byte[4];
				ret = device.getKcv(keyHandle, calcKcv);
				if(ret != 0){
					return ret;
				}
				
				// Arrays.equals also compares lengths, so kcv must be exactly 4 matching bytes; a
				// null or shorter kcv yields 1 (ERROR_ERROR) even though the key was already
				// written.
				if(Arrays.equals(kcv,calcKcv)){
					return 0;
				}else{
					return 1;//不相等表示密钥错误。
				}
			}
		}.execute();

	}

	/**
	 * 下载加密的密钥
	 * 
	 * @param encryptKeyIndex
	 *            ： 密码信封索引
	 * @param keyId
	 *            ：密钥ID
	 * @param encKeyData
	 *            密钥信封数据
	 * @return 是否下载成功
	 */
	public boolean loadEncryptMainKey(final int encryptKeyIndex,
			final int keyId, final byte[] encKeyData) {
		// Unlike the four-argument overload, no KCV check follows; the result is loadEncKey's code
		// alone.
		return new Executer() {

			@Override
			int onExecute() {
				KeyHandle encryptKeyHandle = makeKeyHandle(encryptKeyIndex);
				KeyHandle keyHandle = makeKeyHandle(keyId);
				KeyCfg cfg = new KeyCfg((byte) (0X0C),'T', 'D', (byte) 0, (byte)0x4e);
				return device.loadEncKey(encryptKeyHandle, keyHandle, encKeyFormat, cfg,
						encKeyData);
			}
		}.execute();

	}
	
	/**
	 * 激活密钥区
	 * 
	 * @return 操作结果
	 */
	public boolean switchToWorkMode() {
		return new Executer() {			

			@Override
			int onExecute() {
				// Result and lastError come straight from switchKapToWorkMode for this instance's
				// area.
				KapId id = getKapId();
				int ret = device.switchKapToWorkMode(id);
				return ret;
			}
		}.execute();
	}

	/**
	 * 获取密钥区的状态（密钥区的状态分为设置模式和工作模式）
	 * 
	 * @param mode
	 *            表示密钥区的状态
	 * @return 操作结果
	 */
	public boolean getKapMode(final IntWraper mode) {
		// On success the device writes the area mode into the caller's wrapper; pass it to
		// isWorkMode afterwards.
		return new Executer() {			
			@Override
			int onExecute() {
				KapId id = getKapId();
				return device.getKapMode(id, mode);
			}
		}.execute();
	}

	/**
	 * 判断密钥区的状态是否为工作模式，
	 * 
	 * @param mode
	 *            密钥区的状态，值为1表示工作模式
	 * @return 是否为工作模式
	 */
	public boolean isWorkMode(IntWraper mode) {
		// Makes no device call: it only tests for value 1 in a wrapper that getKapMode filled; a
		// null wrapper throws.
		if (mode.getIntValue() == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断指定的密钥是否存在
	 * 
	 * @param keyid
	 *            密钥索引
	 * @param isExistent
	 *            是否存在
	 * @param keyInfo
	 *            密钥信息
	 * @return 操作结果
	 */
	public boolean checkKeyInfo(final int keyid,
			final BooleanWraper isExistent, final KeyInfo keyInfo) {
		// The boolean reports only whether the query ran; key presence is written into isExistent
		// and details into keyInfo.
		return new Executer() {
			@Override
			int onExecute() {
				return device.checkKey(makeKeyHandle(keyid), isExistent,
						keyInfo);
			}
		}.execute();
	}
	
	/**
	 * 下载工作密钥
	 * 
	 * @param mainkeyid
	 *            解密主密钥
	 * @param keytype
	 *            密钥类型
	 * @param keyid
	 *            工作密钥索引
	 * @param key
	 *            本工作密钥的密文
	 * @return 操作结果
	 */
	public boolean loadWorkKey(final int mainkeyid, final int keytype,
			final int keyid, final byte[] key) {
		return new Executer() {			
			@Override
			int onExecute() {
				KeyHandle decKeyHandle = makeKeyHandle(mainkeyid);
				KeyHandle keyHandle = makeKeyHandle(keyid);
				//关于下载密钥工作密钥的用途说明如下:
				//KEY_USAGE_ENC_DEC--->用于数据加解密
				//KEY_USAGE_MAC-----》 用于数据MAC计算
				//KEY_USAGE_PIN----》用于PIN的计算
				//KEY_USAGE_TD---->用于磁道加密
				KeyCfg cfg = new KeyCfg();
				// keytype picks usage and mode of use: MAC 0x11/'C', PIN 0x14/'E', data 0x03/'B',
				// track 0x20/'E'. KEYTYPE_MAIN_KEY replaces cfg with the main-key configuration,
				// and any unlisted value (for example 5) keeps KeyCfg's defaults.
				switch (keytype) {
				case Pinpad.KEYTYPE_MAIN_KEY:
					cfg = new KeyCfg((byte) (0X0C),
							'T', 'D', (byte) 0, (byte)0x4e);
					break;
				case Pinpad.KEYTYPE_MAC_KEY:// MAC密钥
					cfg.mKeyUsage = 0x11;
					cfg.mModeOfUse = 'C';
					break;
				case Pinpad.KEYTYPE_PIN_KEY:// PIN密钥
					cfg.mKeyUsage = 0x14;
					cfg.mModeOfUse = 'E';
					break;
				case Pinpad.KEYTYPE_TD_KEY_2:// 数据加解密密钥
					cfg.mKeyUsage = 0x03;
					cfg.mModeOfUse = 'B';
					break;
				case Pinpad.KEYTYPE_TD_KEY:// 磁道密钥
					cfg.mKeyUsage = 0x20;
					cfg.mModeOfUse = 'E';
					break;
				}
				// Applied to every key type after the switch, overriding those three fields
				// whatever the switch produced.
				cfg.mKeyAlgorithm = 'T';
				cfg.mVersionNumber = 0;
				cfg.mExportability = 0x4e;
				
				// The key is decrypted by the key at mainkeyid in the same area, using the format
				// last set by setEncKeyFormat.
				return device.loadEncKey(decKeyHandle, keyHandle, encKeyFormat, cfg,
						key);
			}
		}.execute();
	}

	/**
	 * 获取PINPAD状态信息
	 * 
	 * @param info
	 *            保存pinpad返回信息结构体
	 * @return 操作结果
	 */
	public boolean getPinpadInfo(final PinpadInfo info) {
		return new Executer() {
			@Override
			int onExecute() {
				return device.getPinpadInfo(info);
			}
		}.execute();
	}

	/**
	 * 获取终端唯一序列号信息
	 * 
	 * @param type
	 *            序列号类型
	 * @param data
	 *            参与计算的数据
	 * @return 序列号信息，失败返回null
	 */
	public TusnInfo getTUSN(final int type, final byte[] data) {
		// Returned only on success; on failure the caller gets null and reads the cause from
		// getLastError().
		final TusnInfo info = new TusnInfo();
		return new Executer() {
			@Override
			int onExecute() {
				return device.getTusn(type, data, info);
			}
		}.execute() ? info : null;
	}

	/**
	 * 设置pinpad序列号
	 * 
	 * @param snBuff
	 *            序列号
	 * @return 是否设置成功。
	 */
	public boolean setPinpadSerialNum(final byte[] snBuff) {
		return new Executer() {			

			@Override
			int onExecute() {
				return device.setPinpadSerialNum(snBuff);
			}
		}.execute();
	}

	/**
	 * 获取pinpad硬件提供的随机数
	 * 
	 * @return 获取到的随机数.
	 */
	public byte[] getRandom() {
		// Always requests exactly 8 random bytes; the buffer is returned only on success.
		final byte[] buf = new byte[8];
		return new Executer() {
			@Override
			int onExecute() {
				return device.getRandom(8, buf);
			}
		}.execute() ? buf : null;
	}

	/**
	 * A new KapId object is built on each call; only the area number is stored.
	 */
	private KapId getKapId() {
		return new KapId(0, kapid);
	}

	/**
	 * 随机产生工作密钥
	 * 
	 * @param mainkeyid
	 *            主密钥索引
	 * @param keytype
	 *            密钥类型
	 * @param keyid
	 *            工作密钥索引
	 * @param random
	 *            随机数
	 * @return 操作结果
	 */
	public boolean generateKey(final int mainkeyid, final int keytype,
			final int keyid, final byte[] random) {

		return new Executer() {
			
			@Override
			int onExecute() {
				KeyHandle mainKeyHandle = makeKeyHandle(mainkeyid);
				KeyHandle keyHandle = makeKeyHandle(keyid);
				KeyCfg cfg = new KeyCfg();
				// Same usage table as loadWorkKey, minus the data-key case, so KEYTYPE_ENC_DEC_KEY
				// and KEYTYPE_MAIN_KEY both keep KeyCfg's default usage and mode.
				switch (keytype) {
				case Pinpad.KEYTYPE_MAIN_KEY:
					break;
				case Pinpad.KEYTYPE_MAC_KEY:// MAC密钥
					cfg.mKeyUsage = 0x11;
					cfg.mModeOfUse = 'C';
					break;
				case Pinpad.KEYTYPE_PIN_KEY:// PIN密钥
					cfg.mKeyUsage = 0x14;
					cfg.mModeOfUse = 'E';
					break;
				case Pinpad.KEYTYPE_TD_KEY:// 磁道密钥
					cfg.mKeyUsage = 0x20;
					cfg.mModeOfUse = 'E';
					break;
				}
				cfg.mKeyAlgorithm = 'T';
				cfg.mVersionNumber = 0;
				cfg.mExportability = ('N');
				// The device derives the new key from random under the main key handle and stores
				// it at keyHandle; the two trailing nulls are passed as-is.
				return device.generateKey((char) 1, mainKeyHandle, random, cfg,keyHandle, null, null);
			}
		}.execute();
	}

	/**
	 * Updates isInputing first, then dispatches one listener callback chosen by stat.
	 */
	private void onPinInputed(int stat, int pinLen,
			byte[] pinBlock, int key) {
		if (stat != INPUTSTATE_INPUTING) {
			isInputing = false;
		} else {
			isInputing = true;
		}
		// The field is read once, so the null check and the callbacks use the same object even if
		// setOnPinInputListener runs meanwhile.
		OnPinInputListener currentListener = listener;
		if (null == currentListener) {
			return;
		}
		// Locking the listener object keeps callbacks to one listener from overlapping when events
		// arrive concurrently.
		synchronized (currentListener) {
			switch (stat) {
			case INPUTSTATE_SUCCESS:
				// isEmpty is true for a null or empty block; entries that end in device state 5
				// always hit this case.
				if (pinBlock == null || pinBlock.length == 0) {
					currentListener.onConfirm(Pinpad.changePinDataFormat(pinBlock), true);
				} else {
					currentListener.onConfirm(Pinpad.changePinDataFormat(pinBlock), false);
				}
				break;
			case INPUTSTATE_INPUTING:
				// Each listed key maps to the same constant, so key reaches onInput unchanged in
				// every case.
				switch (key) {
				case Pinpad.KEY_ENTER:
					key = KEY_ENTER;
					break;
				case Pinpad.KEY_CANCEL:
					key = KEY_CANCEL;
					break;
				case Pinpad.KEY_CLEAR:
					key = KEY_CLEAR;
					break;
				}
				currentListener.onInput(pinLen, key);
				break;
			case INPUTSTATE_ERROR:
				// The callback has already stored the specific error code in lastError before
				// calling here.
				currentListener.onError(lastError);
				break;
			case INPUTSTATE_CANCEL:
				currentListener.onCancel();
				break;
			}
		}
	}

	/**
	 * 获取pinpad在某个操作中产生的错误
	 * 
	 * @return pinpad在上次的操作中使用的错误码
	 */
	public int getLastError() {
		return lastError;
	}

	/**
	 * Every Executer run also lands here, so calling, for example, sendKey during entry makes
	 * isInputing() false until the next key event sets it again.
	 */
	private void setLastError(int error) {
		lastError = error;
		isInputing = false;
	}

	/**
	 * 密码界面注入按键事件
	 * 
	 * @param action
	 *            事件动作类型
	 * @return 是否注入成功
	 */
	public boolean sendKey(final int action) {
		return new Executer() {
			@Override
			int onExecute() {
				// action is passed unchanged to the device.
				return device.injectPinEntryFuncKey(action);
			}
		}.execute();
	}

	/**
	 * 取消密码输入
	 * 
	 * @param reason
	 *            取消原因
	 * @return 是否触发了取消密码输入
	 */
	public boolean cancelInput(final int reason) {
		return new Executer() {
			@Override
			int onExecute() {
				// This method does not notify the listener itself; any cancel notice arrives
				// through the entry callback as state 4.
				return device.cancelPinEntry((char) reason);
			}
		}.execute();
	}

	/**
	 * 以用户取消为理由取消密码输入
	 * 
	 * @return 是否触发了取消密码输入
	 */
	public boolean cancelInput() {
		// Uses CANCEL_INPUT_REASON_CANCELLED_BY_USER (1).
		return cancelInput(CANCEL_INPUT_REASON_CANCELLED_BY_USER);
	}

	/**
	 * 设置密码输完第一位之后延迟输入下一位的时间
	 * 
	 * @param timeout
	 *            时间值
	 */
	public void setTimeout(int timeout) {
		// Read only when an entry starts, so changing it does not affect an entry already in
		// progress.
		this.timeout = timeout;
	}

	/**
	 * 删除指定的密钥
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @return 是否删除成功
	 */
	public boolean deleteKey(final int keyIndex) {
		return new Executer() {
			@Override
			int onExecute() {
				// Removes only the key at this index in the current area.
				return device.deleteKey(makeKeyHandle(keyIndex));
			}
		}.execute();
	}

	
	
	/**
	 * 格式化密钥区
	 * 
	 * @return 是否格式化成功
	 */
	public boolean format() {
		return new Executer() {

			@Override
			int onExecute() {
				// Makes sure the area exists first; if creating or querying it fails, check()
				// aborts before formatKap and that code becomes lastError.
				check(createKap());
				return device
						.formatKap(new KapId(0, kapid), null);
			}
		}.execute();
	}

	/**
	 * 在设备上显示指定的字符串
	 * 
	 * @param index
	 *            指定显示的字符串的位置
	 * @param str
	 *            需要显示的字符串
	 * @return 是否成功显示
	 */
	public boolean display(final int index, final String str) {
		return new Executer() {
			
			@Override
			int onExecute() {
				return device.dispPinpad(index, str);
			}
		}.execute();
	}
	
	/**
	 * 设置密文密钥格式
	 * 
	 * @param encKeyFormat
	 */
	public void setEncKeyFormat(int encKeyFormat) {
		// Not validated; it takes effect on the next loadEncKey call in loadEncryptMainKey or
		// loadWorkKey.
		this.encKeyFormat = encKeyFormat;
	}

	/**
	 * Rewrites the array in place and returns the same reference: bytes 0x3a–0x3f become
	 * 0x41–0x46. For example, 0x3c becomes 0x3c − 0x3a + 0x41 = 0x43, and all other bytes stay as
	 * they are.
	 */
	private static byte[] changePinDataFormat(byte[] pinData) {
		if (pinData == null) {
			return pinData;
		}
		for (int i = 0; i < pinData.length; i++) {
			if (pinData[i] >= 0x3a && pinData[i] <= 0x3f) {
				pinData[i] -= 0x3a;
				pinData[i] += 0x41;
			}
		}
		return pinData;
	}

	/**
	 * 获取当前设备Pinpad是否是在内置设备的上
	 * 
	 * @return 是否为内置设备
	 */
	public boolean isIpp() {
		return isIpp;
	}

	/**
	 * 获取错误描述
	 * 
	 * @param error
	 * @return 错误描述
	 */
	public static String getErrorDescription(int error) {
		// Example: 0x24 is ERROR_BASE + 4 and gives the communication-error text. ERROR_NONE,
		// ERROR_ERROR and every unlisted code fall to the default branch, which logs the code and
		// returns the generic text.
		switch (error) {
		case ERROR_ABOLISH:
			return "用户取消";
		case ERROR_NO_SUCH_PINPAD:
			return "用户指定名称的pinpad不存在";
		case ERROR_INVALID_ARGUMENT:
			return "PINPAD调用失败，无效实参";
		case ERROR_NO_ENOUGH_SPACE:
			return "空间不足";
		case ERROR_TIME_OUT:
			return "超时";
		case ERROR_COMM_ERR:
			return "通讯错误";
		case ERROR_UNSUPPORTED_FUNC:
			return "当前PINPAD版本不支持该功能";
		case ERROR_BUSY:
			return "PINPAD忙!";
		case ERROR_NO_SUCH_KEY:
			return "无指定密钥";
		case ERROR_FAIL_TO_AUTH:
			return "敏感服务认证错误";
		case ERROR_CANCELLED_BY_USER:
			return "输入PIN 时，用户按取消退出";
		case ERROR_NO_PIN_ENTERED:
			return "无PIN";
		case ERROR_DUKPT_COUNTER_OVERFLOW:
			return "DUKPT计数器溢出";
		case ERROR_REOPEN_PINPAD:
			return "不可重复打开Pinpad设备";
		case ERROR_BAD_STATUS:
			return "pinpad模块当前状态错误或者当前状态不支持该调用";
		case ERROR_BAD_KEY_USAGE:
			return "超出密钥的用途";
		case ERROR_BAD_MODE_OF_KEY_USE:
			return "密钥的用途错";
		case ERROR_INVALID_KEY_HANDLE:
			return "无效的密钥句柄";
		case ERROR_NO_SUCH_KAP:
			return "该操作指定的密钥区不存在";
		case ERROR_KAP_ALREADY_EXIST:
			return "指定的密钥区已经存在";
		case ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH:
			return "待下载的密钥用途与用途模式不匹配";
		case ERROR_REFER_TO_KEY_OUTSIDE_KAP:
			return "无法使用目标密钥区之外的密钥或同时引用了不同密钥区的密钥";
		case ERROR_PERMISSION_DENY:
			return "没有权限访问Pinpad";
		case ERROR_ACCESSING_KAP_DENY:
			return "没有权限访问该密钥区";
		case ERROR_WRONG_KAP_MODE:
			return "该密钥区不兼容";
		case ERROR_PIN_ENTRY_TOO_FREQUENTLY:
			return "PIN输入调用太频繁";
		case ERROR_DUKPT_NOT_INITED:
			return "当前密钥区的dukpt机构尚未初始化";
		case ERROR_INCOMPATIBLE_KEY_SYSTEM:	
			return "当前操作和指定密钥系统不兼容，或者某操作中两个相关密钥系统不兼容";
		case ERROR_ENC_KEY_FMT_TOO_SIMPLE:
			return "当前待载入的密文密钥的格式太简单";
		case ERROR_SAME_KEY_VALUE_DETECTED:
			return "当前待载入的密钥和设备中已有的其他密钥重复，禁止下载";
		case ERROR_KEYBUNDLE_ERR:
			return "当前待载入的密文密钥的打包内容错误";
		case ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY:
			return "调用磁道加密操作太频繁";
		case EXTEND_ERR_INPUT_TIMEOUT:
			return "PIN输入超时";
		case EXTEND_ERR_INPUT_COMM_ERR:
			return "PIN输入通讯异常";			
		case EXTEND_ERR_INPUT_UNKNOWN:
			return "未知的PIN输入错误";
			default:{
			Log.d("pinpad module", " -------------------unkown - error ----------------------- "+error);
		    return "错误";
			}
			
		}
	}

	/**
	 * Template for one device operation: subclasses put the work in onExecute, and execute() turns
	 * its outcome into a boolean plus lastError.
	 */
	abstract class Executer {
		boolean execute() {
			// Without an open device onExecute never runs; the caller gets false with
			// ERROR_INVALID_KEY_HANDLE.
			if (device == null) {
				setLastError(ERROR_INVALID_KEY_HANDLE);
				return false;
			}
			try {
				int ret = onExecute();
				// Success also records 0, so lastError always reflects the latest operation.
				setLastError(ret);
				if (ret == 0)
					return true;
				else {
					return false;
				}
			} catch (ExecuteError e) {
				// An aborted sequence reports the code of the step that failed instead of a return
				// value.
				setLastError(e.getErrorCode());
				return false;
			}
		}

		abstract int onExecute();

		/**
		 * Zero passes; any other code throws ExecuteError, ending onExecute at this step.
		 */
		protected void check(int errorCode) {
			if (errorCode != 0) {
				throw new ExecuteError(errorCode);
			}
		}

		/**
		 * Unchecked, so onExecute needs no throws clause; execute() is the only place it is
		 * caught.
		 */
		class ExecuteError extends RuntimeException {
			private static final long serialVersionUID = 1L;

			public ExecuteError(int errorCode) {
				super();
				this.setErrorCode(errorCode);
			}

			private int errorCode;

			public int getErrorCode() {
				return errorCode;
			}

			public void setErrorCode(int errorCode) {
				this.errorCode = errorCode;
			}
		}
	}

	/**
	 * PIN输入事件监听器
	 * 
	 */
	public interface OnPinInputListener {

		/**
		 * 当PIN输入正常进行且按下的不是确认键时将回调本方法
		 * 
		 * @param inputedCnt
		 *            当前已经输入的PIN的长度
		 * @param key
		 *            本次输入的按键值
		 */
		void onInput(int inputedCnt, int key);

		/**
		 * 当用户按下确认键 获取所输入的PIN
		 * 
		 * @param pin
		 *            用户输入的PIN 加密的PIN密文
		 * @param isEmpty
		 *            PIN数据是否为空
		 */
		void onConfirm(byte[] pin, boolean isEmpty);

		/**
		 * 当PIN输入产生异常时终止输入流程，回调本方法
		 * 
		 * @param errorCode
		 *            错误代码
		 */
		void onError(int errorCode);

		/**
		 * 当用户取消PIN输入时回调本方法
		 */
		void onCancel();

	}
}
