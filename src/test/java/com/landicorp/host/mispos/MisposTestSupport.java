/*
 * Sets up a misPOS run. The constructor clears the SDK's singletons, opens a bank account for PAN,
 * puts the terminal's Bluetooth device in range, starts LandiTrans and sends its online messages
 * to the bank's port through NetUtils. Tests then call connect, drive transactions with run or
 * runBase (or ok and okBase to demand success), and end with close. Each transaction is started
 * off the main thread and awaited on one queue, while progress collects its progress codes and is
 * cleared at the start of each.
 */
package com.landicorp.host.mispos;

import static com.landicorp.host.link.LinkTestSupport.offMain;

import android.content.Context;

import com.landicorp.android.basetran.BaseExtendTrans;
import com.landicorp.android.basetran.BaseTrans;
import com.landicorp.android.basetran.landi.LandiTrans;
import com.landicorp.android.basetran.landi.LandiTransData;
import com.landicorp.android.m35class.CoreData;
import com.landicorp.android.m35class.MessageDefine;
import com.landicorp.android.m35class.TLVField;
import com.landicorp.android.mispos.DeviceManager;
import com.landicorp.android.util.MisposAppPara;
import com.landicorp.android.util.NetUtils;
import com.landicorp.host.link.BluetoothCardReader;
import com.landicorp.host.link.LinkTestSupport;
import com.landicorp.host.link.ShadowLinkBluetoothAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Test help for the misPOS SDK: a terminal with a card in Bluetooth range, the bank with the
 * card's account, the SDK started afresh (its singletons and settings belong to the last test's
 * Application), connected, its online messages going to the bank through NetUtils.
 */
public class MisposTestSupport {
	public static final String PAN = "6222021234567890123";
	public static final String ADDRESS = "00:15:83:00:00:35";

	public final Context context = RuntimeEnvironment.getApplication();
	public final MisposBank bank;
	public final BluetoothCardReader device = new BluetoothCardReader(ADDRESS, "M35-MISPOS");
	public final MisposTerminal terminal = new MisposTerminal(device, new MisposTerminal.Card(PAN, "2812", 0));
	public final LandiTrans trans;
	public final BaseTrans base;
	/** The progress codes of the last run. */
	public final List<String> progress = Collections.synchronizedList(new ArrayList<String>());

	public MisposTestSupport() throws Exception {
		// reset must come first; otherwise LandiTrans.getInstance below could hand back the
		// instance built for the last test's Application.
		reset();
		bank = new MisposBank();
		bank.account(PAN, 50000);
		ShadowLinkBluetoothAdapter.addPeer(device, true);
		trans = LandiTrans.getInstance();
		trans.init(context);
		// The BaseTrans is read from BaseExtendTrans's static field after init, so runBase
		// transactions go to the object that init left there.
		base = ReflectionHelpers.getStaticField(BaseExtendTrans.class, "baseTrans");
		// The socket port setting is pointed at the bank's port, and every exchange below goes
		// through NetUtils.sendSoketData, so the online messages reach the bank.
		MisposAppPara.getInstance().setValue(MisposAppPara.SOKET_PORT, String.valueOf(bank.port()));
		trans.setCommnucation(new BaseTrans.Commnunication() {
			public byte[] exchangeDataWithService(byte[] sendData) throws Exception {
				return NetUtils.sendSoketData(sendData);
			}
		});
	}

	public static void reset() {
		// The link managers, the misPOS singletons, MisposAppPara's settings and CoreData's
		// statics are all put back, so nothing from the last test's Application survives.
		LinkTestSupport.reset();
		ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
		ReflectionHelpers.setStaticField(LandiTrans.class, "instance", null);
		ReflectionHelpers.setField(MisposAppPara.getInstance(), "appSettings", null);
		CoreData.appContext = null;
		CoreData.progressExchange = null;
		CoreData.isTraning = false;
		MessageDefine.clearRandom();
	}

	public boolean connect() throws Exception {
		return offMain(() -> trans.openDevice(ADDRESS));
	}

	public void close() throws Exception {
		// The device is closed off the main thread before the bank is shut.
		offMain(() -> trans.closeDevice());
		bank.close();
	}

	/**
	 * Starts a LandiTrans transaction and waits for its end: the LandiTransData of a success, else
	 * "failed code detail".
	 */
	public Object run(Consumer<LandiTrans.LandiTransResult> start) throws Exception {
		return await(end -> start.accept(new LandiTrans.LandiTransResult() {
			public void onSucc(LandiTransData resultData) {
				// A success without data still ends the wait, with an empty LandiTransData, so
				// success() accepts it.
				end.add(resultData == null ? new LandiTransData() : resultData);
			}

			public void onProgress(String code, String detail, LandiTransData resultData) {
				progress.add(code);
			}

			public void onFail(String code, String detail, LandiTransData resultData) {
				// A failure ends the wait with a string, which success() turns into an
				// AssertionError carrying the code and detail.
				end.add("failed " + code + " " + detail);
			}
		}));
	}

	/** The same for a BaseTrans transaction, its result field as LandiTransData. */
	public Object runBase(Consumer<BaseTrans.TransResultListener> start) throws Exception {
		return await(end -> start.accept(new BaseTrans.TransResultListener() {
			public void onSucc(TLVField resultData) {
				// The TLV result is converted so that both kinds of transaction end in a
				// LandiTransData.
				end.add(LandiTransData.changeData(resultData));
			}

			public void onProgress(String code, String detail, TLVField resultData) {
				progress.add(code);
			}

			public void onFail(String code, String detail, TLVField resultData) {
				end.add("failed " + code + " " + detail);
			}
		}));
	}

	private Object await(Consumer<LinkedBlockingQueue<Object>> start) throws Exception {
		LinkedBlockingQueue<Object> end = new LinkedBlockingQueue<Object>();
		// progress is cleared before the start, so it holds only this transaction's codes.
		progress.clear();
		return offMain(() -> {
			start.accept(end);
			// Only the first end is taken, after a wait of up to 30 seconds; with none, the result
			// is "no end", which success() also fails.
			Object result = end.poll(30, TimeUnit.SECONDS);
			return result == null ? "no end" : result;
		});
	}

	/** run, expecting success. */
	public LandiTransData ok(Consumer<LandiTrans.LandiTransResult> start) throws Exception {
		return success(run(start));
	}

	/** runBase, expecting success. */
	public LandiTransData okBase(Consumer<BaseTrans.TransResultListener> start) throws Exception {
		return success(runBase(start));
	}

	/**
	 * Anything other than a LandiTransData (a "failed ..." string or "no end") becomes the
	 * AssertionError's message.
	 */
	private static LandiTransData success(Object r) {
		if (!(r instanceof LandiTransData)) {
			throw new AssertionError(r);
		}
		return (LandiTransData) r;
	}
}
