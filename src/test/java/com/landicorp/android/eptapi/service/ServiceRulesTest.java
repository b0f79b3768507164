/*
 * Checks rules that DeviceService and the device classes keep around ownership and concurrency:
 * device reservations per package, calls made on the service thread, printing without paper, a
 * second search or poll on a busy reader, events routed per reader, and synchronous card calls.
 * Each test calls start from DeviceServiceCase with key/value pairs describing the device state,
 * such as paper out or an inserted card, then drives the public API. Callbacks arrive
 * asynchronously, so results go into lists or counters that await waits on before they are
 * checked.
 */
package com.landicorp.android.eptapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.DeviceServiceCase;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.NFCRFCardReader;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest extends DeviceServiceCase {

	@Test
	public void devicesNamedAtLoginStayWithTheirPackage() throws Exception {
		start();
		String[] printer = { "PRINTER" };
		// Logging in with device names reserves them for "a.pkg"; another package is refused with
		// ServiceOccupiedException until that package logs out.
		DeviceService.login(RuntimeEnvironment.getApplication(), "a.pkg", printer);
		try {
			DeviceService.login(RuntimeEnvironment.getApplication(), "b.pkg", printer);
			fail();
		} catch (ServiceOccupiedException e) {
		}
		DeviceService.logout("a.pkg");
		DeviceService.login(RuntimeEnvironment.getApplication(), "b.pkg", printer);
		DeviceService.logout("b.pkg");
	}

	@Test
	public void codeRunOnTheServiceThreadRequestsDirectly() throws Exception {
		start();
		final List<Integer> status = Collections.synchronizedList(new ArrayList<Integer>());
		// The runnable runs on the service's own thread; a RequestException is stored as -1, so a
		// failed request shows up as a value the assertion rejects.
		MasterController.getInstance().runOnIPC(new Runnable() {
			@Override
			public void run() {
				try {
					status.add(Printer.getInstance().getStatus());
				} catch (RequestException e) {
					status.add(-1);
				}
			}
		});
		await(() -> !status.isEmpty());
		// A request made directly from the service thread completes and returns ERROR_NONE.
		assertEquals(Printer.ERROR_NONE, (int) status.get(0));
	}

	@Test
	public void printingWithoutPaperFinishesWithItsError() throws Exception {
		start("paper", "out");
		// With the paper set to "out", getStatus reports PAPERENDED before any printing starts.
		assertEquals(Printer.ERROR_PAPERENDED, Printer.getInstance().getStatus());
		final List<Integer> result = new ArrayList<Integer>();
		new Printer.Progress() {
			@Override
			public void doPrint(Printer printer) throws Exception {
				printer.println("lost");
			}

			@Override
			public void onFinish(int error) {
				result.add(error);
			}

			@Override
			public void onCrash() {
			}
		}.start();
		await(() -> !result.isEmpty());
		// The paper error reaches onFinish and no line from doPrint is printed.
		assertEquals(Printer.ERROR_PAPERENDED, (int) result.get(0));
		assertEquals(0, service.printedLines().size());
	}

	/** Counts the cards each listener is told of. */
	private static class Insertions extends InsertCardReader.OnSearchListener {
		/**
		 * Incremented once per onCardInsert; await polls it from the test thread.
		 */
		int count;

		@Override
		public void onCardInsert() {
			count++;
		}

		@Override
		public void onFail(int errcode) {
		}

		@Override
		public void onCrash() {
		}
	}

	@Test
	public void aBusyReaderIgnoresOrRefusesASecondSearch() throws Exception {
		start("USERCARD.atr", "3B00", "USERCARD.data", CARD);
		final Insertions first = new Insertions(), second = new Insertions();
		InsertCardReader.getInstance().searchCard(first);
		// The reader already has a pending search, so this second listener is ignored without an
		// error.
		InsertCardReader.getInstance().searchCard(second);
		await(() -> first.count == 1);
		// Checked after the first insertion arrived: the second listener never got one.
		assertEquals(0, second.count);

		NFCRFCardReader nfc = NFCRFCardReader.getInstance("NFC");
		nfc.openDevice();
		NFCRFCardReader.OnPollCardListener poll = new NFCRFCardReader.OnPollCardListener() {
			@Override
			public void onCardPass() {
			}

			@Override
			public void onFail(int errCode) {
			}

			@Override
			public void onCrash() {
			}
		};
		nfc.startPollCard(poll);
		try {
			// NFC polling refuses a second start while one is running, by throwing
			// RequestException.
			nfc.startPollCard(poll);
			fail();
		} catch (RequestException e) {
		}
		nfc.stopPollCard();
		// After stopPollCard the reader accepts a new poll.
		nfc.startPollCard(poll);
		nfc.stopPollCard();
		// A start the service refuses leaves the reader free for the next one.
		DeviceService.logout();
		try {
			// Without a login the service refuses the request.
			nfc.startPollCard(poll);
			fail();
		} catch (RequestException e) {
		}
		DeviceService.login(RuntimeEnvironment.getApplication());
		nfc.startPollCard(poll);
		nfc.stopPollCard();
		nfc.closeDevice();
	}

	@Test
	public void readerEventsReachOnlyTheListenerOfTheirReader() throws Exception {
		start("rf", "PRO", "rf.uid", "A1B2C3D4", "rf.data", CARD);
		final List<String> passes = new ArrayList<String>();
		for (final RFCardReader reader : new RFCardReader[] { RFCardReader.getInstance(),
				RFCardReader.getOtherInstance("EXTRFCOM") }) {
			reader.searchCard(new RFCardReader.OnSearchListener() {
				@Override
				public void onCardPass(int cardType) {
					// Each listener labels the pass by the reader it was registered on, so an
					// event delivered to the wrong listener would show the wrong name.
					passes.add(reader == RFCardReader.getInstance() ? "USERCARD" : "EXTRFCOM");
				}

				@Override
				public void onFail(int nErrorCode) {
				}

				@Override
				public void onCrash() {
				}
			});
		}
		await(() -> passes.size() == 2);
		// The order is checked too: the built-in reader's pass comes first.
		assertEquals("USERCARD", passes.get(0));
		assertEquals("EXTRFCOM", passes.get(1));
	}

	@Test
	public void synchronousCallsReturnTheErrorTheEventCarries() throws Exception {
		start();
		InsertCpuCardDriver card = new InsertCpuCardDriver();
		// ISO 7816 SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 08, the AID, then Le 00.
		byte[] select = BytesUtil.hexString2Bytes("00A4040008" + AID + "00");
		// With no card, the synchronous calls return the listener's ERROR_NOCARD code instead of
		// throwing.
		assertEquals(InsertCpuCardDriver.OnPowerupListener.ERROR_NOCARD, card.powerup(new BytesBuffer(), null));
		assertEquals(InsertCpuCardDriver.OnExchangeListener.ERROR_NOCARD, card.exchangeApdu(select, new BytesBuffer()));
		start("USERCARD.atr", "3B00", "USERCARD.data", CARD);
		// With a card present but not powered up, the exchange fails with ERROR_NOPOWER, so
		// powerup has to come before exchangeApdu.
		assertEquals(InsertCpuCardDriver.OnExchangeListener.ERROR_NOPOWER, card.exchangeApdu(select, new BytesBuffer()));
	}
}
