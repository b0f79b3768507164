package com.landicorp.host;

import static org.robolectric.Shadows.shadowOf;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.landicorp.android.eptandapi.pboc.AidParameter;
import com.landicorp.android.eptandapi.pboc.AidParameterManager;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.pos.CardOutActivity;
import com.landicorp.android.pos.PosApplication;
import com.landicorp.android.pos.PrintActivity;
import com.landicorp.android.pos.R;
import com.landicorp.pinpad.PinpadDevice;

/**
 * The terminal around the program, for the launcher's app start and the tests: puts the cards given
 * into the device-service stand-in, injects a master key into the pinpad and gives it to the bank
 * host stand-in, points the comm settings at that host, starts the launcher activity the manifest
 * names, loads the acquirer's AIDs into the EMV parameters, and then acts as the user would:
 * picks menu items, types into the input screens, confirms the message screens, takes the card
 * out and loads paper when asked. The cardholder's PIN is typed on the pinpad stand-in. Every text
 * a screen shows is written to the log, every line printed kept.
 */
public class PosTerminal {
	/** The UnionPay AIDs (debit, credit, quasi-credit) the acquirer puts into its terminals' EMV parameters. */
	private static final String[] AIDS = { "A000000333010101", "A000000333010102", "A000000333010103" };
	public final FinanceApplication app;
	public final BankHost bank;
	public final Activity menu;
	public final StringBuilder log = new StringBuilder();
	/** The lines the printer printed, taken from it when a transaction ends or the card is removed. */
	public final List<String> printed = new ArrayList<String>();
	private final Map<String, String> devices;
	private MasterCtlService service;
	private final List<Activity> screens = new ArrayList<Activity>();
	private final Set<Activity> done = new HashSet<Activity>();
	private String lastText;
	private Deque<String> values;

	/**
	 * The launcher's app start. Input: the card's track 2 data ("-": no card swiped), the PIN the
	 * cardholder types, then the menu items to pick in turn, each as its number followed by the
	 * values typed on its screens, all joined by colons ("1:1234"). Among the items, "name=value" puts more into the
	 * device-service stand-in's devices ("USERCARD.atr=...": a card in the reader, "paper=out").
	 * When an item does not finish, the screens' texts logged so far are printed before it fails.
	 *
	 * @return the screens' texts, the receipt printed and the records stored
	 */
	public static String start(String[] input) throws Exception {
		Map<String, String> devices = new HashMap<String, String>();
		if (!input[0].equals("-")) {
			devices.put("track2", input[0]);
		}
		List<String> items = new ArrayList<String>();
		for (int i = 2; i < input.length; i++) {
			int equals = input[i].indexOf('=');
			if (equals > 0) {
				devices.put(input[i].substring(0, equals), input[i].substring(equals + 1));
			} else {
				items.add(input[i]);
			}
		}
		PosTerminal terminal = new PosTerminal(devices);
		try {
			for (String entry : items) {
				String[] item = entry.split(":");
				terminal.run(Integer.parseInt(item[0]), input[1], Arrays.copyOfRange(item, 1, item.length));
			}
			terminal.log.append("receipt:\n");
			for (String line : terminal.printed) {
				terminal.log.append(line).append('\n');
			}
			terminal.log.append("records:\n").append(terminal.records());
			return terminal.log.toString();
		} catch (Exception e) {
			System.out.print(terminal.log);
			throw e;
		} finally {
			terminal.stop();
		}
	}

	/**
	 * @param devices what the device-service stand-in's devices hold (MasterCtlService's input:
	 *                the card swiped, the card in the reader...)
	 */
	public PosTerminal(Map<String, String> devices) throws Exception {
		this.devices = new HashMap<String, String>(devices);
		service = MasterCtlService.start(devices);
		app = (FinanceApplication) RuntimeEnvironment.getApplication();
		byte[] masterKey = new byte[16];
		new SecureRandom().nextBytes(masterKey);
		Pinpad pinpad = new Pinpad(PosApplication.KAP_ID, "IPP");
		if (!pinpad.open() || !pinpad.format() || !pinpad.loadMainKey(PosApplication.MAIN_KEY, masterKey)) {
			throw new IllegalStateException("master key not injected");
		}
		pinpad.close();
		bank = new BankHost(app, masterKey);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		menu = build(launch);
		for (String aid : AIDS) {
			AidParameter parameter = new AidParameter();
			parameter.setAID(BytesUtil.hexString2Bytes(aid));
			parameter.setAppVerNo(BytesUtil.hexString2Bytes("0030"));
			parameter.setLmt(new byte[4]);
			parameter.setFloorLmt(new byte[4]);
			parameter.setPercent(new byte[1]);
			parameter.setMaxPercent(new byte[1]);
			parameter.setTACDefault(new byte[5]);
			parameter.setTACDenial(new byte[5]);
			parameter.setTACOnline(new byte[5]);
			AidParameterManager.getInstance().add(parameter);
		}
		app.setCommunicationParameter("host.ip", bank.getAddress());
		app.setCommunicationParameter("host.port", String.valueOf(bank.getPort()));
		app.syncCommunicationParameters();
	}

	/**
	 * Picks the menu's item (numbered from 1) with its digit key and runs its transaction to the
	 * end, typing the values given into the input screens in turn.
	 *
	 * @param pin the PIN the cardholder types, or null
	 * @return the screens the transaction showed, in order
	 */
	public List<Activity> run(int item, String pin, String... typed) throws Exception {
		pick(item, pin, typed);
		if (!until(60000)) {
			throw new IllegalStateException("the transaction did not finish");
		}
		return new ArrayList<Activity>(screens);
	}

	/**
	 * Picks the menu's item (numbered from 1) with its digit key; until() then runs its screens,
	 * typing the values given into the input screens in turn.
	 *
	 * @param pin the PIN the cardholder types, or null
	 */
	public void pick(int item, String pin, String... typed) {
		PinpadDevice.typedPin = pin;
		values = new ArrayDeque<String>(Arrays.asList(typed));
		screens.clear();
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + item));
	}

	/**
	 * Acts on the screens as they come until the transaction has finished or the time is up.
	 *
	 * @return whether it finished
	 */
	public boolean until(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				screens.add(build(next));
				lastText = null;
			}
			if (!screens.isEmpty()) {
				Activity current = screens.get(screens.size() - 1);
				logText(current);
				act(current, values);
			}
			if (app.getCurrentTransaction() == null) {
				takePrinted();
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	/** Starts the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	private static Activity build(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private void takePrinted() {
		List<String> lines = service.printedLines();
		synchronized (lines) {
			printed.addAll(lines);
			lines.clear();
		}
	}

	/**
	 * Types the next value into an input screen; confirms a screen with a message once it shows
	 * one; takes the card out of the reader when asked to; loads paper when the print screen asks
	 * for it.
	 */
	private void act(Activity screen, Deque<String> values) {
		if (screen instanceof CardOutActivity) {
			// the cardholder takes the card out once the screen has asked for it
			if (!done.add(screen) && devices.keySet().removeIf(k -> k.startsWith("USERCARD"))) {
				restartDevices("card taken out");
			}
			return;
		}
		View ok = screen.findViewById(R.id.ok);
		if (ok == null || ok.getVisibility() != View.VISIBLE || screen.isFinishing() || done.contains(screen)) {
			return;
		}
		if (screen instanceof PrintActivity && devices.remove("paper") != null) {
			restartDevices("paper loaded");
		}
		EditText input = (EditText) screen.findViewById(R.id.input);
		TextView info = (TextView) screen.findViewById(R.id.info);
		if (input != null && !values.isEmpty()) {
			input.setText(values.poll());
		} else if (info == null || info.length() == 0) {
			return;
		}
		done.add(screen);
		ok.performClick();
	}

	/** Puts the devices, as changed by what the user did, into the device-service stand-in. */
	private void restartDevices(String what) {
		takePrinted();
		service = MasterCtlService.start(devices);
		log.append('(').append(what).append(")\n");
	}

	private void logText(Activity screen) {
		StringBuilder text = new StringBuilder();
		collect(screen.findViewById(android.R.id.content), text);
		String s = screen.getClass().getSimpleName() + ":" + text;
		if (!s.equals(lastText)) {
			log.append(s).append('\n');
			lastText = s;
		}
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			text.append(' ').append(((TextView) view).getText().toString().trim().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The records of the default table, one a line, as the database holds them. */
	public String records() {
		StringBuilder text = new StringBuilder();
		for (DBRecord r : app.getDatabaseManager().getDefaultTable().readRecord(0, 100)) {
			r.foreachField(new DBRecord.FieldHandler() {
				@Override
				public boolean handle(String key, String value) {
					text.append(key).append('=').append(value).append(' ');
					return true;
				}
			});
			text.append('\n');
		}
		return text.toString();
	}

	public void stop() {
		bank.stop();
	}
}
