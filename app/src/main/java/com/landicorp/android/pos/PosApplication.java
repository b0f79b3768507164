package com.landicorp.android.pos;

import com.landicorp.android.eptandapi.pboc.AidParameterManager;
import com.landicorp.android.eptandapi.pboc.CardBinManager;
import com.landicorp.android.eptandapi.pboc.PublicKeyParameterManager;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

/**
 * 终端应用：首次运行写入流水号等初始参数，登录设备服务、打开密码键盘并装载EMV参数，初始化通讯设备。
 * initApplication is called by the menu screen, the launcher activity.
 */
public class PosApplication extends FinanceApplication {
	/** 密钥区编号 */
	public static final int KAP_ID = 1;
	/** 主密钥索引 */
	public static final int MAIN_KEY = 1;
	/** PIN key and MAC key indexes, the ones ECBMacCaculator and the PIN entry use. */
	static final int PIN_KEY = 100;
	static final int MAC_KEY = 108;

	private PosConnectionFactory connectionFactory = new PosConnectionFactory(this);

	@Override
	protected void onInitRuntimeValues() {
	}

	@Override
	protected void onInitCommunication(SyncedSettings commSettings) {
		Communication.getInstance().init(this, commSettings);
	}

	/**
	 * The trace and batch numbers, the reversal's retries, the comm type (nul_: the network is the
	 * system's, nothing to dial or set up) and the TPDU. The host's address is left to the
	 * terminal's settings (host.ip, host.port).
	 */
	@Override
	protected void onFirstRun(boolean isNewVersion) {
		setApplicationParameter("isFirstRunning", "false");
		setApplicationParameter("traceNo", "000001");
		setApplicationParameter("batchNo", "000001");
		setApplicationParameter("reversalTimes", "0");
		setApplicationParameter("reversalMaxTimes", "3");
		setCommunicationParameter("type", "nul_lan");
		setCommunicationParameter("timeout", "60");
		setCommunicationParameter("tpdu", "6000030000");
	}

	@Override
	protected void onInitDevices(boolean isFirstRunning) {
		try {
			DeviceService.login(this);
		} catch (ServiceOccupiedException e) {
			e.printStackTrace();
		} catch (ReloginException e) {
			e.printStackTrace();
		} catch (UnsupportMultiProcess e) {
			e.printStackTrace();
		} catch (RequestException e) {
			e.printStackTrace();
		}
		AidParameterManager.getInstance().init(getFileStreamPath("aid.dat").getPath());
		PublicKeyParameterManager.getInstance().init(getFileStreamPath("capk.dat").getPath());
		CardBinManager.getInstance().init(getFileStreamPath("cardbin.dat").getPath());
		setKapId(KAP_ID);
		setCurrentPinpad("IPP");
	}

	@Override
	protected String getCurrentVersion() {
		return "1.0";
	}

	@Override
	protected void onTransactionCreate(Transaction transaction) {
		transaction.setConnectionFactory(connectionFactory);
	}
}
