package com.landicorp.host.link;

import android.content.Context;

import com.landicorp.examples.MposExample;
import com.landicorp.host.LanZhouBank;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;

import java.security.SecureRandom;

/**
 * Host start "mpos": a bank (LanZhouBank) that knows the reader's terminal and issues the card
 * given, and the mPOS reader (MposReader, Bluetooth READER) in range with that card presented and
 * its PIN typed on the keypad; then the mPOS example, and the account's balance after it. Input:
 * card kind (mag, ic or rf), PAN, expiry (YYMM), PIN, opening balance and purchase amount (cents).
 */
public class MposHost {

	public static final String READER = "00:15:83:00:00:03";

	public static final String TERMINAL = "12345678";

	public static String run(Context context, String... input) throws Exception {
		byte[] authKey = new byte[16];
		new SecureRandom().nextBytes(authKey);
		LanZhouBank bank = new LanZhouBank();
		bank.addTerminal(TERMINAL, authKey);
		BluetoothCardReader device = new BluetoothCardReader(READER, "M35-" + TERMINAL);
		MposReader reader = new MposReader(TERMINAL, 1, authKey).attach(device);
		reader.macAddress = READER;
		CardType kind = input[0].equals("mag") ? CardType.MAGNETIC_CARD
				: input[0].equals("rf") ? CardType.RF_CARD : CardType.IC_CARD;
		reader.presentCard(bank.issue(kind, input[1], input[2], input[3], Long.parseLong(input[4])));
		reader.typedPin = input[3];
		ShadowLinkBluetoothAdapter.clearPeers();
		ShadowLinkBluetoothAdapter.addPeer(device, true);
		String out = CommHost.offMainThread(() -> MposExample.run(context, bank, device.name(), input[5]));
		return out + "bank: balance of " + input[1] + " " + bank.balance(input[1]) + "\n";
	}
}
