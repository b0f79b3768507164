/*
 * Runs payment-terminal transactions. Each public transaction method wraps its field setup in a
 * PackField, and doTrans checks that init ran, a listener is given, the device is connected and a
 * network channel is set before it packs the request and starts it with CallbackFun.startTrans.
 * Results come back asynchronously through the CallbackFun.TransCallBack installed by the
 * constructor. That callback forwards progress, relays 8583 messages to the server through the
 * configured channel, and ends the transaction with onSucc or onFail. The inspectResult flag is
 * shared by both sides: doTrans raises it, and the first success or failure lowers it. Multi-step
 * jobs such as batched printing and firmware update start each next transaction from the previous
 * step's onSucc.
 */
package com.landicorp.android.basetran;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.landicorp.android.m35class.CoreData;
import com.landicorp.android.m35class.TLVField;
import com.landicorp.android.m35class.TransType;
import com.landicorp.android.mispos.CallbackFun;
import com.landicorp.android.mispos.DeviceManager;
import com.landicorp.android.misposprinter.MPosPrintData;
import com.landicorp.android.misposprinter.MPosPrintNewData;
import com.landicorp.android.misposprinter.PrintableImage;
import com.landicorp.android.mposcomm.bitmap.JBigUtil;
import com.landicorp.android.util.BitmapUtil;
import com.landicorp.android.util.DebugHelper;
import com.landicorp.android.util.MisposAppPara;
import com.landicorp.android.util.MisposUtils;
import com.landicorp.landiMposAduioCheck.GetConfigAdapter;
import com.landicorp.tms_for_noack.L_DownloadCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseTrans {
	/**
	 * Type codes for the search transactions; initTrans turns the hex string into TRANS_TYPE
	 * bytes. The fields are public and not final, so callers can change which codes the search
	 * methods send.
	 */
	public static String TRANSSERACH="41";
	public static String ONLINETRANSSERACH="42";
	public static String OFFLINETRANSSERACH="43";
	public static String PRINTLASTTRANS="44";
	
	/**
	 * Exception messages that onTradeToApp compares, ignoring case, to choose the denial sent to
	 * the device. A Commnunication implementation reports a send or receive failure by throwing
	 * with exactly one of these messages.
	 */
	public static final String SENDERROR = "发送异常";
	public static final String RCVERROR = "接收异常";
	/**
	 * Defaults that initTrans copies into a request only where the caller left the matching field
	 * empty.
	 */
	public String defLongitude,defLatitude,defOperNo;
	/**
	 * One-shot value: initTrans puts it into an empty SESSIONID and then sets it to null, so it
	 * reaches only the next request built through initTrans.
	 */
	public String sessionId;

	/**
	 * Listener of the transaction in flight; each doTrans call replaces it, so only the latest
	 * caller receives device callbacks.
	 */
	private TransResultListener listener;
	/**
	 * True only while a transaction started by doTrans awaits its result; every callback in the
	 * constructor drops events while it is false.
	 */
	private boolean inspectResult = false;
	private TransType transType = null;
	private byte[] appName = null;
	/**
	 * Type code of the request being built; doTrans reads it after packing to build the default
	 * start message.
	 */
	public String curTran;
	/**
	 * Written as "1" by readCardTran and "2" by the raw printBmptran, the two methods that build
	 * APDU_CMD themselves instead of calling initTrans.
	 */
	public String APDUCMD;//全局apdu命令

	/**
	 * When non-empty, doTrans writes this into APPNAME of every request after packing, overriding
	 * what the caller set.
	 */
	public void setAppName(byte[] appName) {
		this.appName = appName;
	}

	/**
	 * Each transaction gets any number of onProgress calls, then at most one onSucc or onFail,
	 * because the constructor's callbacks clear inspectResult on the first result.
	 */
	public interface TransResultListener {
		void onProgress(String code, String detail,
				TLVField resultData);

		void onSucc(TLVField resultData);

		void onFail(String code, String detail,
				TLVField resultData);
	}

	/**
	 * A null type is replaced by a default TransType. CoreData.transCB is assigned through the
	 * class name, so it is static and the most recently constructed instance receives all device
	 * callbacks.
	 */
	public BaseTrans(TransType tt) {
		if (tt == null)
			transType = new TransType();
		else
			transType = tt;

		CoreData.transCB = new CallbackFun.TransCallBack() {
			public void onTradeOperMessage(String code, String detail,
					TLVField tlvData) {
				// Progress is forwarded only while a transaction is active.
				if (listener != null && inspectResult)
					listener.onProgress(code, detail, tlvData);
			};

			@Override
			public void onTradeToApp(String data8583, TLVField tlvData) {
				if (listener != null && inspectResult) {
					try {
						listener.onProgress("CEFF", "与服务器交互中", tlvData);
						// The two setters keep at most one channel non-null, so only one of these
						// branches can run.
						if (commnunication != null) {
							byte[] result = commnunication.exchangeDataWithService(MisposUtils.hexString2Bytes(data8583));
							CallbackFun.receiveServiceData(result);
						}else if(newCommnunication != null){
							TLVField result = newCommnunication.exchangeDataWithService(MisposUtils.hexString2Bytes(data8583),tlvData);
							CallbackFun.receiveServiceData(result.msg8583,result);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						// The exception message selects the denial: a send failure gets code "0A",
						// while a receive failure or any other exception gets "03", each with its
						// own text.
						if (SENDERROR.equalsIgnoreCase(ex.getMessage())) {
							DebugHelper.fwh(SENDERROR);
							CallbackFun.sendTransDeny("0A", "发送数据失败", true,
									60);
						} else if (RCVERROR.equalsIgnoreCase(ex.getMessage())) {
							DebugHelper.fwh(RCVERROR);
							CallbackFun.sendTransDeny("03", "接收数据失败", true,
									60);
						} else {
							CallbackFun.sendTransDeny("03", "网络通信收发数据失败",
									true, 60);
						}
					}
				} else {
					// With no listener or no active transaction, the device's request is not
					// relayed; it is answered with the send-failure denial instead.
					CallbackFun.sendTransDeny("0A", "发送数据失败", true, 60);
				}
			}

			@Override
			public void onTradeResult(TLVField tlvData) {
				// The flag is cleared before notifying. A listener that starts the next step from
				// onSucc calls doTrans, which raises the flag again. Clearing it after the call
				// would wipe out the new transaction's flag and drop its callbacks.
				if (listener != null && inspectResult) {
					inspectResult = false;
					listener.onSucc(tlvData);
				}
			}

			@Override
			public void onTradeFail(String code, String detail,
					TLVField tlvData) {
				// Cleared before notifying for the same reason as in onTradeResult, so a retry
				// started from onFail keeps its flag.
				if (listener != null && inspectResult) {
					inspectResult = false;
					listener.onFail(code, detail, tlvData);
				}
			}
		};
	}

	/**
	 * Must run before any transaction or device search. doTrans treats a null CoreData.appContext
	 * as "not initialized", and searchDevices passes that context on. The application context is
	 * stored rather than the given one.
	 */
	public void init(Context context) {
		DebugHelper.fwh("版本号：" + CoreData.version);
	
		CoreData.appContext = context.getApplicationContext();
		// 初始化参数
		MisposAppPara.getInstance().init(context);
		
	}

	/**
	 * Depends on init having set CoreData.appContext; the search runs for the given number of
	 * milliseconds.
	 */
	public static void searchDevices(
            CommunicationManagerBase.DeviceSearchListener dsl, long millis) {
		DeviceManager.getInstance().searchDevices(dsl, false, true, millis,
				CoreData.appContext);
	}

	public boolean openDevice(String address) {
		return DeviceManager.getInstance().openDevice(address);
	}

	public boolean openM15Device() {
		return DeviceManager.getInstance().openM15Device();
	}

	public void cancelTrans() {
		DeviceManager.getInstance().cancelExchange();
	}

	/**
	 * Returns true whatever the device manager does.
	 */
	public boolean closeDevice() {
		DeviceManager.getInstance().closeDevice();
		return true;
	}
	public void breakOpenProcess(){
		DeviceManager.getInstance().breakOpenProcess();
	}
	/**
	 * 停止搜索设备
	 */
	public void stopSearching() {
		DeviceManager.getInstance().stopSearching();
	}

	/**
	 * 是否已连接设备
	 * @return
	 */
	public boolean isConnected() {
		return DeviceManager.getInstance().hasConnect();
	}

	/**
	 * The channel used by onTradeToApp to reach the server; doTrans refuses to start when both are
	 * null.
	 */
	private Commnunication commnunication;
	private NewCommnunication newCommnunication;

	/**
	 * Setting one channel clears the other, so a single channel is active at a time.
	 */
	public void setCommnucation(Commnunication commnunication) {
		this.commnunication = commnunication;
		this.newCommnunication = null;
	}
	public void setNewCommnucation(NewCommnunication commnunication) {
		this.newCommnunication = commnunication;
		this.commnunication = null;
	}

	/**
	 * Answers the device's request for app data with result code "00" and the default terminal
	 * wait timeout.
	 */
	public void receiveSuccAppProgressData(TLVField tlvData) {
		CallbackFun.receiveAppProgressData("00", tlvData,
				CoreData.waitTermTimeout);
	}
	public void receiveAppProgressData(String retCode, TLVField tlvData) {
		CallbackFun.receiveAppProgressData(retCode, tlvData,
				CoreData.waitTermTimeout);
	}

	/**
	 * Implementations send the request to the server and return the raw reply. To signal a failure
	 * they throw with SENDERROR or RCVERROR as the message.
	 */
	public interface Commnunication {
		byte[] exchangeDataWithService(byte[] sendData) throws Exception;
	}

	/**
	 * The returned TLVField must carry the reply in msg8583; the whole field is passed back to the
	 * device along with it.
	 */
	public interface NewCommnunication {
		TLVField exchangeDataWithService(byte[] sendData,TLVField tlvData) throws Exception;

	}

	/**
	 * Packing runs inside doTrans after its checks. Fields are only written once the device and
	 * channel are ready, and any exception is reported as a packing failure.
	 */
	public static interface PackField {
		public TLVField doPackField() throws Exception;
	}

	/**
	 * Uses the default start message, built from curTran, and the default terminal wait timeout.
	 */
	public void doTrans(PackField pf, TransResultListener listener) {
		doTrans(pf, null, CoreData.waitTermTimeout, listener);
	}

	/**
	 * Checks run in a fixed order: library initialized, listener present, device connected,
	 * network channel set. The first two failures only show a toast; the later ones also call
	 * onFail. When startTrans accepts the request, the outcome arrives later through the
	 * constructor's callback.
	 */
	public void doTrans(PackField pf, String msg, int timeout,
			TransResultListener listener) {

		TLVField rtnTLVData = null;
		try {
			// Raised before the checks; each later failure that calls onFail lowers it again
			// first.
			inspectResult = true;
			this.listener = listener;

			if (CoreData.appContext == null) {
				MisposUtils.showToast("未初始化库！");
				return;
			}

			if (this.listener == null) {
				MisposUtils.showToast("监听器未设置！");

				return;
			}

			if (!DeviceManager.getInstance().hasConnect()) {
				inspectResult = false;
				this.listener.onFail("", "未与设备连接！", null);
				return;
			}

			if (commnunication == null && newCommnunication == null) {
				MisposUtils.showToast("网络通信未设置");
				inspectResult = false;

				this.listener.onFail("", "网络通信未设置", null);
				return;
			}

			// Packing sets curTran through initTrans, which the default message below relies on.
			rtnTLVData = pf.doPackField();
			if (appName != null && appName.length > 0)
				rtnTLVData.APPNAME.setValue(appName);

			if (TextUtils.isEmpty(msg))
				msg = "开始" + TransType.getTransTypeName(curTran) + "交易";

			// A false return means the request never started, so the failure is reported here
			// rather than by the device callback.
			if (!CallbackFun.startTrans(rtnTLVData, timeout, msg)) {
				inspectResult = false;

				this.listener.onFail("", "交易发起失败", null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			inspectResult = false;

			// Reports through the parameter, which is the same object as this.listener once
			// assigned.
			listener.onFail("", "交易发起失败，打包请求报文出错", null);
		}
	}

	/**
	 * This wrapper and the similar ones below pass their fields and a type code through initTrans
	 * inside doPackField, so the defaults and the session id are applied at send time.
	 */
	public void icPowerUp(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "4D");
			}
		}, resultListener);
	}

	/**
	 * The APDU goes into ic_apdu before initTrans stamps the type code.
	 */
	public void icSendApdu(final TLVField tlvData, final byte[] apdu,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.ic_apdu.setValue(apdu);
				return initTrans(tlvData, "4E");
			}
		}, resultListener);
	}

	public void icPowerDown(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "4F");
			}
		}, resultListener);
	}

	/**
	 * The parameters are in TPDU, terminal id, merchant number order, while the fields are written
	 * in a different order.
	 */
	public void setTermParaTran(final TLVField tlvData, final String TPDU,
			final String TERID, final String MERNO,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.TPDU.setValue(TPDU);
				tlvData.MERCHANT_NO.setValue(MERNO);
				tlvData.TERMINAL_ID.setValue(TERID);
				return initTrans(tlvData, "FA");
			}
		}, resultListener);
	}

	public void paraDownloadTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "FB");
			}
		}, resultListener);
	}

	/**
	 * Mutates and returns the same TLVField. It sets the type from the hex code and fills each of
	 * operator, password, session and location only when empty. For example, with OPERATOR_ID
	 * empty and defOperNo null or empty, the operator becomes "01"; with a password already set,
	 * it is left alone.
	 */
	public TLVField initTrans(TLVField tlvData, String type) throws Exception {
		curTran = type;
		tlvData.TRANS_TYPE.setValue((MisposUtils.hexString2Bytes(curTran)));

		if (tlvData.OPERATOR_ID.isEmpty()) {
			if (TextUtils.isEmpty(defOperNo))
				tlvData.OPERATOR_ID.setValue("01");
			else
				tlvData.OPERATOR_ID.setValue(defOperNo);
		}
		if (tlvData.OPER_PASSWORD.isEmpty())
			tlvData.OPER_PASSWORD.setValue("0000");
		// Consumes the stored session id even when it is null, so a later request does not reuse
		// it.
		if (tlvData.SESSIONID.isEmpty()) {
			tlvData.SESSIONID.setValue(sessionId);
			sessionId = null;
		}
		if (tlvData.LONGITUDE.isEmpty())
			tlvData.LONGITUDE.setValue(defLongitude);
		if (tlvData.LATITUDE.isEmpty())
			tlvData.LATITUDE.setValue(defLatitude);
		
		return tlvData;
	}

	public void kEKDownloadTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "F9");
			}
		}, resultListener);
	}

	public void loginTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				// Stamps the phone's current date as eight digits, year then month then day.
				tlvData.TRANS_DATE.setValue(new SimpleDateFormat("yyyyMMdd").format(new Date()));

				return initTrans(tlvData, "00");
			}
		}, resultListener);
	}

	public void checkOutTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "23");
			}
		}, resultListener);
	}

	public void balanceTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "10");
			}
		}, resultListener);
	}

	/**
	 * The price is formatted by MisposUtils.formatPrice into a hex string and stored as bytes in
	 * AMOUNT.
	 */
	public void consumeTran(final TLVField tlvData,
			TransResultListener resultListener, final double price) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.AMOUNT.setValue(MisposUtils.hexString2Bytes(MisposUtils
						.formatPrice(price)));
				return initTrans(tlvData, "11");
			}
		}, resultListener);
	}

	/**
	 * Carries the original reference, voucher and batch numbers; carNo goes into CARD1_NO.
	 */
	public void cancelTran(final TLVField tlvData,
			TransResultListener resultListener, final String oldRefno,
			final double price, final String oldVoNo, final String oldBatchNo,final String carNo) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.AMOUNT.setValue((MisposUtils.hexString2Bytes(MisposUtils
						.formatPrice(price)))); // 此字段表示金额
				tlvData.OLD_REF_NO.setValue(oldRefno);
				tlvData.OLD_VOUCHER_NO.setValue(oldVoNo);
				tlvData.OLD_BATCH_NO.setValue(oldBatchNo);
				tlvData.CARD1_NO.setValue(carNo);
				return initTrans(tlvData, "12");
			}
		}, resultListener);
	}

	public void queryWaterTran(final TLVField tlvData,
			TransResultListener resultListener, final String oldVoNo) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.OLD_VOUCHER_NO.setValue(oldVoNo);
				return initTrans(tlvData, "C0");
			}
		}, resultListener);
	}

	public void refundTran(final TLVField tlvData,
			TransResultListener resultListener, final String oldRefno,
			final double price) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.AMOUNT.setValue(MisposUtils.hexString2Bytes(MisposUtils
						.formatPrice(price)));
				tlvData.OLD_REF_NO.setValue(oldRefno);
				return initTrans(tlvData, "30");
			}
		}, resultListener);
	}

	public void quickPayTran(final TLVField tlvData,
			TransResultListener resultListener, final double price) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.AMOUNT.setValue(MisposUtils.hexString2Bytes(MisposUtils
						.formatPrice(price)));
				return initTrans(tlvData, "20");
			}
		}, resultListener);
	}

	public void uploadOffTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "25");
			}
		}, resultListener);
	}

	public void settleTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "22");
			}
		}, resultListener);
	}

	/**
	 * The parameter is not declared final, but it is never reassigned, so the anonymous class can
	 * still capture it.
	 */
	public void searchTran(TLVField tlvData, TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, TRANSSERACH);
			}
		}, resultListener);
	}

	/**
	 * Same as the full overload with the start message "开始交易".
	 */
	public void onlineSearchTran(final TLVField tlvData,
			TransResultListener resultListener, final int startIndex,
			final int stopIndex) {
		onlineSearchTran(tlvData, resultListener, startIndex, stopIndex, "开始交易");
	}

	public void onlineSearchTran(final TLVField tlvData,
			TransResultListener resultListener, final int startIndex,
			final int stopIndex, String msg) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				// The range is packed as nested TLV into LONGUSERDEFINE2. startIndex goes into
				// searchIndex and stopIndex into searchCount, as given.
				BaseSpecialFields fields = new BaseSpecialFields();
				fields.searchIndex.setValue(String.valueOf(startIndex));
				fields.searchCount.setValue(String.valueOf(stopIndex));
				tlvData.LONGUSERDEFINE2.setValue(fields.toTLVByte());
				return initTrans(tlvData, ONLINETRANSSERACH);
			}
		}, msg, CoreData.waitTermTimeout, resultListener);
	}

	public void offlineSearchTran(final TLVField tlvData,
			TransResultListener resultListener, final int startIndex,
			final int stopIndex) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				BaseSpecialFields fields = new BaseSpecialFields();
				fields.searchIndex.setValue(String.valueOf(startIndex));
				fields.searchCount.setValue(String.valueOf(stopIndex));
				tlvData.LONGUSERDEFINE2.setValue(fields.toTLVByte());
				return initTrans(tlvData, OFFLINETRANSSERACH);
			}
		}, resultListener);
	}

	/**
	 * Picks the audio or the Bluetooth variant from the connection type. If that query throws, it
	 * falls back to the Bluetooth variant.
	 */
	public void getTerminalMsgTran(TLVField tlvData,
			TransResultListener resultListener) { // 获取终端信息
		try {
			if(DeviceManager.getInstance().isAudioCommunicatiom()){
				DebugHelper.fwh("音频 获取终端信息");
				getAudioTerminalMsgTran(tlvData, resultListener);
			}else{
				DebugHelper.fwh("蓝牙 获取终端信息");
				getBluethTerminalMsgTran(tlvData, resultListener);
			}
		} catch (Exception e) {
			DebugHelper.fwh("蓝牙 获取终端信息");
			getBluethTerminalMsgTran(tlvData, resultListener);
		}
	}

	public void getAudioTerminalMsgTran(final TLVField tlvData,
			TransResultListener resultListener) { // 获取终端信息
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "FC");
			}
		}, resultListener);
	}

	/**
	 * Uses a timeout of 3 instead of the default. If the first attempt fails with "WAITTIMEOUT",
	 * it retries once with the caller's listener, so a second timeout reaches the caller
	 * unchanged.
	 */
	public void getBluethTerminalMsgTran(final TLVField tlvData,
			final TransResultListener resultListener) { // 获取终端信息
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "FC");
			}
		}, null, 3, new TransResultListener() {
			@Override
			public void onSucc(TLVField resultData) {
				resultListener.onSucc(resultData);
			}

			@Override
			public void onProgress(String code, String detail,
					TLVField resultData) {
				resultListener.onProgress(code, detail, resultData);
			}

			@Override
			public void onFail(String code, String detail,
					TLVField resultData) {
				if ("WAITTIMEOUT".equalsIgnoreCase(code)) { // 处理响应时间过长问题
					doTrans(new PackField() {
						@Override
						public TLVField doPackField() throws Exception {
							return initTrans(tlvData, "FC");
						}
					}, null, 3, resultListener);
				} else {
					resultListener.onFail(code, detail, resultData);
				}
			}
		});
	}

	public void eCashLoadingTran(final TLVField tlvData,
			TransResultListener resultListener, final double price) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.AMOUNT.setValue(MisposUtils.hexString2Bytes(MisposUtils
						.formatPrice(price)));
				return initTrans(tlvData, "13");
			}
		}, resultListener);
	}

	public void electonicCashQueryTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "24");
			}
		}, resultListener);
	}

	public void signUpTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "FD");
			}
		}, resultListener);

	}

	/**
	 * Scales the signature to 240 by 80, compresses it, and rejects it before any device check if
	 * the result exceeds netWorkMaxLen bytes; otherwise it sends it as SINGDATA.
	 */
	public void signUpTran(final TLVField tlvData, Bitmap bm,int netWorkMaxLen,
			TransResultListener resultListener) {
		bm = BitmapUtil.scaleImg(bm, 240, 80);
		byte[] pData = JBigUtil.JBIGCompressForPinter(bm);
		if(pData.length > netWorkMaxLen){
			resultListener.onFail("", "图片数据过大", null);
			return;
		}
		tlvData.SINGDATA.setValue(pData);
		signUpTran(tlvData, resultListener);
	}

	public void voidTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "F1");
			}
		}, resultListener);
	}

	public void electronicCashTran(final TLVField tlvData,
			TransResultListener resultListener, final double price) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.AMOUNT.setValue(MisposUtils.hexString2Bytes(MisposUtils
						.formatPrice(price)));
				return initTrans(tlvData, "21");
			}
		}, resultListener);
	}

	public void printLastTran(final TLVField tlvData,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "44");
			}
		}, resultListener);
	}

	/**
	 * SESSIONID is set before initTrans, so when the given value makes the field non-empty, the
	 * stored sessionId is neither used nor cleared.
	 */
	public void transResultEnsureTran(final TLVField tlvData,final String sessionId,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.SESSIONID.setValue(sessionId);
				return initTrans(tlvData, "45");
			}
		}, resultListener);
	}
	
	/**
	 * M36分批打印
	 * @param tlvData
	 * @param data
	 * @param resultListener
	 */
	public void printLoopM36Tran(TLVField tlvData,MPosPrintNewData data,TransResultListener resultListener){
		// Starts with the first text line and the first image.
		printLoopM36Tran(0, 0, tlvData, data, resultListener);
	}
	
	// 文本行与图片交替打印，直到全部打完
	private void printLoopM36Tran(int startline,int startImage,TLVField tlvData,MPosPrintNewData data,TransResultListener resultListener){
		if(startImage < data.imageInfos.size()){
			int end = data.imageInfos.get(startImage).pos;
			if(startline < end)
				printLoopText(startline, end, startImage, tlvData, data, resultListener);
			else
				printLoopImage(startline, startImage, tlvData, data, resultListener);
				
		}else{
			if(startline < data.lines.size()){
				printLoopText(startline, data.lines.size(), startImage, tlvData, data, resultListener);
			}else{
				resultListener.onSucc(new TLVField());
			}
		}
			
	}
	
	/**
	 * Sends lines startline up to but not including end as one "32" print job, then continues from
	 * end with the same image index.
	 */
	private void printLoopText(final int startline,final int end,final int startImage,final TLVField tlvData,final MPosPrintNewData data,final TransResultListener resultListener){
		MPosPrintData pdata = new MPosPrintData();
		for(int i = startline;i < end;i++){
			pdata.lines.add(data.lines.get(i));
		}
		
		printM36Tran(tlvData, pdata.toData(), new TransResultListener() {
			@Override
			public void onSucc(TLVField resultData) {
				printLoopM36Tran(end, startImage, tlvData, data, resultListener);
			}
			
			@Override
			public void onProgress(String code, String detail,
					TLVField resultData) {
				resultListener.onProgress(code, detail, resultData);
			}
			
			@Override
			public void onFail(String code, String detail,
					TLVField resultData) {
				resultListener.onFail(code, detail, resultData);
			}
		});
	}
	
	/**
	 * Prints the current image compressed at its stored size, then continues with the same line
	 * index and the next image.
	 */
	private void printLoopImage(final int startline,final int startImage,final TLVField tlvData,final MPosPrintNewData data,final TransResultListener resultListener){
		MPosPrintNewData.ImageInfo info = data.imageInfos.get(startImage);
		printCompressBmpTran(tlvData, info.w, info.h, info.bm, new TransResultListener() {
			@Override
			public void onSucc(TLVField resultData) {
				printLoopM36Tran(startline, startImage + 1, tlvData, data, resultListener);
			}
			
			@Override
			public void onProgress(String code, String detail,
					TLVField resultData) {
				resultListener.onProgress(code, detail, resultData);
			}
			
			@Override
			public void onFail(String code, String detail,
					TLVField resultData) {
				resultListener.onFail(code, detail, resultData);
			}
		});
	}

	/**
	 * The print data is sent as bytes already encoded by the caller.
	 */
	public void printM36Tran(final TLVField tlvData, final byte[] data,
			TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.PRINT_DATA.setValue(data);
				return initTrans(tlvData, "32");
			}
		}, resultListener);
	}

	/**
	 * Skips initTrans: the operator and password are fixed at "01" and "0000", and no defaults or
	 * session id are applied. doTrans still uses curTran "FF" for the start message and still
	 * applies appName.
	 */
	public void readCardTran(final TLVField tlvData,
			TransResultListener resultListener) { // APDU 透传命令
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				curTran = "FF";
				APDUCMD = "1";
				tlvData.TRANS_TYPE.setValue((MisposUtils
						.hexString2Bytes(curTran)));
				tlvData.OPERATOR_ID.setValue("01");
				tlvData.OPER_PASSWORD.setValue("0000");
				tlvData.APDU_CMD.setValue(MisposUtils.hexString2Bytes("7EFF010000"));
				return tlvData;
			}
		}, resultListener);
	}
	
	public void misReadCardTran(final TLVField tlvData, TransResultListener listener){
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "FE");
			}
		}, listener);
	}

	/**
	 * Runs in two phases: a "46" transaction first, and only on its success the firmware download
	 * from fileName. Download errors report the numeric code as a string; frame progress is
	 * reported with code "CEFE".
	 */
	public void updateTran(final String fileName, final TLVField tlvData,	TransResultListener resultListener) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "46");

			}}, new TransResultListener() {
			public void onSucc(TLVField resultData) {
				DeviceManager.getInstance().updateFirmware(fileName, new L_DownloadCallback() {

					public void onDownloadError(int i) {
						resultListener.onFail(String.valueOf(i), "更新失败", null);
					}

					public void onDownloadComplete() {
						resultListener.onSucc(new TLVField());
					}

					public void onDownloadProgress(int current, int total) {
						resultListener.onProgress("CEFE", "已更新" + current + "帧，总帧数" + total + ".", null);
					}

				});
			}
			public void onProgress(java.lang.String code, java.lang.String detail, TLVField resultData) {
				resultListener.onProgress(code, detail, resultData);
			}
			public void onFail(java.lang.String code, java.lang.String detail, TLVField resultData) {
				resultListener.onFail(code, detail, resultData);
			}
		});
	}

	/**
	 * The raw command is built by prepending, so the final order is: the fixed prefix, data
	 * length, offsetY, w and h (two bytes each), then the image bytes and one trailing zero byte.
	 * The length counts the image bytes without that zero.
	 */
	public void printBmptran(final TLVField tlvData, final int offsetY, final int w, final int h,final byte[] bmpdata, TransResultListener resultListener) { // 打印图片
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				curTran = "FF";
				APDUCMD = "2";

				byte[] tmp = MisposUtils.mergeByte(bmpdata, new byte[1]); // 末尾加00
				tmp = MisposUtils.mergeByte(MisposUtils.intToByte(h, 2), tmp);
				tmp = MisposUtils.mergeByte(MisposUtils.intToByte(w, 2), tmp);
				tmp = MisposUtils.mergeByte(MisposUtils.intToByte(offsetY, 2), tmp);
				tmp = MisposUtils.mergeByte(MisposUtils.intToByte(bmpdata.length, 2), tmp);
				tmp = MisposUtils.mergeByte(MisposUtils.hexString2Bytes("7EFF1000"), tmp);

				tlvData.TRANS_TYPE.setValue((MisposUtils.hexString2Bytes(curTran)));
				tlvData.OPERATOR_ID.setValue("01");
				tlvData.OPER_PASSWORD.setValue("0000");
				tlvData.APDU_CMD.setValue(tmp);
				return tlvData;
			}
		}, resultListener);
	}

	public void findBlackPosTran(final TLVField tlvData,
			TransResultListener resultListener, final int lenth) {
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				tlvData.blackLenth.setValue(String.valueOf(lenth));
				return initTrans(tlvData, "4A");
			}
		}, resultListener);
	}

	/**
	 * Saves the bitmap as a 1-bit BMP named print.bmp in the app's files directory, replacing any
	 * earlier one. isReverse selects the other save routine. The file is then printed in packets.
	 */
	public void printBmptran(final TLVField tlvData, final int offset,
			Bitmap bitmap, boolean isReverse, TransResultListener resultListener) {
		String fileName = CoreData.appContext.getFilesDir() + File.separator + "print.bmp";
		if (isReverse)
			(new BitmapUtil()).save1bBmpxFile(bitmap, fileName);
		else
			(new BitmapUtil()).save1bBmpFile(bitmap, fileName);
		DebugHelper.fwh(fileName);
		printBmptran(tlvData, offset, fileName, resultListener);
	}

	/**
	 * Loads the image and then lowers the packet height in steps of 8 until height times width is
	 * below 6000 or height is 8 or less. For h=100 and w=384 the height runs 100, 92, down to 12,
	 * where 12*384=4608 is below 6000.
	 */
	public void printBmptran(final TLVField tlvData, final int offset,
			String fileName, TransResultListener resultListener) {

		PrintableImage bmp = null;
		try {
			bmp = PrintableImage.create(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			resultListener.onFail("", e.getMessage(), null);
			return;
		}

		// 按8行递减，求每包的打印高度
		int tmpnorH = bmp.h;
		do {
			if (tmpnorH <= 8) // 高度不超过8行
				break;
			if (tmpnorH * bmp.w < 6000) // 数据量低于每包上限
				break;

			tmpnorH -= 8; // 递减后循环验证
		} while (true);
		int norH = tmpnorH;

		loopPrintOnePacketBmptran(0, norH, tlvData, offset, bmp, resultListener);
	}

	/**
	 * Sends packet number count and recurses from onSucc, so packets go out one at a time. Rows
	 * are w/8 bytes, one bit per pixel. For h=100 and norH=12, packets 0 to 7 carry 12 rows each,
	 * packet 8 carries 100%12=4 rows, and count 9 reaches 108≥100 and reports success.
	 */
	private void loopPrintOnePacketBmptran(final int count, final int norH,
			final TLVField tlvData, final int offset,
			final PrintableImage bmp, final TransResultListener resultListener) {
		if (count * norH >= bmp.getHeight()) {
			resultListener.onSucc(new TLVField());
			return;
		}

		PrintableImage onepack = new PrintableImage();
		if ((count + 1) * norH > bmp.getHeight()) { // 最后
			onepack.h = bmp.getHeight() % norH;
		} else {
			onepack.h = norH;
		}
		onepack.w = bmp.w;
		byte[] tempData = new byte[onepack.h * onepack.w / 8];
		System.arraycopy(bmp.getImageData(), count * norH * bmp.w / 8,
				tempData, 0, tempData.length);
		onepack.imageData = tempData;
		printOnePacketBmptran(tlvData, offset, onepack,
				new TransResultListener() {
					@Override
					public void onSucc(TLVField resultData) {
						loopPrintOnePacketBmptran(count + 1, norH, tlvData,
								offset, bmp, resultListener);
					}

					@Override
					public void onProgress(String code, String detail,
							TLVField resultData) {
						resultListener.onProgress(code, detail, resultData);
					}

					@Override
					public void onFail(String code, String detail,
							TLVField resultData) {
						resultListener.onFail(code, detail, resultData);
					}
				});
	}

	private void printOnePacketBmptran(final TLVField tlvData,
			final int offset, final PrintableImage bmp,
			TransResultListener resultListener) {
		// The offset and the width of each packet must fit in 384 pixels; otherwise it fails
		// without contacting the device.
		if (offset + bmp.getWidth() > 384) {
			resultListener.onFail("", "偏移量和打印图片宽度不能超过384个像素", null);
			return;
		}

		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				// The payload is the offset, the packet height and the width (two bytes each),
				// followed by the packet's image rows.
				byte[] tempData = MisposUtils.intToByte(offset, 2); // 偏移位置0~384
				tempData = MisposUtils.mergeByte(tempData,
						MisposUtils.intToByte(bmp.getHeight(), 2)); // 打印图片高度
				tempData = MisposUtils.mergeByte(tempData,
						MisposUtils.intToByte(bmp.getWidth(), 2)); // 打印图片宽度
				tempData = MisposUtils.mergeByte(tempData, bmp.getImageData());// 打印图片数据
				tlvData.printBmpData.setValue(tempData);
				return initTrans(tlvData, "4B");
			}
		}, resultListener);
	}

	// 首先将图片缩放到指定大小，然后压缩
	public void printCompressBmpTran(final TLVField tlvData,	final int width, final int height, Bitmap bm,	final TransResultListener resultListener) {
		// Scales to the requested size and then compresses. Anything over 1000 bytes fails early.
		// SINGDATA is written before doTrans, so it stays in tlvData even if doTrans later refuses
		// to start.
		bm = BitmapUtil.scaleImg(bm, width, height);
		byte[] pData = JBigUtil.JBIGCompressForPinter(bm);

		if (pData.length > 1000) {
			resultListener.onFail("", "图片数据过大", null);
			return;
		}

		tlvData.SINGDATA.setValue(pData);
		doTrans(new PackField() {
			@Override
			public TLVField doPackField() throws Exception {
				return initTrans(tlvData, "4C");
			}
		}, resultListener);
	}
	
	/**
	 * Keeps the most recent adapter so stopAudioAdapter can stop it. Both methods synchronize on
	 * this instance.
	 */
	private GetConfigAdapter audioAdapter;
	/**
	 * 音频适配
	 */
	public synchronized void audioAdapter(final TransResultListener listener){
		// Adapter events map onto the listener: any message becomes a fixed "adapting" progress,
		// success carries an empty TLVField, and errors report their numeric code as a string.
		audioAdapter = new GetConfigAdapter(CoreData.appContext) {
			public void showMessage(String arg0) {
				listener.onProgress("", "音频适配中，请稍候……", new TLVField());
			}

			public void onSuccess(String arg0) {
				listener.onSucc(new TLVField());
			}

			public void onError(int errCode, String errDesc) {
				listener.onFail(errCode+"", "音频适配失败", new TLVField());
			}
		};
		audioAdapter.startAdapter();
	}
	/**
	 * 停止音频适配
	 */
	public synchronized void stopAudioAdapter(){
		// Does nothing if adaptation was never started.
		if(audioAdapter != null)
			audioAdapter.stopAdapter();
	}
}
