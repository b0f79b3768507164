/*
 * Runs one card payment at a time through the EMVL2 kernel, in one of two ways: as a chain of
 * steps on a private Looper thread, or, for the background contactless sale, through the kernel's
 * own startQPBOC call and its listener. start() builds or reuses a work thread and posts
 * transTemplate to it. Each step gets a NextOperation and either runs it at once, hands a prompt
 * to the PBOCTransactionHandler through uiHandler and resumes through runOnWorkThread when the
 * answer comes, or ends the run through a notify method. Every notify method calls abort() first,
 * which quits the work looper, so the next start() builds a fresh thread. Card data gathered on
 * the way lands in icTransactionData and in fields such as pan, track2, aidParam and
 * candidateAppInfo, which getResultTLV, onlineDataProcess and getAppTLVList later read back.
 */
package com.landicorp.android.eptandapi.pboc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.JLog;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses adapt the flow through protected hooks: setTransTemplate swaps the step chain,
 * saveTransactionData and onARQCTLVGenerated see kernel data as it is produced, and
 * getReversalTLVTags and getUploadScriptTLVTags choose the tags that getAppTLVList reads.
 */
public class UnionPayPBOCTransaction implements PBOCTransaction {
	private static final String TAG = "UnionPayPBOCTransaction";
	/**
	 * Transaction types accepted by setTransType. Each one maps to a transCategory there, and
	 * several steps also branch on the type itself.
	 */
	protected static final int EC_BALANCE = 1;
	protected static final int TRANSFER = 2;
	protected static final int EC_LOAD = 3;
	protected static final int EC_LOAD_U = 4;
	protected static final int EC_LOAD_CASH = 5;
	protected static final int EC_LOAD_CASH_VOID = 6;
	protected static final int PURCHASE = 7;
	protected static final int Q_PURCHASE = 8;
	protected static final int CHECK_BALANCE = 9;
	protected static final int PRE_AUTH = 10;
	protected static final int SALE_VOID = 11;
	protected static final int SIMPLE_PROCESS = 12;
	protected static final int Q_QUERY = 13;
	/**
	 * Receives every prompt and every final result. Its methods are called only from runnables
	 * posted through runOnUi.
	 */
	private PBOCTransaction.PBOCTransactionHandler handler;
	/**
	 * Track 2 data as a hex string. getPanFromTrack2 and getExpiredDateFromTrack2 split it at its
	 * first non-digit character.
	 */
	private String track2;
	/**
	 * isPurelyEC needs the selected AID to equal these bytes exactly, so a longer AID that merely
	 * starts with them does not match.
	 */
	private static final byte[] PURELY_EC_AID = new byte[] {
		(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x03,
		(byte) 0x33, (byte) 0x01, (byte) 0x01, (byte) 0x06
	};
	/**
	 * filterEPAppInfo drops any candidate whose AID equals these bytes, before a list is shown to
	 * the user or indexed.
	 */
	private static final byte[] EP_AID = new byte[]{
		(byte) 0xD1, 0x56, 0x00, 0x00, 0x01, 0x45, 0x44, 0x2F,
		0x45, 0x50, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	/**
	 * isUnionPayAid compares this prefix with the start of an AID. loadCAPKey and getCardOrg also
	 * work on the first five AID bytes.
	 */
	public static final byte[] UNIONPAY_AID_HEAD = new byte[]{
		(byte)0xA0, 0x00, 0x00, 0x03, 0x33
	};
	private String expiredDate;
	/**
	 * A clone of the configured parameters for the chosen AID, replaced on every selection.
	 * initApplication returns 65282 while this is still null.
	 */
	private AidParameter aidParam;
	private int transAmount;
	/**
	 * One-based position of the chosen application in the kernel's full candidate list, with EP
	 * entries included. It is passed to finalSelect and to getProcOption.
	 */
	private int appNo;
	private String transTime;
	private int transType;
	private CandidateAppInfo candidateAppInfo;
	/**
	 * Set only in abort(), to the negation of the kernel's abort result, and cleared by both
	 * notifyError overloads. While it is true, startQPBOCSaleInBackground(int) posts nothing.
	 */
	private boolean isQPBOCStarted = false;
	/**
	 * Named results such as BALANCE, TRACK2, CARD_SN and DATE, read back through getTransData.
	 * Nothing here clears the map, so a key that a later run does not write keeps its earlier
	 * value.
	 */
	private ICTransactionData icTransactionData;
	/**
	 * 0 means contact and 1 means contactless. The value picks the kernel kind in initTransaction,
	 * the protocol in startAppSelection and the contactless limit checks in initApplication.
	 */
	private int cardType;
	/**
	 * Set from the PDOL in startApplication and reset in initTransaction. When the PDOL shows a
	 * QPBOC card, the EC flag is left unchecked.
	 */
	private boolean isECCard;
	private boolean isQPBOCCard;
	private boolean useQPBOC;
	private String pan;
	private EMVL2 emvLevel2;
	private int ecBalance;
	private boolean hasScriptResult;
	private String arpcErrTAG91;
	private String scriptResult;
	/**
	 * Grouping set by setTransType: 1 for TRANSFER, PURCHASE and Q_PURCHASE; 2 for the EC_LOAD
	 * types; 3 for the balance queries and SIMPLE_PROCESS; 4 for SALE_VOID; 5 for PRE_AUTH. Most
	 * later branching keys on this value.
	 */
	private int transCategory;

	private String procCode;
	private byte[] defaultTmCap;
	/**
	 * A per-transaction copy of defaultTmCap. startApplication may clear a bit in it without
	 * touching the default, and getResultTLV reports it.
	 */
	private byte[] currentTmCap;
	private byte[] defaultDDOL;
	/**
	 * Tag lists that getARQCTLV asks the kernel for, the O list with mode 2 and the M list with
	 * mode 1.
	 */
	private List<String> tagOList;
	private List<String> tagMList;
	private boolean isECTransaction;
	private boolean isSupportEC;
	private boolean isSupportPBOCFirst;
	private boolean needDDAForSimpleProcess;
	private AppInitData appInitData;
	private String merchantName;
	private String merchantId;
	private String terminalId;
	private int otherAmount;
	/**
	 * Assigned inside the work thread while it holds its own monitor. abort() quits the looper and
	 * sets it to null, and that null is what makes the next start() build a new thread.
	 */
	private Looper looper;
	private Handler threadHandler;
	/**
	 * Every handler callback and the delayed background sale are posted here, so they never run on
	 * the work thread.
	 */
	private PausableHandler uiHandler = new PausableHandler();
	/**
	 * Set by abort() when the work thread exists but has not yet prepared its looper. The thread
	 * then returns before it starts looping.
	 */
	private boolean isAbort;
	private Thread workThread;
	/**
	 * True while the kernel-driven background sale is in use. abort() and readQPBOCPin branch on
	 * it, and start() clears it.
	 */
	private boolean useInnerQPBOC;
	private boolean isScriptError;
	private RFCpuCardDriver cardDriver;
	/**
	 * When true, startApplication rejects a load whose amount plus the current balance would
	 * exceed the card's limit.
	 */
	private boolean checkBalanceLimitEnabled;

	/**
	 * The continuation handed to each step. A step runs it to go on and drops it to stop the
	 * chain.
	 */
	protected static interface NextOperation extends Runnable { }

	/**
	 * Starts with transCategory 1 and empty tag lists. The data map created here is the only one
	 * this object ever uses.
	 */
	public UnionPayPBOCTransaction() {
		defaultTmCap = new byte[]{};
		emvLevel2 = EMVL2.getInstance();
		defaultDDOL = new byte[]{};
		tagMList = new ArrayList<String>();
		tagOList = new ArrayList<String>();
		icTransactionData = new ICTransactionData();
		transCategory = 1;
		// Preloads the optional tag list with nineteen entries. Callers replace them through
		// assignTagO.
		assignTagO("", "", "", "",
				"", "", "", "", "", "",
				"", "", "", "", "", "",
				"", "", "");
	}

	public boolean hasScriptResult() {
		return hasScriptResult;
	}

	public boolean isECTransaction() {
		return isECTransaction;
	}

	public CandidateAppInfo getCandidateAppInfo() {
		return candidateAppInfo;
	}

	public void setTransactionHandler(PBOCTransaction.PBOCTransactionHandler handler) {
		this.handler = handler;
	}

	/**
	 * For example, a three-byte AID returns false at once. An AID beginning A0 00 00 03 33 01 01
	 * matches the five-byte head and returns true.
	 */
	public boolean isUnionPayAid(byte[] aid) {
		if(UNIONPAY_AID_HEAD.length > aid.length) {
			return false;
		} else {
			return Arrays.equals(BytesUtil.subBytes(
				aid, 0, UNIONPAY_AID_HEAD.length),
				UNIONPAY_AID_HEAD);
		}
	}

	/**
	 * The list is cleared first. A null entry throws IllegalArgumentException after the earlier
	 * entries have been added, which leaves the list partly filled; assignTagM behaves the same
	 * way.
	 */
	public void assignTagO(String... tagList) {
		tagOList.clear();
		for (String tag : tagList) {
			if (tag == null) {
				throw new IllegalArgumentException();
			}
			tagOList.add(tag);
		}
	}

	public void assignTagM(String... tagList) {
		tagMList.clear();
		for (String tag : tagList) {
			if (tag == null) {
				throw new IllegalArgumentException();
			}
			tagMList.add(tag);
		}
	}

	public void setTransAmount(int transAmount) {
		this.transAmount = transAmount;
	}

	public int getTransAmount() {
		return transAmount;
	}

	public void setSelectAPPNo(int selectedAppNo) {
		this.appNo = selectedAppNo;
	}

	public int getSelectAPPNo() {
		return this.appNo;
	}

	/**
	 * Holds the date string followed by the time string that startApplication joins. It always
	 * returns 0.
	 */
	protected int setTransactionTime(String tradeTime) {
		this.transTime = tradeTime;
		return 0;
	}


	public String getTransactionTime() {
		return this.transTime;
	}

	protected int getTransType() {
		return transType;
	}

	/**
	 * setTransType resets isECTransaction to false, so call this after the type is set or the flag
	 * is lost.
	 */
	public void setOnlySupportEC() {
		this.isECTransaction = true;
		setSupportEC(true);
	}

	/**
	 * SALE_VOID falls in category 4, so a void also counts as a simple process here.
	 */
	@Override
	public boolean isSimpleProcess() {
		if(getTransCategory() == 4
			|| getTransType() == SIMPLE_PROCESS) {
			return true;
		}
		return false;
	}

	protected void setTransType(int transType) {
		this.transType = transType;
		// The flag is cleared before the switch, so only the EC_LOAD types and Q_PURCHASE leave it
		// set. A type the switch does not list keeps the previous category.
		isECTransaction = false;
		switch(transType) {
			// Q_PURCHASE and Q_QUERY turn useQPBOC on, and setTransType never turns it off again.
			case Q_QUERY:
				setUseQPBOC(true);
				// 同样归为余额查询类
			case EC_BALANCE:
			case CHECK_BALANCE:
				transCategory = 3;
				break;
			case TRANSFER:
			case PURCHASE:
				transCategory = 1;
				break;
			case EC_LOAD:
			case EC_LOAD_U:
			case EC_LOAD_CASH:
			case EC_LOAD_CASH_VOID:
				transCategory = 2;
				isECTransaction = true;
				break;
			case Q_PURCHASE:
				setUseQPBOC(true);
				isECTransaction = true;
				transCategory = 1;
				break;
			case PRE_AUTH:
				transCategory = 5;
				break;
			case SALE_VOID:
				transCategory = 4;
				break;
			// SIMPLE_PROCESS also overwrites procCode, so a procCode set earlier by the caller is
			// lost.
			case SIMPLE_PROCESS:
				transCategory = 3;
				setProcCode("");
				break;
		}
	}

	/**
	 * Byte 0 of the kernel buffer picks the certificate type name. The bytes read by subBytes(2,
	 * 40) are decoded from GBK as the certificate number, and the caller's confirmHandler receives
	 * the user's answer.
	 */
	protected void cardHolderValidateCert(BytesBuffer validData,
			PBOCTransaction.CertInfoConfirmHandler confirmHandler) {
		byte certType = validData.getData()[0];
		String certTypeName = null;
		switch(certType) {
			case 0:
				certTypeName = "";
				break;
			case 1:
				certTypeName = "";
				break;
			case 2:
				certTypeName = "";
				break;
			case 3:
				certTypeName = "";
				break;
			case 4:
				certTypeName = "";
				break;
			case 5:
				certTypeName = "";
				break;
			default:
				certTypeName = "";
				break;

		}
		handler.confirmCertInfo(certTypeName,
				StringUtil.fromGBK(validData.subBytes(2, 40).getData()),
				confirmHandler);
	}
	
	protected void loadAllAIDInfo() {
		// The kernel's AID list is emptied first, so AIDs from an earlier configuration cannot
		// linger. Then each configured AID is added with its partial-select flag.
		emvLevel2.delAllTerminalAIDList();
		AidParameterManager.getInstance().foreach(
				new BaseParameterManager.EachHandler<AidParameter>() {
					@Override
					public boolean handle(AidParameter aid) {
						emvLevel2.setAidListItem(
								aid.getAID(), aid.getPartSelect());
						return true;
					}
			}
		);		
	}

	/**
	 * The first step of transTemplate. A failure of initTerminalFixData is only logged, and the
	 * method always returns 0.
	 */
	public int initTransaction() {
		EmvConfig.init();
		int ret = emvLevel2.initTerminalFixData(EmvConfig.getTerminalFixData());
		if (ret != 0)
			Log.e("Transaciton", "initTerminalFixData Ret=" + ret);

		// Contact cards (cardType 0) use kernel kind 0, and any other card type uses 68.
		if (getCardType() == 0)
			emvLevel2.setKernKind(0);
		else
			emvLevel2.setKernKind(68);
		emvLevel2.setDebugShow(32);
		isECCard = false;
		isQPBOCCard = false;
 		loadAllAIDInfo();
		return 0;
	}

	/**
	 * startQPBOCSaleInBackground(int) posts this with a delay on uiHandler, and abort() removes it
	 * if it has not run yet.
	 */
	private Runnable innerQPBOCRunable = new Runnable() {
		public void run() {
			startQPBOCSaleInBackground();
		}
	};

	/**
	 * Steps run in this order: initTransaction, startAppSelection, requireAmount,
	 * startApplication, readAppData, offlineDataAuth, processRestrictAndTerminalRisk,
	 * cardHolderValidate and actionAnalysis. Each nested continuation runs only when the step
	 * before it calls it, sometimes after a round trip through the UI, so a step that notifies
	 * ends the chain there.
	 */
	private Runnable transTemplate = new Runnable() {
		@Override
		public void run() {
			initTransaction();
			startAppSelection(new NextOperation() {
				public void run() {
					requireAmount(new NextOperation() {
						public void run() {
							startApplication(null, new NextOperation() {
								public void run() {
									readAppData(new NextOperation() {
										public void run() {
											offlineDataAuth(new NextOperation() {
												public void run() {
													processRestrictAndTerminalRisk(new NextOperation() {
														public void run() {
															cardHolderValidate(new NextOperation() {
																public void run() {
																	// This continuation is empty because actionAnalysis
																	// never calls next; it always ends with a notify
																	// call.
																	actionAnalysis(new NextOperation() {
																		@Override
																		public void run() {
																		}
																	});
																}
															});
														}
													});
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
		}
	};

	/**
	 * Nothing here sets workThread back to null, so this stays true from the first start() onward.
	 */
	public boolean isStartBefore() {
		if (workThread != null || useInnerQPBOC) return true;
		return false;
	}

	/**
	 * Sets the type after the EC flag, so setTransType also turns QPBOC on, then starts a
	 * contactless run.
	 */
	public void startQPBOCSale() {
		setSupportEC(true);
		setTransType(Q_PURCHASE);
		start(1);
	}

	public void startQPBOCSaleInBackground(int mills) {
		// Skipped while isQPBOCStarted is true, which happens only after the kernel refused an
		// abort.
		if (!isQPBOCStarted) {
			useInnerQPBOC = true;
			runOnUi(innerQPBOCRunable, mills);
		}
	}

	/**
	 * Falls back to the empty default DDOL when the AID has none configured.
	 */
	private byte[] getDDOL(AidParameter aidParam) {
		if (aidParam.getDDOL() == null)
			return defaultDDOL;
		return aidParam.getDDOL();
	}

	/**
	 * Builds one QPBOCData from every configured AID and public key and hands the whole
	 * contactless run to startQPBOC. Results come back through the listener below, not through
	 * transTemplate or the work thread.
	 */
	public void startQPBOCSaleInBackground() {
		JLog.i("-------------------startQPBOCSaleInBackground---------------------");
		emvLevel2.setKernelOption(7, 1);
		useInnerQPBOC = true;
		cardType = 1;
		EmvConfig.init();
		final EMVL2.QPBOCData qPBOCData = new EMVL2.QPBOCData();
		qPBOCData.setAmount(getTransAmount());
		qPBOCData.setKernKind(68);
		qPBOCData.setLogMode(32);
		qPBOCData.setTerminalFixData(EmvConfig.getTerminalFixData());

		// One AppParam is built per configured AID, copying the AID's limits, TACs and DDOL into
		// the kernel parameters.
		AidParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<AidParameter>() {
			@Override
			public boolean handle(AidParameter aidParam) {
				EMVL2.QPBOCData.AppParam param = new EMVL2.QPBOCData.AppParam();
				param.setAid(aidParam.getAID());
				param.setPartSelect(aidParam.getPartSelect());
				param.setDdol(getDDOL(aidParam));
				param.setAppVerNo(aidParam.getAppVerNo());
				param.setPercent(aidParam.getPercent());
				param.setLmt(BytesUtil.bytesToInt(aidParam.getLmt()));
				param.setMaxPercent(aidParam.getMaxPercent());
				param.setTac_Default(aidParam.getTACDefault());
				param.setTac_Denial(aidParam.getTACDenial());
				param.setTac_Online(aidParam.getTACOnline());
				param.setTdol(BytesUtil.hexString2Bytes(""));
				param.setTmType(EmvConfig.getTerminalConfig().getTmType());
				// convertAmount decodes the digits and parses them as a long, which is then
				// narrowed to int. For example, the digits 000000050000 give 50000, and a null
				// limit gives 0.
				param.setRfLimt((int) UnionPayPBOCTransaction.this.convertAmount(aidParam.getRfLimt()));
				param.setRfCVMLimt((int) UnionPayPBOCTransaction.this.convertAmount(aidParam.getRfCVMLimt()));
				param.setRfFloorLmt((int) UnionPayPBOCTransaction.this.convertAmount(aidParam.getRfFloorLmt()));
				param.setFloorLmt(BytesUtil.bytesToInt(aidParam.getFloorLmt()));
				param.setEcflag(aidParam.getEcflag());
				param.setEcLimt((int) UnionPayPBOCTransaction.this.convertAmount(aidParam.getEcLimt()));
				// Only the first byte of the configured TmCap is passed on.
				if (aidParam.getTmCap() != null)
					param.setTmCap(aidParam.getTmCap()[0]);
				if (aidParam.getTmCapAd() != null)
					param.setTmCapAd(aidParam.getTmCapAd());

				qPBOCData.addAppParam(param);
				return true;
			}
		});
		// Missing merchant and terminal values are sent as empty strings rather than null.
		if (getMerchantId() != null)
			qPBOCData.setMerchantId(getMerchantId());
		else
			qPBOCData.setMerchantId("");
		if (getMerchantName() != null)
			qPBOCData.setMerchantName(getMerchantName());
		else
			qPBOCData.setMerchantName("");
		if (getTerminalId() != null)
			qPBOCData.setTerminalId(getTerminalId());
		else
			qPBOCData.setTerminalId("");
		// procCode must hold decimal digits. Integer.parseInt throws on null or on any non-digit,
		// and that happens before startQPBOC is called.
		qPBOCData.setProcCode(Integer.parseInt(procCode));
		qPBOCData.setTerminalTransactionCategoryCode(82);
		qPBOCData.setRiskManageCheckFlag(2);
		qPBOCData.setSupportEC(isSupportEC);
		PublicKeyParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<PublicKeyInfo>() {
			@Override
			public boolean handle(PublicKeyInfo param) {
				qPBOCData.addKeyInfo(param);
				return true;
			}
		});

		qPBOCData.setTerminalCap(defaultTmCap);
		// Each callback first sets the type to Q_PURCHASE, so later code such as handleQPBOCResult
		// sees that type. Each failure callback keeps the card driver for getCardDriver and ends
		// the run through notifyError with a converted code.
		EMVL2.getInstance().startQPBOC(qPBOCData, new EMVL2.QPBOCProcessListener() {
			@Override
			public void onCrash() {
				UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
				notifyError(65282, "DEVICE SERVICE CRASH");
			}

			@Override
			public void onTransactionInitFail(int error, RFCpuCardDriver driver) {
				UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
				cardDriver = driver;
				notifyError(convertResult(error));
			}

			@Override
			public void onOfflineAuthFail(int error, RFCpuCardDriver driver) {
				UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
				cardDriver = driver;
				notifyError(convertResult(error));
			}

			@Override
			public void onCardPassFail(int error, RFCpuCardDriver driver) {
				UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
				cardDriver = driver;
				notifyError(convertResult(error));
			}

			@Override
			public void onAppStartFail(int error, RFCpuCardDriver driver) {
				UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
				cardDriver = driver;
				notifyError(convertResult(error));
			}

			@Override
			public void onAppSelectFail(int error, RFCpuCardDriver driver) {
				UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
				cardDriver = driver;
				notifyError(convertResult(error));
			}

			@Override
			public void onAppDataReadFail(int error, RFCpuCardDriver driver) {
				UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
				cardDriver = driver;
				notifyError(convertResult(error));
			}

			@Override
			public void onActivateFail(int error, RFCpuCardDriver driver) {
				UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
				cardDriver = driver;
				notifyError(convertResult(error));
			}

			// resultData may be null. In that case only the result code is routed.
			@Override
			public void onFinish(int result, EMVL2.QPBOCResultData resultData) {
				UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
				if (resultData != null) {
					icTransactionData.put("BALANCE", resultData.getBalance());
					// The kernel's index is zero-based. For example, index 0 gives appNo 1, and
					// the AID parameters are looked up by that same index.
					appNo = resultData.getAppIndex() + 1;
					if(appNo > 0) {
						aidParam = AidParameterManager.getInstance().get(resultData.getAppIndex());
					}
					candidateAppInfo = resultData.getCandidateAppInfo();
					pan = resultData.getPan();
					track2 = resultData.getTrack2();
					expiredDate = resultData.getExpiredDate();
					currentTmCap = defaultTmCap.clone();

					// When the kernel returned no track 2, the card data is read again, and the
					// PAN check below still needs a track 2 PAN.
					if (track2.isEmpty())
						readCardInfoForQPBOC();
					String trackPan = getPanFromTrack2();
					if (trackPan == null) {
						notifyError(65282);
						return;
					}

					// An empty kernel PAN is taken from track 2. A non-empty one must equal the
					// track 2 PAN, or the run ends with 65289.
					if (pan.isEmpty()) {
						pan = trackPan;
					} else {
						if (!trackPan.equals(pan)) {
							notifyError(65289);
							return;
						}
					}

					// The run stops with 65294 when CardBinManager reports the PAN.
					if (CardBinManager.getInstance().hasCard(pan)) {
						notifyError(65294);
						return;
					}

					icTransactionData.put("DATE", new SimpleDateFormat("").format(resultData.getDateTime()));
					icTransactionData.put("CARD_SN", resultData.getCardSn());
					icTransactionData.put("", pan);
					icTransactionData.put("EXPIRED_DATE", expiredDate);
					icTransactionData.put("TRACK2", track2);
					checkCandidateAppInfo();
					icTransactionData.put("APP_LABEL", BytesUtil.bytes2HexString(candidateAppInfo.getAppLabel()));
					icTransactionData.put("", BytesUtil.bytes2HexString(candidateAppInfo.getAPN()));
				}
				// Codes 96 to 99 go to handleQPBOCResult. Any other code is converted and reported
				// as an error.
				switch (result) {
					case 96:
					case 97:
					case 98:
					case 99:
						handleQPBOCResult(result);
						break;
					default:
						notifyError(convertResult(result));
						break;

				}
			}

			// Maps kernel codes to this class's result codes, and any unlisted code passes through
			// unchanged. For example, 67 becomes 65295 and 143 becomes 65282.
			private int convertResult(int result) {
				switch (result) {
					case 67:
						return 65295;
					case 68:
						return 65284;
					case 143:
					case 65282:
						return 65282;
					case 164:
						return 65296;
					case 65281:
						return 64263;
					case 65283:
						return 64262;
					case 65284:
						return 65293;
					case 65285:
						return 65285;
					case 65286:
						return 65286;
					case 65287:
						return 65287;
					case 65288:
						return 65288;
					case 65289:
						return 65292;
					case 65290:
						return 65283;
					// This code also refreshes the EC balance before it is reported, so BALANCE is
					// current for the error screen.
					case 65291:
						readECBalance();
						return 64259;
				}
				return result;
			}
		});
	}


	public void startQPBOCQuery() {
		setTransType(Q_QUERY);
		start(1);
	}

	/**
	 * Unlike startQPBOCQuery, this keeps the current transaction type and only turns QPBOC mode
	 * on.
	 */
	public void startQPBOCSimple() {
		setUseQPBOC(true);
		setProcCode("");
		start(1);
	}

	/**
	 * Card types reach setCardType as passed. The QPBOC entry points pass 1.
	 */
	public void start(int cardType) {
		JLog.i(cardType+"------------开始执行pboc------------" + (workThread != null));
		useInnerQPBOC = false;
		if(workThread != null) {
			// The thread's run() locks the same Thread object, so reading looper here cannot
			// interleave with the thread setting it. A live looper means the previous thread can
			// take another transaction.
			synchronized(workThread) {
				if(looper != null) {
					setCardType(cardType);
					runOnWorkThread(transTemplate);
					return;
				}
			}
		}
		// The first start, or the last transaction ended (abort quit its looper): a new work
		// thread runs this one.
		isAbort = false;
		setCardType(cardType);
		// The run() below locks this Thread object, the same monitor that start() and abort() use.
		workThread = new Thread() {
			public void run() {
				// The lock is held while the looper is prepared. abort() therefore either finds a
				// looper to quit or sets isAbort before this check runs.
				synchronized(this) {
					if(isAbort) return;
					Looper.prepare();
					looper = Looper.myLooper();
					threadHandler = new Handler(looper);
					runOnWorkThread(transTemplate);
				}
				// Looping happens outside the lock and returns after abort() quits the looper,
				// which ends the thread.
				Looper.loop();
			}
		};
		workThread.start();
	}

	/**
	 * start() posts whatever template is current, so a replacement must be set before start().
	 */
	protected void setTransTemplate(Runnable template) {
		this.transTemplate = template;
	}

	public boolean abort() {
		// The background path never had a work looper. It cancels the pending delayed start and
		// asks the kernel to abort.
		if (useInnerQPBOC) {
			uiHandler.removeCallbacks(innerQPBOCRunable);
			// The result of abortQPBOC is returned, and its negation stays in isQPBOCStarted.
			isQPBOCStarted = !EMVL2.getInstance().abortQPBOC();
			if (isQPBOCStarted) {
				return false;
			} else {
				return true;
			}
		}
		if(workThread != null && workThread.isAlive()) {
			synchronized(workThread) {
				if(looper != null) {
					// Messages already queued behind the current one are dropped when the looper
					// quits. Later runOnWorkThread posts to this handler are refused by the
					// platform.
					looper.quit();
					looper = null;
				} else {
					isAbort = true;
				}
			}
		}
		return true;
	}

	/**
	 * abort() runs first, so the work thread winds down. The kernel log and the finish callback
	 * then run on uiHandler, with getDescription supplying the message.
	 */
	protected void notifyError(final int error) {
		abort();
		isQPBOCStarted = false;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				outputKernLog();
				handler.onPBOCTransactionFinish(error, getDescription(error));
			}
		});
	}

	protected void notifyError(final int code, final String msg) {
		abort();
		isQPBOCStarted = false;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				outputKernLog();
				handler.onPBOCTransactionFinish(code, msg);				
			}
		});
	}

	/**
	 * Like notifyError, this aborts first and posts the result, but it leaves isQPBOCStarted as it
	 * is.
	 */
	protected void notifyAAResult(final int code, final String field) {
		abort();
		runOnUi(new Runnable() {
			@Override
			public void run() {
				outputKernLog();
				handler.onActionAnalysisResult(code, field);				
			}
		});		
	}

	protected void notifyAAResult(final int code) {
		abort();
		runOnUi(new Runnable() {
			@Override
			public void run() {
				outputKernLog();
				handler.onActionAnalysisResult(code, null);				
			}
		});		
	}

	/**
	 * Reports result 0 with no message. Unlike the error paths, it does not print the kernel log.
	 */
	protected void notifyFinish() {
		abort();
		runOnUi(new Runnable() {
			@Override
			public void run() {
				handler.onPBOCTransactionFinish(0, null);
			}
		});
	}

	/**
	 * The CA key must be loaded before offline authentication. Kernel result 78 always ends with
	 * 65283.
	 */
	protected void offlineDataAuth(NextOperation next) {
		loadCAPKey();
		int ret = emvLevel2.offlineDataAuth();
		if(ret == 78)
			notifyError(65283);
		else {
			// A contact SIMPLE_PROCESS needs a zero result. Other types let handleQPBOCResult
			// consume the QPBOC codes and continue on anything else.
			if(getTransType() == SIMPLE_PROCESS && !isUseQPBOC()) {
				if(ret != 0)
					notifyError(65283);
				else
					next.run();
			} else {
				if (!handleQPBOCResult(ret))
					next.run();
			}
		}
	}

	protected void startAppSelection(final NextOperation next) {
		final List<CandidateAppInfo> candAppList = new ArrayList<CandidateAppInfo>();
		CardTypeInfo cardType = new CardTypeInfo();
		cardType.setCardType(getCardType());
		// The protocol value follows the card type: 1 for contactless, 0 otherwise.
		cardType.setProtocol(getCardType() == 1 ? 1 : 0);
		int ret = emvLevel2.startAppSelection(cardType,
				isUseQPBOC() ? 1 : 0, candAppList);
		if (ret == 68) {
			notifyError(65284);
		} else if(ret == 67) {
			notifyError(65295);
		} else if(getTransType() == Q_PURCHASE && candAppList.isEmpty()) {
			notifyError(64262);
		} else if(ret != 0) {
			Log.e(TAG, "StartAppSelection Ret=" + ret);
			notifyError(ret);
		} else {
			// The user only sees the filtered list, but appNo must index the kernel's full list.
			// Both lists are kept for that reason.
			final List<CandidateAppInfo> candAppListWithoutEP =
					filterEPAppInfo(candAppList);
			Log.i("aidlist num>>>", candAppList.size()+"");
			// index is one-based into the filtered list. The work is posted to the work thread, so
			// a selection made on the UI thread resumes the chain on the work thread.
			final PBOCTransaction.ApplicationSelectionHandler selectionHandler =
				new PBOCTransaction.ApplicationSelectionHandler() {
					@Override
					public void select(final int index) {
						runOnWorkThread(new Runnable() {
							@Override
							public void run() {
								// The configured AID found for the candidate is cloned, and a
								// candidate with no configured AID makes find return null before
								// clone.
								candidateAppInfo =
										candAppListWithoutEP.get(index - 1);
								// For example, with the full list [EP, A, B] and the filtered list
								// [A, B], select(2) picks B and appNo becomes 3.
								appNo = indexOfCandidateAppList(
										candidateAppInfo, candAppList);
								aidParam = AidParameterManager.getInstance()
										.find(candidateAppInfo.getAID()).clone();
								next.run();
							}
						});
					}
				};
			// Several candidates in contact mode first try the automatic pick. The user is asked
			// only when it declines.
			if (candAppListWithoutEP.size() > 1 && !isUseQPBOC()) {
				if (!selectUnionPayAppDefault(candAppList,
						candAppListWithoutEP, selectionHandler)) {
					runOnUi(new Runnable() {
						@Override
						public void run() {
							handler.onSelectApplication(
									candAppListWithoutEP, selectionHandler);
						}
					});
				}
			} else if(candAppListWithoutEP.isEmpty()) {
				notifyError(65281, "无对应的AID列表!");
			} else {
				// One candidate, or several in QPBOC mode, selects the first entry without
				// prompting.
				selectionHandler.select(1);
			}
		}
	}

	/**
	 * Picks automatically only when exactly one filtered candidate carries the UNIONPAY_AID_HEAD
	 * prefix. With zero or several such candidates it returns false and the caller asks the user.
	 */
	protected boolean selectUnionPayAppDefault(List<CandidateAppInfo> appInfo,
			List<CandidateAppInfo> appInfoWithoutEP,
			PBOCTransaction.ApplicationSelectionHandler handler) {
		// 判断是否应该执行默认选择
		int nCount = getUnionPayAidCount(appInfoWithoutEP);
		if (1 == nCount) {
			// 有且只有一个AID为银联
			CandidateAppInfo info = null;
			for (CandidateAppInfo entry : appInfoWithoutEP) {
				if (isUnionPayAid(entry.getAID())) {
					info = entry;
					// Converts the zero-based list index into the one-based index that select
					// expects.
					handler.select(appInfoWithoutEP.indexOf(info) + 1);
					return true;
				}
			}
		}

		return false;
	}

	protected int getUnionPayAidCount(List<CandidateAppInfo> appInfo) {
		int nCount = 0;
		for(CandidateAppInfo entry : appInfo) {
			if(isUnionPayAid(entry.getAID()))
				nCount++;
		}
		return nCount;
	}

	protected int getNotUnionPayAidCount(List<CandidateAppInfo> appInfo) {
		int nCount = 0;
		for(CandidateAppInfo entry : appInfo) {
			if(!isUnionPayAid(entry.getAID()))
				nCount++;
		}
		return nCount;
	}

	protected void requireAmount(final NextOperation next) {
		if(this.getTransAmount() == 0) {
			// A zero amount is accepted without asking for balance queries (category 3) and simple
			// processes. Any other type prompts the handler, and the chain resumes on the work
			// thread when finish() is called.
			if(getTransCategory() == 3 || isSimpleProcess()) {
				next.run();
			} else {
				runOnUi(new Runnable() {
					@Override
					public void run() {
						handler.requireAmount(new PBOCTransaction.AmountInputHandler() {
							@Override
							public void finish() {
								runOnWorkThread(next);
							}
						});	
					}
				});
			}
		} else {
			next.run();
		}
	}




	/**
	 * Both overloads go through uiHandler, so every handler callback runs off the work thread.
	 */
	protected void runOnUi(Runnable r) {
		uiHandler.post(r);
	}

	protected void runOnUi(Runnable r, int delayMillis) {
		uiHandler.postDelayed(r, delayMillis);
	}

	/**
	 * threadHandler is null before the first start(). After abort() quits the looper, posts to it
	 * are refused by the platform and do not run.
	 */
	protected void runOnWorkThread(Runnable r) {
		threadHandler.post(r);
	}

	/**
	 * Fills initData from aidParam and the merchant settings, sets the contactless flags on the
	 * kernel, then calls initApplicationInfo. It returns 65282 without aidParam and 65293 for a
	 * contactless purchase at or above the RF limit.
	 */
	protected int initApplication(AppInitData initData) {
		// 传入终端参数
		if (aidParam == null) {
			return 65282;
		}
		
		initData.setDDOL(getDDOL(aidParam));
		initData.setAppVersion(aidParam.getAppVerNo());
		initData.setPercent(aidParam.getPercent());
		// The limit bytes become an int, then a decimal string, then encoded bytes.
		initData.setLmt(gbk(String.valueOf(BytesUtil.bytesToInt(aidParam.getLmt()))));
		initData.setMaxPercent(aidParam.getMaxPercent());
		initData.setTACDefault(aidParam.getTACDefault());
		initData.setTACDenial(aidParam.getTACDenial());
		initData.setTACOnline(aidParam.getTACOnline());
		initData.setTDOL(BytesUtil.hexString2Bytes(""));
		initData.setTransactionCategoryCode((byte) 0x52);
		initData.setRiskManageCheckFlag((byte) 2);
		if(getMerchantId() != null)
			initData.setMerchantID(gbk(getMerchantId()));
		if(getMerchantName() != null)
			initData.setMerchantNameAndLocation(gbk(getMerchantName()));
		if(getTerminalId() != null)
			initData.setTerminalID(gbk(getTerminalId()));

		// The RF limit is inclusive. For example, with a limit of 100000, an amount of 100000 is
		// already rejected with 65293.
		if (getCardType() == 1) {
			// 传入非接触交易限额
			if ((getTransType() == PURCHASE || getTransType() == Q_PURCHASE)
					&& convertAmount(aidParam.getRfLimt()) <= getTransAmount()) {
				return 65293;
			}
			// 传入非接触CVM限额
			if(!isUseQPBOC()) {
				// The CVM test uses <= and the floor test uses <. For example, with a CVM limit of
				// 50000, a floor of 0 and an amount of 60000, both bits are set, so 0xC0 is ORed
				// into byte 4.
				boolean ret = convertAmount(aidParam.getRfCVMLimt()) <= getTransAmount();
				boolean cvmOvergone = convertAmount(aidParam.getRfFloorLmt()) < getTransAmount();
				// 达到CVM限额，返回TRUE
				byte[] data_9f66 = BytesUtil.hexString2Bytes("");
				if (ret)
					data_9f66[4] |= 0x40;
				if (cvmOvergone)
					data_9f66[4] |= 0x80;
				emvLevel2.setData(data_9f66);
			} else {
				if(getTransType() == Q_QUERY) {
					emvLevel2.setData(BytesUtil.hexString2Bytes(""));
				} else if(getTransType() == SIMPLE_PROCESS) {
					byte[] data_9f66 = BytesUtil.hexString2Bytes("");
					emvLevel2.setData(data_9f66);
				} else {
					boolean ret = convertAmount(aidParam.getRfCVMLimt()) <= getTransAmount();
					boolean cvmOvergone = convertAmount(aidParam.getRfFloorLmt()) < getTransAmount();
					byte[] data_9f66 = BytesUtil.hexString2Bytes("");
					if (ret)
						data_9f66[4] |= 0x40;
					if (cvmOvergone)
						data_9f66[4] |= 0x80;
					emvLevel2.setData(data_9f66);
				}
			}
			
			// 传入非接触脱机授权限额
			byte[] ret = aidParam.getRfFloorLmt();
			// The contactless floor bytes are passed as stored. The contact path below first turns
			// them into a decimal string.
			if (ret != null)
				initData.setFloorLimit(ret);
		} else {
			// 传入脱机授权限额
			byte[] ret = aidParam.getFloorLmt();
			if (ret != null) {
				int floorLmt = BytesUtil.bytesToInt(aidParam.getFloorLmt());
				initData.setFloorLimit(gbk(String.valueOf(floorLmt)));
			}
		}
		
		// A non-zero result is logged and returned, and startApplication then reports 65282.
		int initRet = emvLevel2.initApplicationInfo(initData);
		if (initRet != 0) {
			Log.e("Transaciton", "initApplicationInfo Ret=" + initRet);
		}
		return initRet;
	}
	
	private byte[] gbk(String str) {
		try {
			return str.getBytes("");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	private void resetAppInitData() {
		appInitData = new AppInitData();
	}

	/**
	 * Runs application initialisation, final select, card-type checks, terminal data setup and GPO
	 * in that order. Whenever the kernel returns a reselection list, it restarts itself with the
	 * new choice, so it can run several times for one transaction.
	 */
	protected void startApplication(StartAppData startAppData, final NextOperation next) {
		// A fresh AppInitData is made on every pass, including restarts after reselection.
		resetAppInitData();
		int ret = initApplication(getAppInitData());
		// 65293 is passed through so the contactless limit message survives. Every other init
		// failure becomes 65282.
		if (ret != 0) {
			if(65293 == ret)
				notifyError(ret);
			else
				notifyError(65282);
			return ;
		}
		if (aidParam == null) {
			notifyError(65281);
			return;
		}
		final List<CandidateAppInfo> candAppList = new ArrayList<CandidateAppInfo>();
		BytesBuffer pdol = new BytesBuffer();
		// A non-empty candidate list from finalSelect means the first choice failed and another
		// must be picked. In that case ret is ignored unless it is 68.
		ret = emvLevel2.finalSelect(getSelectAPPNo(), candAppList,pdol);
		final List<CandidateAppInfo> candAppListWithoutEP =
				filterEPAppInfo(candAppList);
		switch (ret) {
			case 68:
				notifyError(65284);
				return;
		}
		
		if (!candAppListWithoutEP.isEmpty()) {
			final PBOCTransaction.ApplicationSelectionHandler appData2 =
				new PBOCTransaction.ApplicationSelectionHandler() {
					@Override
					public void select(final int index) {
						runOnWorkThread(new Runnable() {
							@Override
							public void run() {
								candidateAppInfo =
									candAppListWithoutEP.get(index - 1);
								appNo = indexOfCandidateAppList(
									candidateAppInfo, candAppList);
								aidParam = AidParameterManager.getInstance()
										.find(candidateAppInfo.getAID()).clone();
								// Restarts with a null startAppData, so the terminal data block
								// below runs again for the new AID.
								startApplication(null, next);
							}
						});
					}
			};
			// QPBOC mode takes the first remaining candidate. Contact mode asks the user.
			if (isUseQPBOC()) {
				appData2.select(1);
			} else {
				runOnUi(new Runnable() {
					@Override
					public void run() {
						handler.onSelectApplication(
								candAppListWithoutEP, appData2);
					}
				});
			}
		} else {
			// Without a PDOL, a failed QPBOC SIMPLE_PROCESS is reported as 65282. Every other
			// failed final select is reported as 65281.
			if (ret != 0) {
				if(getTransType() == SIMPLE_PROCESS && isUseQPBOC()
						&& (pdol == null || pdol.getData() == null || pdol.getData().length == 0))
					notifyError(65282);
				else
					notifyError(65281);
			} else {
				// A balance enquiry stops here, after reading the balance, and never reaches GPO.
				if(getTransType() == EC_BALANCE) {
					readECBalance();
					notifyFinish();
					return;
				}
				if(pdol.getData() != null) {
					// The QPBOC test wins; the EC test runs only for cards that are not QPBOC.
					// Both are byte searches in the PDOL.
					isQPBOCCard = pdol.contains(new byte[]{(byte) 0x9f, 0x66});
					if (!isQPBOCCard) {
						isECCard = pdol.contains( new byte[]{(byte) 0x9f, 0x7a});
					}

					if (isUseQPBOC() && getTransType() == SIMPLE_PROCESS && !isQPBOCCard) {
						notifyError(65282);
						return;
					}

					if (isECTransaction && !isECCard && !isQPBOCCard) {
						notifyError(65285);
						return;
					}
					// A purely EC application is refused outside the loads unless the caller
					// enabled EC support.
					if(getTransCategory() != 2 && isPurelyEC() && !isSupportEC()) {
						notifyError(65286);
						return;
					}

					if(getTransCategory() == 1) {
						// The EC limit is inclusive. For example, with a limit of 100000, an
						// amount of 100000 is rejected with 65287.
						if (isECCard && isPurelyEC() && convertAmount(aidParam.getEcLimt()) <= getTransAmount()) {
							notifyError(65287);
							return;
						}
						// For category 1 the card decides: a QPBOC card always becomes an EC
						// transaction, while an EC card does so only when EC is supported.
						if (isQPBOCCard) {
							isECTransaction = true;
						} else {
							if (isSupportEC() && isECCard)
								isECTransaction = true;
						}
					}
					// Example: with a limit of 100000, a balance of 95000 and a load of 10000, the
					// total is 105000, which exceeds the limit, so the run ends with 65297. The
					// limit's hex text is read as decimal.
					if(getTransCategory() == 2 && checkBalanceLimitEnabled) {
						if(getTransType() != EC_LOAD_CASH_VOID) {
							BytesBuffer appData = new BytesBuffer();
							ret = emvLevel2.getDataFromCard("", appData);
							if (ret == 0) {
								String hasAppData = appData.toHexString();
								icTransactionData.put("BALANCE_LIMIT", hasAppData);
								if(!readECBalance()) {
									notifyError(65282);
									return;
								} else {
									if(getTransAmount() +
											Integer.parseInt(icTransactionData.get("BALANCE"))
											> Integer.parseInt(hasAppData)) {
										notifyError(65297);
										return;
									}
								}
							}
						}
					}
					// Only categories 1 and 2 keep EC mode. For them setECParam must succeed,
					// unless PBOC-first applies to a mixed card outside Q_PURCHASE.
					if(getTransCategory() != 2 && getTransCategory() != 1) {
						isECTransaction = false;
					} else {
						if ((isPurelyEC() || !isSupportPBOCFirst() || getTransType() == Q_PURCHASE)) {
							if(!setECParam()) {
								notifyError(65288);
								return;
							}
						} else {
							isECTransaction = false;
						}
					}

				} else {
					if (isUseQPBOC() && getTransType() == SIMPLE_PROCESS) {
						notifyError(65282);
						return;
					}
				}

				// Repeated because the path without a PDOL skips the earlier check while an EC
				// type may still have the flag set.
				if (isECTransaction && !isECCard && !isQPBOCCard) {
					notifyError(65285);
					return;
				}
				// startAppData is null on the first pass. A GPO reselection passes the built
				// object back, so the terminal setup below is skipped on that pass.
				final StartAppData appStartData = startAppData == null ? new StartAppData() : startAppData;
				boolean hasAppData = startAppData != null;
				if(!hasAppData) {
					ret = emvLevel2.setData(BytesUtil.hexString2Bytes(""
						+ String.format("", EmvConfig.getTerminalConfig().getTmType())));
					if(ret != 0) {
						Log.e("Transaciton", "" + ret);
						notifyError(65282);
						return;
					}
					// Restarts from the default on each pass. Bit 0x40 of byte 1 is cleared when
					// the AID's first TmCap byte is zero.
					currentTmCap = defaultTmCap.clone();
					String currentTime = "";
					if(aidParam.getTmCap() != null && aidParam.getTmCap()[0] == 0x00) {
						currentTmCap[1] &= ~0x40;
					}
					currentTime += BytesUtil.bytes2HexString(currentTmCap);
					ret = emvLevel2.setData(BytesUtil.hexString2Bytes(currentTime));
					if(ret != 0) {
						Log.e("Transaciton", "" + ret);
						notifyError(65282);
						return;
					}
					currentTime = "" + getProcCode();
					ret = emvLevel2.setData(BytesUtil.hexString2Bytes(currentTime));
					if(ret != 0) {
						Log.e("Transaciton", "" + ret);
						notifyError(65282);
						return;
					}
					// The first byte of the proc code's hex becomes the transaction type. For
					// example, 310000 gives 0x31.
					byte formatter = BytesUtil.hexString2Bytes(getProcCode())[0];

					appStartData.setTransType(formatter);
					appStartData.setAuthAmount(getTransAmount());
					appStartData.setOtherAmount(getOtherAmount());
				}

				// A single timestamp feeds DATE, the kernel date and time, and transTime, so all
				// of them agree.
				Date currentTime = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("");
				String transactionDate = new String(formatter.format(currentTime));

				String date = formatter.format(currentTime);
				icTransactionData.put("DATE", date);
				appStartData.setDate(BytesUtil.hexString2Bytes(date));
				formatter = new SimpleDateFormat("");
				String transactionTime = new String(formatter.format(currentTime));
				appStartData.setTime(BytesUtil.hexString2Bytes(formatter.format(currentTime)));
				
				setTransactionTime(transactionDate + transactionTime);
				candAppList.clear();
				// GPO uses appNo, so after a reselection it targets the newly chosen application.
				ret = emvLevel2.getProcOption(appNo, appStartData, candAppList);
				final List<CandidateAppInfo> candAppListWithoutEP2 =
					filterEPAppInfo(candAppList);
				if (!candAppListWithoutEP2.isEmpty()) {
					final PBOCTransaction.ApplicationSelectionHandler data =
						new PBOCTransaction.ApplicationSelectionHandler() {
							@Override
							public void select(final int index) {
								runOnWorkThread(new Runnable() {
									@Override
									public void run() {
										candidateAppInfo =
											candAppListWithoutEP2.get(index - 1);
										appNo = indexOfCandidateAppList(candidateAppInfo, candAppList);
										aidParam = AidParameterManager.getInstance()
												.find(candidateAppInfo.getAID()).clone();
										// The same appStartData is reused, keeping the amounts and
										// proc code already set.
										startApplication(appStartData, next);
									}
								});
							}
					};
					if (isUseQPBOC()) {
						data.select(1);
					} else {
						runOnUi(new Runnable() {
							@Override
							public void run() {
								handler.onSelectApplication(
										candAppListWithoutEP2, data);
							}
						});			
					}
				} else {
					// 0 and 97 continue the chain. 96 reports 64259 except in QPBOC
					// SIMPLE_PROCESS, where handleQPBOCResult maps it instead. Unhandled codes
					// become 65282.
					if (ret != 0 &&
							ret != 97) {
						if(ret == 96 && (getTransType() != SIMPLE_PROCESS || !isUseQPBOC())) {
							readECBalance();
							notifyError(64259);
						} else {
							if (!handleQPBOCResult(ret))
								notifyError(65282);
						}
					} else {
						// One buffer serves both reads. Each successful read replaces the
						// candidate's APN or label with the card's value.
						BytesBuffer data = new BytesBuffer();
						if(emvLevel2.getAppData("", data) == 0) {
							candidateAppInfo.setAPN(data.getData());
						}
						if(emvLevel2.getAppData("", data) == 0) {
							candidateAppInfo.setAppLabel(data.getData());
						}

						// A contactless load switches the kernel to kind 64 before the remaining
						// steps run.
						if(getTransCategory() == 2 && getCardType() == 1) {
							emvLevel2.setKernKind(64);
						}
						next.run();
					}
				}
			}
		}
	}
	
	/**
	 * In EC mode with category 1, it writes an EC flag that depends on the limit being strictly
	 * above the amount. Other categories drop EC mode and succeed. Outside EC mode it clears the
	 * flag and reports the result of a kernel write.
	 */
	protected boolean setECParam() {
		if (isSupportEC() && isECTransaction) {
			boolean ret = true;
			if(getTransCategory() == 1) {
				String ecLimit = StringUtil.fromGBK(aidParam.getEcLimt());
				// The EC limit is parsed as a decimal int, so bytes that are not digits throw
				// NumberFormatException.
				boolean isLimitOk = Integer.parseInt(ecLimit) > getTransAmount();
				ret = emvLevel2.setData(BytesUtil.hexString2Bytes(""
						+ ((isECTransaction && isLimitOk) ? "" : ""))) ==
								0;
				if (!ret) {
					return false;
				}
			} else {
				isECTransaction = false;
			}
			return ret;
		} else {
			isECTransaction = false;
			if (emvLevel2.setData(BytesUtil.hexString2Bytes(""))
					== 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Consumes the QPBOC outcome codes 96 to 99 and returns true after notifying. Any other code
	 * returns false, so the caller carries on with its own handling.
	 */
	protected boolean handleQPBOCResult(int ret) {
		// Queries and QPBOC simple processes remap some codes to 98 so that they take the online
		// data path. For example, a Q_QUERY with 97 behaves like 98.
		if(getTransType() == Q_QUERY && ret == 97) {
			ret = 98;
		}
		if(getTransType() == SIMPLE_PROCESS && isUseQPBOC() && (ret == 96 || ret == 97)) {
			ret = 98;
		}
		// Every case reads the EC balance first, so BALANCE is filled before the result is posted.
		switch (ret) {
			case 96:
				readECBalance();
				readCardInfoForQPBOC();
				notifyError(64258);
				break;
			case 97:
				readECBalance();
				notifyError(64260);
				break;
			case 98:
				readECBalance();
				if (isECTransaction && isPurelyEC()) {
					notifyError(65292);
				} else {
					if(!readCardInfoForQPBOC()) {
						notifyError(64259);
						break;
					}
					// A null ARQC TLV ends with 64259 rather than sending incomplete data.
					tlv = getARQCTLV();
					if(tlv == null) {
						notifyError(64259);
						break;
					}
					// A TLV whose value is the single byte 0x80 is appended, and the full string
					// is also stored in the data map.
					tlv += TLVData.fromData("", new byte[]{(byte)0x80});
					icTransactionData.put("", tlv);
					// A SIMPLE_PROCESS reports at once. Other types first give the PIN prompt a
					// chance, then report the same TLV.
					if(getTransType() == SIMPLE_PROCESS) {
						notifyError(64257, tlv);
					} else {
						readQPBOCPin(new NextOperation() {
							@Override
							public void run() {
								notifyError(64257, tlv);
							}
						});
					}
				}
				break;
			// Switches the type to PURCHASE before reporting 64261, so a later start() runs the
			// full contact chain.
			case 99:
				setTransType(PURCHASE);
				notifyError(64261);
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Fills CARD_SN, TRACK2, the PAN, EXPIRED_DATE, APP_LABEL and one more key from kernel data,
	 * and returns false at the first missing piece. candidateAppInfo must already be set.
	 */
	protected boolean readCardInfoForQPBOC() {
		BytesBuffer data = new BytesBuffer();
		int ret = emvLevel2.getAppData("", data);
		if(ret != 0) return false;
		icTransactionData.put("CARD_SN", data.toHexString());
		if (!readTrack2()) {
			return false;
		} else {
			icTransactionData.put("TRACK2", track2);
			pan = getPanFromTrack2();
			if(pan == null) return false;
			icTransactionData.put("", pan);
			expiredDate = getExpiredDateFromTrack2();
			if(expiredDate == null) return false;
			icTransactionData.put("EXPIRED_DATE", expiredDate);
		}
		checkCandidateAppInfo();
		icTransactionData.put("APP_LABEL", BytesUtil.bytes2HexString(candidateAppInfo.getAppLabel()));
		icTransactionData.put("", BytesUtil.bytes2HexString(candidateAppInfo.getAPN()));
		return true;
	}

	/**
	 * Kept in a field so the continuation in handleQPBOCResult can read it after the PIN prompt.
	 * Each pass through case 98 overwrites it.
	 */
	String tlv;
	/**
	 * Asks the kernel only for an APN or label that is still empty. A failed read leaves it empty.
	 */
	private void checkCandidateAppInfo() {
		BytesBuffer data = new BytesBuffer();
		if(candidateAppInfo.getAPN().length == 0) {
			if(emvLevel2.getAppData("", data)== 0) {
				candidateAppInfo.setAPN(data.getData());
			}
		}
		if(candidateAppInfo.getAppLabel().length == 0) {
			if(emvLevel2.getAppData("", data) == 0) {
				candidateAppInfo.setAppLabel(data.getData());
			}
		}
	}

	/**
	 * If the card data read fails, the chain goes on without a prompt. Confirm and cancel both
	 * continue to next, so the result is the same either way.
	 */
	protected boolean readQPBOCPin(final NextOperation next) {
		BytesBuffer data = new BytesBuffer();
		int ret = emvLevel2.getAppData("", data);
		if(ret != 0) {
			next.run();
			return true;
		}
		// The background sale has no work looper, so next runs on the uiHandler thread. The
		// work-thread path posts it back to the work thread instead.
		if (useInnerQPBOC) {
			runOnUi(new Runnable() {
				@Override
				public void run() {
					handler.cardHolderValidateOnlinePin(
							new PBOCTransaction.PinConfirmHandler() {
								@Override
								public void confirm(byte[] pin) {
									next.run();
								}

								@Override
								public void cancel() {
									next.run();
								}
							});
				}
			});
		} else {
			runOnUi(new Runnable() {
				@Override
				public void run() {
					handler.cardHolderValidateOnlinePin(
							new PBOCTransaction.PinConfirmHandler() {
								@Override
								public void confirm(byte[] pin) {
									runOnWorkThread(next);
								}

								@Override
								public void cancel() {
									runOnWorkThread(next);
								}
							});
				}
			});
		}
		return true;
	}

	/**
	 * Decodes the bytes from GBK and parses them as a long. For example, the digits 000000010000
	 * give 10000, a null array gives 0, and a non-digit throws NumberFormatException.
	 */
	protected long convertAmount(byte[] amt) {
		return amt == null ? 0 : Long.parseLong(StringUtil.fromGBK(amt));
	}

	protected boolean isPurelyECPurchase() {
		if(getTransCategory() == 1) {
			if (isPurelyEC() && isECCard)
				return true;
		}
		return false;
	}

	/**
	 * Needs candidateAppInfo set; before selection it is null and this throws.
	 */
	protected boolean isPurelyEC() {
		return Arrays.equals(PURELY_EC_AID, candidateAppInfo.getAID());
	}

	/**
	 * Returns -1 when the kernel read fails. Otherwise it returns the first byte, signed, so 0x08
	 * gives 8.
	 */
	protected int getPublicKeyIndex() {
		BytesBuffer data = new BytesBuffer();
		if (emvLevel2.getAppData("", data) != 0)
			return -1;
		
		return data.getData()[0];
	}

	public boolean readECBalance() {
		// A balance enquiry first tries the dual-currency read and falls back to the single
		// balance below when that finds nothing.
		if (getTransType() == EC_BALANCE && readDoubleBalance())
			return true;

		BytesBuffer balance = new BytesBuffer();
		int ret;
		// QPBOC mode reads the balance from card data, and contact mode asks the kernel's EC
		// balance call.
		if(isUseQPBOC()) {
			ret = emvLevel2.getAppData("", balance);
		} else {
			ret = emvLevel2.getECBalance(balance);
		}
		if (ret != 0) {
			Log.d(TAG, "---- read ec balance error ----");
			return false;
		}
		// The hex digits are read as decimal. For example, bytes 00 00 01 23 45 give 12345.
		this.ecBalance = Integer.parseInt(balance.toHexString());
		// For a contact EC purchase, BALANCE comes from characters 20 to 29 of the issuer data,
		// which are bytes 10 to 14, and only when the string has at least 30 characters.
		if(getTransCategory() == 1 && !isUseQPBOC() && isECTransaction()) {
			BytesBuffer data = new BytesBuffer();
			if(emvLevel2.getAppData("", data) == 0) {
				String issAppData = data.toHexString();
				if(issAppData.length() >= 30)
					icTransactionData.put("BALANCE", "" +
							issAppData.substring(20, 30));
			}
		} else {
			icTransactionData.put("BALANCE", ecBalance + "");
		}
		return true;
	}

	/**
	 * Reads a first and a second currency-and-balance pair. If only the second is present, it
	 * becomes BALANCE and CURRENCY. It returns false when the map holds neither currency.
	 */
	public boolean readDoubleBalance() {
		boolean ecBalance = false;
		int ecBalanceInt = 0;
		int sec_ecBalanceInt = 0;
		BytesBuffer balance, sec_balance, currency, sec_currency;
		balance = new BytesBuffer();
		sec_balance = new BytesBuffer();
		currency = new BytesBuffer();
		sec_currency = new BytesBuffer();

		// Both reads of a pair must succeed before anything from that pair is stored.
		if (emvLevel2.getDataFromCard("", currency) == 0 &&
				emvLevel2.getDataFromCard("", balance) == 0) {
			ecBalanceInt = Integer.parseInt(BytesUtil.bytes2HexString(
					balance.getData()));
			icTransactionData.put("CURRENCY", BytesUtil.bytes2HexString(currency.getData()));
			icTransactionData.put("BALANCE", String.valueOf(ecBalanceInt));
			this.ecBalance = ecBalanceInt;
		}

		if(emvLevel2.getDataFromCard("", sec_currency) == 0 &&
				emvLevel2.getDataFromCard("", sec_balance) == 0) {
			sec_ecBalanceInt = Integer.parseInt(BytesUtil.bytes2HexString(
					sec_balance.getData()));
			icTransactionData.put("SEC_CURRENCY", BytesUtil.bytes2HexString(sec_currency.getData()));
			icTransactionData.put("SEC_BALANCE", String.valueOf(sec_ecBalanceInt));
		}
		// The check reads the map, so a CURRENCY stored by an earlier run also counts here.
		if(icTransactionData.get("CURRENCY") == null && icTransactionData.get("SEC_CURRENCY") == null)
			return false;

		if(icTransactionData.get("CURRENCY") == null) {
			icTransactionData.put("BALANCE", String.valueOf(sec_ecBalanceInt));
			icTransactionData.put("CURRENCY", BytesUtil.bytes2HexString(sec_currency.getData()));
			this.ecBalance = sec_ecBalanceInt;
		}

		return true;
	}
	
	/**
	 * Stores the kernel's track 2 bytes as hex in the field and drops the last hex character. It
	 * returns false without changing the field when the read fails.
	 */
	protected boolean readTrack2() {
		BytesBuffer track2 = new BytesBuffer();
		if (emvLevel2.getAppData(
				"", track2) != 0) {
			Log.d(TAG, "---- read track2 error ----");
			return false;
		}
		this.track2 = track2.toHexString();
		if(this.track2.endsWith("")) {
			this.track2 = this.track2.substring(0,
					this.track2.length() - 1);
		}

		return true;
	}
	
	/**
	 * Returns the digits before the first non-digit. For example, 1234567890123456D2912... gives
	 * 1234567890123456. It returns null for a null track or one made only of digits.
	 */
	protected String getPanFromTrack2() {
		if(track2 != null) {
			for(int i = 0; i < track2.length(); i++) {
				if(track2.charAt(i) < '0' || track2.charAt(i) > '9') {
					return track2.substring(0, i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the four characters after the first non-digit, which gives 2912 for the example
	 * above. Fewer than four characters after it makes substring throw.
	 */
	protected String getExpiredDateFromTrack2() {
		if(track2 != null) {
			for(int i = 0; i < track2.length(); i++) {
				if(track2.charAt(i) < '0' || track2.charAt(i) > '9') {
					return track2.substring(i+1, i+5);
				}
			}
		}
		return null;
	}
	
	protected boolean readExpiredDate() {
		BytesBuffer buffer = new BytesBuffer();
		if (emvLevel2.getAppData("", buffer) != 0) {
			Log.d(TAG, "---- read expired date error ----");
			return false;
		}
		
		expiredDate = buffer.toHexString();
		return true;
	}

	/**
	 * Removes every CA key from the kernel, then loads the one matching the AID's first five bytes
	 * and the card's key index. It returns true even when no such key is configured, and false
	 * only when the index cannot be read or setCAPKey fails.
	 */
	protected boolean loadCAPKey() {
		int keyIndex = getPublicKeyIndex();
		if (keyIndex == -1) {
			emvLevel2.delAllCAPKey();
			return false;
		}

		byte[] publicKeyId = PublicKeyParameterManager.makeParameterId(
				BytesUtil.subBytes(candidateAppInfo.getAID(), 0, 5), (byte)(keyIndex & 0xFF));
		icTransactionData.put("CAP_INDEX", String.valueOf(keyIndex));
		icTransactionData.put("", BytesUtil.bytes2HexString(
			BytesUtil.subBytes(candidateAppInfo.getAID(), 0, 5)));
		PublicKeyInfo info = PublicKeyParameterManager
				.getInstance().find(publicKeyId);
		emvLevel2.delAllCAPKey();
		return info == null ? true : emvLevel2.setCAPKey(info)
				== 0;
	}

	/**
	 * Parses the kernel buffer as length-prefixed fields, checks the PAN against track 2, and then
	 * asks the user to confirm the card in contact mode or goes straight on in QPBOC mode.
	 */
	protected void readAppData(final NextOperation next) {
		BytesBuffer appData = new BytesBuffer();
		int ret = emvLevel2.readAppData(appData);
		// For a Q_PURCHASE, kernel result 113 is treated as outcome 96 and ends the run there.
		boolean isQPBOCAAC = getTransType() == Q_PURCHASE && ret == 113;
		if(isQPBOCAAC) {
			handleQPBOCResult(96);
		} else {
			if(ret != 0) {
				Log.e("Transaciton", "readAppData Ret=" + ret);
				notifyError(65282);
			} else {
				// Layout: a length byte, then the card number, then a length byte and the serial,
				// then a length byte and the expiry. For example, with a card length of 8 and a
				// serial length of 1, the serial is at index 10 and the expiry starts at index 12.
				byte cardLen = appData.getData()[0];
				byte cardSnLen = appData.getData()[cardLen + 1];
				byte expiredDateLen = appData.getData()[cardLen + cardSnLen + 2];

				// A zero card length gives a null card number, and track 2 then supplies the PAN.
				String cardNum = cardLen == 0 ? null :
					appData.subBytes(1, cardLen).toHexString();
				if(cardNum != null && cardNum.endsWith("")) {
					cardNum = cardNum.substring(0, cardNum.length() - 1);
				}
				// The CardBinManager check here covers EC transactions only.
				if(isECTransaction && CardBinManager.getInstance().hasCard(cardNum)) {
					notifyError(65294);
					return;
				}
				final String cardSn = appData.subBytes(1 + cardLen + 1,
						cardSnLen).toHexString();
				final String expiredDate = appData.subBytes(
						1 + cardLen + 1 + cardSnLen + 1,
						expiredDateLen).toHexString();

				icTransactionData.put("", cardNum);
				icTransactionData.put("EXPIRED_DATE", expiredDate);
				icTransactionData.put("CARD_SN", cardSn);
				// EC cards outside the loads need a readable balance, and a failed read ends with
				// 65282.
				if(isECCard && getTransCategory() != 2) {
					if(!readECBalance()) {
						notifyError(65282);
						return;
					}
				}
				if (!readTrack2()) {
					notifyError(65282);
					return;
				} else {
					if(!readExpiredDate()) {
						notifyError(65282);
						return;
					}
					// Track 2 is the reference: a card number that differs from it ends with
					// 65289.
					String trackPan = getPanFromTrack2();
					if(trackPan == null) {
						notifyError(65282);
						return;
					}
					// 卡号缺失时取磁道中的主账号，否则两者必须一致
					if(cardNum == null) {
						cardNum = trackPan;
					} else {
						if(!trackPan.equals(cardNum)) {
							notifyError(65289);
							return;
						}
					}

					icTransactionData.put("TRACK2", track2);
					pan = cardNum;
					final String cardNumFinal = cardNum;
					// QPBOC mode skips the card confirmation and continues at once on the work
					// thread.
					if (isUseQPBOC()) {
						next.run();
					} else {
						final NextOperation operation = new NextOperation() {
							@Override
							public void run() {
								handler.confirmCardInfo(cardNumFinal, cardSn, expiredDate,
									new PBOCTransaction.CardInfoConfirmHandler() {
										@Override
										public void confirm() {
											// Voids and simple processes end after the
											// confirmation. Other types go back to the work thread
											// for offline authentication.
											if(getTransCategory() == 4
													|| getTransType() == SIMPLE_PROCESS) {
												notifyFinish();
											} else {
												runOnWorkThread(next);
											}
										}
									}
								);
							}
						};
						// A simple process with DDA enabled runs offlineDataAuth itself before the
						// confirmation is shown.
						if(getTransType() == SIMPLE_PROCESS && needDDAForSimpleProcess) {
							offlineDataAuth(new NextOperation() {
								@Override
								public void run() {
									runOnUi(operation);
								}
							});
						} else {
							runOnUi(operation);
						}
					}
				}
			}
		}
	}

	/**
	 * Voids end here. Cash loads skip cardholder verification. EC_LOAD and EC_LOAD_U still ask the
	 * kernel but go on whatever it returns.
	 */
	protected void cardHolderValidate(NextOperation next) {
		if(getTransCategory() == 4) {
			notifyFinish();
		} else if(getTransType() == EC_LOAD_CASH || getTransType() == EC_LOAD_CASH_VOID) {
			next.run();
		} else {
			emvLevel2.setKernelOption(2, 1);
			final BytesBuffer validData = new BytesBuffer();
			// A 256-byte buffer receives data that the kernel passes up, such as the PIN prompt
			// byte or the certificate details.
			validData.setData(new byte[256]);
			int ret = emvLevel2.cardHolderValidate(0, 0, validData);
			if (getTransType() == EC_LOAD_U) {
				next.run();
			} else if(getTransType() == EC_LOAD) {
				next.run();
			} else {
				handleCardHolderValidateResult(ret, validData, next);
			}
		}
	}

	protected void handleCardHolderValidateResult(final int ret,
			final BytesBuffer validData, final NextOperation next) {
		// Each user answer is fed back to the kernel, and the kernel's next result re-enters this
		// method, so several verification methods chain until it returns 0 or an unknown code.
		switch (ret) {
			case 0:
				next.run();
				break;
			// Online PIN: confirm calls the kernel with 1 and no buffer. Cancel calls it with 0
			// and a cleared buffer.
			case 1:
				runOnUi(new Runnable() {
					@Override
					public void run() {
						handler.cardHolderValidateOnlinePin(
								new PBOCTransaction.PinConfirmHandler() {
									@Override
									public void confirm(byte[] pin) {
										runOnWorkThread(new Runnable() {
											@Override
											public void run() {
												handleCardHolderValidateResult(
														emvLevel2.cardHolderValidate(ret,
																1,
																null),
														validData, next);
											}
										});
									}

									@Override
									public void cancel() {
										runOnWorkThread(new Runnable() {
											@Override
											public void run() {
												validData.setData(new byte[256]);
												handleCardHolderValidateResult(
														emvLevel2.cardHolderValidate(ret,
																0,
																validData),
														validData, next);
											}
										});
									}
								});
					}
				});
				break;
			// Offline PIN: the handler gets the first buffer byte. The entered PIN is written into
			// the buffer before the kernel call.
			case 2:
				runOnUi(new Runnable() {
					@Override
					public void run() {
						handler.cardHolderValidateOfflinePin(
								validData.getData()[0], new PBOCTransaction.PinConfirmHandler() {
									@Override
									public void confirm(final byte[] pin) {
										runOnWorkThread(new Runnable() {
											@Override
											public void run() {
												validData.setData(pin);
												handleCardHolderValidateResult(
														emvLevel2.cardHolderValidate(ret,
																1,
																validData),
														validData, next);
											}
										});
									}

									@Override
									public void cancel() {
										runOnWorkThread(new Runnable() {
											@Override
											public void run() {
												validData.setData(new byte[256]);
												handleCardHolderValidateResult(
														emvLevel2.cardHolderValidate(ret,
																0,
																validData),
														validData, next);
											}
										});
									}
								});
					}
				});
				break;
			// Certificate check: confirm, cancel and mismatch answer the kernel with 1, 0 and 2.
			case 5:
				runOnUi(new Runnable() {
					@Override
					public void run() {
						cardHolderValidateCert(validData,
								new PBOCTransaction.CertInfoConfirmHandler() {
									@Override
									public void confirm() {
										runOnWorkThread(new Runnable() {
											@Override
											public void run() {
												handleCardHolderValidateResult(
														emvLevel2.cardHolderValidate(ret,
																1,
																null),
														validData, next);
											}
										});
									}

									@Override
									public void cancel() {
										runOnWorkThread(new Runnable() {
											@Override
											public void run() {
												validData.setData(new byte[256]);
												handleCardHolderValidateResult(
														emvLevel2.cardHolderValidate(ret,
																0,
																validData),
														validData, next);
											}
										});
									}

									@Override
									public void notmatch() {
										runOnWorkThread(new Runnable() {
											@Override
											public void run() {
												validData.setData(new byte[256]);
												handleCardHolderValidateResult(
														emvLevel2.cardHolderValidate(ret,
																2,
																validData),
														validData, next);
											}
										});
									}
								});
					}
				});
				break;
			// Any other kernel result ends the run with 65290.
			default:
				Log.e("Transaciton", "CardHolderValidate Ret=" + ret);
				notifyError(65290);
				return;
		}
	}

	/**
	 * Both kernel calls must return 0. A failure ends the run with 65282 and never runs next.
	 */
	protected void processRestrictAndTerminalRisk(NextOperation next) {
		EMVL2.ProcessRestrict cRetStatus = new EMVL2.ProcessRestrict();
		if (emvLevel2.processRestrict(cRetStatus) != 0) {
			notifyError(65282);
		}
		else {
			EMVL2.RiskResult result = new EMVL2.RiskResult();
			if (emvLevel2.terminalRiskManage(false, 0, result) !=
					0) {
				notifyError(65282);
			}
			else {
				next.run();
			}
		}
	}

	/**
	 * Runs the kernel's action analysis and ends the run in every branch, with an action result,
	 * an online request or an error. Purely EC purchases not approved offline are turned into
	 * errors that depend on the balance.
	 */
	protected void actionAnalysis(NextOperation next) {
		// Only category 1 lets the kernel decide; every other category asks for online processing.
		int forceOnline = getTransCategory() == 1 ? 0 : 1;
		boolean actionFlag = false;
		TransData transData = new TransData();
		int actionFlag1 = emvLevel2.actionAnalysis(forceOnline, transData);
		if (actionFlag1 == 70) {
			notifyError(65282);
		}
		else {
			// With forced online, result 3 is treated as 2, the online request.
			if (forceOnline == 1) {
				if (actionFlag1 == 3) {
					actionFlag1 = 2;
				}
			}

			// Outside loads, 33 ends with 65292 and 34 becomes an online request.
			if(!isPurelyECPurchase() || actionFlag1 == 0) {
				if(getTransCategory() != 2) {
					if(actionFlag1 == 33) {
						notifyError(65292);
						return;
					} else if(actionFlag1 == 34) {
						actionFlag1 = 2;
					}
				}

				emvLevel2.getTransactionData(transData);
				saveTransactionData(transData);
				BytesBuffer buffer = new BytesBuffer();
				// For a purely EC purchase, a missing value here is reported as 65292 when the
				// amount exceeds the balance, otherwise as 65291.
				if(emvLevel2.getAppData("", buffer)
						== 0) {
					icTransactionData.put("", buffer.toHexString());
				} else if(isPurelyECPurchase()) {
					Log.w(TAG, "---------- ec transaction 9f74 not found -----------");
					if(getTransAmount() > ecBalance) {
						notifyError(65292);
					} else {
						notifyError(65291);
					}
					return;
				}
				readCardProduct();
				readIssAppData();

				// 0 reports an offline result. 2 sends the ARQC TLV for online processing. 3 and 4
				// complete the transaction through onlineDataProcess with result 4 before
				// reporting 1.
				switch (actionFlag1) {
					case 0:
						notifyAAResult(0);
						return;
					case 1:
						break;
					case 2:
						String tlv = getARQCTLV();
						if(tlv == null) {
							notifyError(65282);
						} else {
							notifyAAResult(2, getARQCTLV());
						}
						return;
					case 3:
					case 4:
						onlineDataProcess((byte) 4,
							(byte) 0, "", new StringBuilder());
						break;
					default:
						notifyError(65282);
						return;
				}
				notifyAAResult(1);
			} else {
				if(getTransAmount() > ecBalance) {
					notifyError(65292);
				} else {
					notifyError(65291);
				}
			}
		}
	}
	/**
	 * Joins the kernel TLVs for the O list (mode 2) and the M list (mode 1) into one hex string.
	 * It returns null when either kernel call fails. After the subclass hook, the same string is
	 * parsed to keep arqc for getResultTLV.
	 */
	@Override
	public String getARQCTLV() {
		BytesBuffer emvTlv = new BytesBuffer();
		StringBuilder arqcData = new StringBuilder();
		if(!tagOList.isEmpty()) {
			int ret = emvLevel2.getVISAEMVTag(tagOList, 2, emvTlv);
			if (ret != 0) {
				Log.w(TAG, ret + "");
				return null;
			}
			// The first byte of the kernel's hex output is skipped before appending.
			arqcData.append(emvTlv.toHexString().substring(2));
			if(tagOList.contains("")) {
				arqcData.append(get9F1E().toString());
			}
		}

		if(!tagMList.isEmpty()) {
			int ret = emvLevel2.getVISAEMVTag(tagMList, 1, emvTlv);
			if (ret != 0) {
				Log.w(TAG, ret + "");
				return null;
			}
			arqcData.append(emvTlv.toHexString().substring(2));
			if(tagMList.contains("")) {
				arqcData.append(get9F1E().toString());
			}
		}

		// Subclasses may extend the string here, and arqc is taken from the result after their
		// changes.
		onARQCTLVGenerated(arqcData);
		String arqcTLV = arqcData.toString();
		if(arqcTLV != null && !arqcTLV.isEmpty()) {
			arqc = TLVDataList.fromBinary(arqcTLV).getTLV("").getBytesValue();
		}
		return arqcTLV;
	}

	/**
	 * Hook for subclasses to append data to the field 55 string before it is parsed and returned.
	 */
	protected void onARQCTLVGenerated(StringBuilder field55) {
		field55.append("");
	}

	/**
	 * Hook for subclasses, called with the kernel's transaction data before the final action
	 * result is reported.
	 */
	protected void saveTransactionData(TransData data) {

	}
	
	protected boolean readCardProduct() {
		BytesBuffer data = new BytesBuffer();
		if(emvLevel2.getAppData("", data) == 0) {
			icTransactionData.put("CARD_PRODUCT", data.toHexString());
			return true;
		}
		return false;
	}
	
	/**
	 * Always stores ISS_APP_DATA when the read succeeds. BALANCE is taken from characters 20 to 29
	 * only when at least 30 characters are present.
	 */
	protected boolean readIssAppData() {
		BytesBuffer data = new BytesBuffer();
		if(emvLevel2.getAppData("", data) == 0) {
			String issAppData = data.toHexString();
			icTransactionData.put("ISS_APP_DATA", issAppData);
			if(issAppData.length() >= 30)
				icTransactionData.put("BALANCE", "" +
						issAppData.substring(20, 30));
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a new list, so the caller's list still holds the EP entries needed for appNo.
	 */
	protected List<CandidateAppInfo> filterEPAppInfo(
			List<CandidateAppInfo> candList) {
		List<CandidateAppInfo> result =
				new ArrayList<CandidateAppInfo>();
		for (CandidateAppInfo info : candList) {
			if (!Arrays.equals(info.getAID(), EP_AID))
				result.add(info);
		}
		return result;
	}

	/**
	 * Returns one-based positions. An absent entry gives 0 because indexOf returns -1.
	 */
	protected int indexOfCandidateAppList(CandidateAppInfo info,
										  List<CandidateAppInfo> list) {
		return list.indexOf(info) + 1;
	}

	/**
	 * Codes without a message, including any code not listed, give null.
	 */
	protected String getDescription(int ret) {
		switch (ret) {
			case 65281:
				return null;
			case 65282:
				return "";
			case 65283:
				return "";
			case 65284:
				return "";
			case 65285:
				return "非电子现金卡";
			case 65286:
				return "该交易不支持纯电子现金卡\n请使用其他界面";
			case 65287:
				return "该卡为纯电子现金卡\n交易金额大于等于\n电子现金交易限额";
			case 65289:
				return "卡内账号不一致";
			case 65290:
				return "持卡人验证失败";
			case 65291:
				return "纯电子现金卡";
			case 65292:
				return "";
			case 65293:
				return "超过非接交易限额";
			case 65295:
				return "";
			default:
				return null;
		}
	}
	
	public void outputKernLog() {
		String log = emvLevel2.getKernelLog();
		Log.i("L2 kern log", log);
	}

	/**
	 * Feeds the host's answer back to the kernel and interprets the outcome: load-specific script
	 * checks, script-result and ARC checks, and the result TLV appended to tlvResult. It returns 0
	 * or 1 on success, 143 unchanged and 65282 for other kernel failures, plus specific load and
	 * purchase codes.
	 */
	@Override
	public int onlineDataProcess(final byte result, final byte resaon, String data, StringBuilder tlvResult) {
		final TransData transData = new TransData();
		StringBuilder onlineRespData = new StringBuilder();
		// An approved load needs exactly one of two script templates in the response. Having both
		// ends with 64773 and having neither with 64772, before the kernel sees anything.
		if(result == 0 && getTransCategory() == 2) {
			BytesBuffer buffer = new BytesBuffer();
			TLVDataList tlvDataList = TLVDataList.fromBinary(data);
			boolean has71 = tlvDataList.contains("");
			boolean has72 = tlvDataList.contains("");
			if (has71 && has72) {
				Log.w(TAG, "下送多个脚本");
				tlvResult.append("下送多个脚本");
				return 64773;
			} else if (!has71 && !has72){
				Log.w(TAG, "");
				tlvResult.append("");
				return 64772;
			}
		}
		// The response starts with the formatted result and resaon values, and the host data
		// follows.
		onlineRespData.append(String.format("", result));
		onlineRespData.append(String.format("", resaon));
		// An answer without IC data (a decline often has no field 55) adds nothing.
		if(data != null) {
			onlineRespData.append(data);
		}

		if(data != null && !data.isEmpty()) {
			TLVDataList tlvDataList = TLVDataList.fromBinary(data);
			TLVData tlvData = tlvDataList.getTLV("");
			if (tlvData != null && tlvData.isValid()) {
				// This value is kept for getResultTLV, which uses it when the kernel flags an
				// error in byte 4 of the TVR.
				arpcErrTAG91 = tlvData.getValue();
			}
		}

		int ret = emvLevel2.onlineDataProcess(BytesUtil.hexString2Bytes(onlineRespData.toString()), transData);

		Log.i(TAG, "onlineDataProcess Ret = " + ret);
		switch (ret) {
			case 0:
			case 1:
				boolean hasScriptResult = false;
				if (result == 0) {
					// Bit 4 of the first TSI byte shows whether scripts ran. A load where no
					// script ran returns 64769.
					if((transData.getTSI()[0] & 4) != 4) {
						if(getTransCategory() == 2) {
							// 圈存交易脚本未执行
							outputKernLog();
							return 64769;
						}
					} else {
						hasScriptResult = true;
					}
					if(getTransCategory() == 2)
						readECBalance();
					this.hasScriptResult = hasScriptResult;
					if(hasScriptResult)
						this.scriptResult = TLVData.fromData("",
								transData.getIssSrptRslt()).toString();
					// Bits 0x10 or 0x20 in byte 4 of the TVR mark a script failure. A load then
					// returns 64770, and other types only set isScriptError.
					if((transData.getTVR()[4] & 0x10) == 0x10
						|| (transData.getTVR()[4] & 0x20) == 0x20) {
						isScriptError = true;
						if(getTransCategory() == 2) {
							outputKernLog();
							return 64770;
						}
					}
				}
				if (ret == 0) {
					// Any non-empty ARC counts as a response. An empty ARC on a purchase returns
					// 64771.
					if (!Arrays.equals(transData.getARC(), new byte[]{})) {
						outputKernLog();
						ret = 0;
					} else {
						if (getTransCategory() == 1) {
							outputKernLog();
							ret = 64771;
						}
					}
				}

				Log.i("Transaciton", "onlineDataProcess num = " + transData.getNumIssSrptRslt());
				// tlvResult gets the result TLV only in the 0 and 1 branch.
				tlvResult.append(getResultTLV());
				outputKernLog();
				break;
			case 143:
				outputKernLog();
				Log.w(TAG, "onlineDataProcess Ret = " + ret);
				break;
			default:
				outputKernLog();
				Log.w(TAG, "onlineDataProcess Ret = " + ret);
				ret = 65282;
		}
		return ret;
	}

	@Override
	public String getResultTLV() {
		TransData transData = new TransData();
		
		// Returns null when the kernel cannot supply transaction data.
		if(emvLevel2.getTransactionData(transData) != 0)
			return null;

		return getResultTLV(transData);
	}

	/**
	 * Builds the result TLV list from the kernel data and this object's fields, so pan,
	 * candidateAppInfo, aidParam and the DATE and CARD_SN entries must already be set.
	 */
	protected String getResultTLV(TransData transData) {
		// Bit 0x40 of byte 4 of the TVR switches to the error form. That form uses the first 16
		// hex characters, 8 bytes, of the value saved by onlineDataProcess, and adds the AC and a
		// 0x01 flag.
		boolean isArpcErr = (transData.getTVR()[4] & 0x40) == 0x40;

		TLVDataList tlvList = new TLVDataList();
		if(transData.getNumIssSrptRslt() >= 1) {
			tlvList.addTLV(TLVData.fromData("", transData.getIssSrptRslt()));
		}


		if(isArpcErr) {
			tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(
				arpcErrTAG91.substring(0, 16))));
		} else {
			tlvList.addTLV(TLVData.fromData("", transData.getAC()));
		}
		if(isUseQPBOC() && transData.getIssAppDt() != null) {
			byte buffer = transData.getIssAppDt()[4];

			byte[] cid = new byte[1];
			// In QPBOC mode the CID is derived from bits 4 and 5 of the fifth issuer data byte.
			// For example, 0x20 gives 2 and so 0x80, 0x10 gives 0x40, and 0 or 3 give 0.
			switch ((buffer >> 4) & 0x03) {
				case 0:
					cid[0] = 0;
					break;
				case 1:
					cid[0] = 0x40;
					break;
				case 2:
					cid[0] = (byte)0x80;
					break;
				case 3:
					cid[0] = 0;
					break;
			}
			tlvList.addTLV(TLVData.fromData("", cid));
		} else if(transData.getCIDFlag() != 0){
			tlvList.addTLV(TLVData.fromData("", new byte[] {transData.getCID()}));
		}
		tlvList.addTLV(TLVData.fromData("", transData.getIssAppDt()));
		tlvList.addTLV(TLVData.fromData("", transData.getUnpreNumber()));
		tlvList.addTLV(TLVData.fromData("", transData.getATC()));
		// QPBOC mode reports five zero bytes in place of the kernel's TVR.
		if(isUseQPBOC()) {
			tlvList.addTLV(TLVData.fromData("", new byte[5]));
		} else {
			tlvList.addTLV(TLVData.fromData("", transData.getTVR()));
		}

		if(isArpcErr) {
			tlvList.addTLV(TLVData.fromData("", transData.getAC()));
			tlvList.addTLV(TLVData.fromData("", new byte[]{(byte)0x01}));
		}
		tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(icTransactionData.get("DATE"))));
		tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(getProcCode())));
		tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(String.format("", getTransAmount()))));
		tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes("")));
		tlvList.addTLV(TLVData.fromData("", transData.getAIP()));
		tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(
				pan.length() % 2 == 0 ? pan : pan + "")));
		tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(
				"")));
		tlvList.addTLV(TLVData.fromData("", transData.getCVMR()));
		tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(
				String.format("", getOtherAmount()))));
		tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(
			icTransactionData.get("CARD_SN"))));
		tlvList.addTLV(TLVData.fromData("", transData.getTSI()));

		
		tlvList.addTLV(TLVData.fromData("", candidateAppInfo.getAppLabel()));
		tlvList.addTLV(TLVData.fromData("", candidateAppInfo.getAID()));
		tlvList.addTLV(TLVData.fromData("", candidateAppInfo.getAPN()));
		tlvList.addTLV(TLVData.fromData("", currentTmCap));
		tlvList.addTLV(TLVData.fromData("",
				new byte[]{EmvConfig.getTerminalConfig().getTmType()}));
		tlvList.addTLV(get9F1E());
		tlvList.addTLV(TLVData.fromData("", aidParam.getAppVerNo()));

		// In QPBOC mode a two-byte zero ARC is sent with an empty value.
		if(isUseQPBOC() && Arrays.equals(transData.getARC(), new byte[2])) {
			tlvList.addTLV(TLVData.fromData("", new byte[]{}));
		} else {
			tlvList.addTLV(TLVData.fromData("", transData.getARC()));
		}

		BytesBuffer buffer = new BytesBuffer();
		if (emvLevel2.getAppData("", buffer) == 0 && isECTransaction()) {
			tlvList.addTLV(TLVData.fromData("", buffer.getData()));
		}
		if (emvLevel2.getAppData("", buffer) == 0) {
			tlvList.addTLV(TLVData.fromData("", buffer.getData()));
		}

		// arqc is set by the last successful getARQCTLV call and is never cleared, so a value from
		// an earlier call can appear here.
		if(arqc != null) {
			tlvList.addTLV(TLVData.fromData("", arqc));
		}

		// BALANCE is refreshed from the kernel as a side effect of building the list.
		if(emvLevel2.getAppData("", buffer) == 0) {
			icTransactionData.put("BALANCE", buffer.toHexString());
		}
		return tlvList.toString();
	}
	
	public int getTransCategory() {
		return transCategory;
	}

	public boolean isSupportEC() {
		return isSupportEC;
	}

	public void setSupportEC(boolean isSupportEC) {
		this.isSupportEC = isSupportEC;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public int getOtherAmount() {
		return otherAmount;
	}

	public void setOtherAmount(int otherAmount) {
		this.otherAmount = otherAmount;
	}

	/**
	 * Plain string map; the serialVersionUID only keeps serialization stable.
	 */
	class ICTransactionData extends HashMap<String, String> {
		private static final long serialVersionUID = 6175819656193234998L;
	}

	public String getTransData(String name) {
		return icTransactionData.get(name);
	}

	public boolean isUseQPBOC() {
		return useQPBOC;
	}

	public void setUseQPBOC(boolean useQPBOC) {
		this.useQPBOC = useQPBOC;
	}

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public AppInitData getAppInitData() {
		return appInitData;
	}

	private byte[] arqc;
	/**
	 * Both this method and getUploadScriptTLV read the tags chosen by the overridable tag methods.
	 */
	public String getReversalTLV() {
		return getAppTLVList(getReversalTLVTags());
	}

	public String getUploadScriptTLV() {
		return getAppTLVList(getUploadScriptTLVTags());
	}

	public String getAppTLVList(String[] tags) {
		BytesBuffer buffer = new BytesBuffer();
		TLVDataList list = new TLVDataList();
		// Tags the kernel cannot read are skipped, and so are empty values, so the list holds only
		// present data.
		for(String tag : tags) {
			if(emvLevel2.getAppData(tag, buffer) == 0) {
				if(buffer.getData().length > 0)
					list.addTLV(TLVData.fromData(tag, buffer.getData()));
			} else if(tag.equals("")) {
				list.addTLV(get9F1E());
			}
		}

		// The saved script result is appended after the list unless the list already holds one
		// particular tag. An empty list gives null even when a script result exists.
		if(list.contains("") || scriptResult == null) {
			return list.size() == 0 ? null : list.toString();
		} else {
			return list.size() == 0 ? null : list.toString() + scriptResult;
		}
	}

	/**
	 * The kernel's device serial goes through FieldTypeUtil.addPadding with '0' and 8 before it is
	 * stored as bytes.
	 */
	private TLVData get9F1E() {
		StringBuffer sn = new StringBuffer();
		emvLevel2.getEMVDeviceSn(sn);
		return TLVData.fromData("",
				FieldTypeUtil.addPadding(
						sn.toString(), true, '0', 8
				).getBytes()
		);
	}

	protected String[] getReversalTLVTags() {
		return new String[]{"", "", "",
				"", "",};
	}

	protected String[] getUploadScriptTLVTags() {
		return new String[]{"", "", "",
		"", "", "", "", "", "", "", ""};
	}

	/**
	 * Compares the hex of the first five AID bytes with a chain of fixed values. It returns null
	 * until an AID has been chosen and needs candidateAppInfo to be set.
	 */
	public String getCardOrg() {
		if(aidParam != null) {
			byte[] rid = BytesUtil.subBytes(candidateAppInfo.getAID(), 0, 5);
			String ridHex = BytesUtil.bytes2HexString(rid);
			return ridHex.equals("") ?
				"" :
				ridHex.equals("") ?
				"" :
				ridHex.equals("") ?
				"" :
				ridHex.equals("") ?
				"" :
				ridHex.equals("") ?
				"" :
				ridHex.equals("") ?
				"" : ridHex.equals("")?
				"": "";
		}
		return null;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public boolean isSupportPBOCFirst() {
		return isSupportPBOCFirst;
	}

	public void setSupportPBOCFirst(boolean isSupportPBOCFirst) {
		this.isSupportPBOCFirst = isSupportPBOCFirst;
	}

	/**
	 * Read by readAppData: with it set, a SIMPLE_PROCESS runs offline authentication before the
	 * card confirmation.
	 */
	public boolean isNeedDDA() {
		return needDDAForSimpleProcess;
	}

	public void setNeedDDA(boolean needDDA) {
		this.needDDAForSimpleProcess = needDDA;
	}

	public void setSkipSriptErrorCheck(boolean isSkipSriptErrorCheck) {

	}

	public boolean isScriptError() {
		return isScriptError;
	}

	/**
	 * Set by the failure callbacks of the background sale; it stays null until one of them runs.
	 */
	public RFCpuCardDriver getCardDriver() {
		return cardDriver;
	}

	/**
	 * Callers can reach the handler that every UI callback goes through.
	 */
	public PausableHandler getUIHandler() {
		return uiHandler;
	}

	/**
	 * Only startApplication reads this, and only for the EC_LOAD types other than
	 * EC_LOAD_CASH_VOID.
	 */
	public void setCheckBalanceLimitEnabled(boolean enabled) {
		this.checkBalanceLimitEnabled = enabled;
	}
}
