package com.landicorp.host.link;

import android.content.Context;

import com.landicorp.android.mpos.newReader.LandiReader;
import com.landicorp.android.mpos.newReader.LanZhouBankTransactions;
import com.landicorp.android.mpos.newReader.MposCardInfo;
import com.landicorp.android.mpos.newReader.PublicInterface;
import com.landicorp.host.LanZhouBank;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test help for the mPOS reader and the LanZhou transactions: a bank that knows the terminal, the
 * simulated reader (Bluetooth READER, holding the authentication key the bank shares) with no
 * card, and no reader, facade or transaction singleton left from the test before.
 */
public class MposFixture {
	public static final String READER = MposHost.READER;
	public static final String PAN = "6228480402564890018";
	public static final String PIN = "123456";

	public final Context context = RuntimeEnvironment.getApplication();
	public final byte[] authKey = new byte[16];
	public final LanZhouBank bank;
	public final BluetoothCardReader device = new BluetoothCardReader(READER, "M35-" + MposHost.TERMINAL);
	public final MposReader reader;

	public MposFixture() throws Exception {
		LinkTestSupport.reset();
		ReflectionHelpers.setStaticField(LandiReader.class, "mBasicSimpleReader", null);
		ReflectionHelpers.setStaticField(LanZhouBankTransactions.class, "mBasicTransactionReader", null);
		ReflectionHelpers.setStaticField(BasicReader.class, "sInstance", null);
		LanZhouBankTransactions.glIsSignFlag = false;
		LanZhouBankTransactions.glAidList = null;
		LanZhouBankTransactions.glPuKeyList = null;
		new SecureRandom().nextBytes(authKey);
		bank = new LanZhouBank();
		bank.addTerminal(MposHost.TERMINAL, authKey);
		reader = new MposReader(MposHost.TERMINAL, 1, authKey).attach(device);
		reader.macAddress = READER;
		reader.typedPin = PIN;
		ShadowLinkBluetoothAdapter.addPeer(device, true);
	}

	/** Closes the link the reader library opened, if any. */
	public void close() throws Exception {
		CommunicationManagerBase manager = ReflectionHelpers.getField(BasicReader.getInstance(), "mManager");
		if (manager != null) {
			CommHost.offMainThread(() -> {
				manager.closeResource();
				return null;
			});
		}
	}

	/** Waits until the reader has received the command given. */
	public void awaitCommand(byte command) throws Exception {
		for (int i = 0; i < 500; i++) {
			synchronized (device.received) {
				for (byte[] data : device.received) {
					if (data[0] == command) {
						return;
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("command " + command + " not received");
	}

	/** Issues a card of the kind given (balance 100000) and presents it to the reader. */
	public MposReader.Card present(CardType type) throws Exception {
		MposReader.Card card = bank.issue(type, PAN, "3012", PIN, 100000);
		reader.presentCard(card);
		return card;
	}

	/**
	 * Records the facade's calls as lines, e.g. "connectSuccess", "notifyReadCard",
	 * "readCardSuccess IC_CARD"; card is the last card info.
	 */
	public static class Events implements PublicInterface.ConnectDeviceListener, PublicInterface.ReadCardListener {
		public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		public volatile MposCardInfo card = null;

		public void connectSuccess() {
			lines.add("connectSuccess");
		}

		public void connectFailed(String info) {
			lines.add("connectFailed");
		}

		public void deviceDisconnect() {
			lines.add("deviceDisconnect");
		}

		public void notifyReadCard() {
			lines.add("notifyReadCard");
		}

		public void notifyReadCardAndLowPower() {
			lines.add("notifyReadCardAndLowPower");
		}

		public void notifyInputPin() {
			lines.add("notifyInputPin");
		}

		public void reswipeCard() {
			lines.add("reswipeCard");
		}

		public void insertICcard() {
			lines.add("insertICcard");
		}

		public void failReadCard() {
			lines.add("failReadCard");
		}

		public void failReadPin() {
			lines.add("failReadPin");
		}

		public void operaTimeOut() {
			lines.add("operaTimeOut");
		}

		public void cancelReadCard() {
			lines.add("cancelReadCard");
		}

		public void cancelInputPin() {
			lines.add("cancelInputPin");
		}

		public void requestInputPin(MposCardInfo cardInfo) {
			lines.add("requestInputPin");
		}

		public void readCardSuccess(MposCardInfo cardInfo) {
			card = cardInfo;
			lines.add("readCardSuccess " + cardInfo.getCardType());
		}

		public void emvSecondIssuanceSuccess(MposCardInfo icData) {
			card = icData;
			lines.add("emvSecondIssuanceSuccess");
		}

		public void emvSecondIssuanceFail(MposCardInfo cardInfo) {
			card = cardInfo;
			lines.add("emvSecondIssuanceFail");
		}

		/** The next line, waiting up to the seconds given while the main looper runs; null when none came. */
		public String next(int seconds) throws Exception {
			return CommHost.offMainThread(() -> lines.poll(seconds, TimeUnit.SECONDS));
		}
	}
}
