/*
 * Checks what the app sets up when the terminal starts with no card input: first-run settings,
 * transaction types and their connection factory, and the packet, database, printer and
 * response-code configuration. It then checks four more things. The menu starts transactions from
 * digit keys and ignores keys while one runs. The AID and card-BIN stores survive a write and
 * reload. A modem setting dials a listening socket. Settings persist, and they export to a table
 * blob that imports back.
 */
package com.landicorp.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;

import com.landicorp.android.eptandapi.pboc.AidParameter;
import com.landicorp.android.eptandapi.pboc.AidParameterManager;
import com.landicorp.android.eptandapi.pboc.CardBinManager;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import com.landicorp.host.PosTerminal;
import com.landicorp.host.ShadowIModem;

/**
 * The program's start: the Application as the menu sets it going, the menu, the EMV parameter
 * stores, the communication device and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private PosTerminal terminal;
	private FinanceApplication app;

	@Before
	public void start() throws Exception {
		terminal = new PosTerminal(new HashMap<String, String>());
		app = terminal.app;
	}

	@After
	public void stop() {
		terminal.stop();
	}

	@Test
	public void bootLoadsTheConfigurationAndWritesTheFirstRunSettings() {
		assertTrue(app.isInited());
		// The first-run flag is already false after start, and the trace number starts at 000001;
		// one sign-in moves it to 000002.
		assertEquals("false", app.getApplicationParameter("isFirstRunning"));
		assertEquals("000001", app.getApplicationParameter("traceNo"));
		assertEquals("1.0", app.getApplicationParameter("version"));
		// Each of these six transaction names is built with PosConnectionFactory.
		for (String name : new String[] { "signIn", "purchase", "reversal", "scriptUpload", "query", "ecLog" }) {
			assertTrue(name, app.createTransaction(name).getConnectionFactory() instanceof PosConnectionFactory);
		}
		assertNotNull(PacketFactory.getDefaultFactory().getConfig("pos", "default"));
		assertNotNull(app.getDatabaseManager().getDefaultTable());
		assertNotNull(app.getPrinterTemplateManager().getTemplate("purchase"));
		assertEquals("交易成功", app.getCodeDescription("00"));
	}

	@Test
	public void theMenuListsTheTransactionsAndItsDigitKeysStartThem() {
		GridView grid = (GridView) terminal.menu.findViewById(R.id.grid);
		// Four menu entries, one for each digit key.
		assertEquals(4, grid.getAdapter().getCount());

		terminal.menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
		// Idling the main looper runs the posted key handling and the activity start before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ecLog", app.getCurrentTransaction().getName());
		// getNextStartedActivity takes the started intent off the queue, so a later null means no
		// new activity started.
		assertEquals(ECLogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// 交易进行中菜单不受理按键
		terminal.menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ecLog", app.getCurrentTransaction().getName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void emvParameterStoresKeepTheirEntriesInTheAppsFiles() {
		AidParameter aid = new AidParameter();
		aid.setAID(BytesUtil.hexString2Bytes("A000000333010101"));
		AidParameterManager.getInstance().add(aid);
		// sync writes each store to its file in the app's files, and init reads that file back
		// below.
		assertTrue(AidParameterManager.getInstance().sync());
		CardBinManager.getInstance().add("622202");
		assertTrue(CardBinManager.getInstance().sync());

		assertTrue(AidParameterManager.getInstance().init(app.getFileStreamPath("aid.dat").getPath()));
		assertNotNull(AidParameterManager.getInstance().find(aid.getAID()));
		assertTrue(CardBinManager.getInstance().init(app.getFileStreamPath("cardbin.dat").getPath()));
		// Matched by the 622202 prefix added above; the other number has a different prefix.
		assertTrue(CardBinManager.getInstance().hasCard("6222021234567890123"));
		assertFalse(CardBinManager.getInstance().hasCard("6228480000000000000"));
	}

	@Test
	public void theCommunicationDeviceIsSetUpFromTheCommSettings() throws Exception {
		// The comm settings point at the test bank's port from the start.
		assertEquals(String.valueOf(terminal.bank.getPort()), Communication.getInstance().getParameter("host.port"));
		ServerSocket line = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The shadow modem connects a call to any number listed here to the given loopback
		// address, so dialing 95516 reaches this socket.
		ShadowIModem.LINES.put("95516", (InetSocketAddress) line.getLocalSocketAddress());
		app.setCommunicationParameter("type", "modem");
		app.setCommunicationParameter("modem.phoneNum", "1");
		app.setCommunicationParameter("modem.phone1", "95516");
		Communication.getInstance().preDial();
		// accept gives up after five seconds instead of hanging if preDial never dials.
		line.setSoTimeout(5000);
		Socket call = line.accept();

		Communication.getInstance().hangUp();
		// hangUp closes the call, so the far end reads end of stream.
		assertEquals(-1, call.getInputStream().read());
		line.close();
	}

	@Test
	public void settingsAreKeptInTheirFilesAndExportedToATable() {
		app.setApplicationParameter("batchNo", "000009");
		app.syncApplicationParameters();
		// A separate SyncedSettings opened on the same file sees the synced value, so the value
		// was written to that file.
		assertEquals("000009", new SyncedSettings(app, FinanceApplication.APP_SETTING_FILENAME).getValue("batchNo"));

		assertTrue(app.exportParametersToTable("params"));
		// Export to the trans table is refused.
		assertFalse(app.exportParametersToTable("trans"));
		Cursor row = app.getDatabaseManager().query("select app, comm from params");
		assertTrue(row.moveToFirst());
		SyncedSettings imported = new SyncedSettings(app, "imported.dat");
		// Column 1 holds the comm settings blob; importing it into another file gives back the
		// bank's port.
		assertTrue(imported.importSettings(row.getBlob(1)));
		assertEquals(String.valueOf(terminal.bank.getPort()), imported.getValue("host.port"));
		row.close();
	}
}
