package com.landicorp.host.mispos;

import android.content.Context;

import com.landicorp.examples.MisposExample;
import com.landicorp.host.link.BluetoothCardReader;
import com.landicorp.host.link.CommHost;
import com.landicorp.host.link.ShadowLinkBluetoothAdapter;

/**
 * Host start "mispos": a misPOS terminal in Bluetooth range with the card given, the bank's host
 * on 127.0.0.1 with the card's account, then the misPOS example (the purchase amount and the
 * bank's port as its input); prints what came back, what the terminal printed and the account's
 * balance after. Input: card number, expiry (YYMM), account balance and amount in yuan.
 */
public class MisposHost {

	public static final String TERMINAL = "00:15:83:00:00:35";

	public static String run(Context context, String... input) throws Exception {
		MisposBank bank = new MisposBank();
		long cents = Math.round(Double.parseDouble(input[2]) * 100);
		bank.account(input[0], cents);
		BluetoothCardReader device = new BluetoothCardReader(TERMINAL, "M35-MISPOS");
		MisposTerminal terminal = new MisposTerminal(device, new MisposTerminal.Card(input[0], input[1], 0));
		ShadowLinkBluetoothAdapter.clearPeers();
		ShadowLinkBluetoothAdapter.addPeer(device, true);
		StringBuilder out = new StringBuilder(CommHost.offMainThread(
				() -> MisposExample.run(context, input[3], String.valueOf(bank.port()))));
		out.append("terminal printed:\n");
		for (String line : terminal.printed) {
			out.append("  ").append(line).append('\n');
		}
		long left = bank.balance(input[0]);
		out.append(String.format("account balance %d.%02d\n", left / 100, left % 100));
		bank.close();
		return out.toString();
	}
}
