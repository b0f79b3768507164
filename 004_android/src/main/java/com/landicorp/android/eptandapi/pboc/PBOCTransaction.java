/*
 * Defines the contract between a PBOC/EMV card-transaction engine and its caller, covering setup,
 * start, online result exchange and result codes. The caller registers a PBOCTransactionHandler
 * with setTransactionHandler and starts a flow with start(category) or one of the startQPBOC*
 * methods. While the flow runs, the engine reports to that handler. Each callback that needs a
 * user answer also carries a small handler object, and the caller answers the engine by calling
 * it. Outcomes come back as int codes drawn from the constant families declared at the end.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.utils.PausableHandler;

import java.util.List;

public interface PBOCTransaction {

	/**
	 * These two values match the documented return values of getCardType(): 0 for a contact card
	 * and 1 for a contactless card.
	 */
	int CARD_INSERT = 0;
	int CARD_RF = 1;

	/**
	 * Passed to requireAmount; calling finish() tells the engine that amount entry is done.
	 */
	interface AmountInputHandler {
		/**
		 * 输入完成后调用此接口
		 */
		public void finish();
	}

	/**
	 * One type serves both the online and the offline PIN callbacks; confirm hands the entered PIN
	 * bytes back, and cancel abandons entry.
	 */
	interface PinConfirmHandler {
		/**
		 * 确认输入完成后调用此方法
		 */
		public void confirm(byte[] pinData);

		/**
		 * 取消输入
		 */
		public void cancel();
	}

	/**
	 * The index passed to select is zero-based into the apps list that onSelectApplication
	 * received, so the first candidate is 0.
	 */
	interface ApplicationSelectionHandler {
		/**
		 * 选择完成后调用此方法
		 * 
		 * @param index
		 *            已选择的应用的序号，序号从0开始
		 */
		public void select(int index);
	}

	interface DialogInterface {
		/**
		 * 处理用户点击按钮的动作
		 * 
		 * @param which
		 *            用户点击的按钮的序号，序号从0开始
		 */
		public void clickButton(int which);
	}

	interface CardInfoConfirmHandler {
		/**
		 * 处理用户点击确认的动作
		 */
		public void confirm();
	}

	/**
	 * The three methods report the three outcomes of the certificate prompt raised by
	 * confirmCertInfo: match, mismatch or cancel.
	 */
	interface CertInfoConfirmHandler {
		/**
		 * 处理用户点击一致的动作
		 */
		public void confirm();

		/**
		 * 处理用户点击不一致的动作
		 */
		public void notmatch();

		/**
		 * 处理用户点击取消的动作
		 */
		public void cancel();
	}

	/**
	 * Engine-to-caller callbacks. Some, such as onPBOCTransactionFinish and
	 * onActionAnalysisResult, only report; the others pause for input and resume when the caller
	 * invokes the handler object they were given.
	 */
	interface PBOCTransactionHandler {

		/**
		 * 金额输入时调用
		 * 
		 * @param handler
		 *            输入完成时的回调对象
		 */
		public void requireAmount(AmountInputHandler handler);

		/**
		 * 在联机持卡人验证时调用
		 * 
		 * @param handler
		 *            输入完成时的回调对象
		 */
		public void cardHolderValidateOnlinePin(PinConfirmHandler handler);

		/**
		 * 在脱机持卡人验证时调用
		 * 
		 * @param tryCount
		 *            剩余尝试次数
		 * @param handler
		 *            输入完成时的回调对象
		 */
		public void cardHolderValidateOfflinePin(int tryCount,
				PinConfirmHandler handler);

		/**
		 * 此方法在交易完成时调用
		 * 
		 * @param result
		 *            交易结果，可能的值为PBOCTransaction.EMV_*及其他错误码，0表示成功
		 * @param msg
		 *            主要在出错时提供附加信息
		 */
		public void onPBOCTransactionFinish(int result, String msg);

		/**
		 * 需要用户选择时调用此方法
		 * 
		 * @param apps
		 *            候选应用
		 * @param handler
		 *            处理用户选择结果
		 */
		public void onSelectApplication(final List<CandidateAppInfo> apps,
				ApplicationSelectionHandler handler);

		/**
		 * 将持卡人证件信息展示给用户确认
		 * 
		 * @param certType
		 *            证件类型
		 * @param certNo
		 *            证件号
		 * @param handler
		 *            持卡人点击按钮的处理
		 */
		public void confirmCertInfo(final String certType, final String certNo,
				CertInfoConfirmHandler handler);

		/**
		 * 将银行卡信息展示给用户确认
		 * 
		 * @param pan
		 *            银行卡卡号
		 * @param expData
		 *            银行卡有效期
		 * @param handler
		 *            持卡人点击按钮的处理
		 */
		public void confirmCardInfo(final String pan, final String expData,
				final String cardOrg, final CardInfoConfirmHandler handler);

		/**
		 * 此方法在显示对话框时调用
		 * 
		 * @param title
		 *            显示标题
		 * @param message
		 *            显示内容
		 * @param buttons
		 *            按钮名称数组
		 * @param timeout
		 *            超时
		 * @param handler
		 *            持卡人点击按钮的处理
		 */
		public void showDialog(final String title, final String message,
				String[] buttons, int defaultButton, int timeout,
				DialogInterface handler);

		/**
		 * 脱机授权结果返回时调用
		 * 
		 * @param status
		 *            授权结果
		 * @param msg
		 *            附加信息
		 */
		public void onActionAnalysisResult(int status, String msg);

	}

	/**
	 * Values accepted by start(int); they run from 1 to 5, so 0 is not a valid category.
	 */
	public static final int CATEGORY_PURCHASE = 1;
	public static final int CATEGORY_EC_LOAD = 2;
	public static final int CATEGORY_QUERY = 3;
	public static final int CATEGORY_VOID = 4;
	public static final int CATEGORY_AUTH = 5;

	/**
	 * 啟動PBOC流程
	 * 
	 * @param category
	 *            交易类型 PBOCTransaction.CATEGORY_*
	 */
	void start(int category);

	boolean isECTransaction();

	String getTransData(String Tag);

	void setTransactionHandler(PBOCTransactionHandler pbocTransactionHandler);

	void setTransAmount(int amount);

	void setCheckBalanceLimitEnabled(boolean enabled);

	void setOnlySupportEC();

	void setSupportEC(boolean support);

	boolean isSimpleProcess();

	boolean isStartBefore();

	void startQPBOCSale();

	void startQPBOCSaleInBackground();

	void startQPBOCSaleInBackground(int value);

	void startQPBOCQuery();

	void startQPBOCSimple();

	boolean abort();

	/**
	 * 向IC卡发送联机结果数据
	 */
	int onlineDataProcess(final byte respType, final byte respCode,
			final String issuerAuthData, StringBuilder result);

	String getARQCTLV();

	String getResultTLV();

	String getReversalTLV();

	String getUploadScriptTLV();

	/**
	 * 增加Kernel获取EMV的TLV数据的接口 idArray：string数组，放置TAG，内容为16进制 如{“82”,“83”}
	 * 
	 * @return "82" "83"格式的TLV字串
	 */
	String getAppTLVList(String[] idArray);

	/**
	 * 获取候选列表供用户选择
	 */
	CandidateAppInfo getCandidateAppInfo();

	int getTransCategory();

	String getCardOrg();

	/**
	 * 获取此次交易中从IC卡读取的银行卡卡类型
	 * 
	 * @return 0表示接触式IC卡；1表示非接触式IC卡
	 */
	int getCardType();

	/**
	 * 当前的交易过程是否将使用金融PBOC流程
	 * 
	 * @return true表示金融PBOC流程，false表示非金融PBOC流程
	 */
	boolean isUseQPBOC();

	/**
	 * 设置交易过程将使用金融PBOC流程还是非金融PBOC流程。 此方法不会在process_before和process_select之间失效
	 * 
	 * @param bUseQPBOC
	 *            设置为true表示金融PBOC流程，false表示非金融PBOC流程
	 */
	void setUseQPBOC(boolean bUseQPBOC);

	/**
	 * 有的借记卡（如本行卡）的EMV应用比标准的EMV多了几步，Kernel需要知道是交易类型1（取现）还是交易类型2（非取现）来进行正确的处理过程
	 */
	void setProcCode(String sProcCode);

	void setMerchantName(String sMerchantName);

	void setMerchantId(String sMerchantId);

	void setTerminalId(String sTerminalId);

	void setSupportPBOCFirst(boolean bSupport);

	/**
	 * 设置是否跳过检查脚本执行结果
	 * 
	 * @param needSkipped
	 *            需要跳过检查脚本执行结果则设置true，不需要则false
	 */
	void setSkipSriptErrorCheck(boolean needSkipped);

	boolean isScriptError();

	RFCpuCardDriver getCardDriver();

	PausableHandler getUIHandler();

	/**
	 * Each EMV error code is this base plus a small index, for example EMV_FALLBACK is 0xFF01 and
	 * EMV_BALANCE_EXCEED is 0xFF11. EMV_SUCCESS stays 0, outside that band, which is why
	 * onPBOCTransactionFinish treats 0 as success.
	 */
	public static final int EMV_RESULT_OFFSET = 0xFF00;
	public static final int EMV_SUCCESS = 0;
	public static final int EMV_FALLBACK = EMV_RESULT_OFFSET + 0x01;
	public static final int EMV_ERROR = EMV_RESULT_OFFSET + 0x02;
	public static final int EMV_DATA_AUTH_FAIL = EMV_RESULT_OFFSET + 0x03;
	public static final int EMV_APP_BLOCKED = EMV_RESULT_OFFSET + 0x04;
	public static final int EMV_NOT_ECCARD = EMV_RESULT_OFFSET + 0x05;
	public static final int EMV_UNSUPPORT_ECCARD = EMV_RESULT_OFFSET + 0x06;
	public static final int EMV_AMOUNT_EXCEED_ON_PURELYEC = EMV_RESULT_OFFSET
			+ 0x07;
	public static final int EMV_SET_PARAM_ERROR = EMV_RESULT_OFFSET + 0x08;
	public static final int EMV_PAN_NOT_MATCH_TRACK2 = EMV_RESULT_OFFSET + 0x09;
	public static final int EMV_CARD_HOLDER_VALIDATE_ERROR = EMV_RESULT_OFFSET
			+ 0x0A;
	/** EC/清算 记账交易失败 */
	public static final int EMV_PURELYEC_REJECT = EMV_RESULT_OFFSET + 0x0B;
	/** EC 余额不足 */
	public static final int EMV_BALANCE_INSUFFICIENT = EMV_RESULT_OFFSET + 0x0C;
	public static final int EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK = EMV_RESULT_OFFSET
			+ 0x0D;
	public static final int EMV_CARD_BIN_CHECK_FAIL = EMV_RESULT_OFFSET + 0x0E;
	public static final int EMV_CARD_BLOCKED = EMV_RESULT_OFFSET + 0x0F;
	public static final int EMV_MULTI_CARD_ERROR = EMV_RESULT_OFFSET + 0x10;
	/** 金额超过余额 */
	public static final int EMV_BALANCE_EXCEED = EMV_RESULT_OFFSET + 0x11;

	/*******************
	 * 联机处理结果
	 */
	public static final int ONLINE_RESULT_OFFSET = 0xFD00;
	/**
	 * Online-processing codes occupy 0xFD01 to 0xFD05, a band separate from the EMV codes (0xFF01
	 * to 0xFF11) and the QPBOC codes (0xFB01 to 0xFB07), so a single int can carry any of them
	 * without overlap.
	 */
	public static final int ONLINE_RESULT_SCRIPT_NOT_EXECUTE = ONLINE_RESULT_OFFSET + 0x01;
	public static final int ONLINE_RESULT_SCRIPT_EXECUTE_FAIL = ONLINE_RESULT_OFFSET + 0x02;
	public static final int ONLINE_RESULT_OFFLINE_TC = ONLINE_RESULT_OFFSET + 0x03;
	public static final int ONLINE_RESULT_NO_SCRIPT = ONLINE_RESULT_OFFSET + 0x04;
	public static final int ONLINE_RESULT_TOO_MANY_SCRIPT = ONLINE_RESULT_OFFSET + 0x05;

	/**
	 * These small values overlap other families: ONLINE_RESULT_TC, AARESULT_TC and EMV_SUCCESS are
	 * all 0, and ONLINE_RESULT_AAC and AARESULT_AAC are both 1. The call that returned the value
	 * decides how to read it.
	 */
	public static final int ONLINE_RESULT_TC = 0;
	public static final int ONLINE_RESULT_AAC = 1;

	/*******************
	 * 行为分析结果
	 */

	public static final int AARESULT_ARQC = 2;
	public static final int AARESULT_AAC = 1;
	public static final int AARESULT_TC = 0;

	/*******************
	 * 简易快速流程返回错误码定义
	 */
	public static final int QPBOC_OFFSET = 0xFB00;
	/**
	 * The QPBOC results are this base plus 1 to 7, so QPBOC_ARQC is 0xFB01 and QPBOC_NOT_CPU_CARD
	 * is 0xFB07.
	 */
	public static final int QPBOC_ARQC = QPBOC_OFFSET + 0x01;
	public static final int QPBOC_AAC = QPBOC_OFFSET + 0x02;
	public static final int QPBOC_ERROR = QPBOC_OFFSET + 0x03;
	public static final int QPBOC_TC = QPBOC_OFFSET + 0x04;
	public static final int QPBOC_CONT = QPBOC_OFFSET + 0x05;
	public static final int QPBOC_NO_APP = QPBOC_OFFSET + 0x06;
	public static final int QPBOC_NOT_CPU_CARD = QPBOC_OFFSET + 0x07;

	boolean hasScriptResult();
}
