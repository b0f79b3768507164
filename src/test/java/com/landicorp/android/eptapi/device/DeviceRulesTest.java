/*
 * Checks rules that run without DeviceServiceCase's simulated service: which driver class the card
 * driver factory builds for a reader and driver name, and how ServiceVariable keys listeners with
 * and without a package. It also checks that a refused magnetic search leaves the reader usable,
 * and how the magnetic listener parses an invalid-swipe parcel. Robolectric supplies the Android
 * classes used here, such as Parcel and Activity.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.ServiceVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

	@Test
	public void factoryMapsDriverNamesToDriversOnTheGivenReader() {
		CardDriverFactory factory = CardDriverFactory.getInstance();
		// The reader name passed in is kept as the driver's device name; PRO on an RF reader gives
		// an RF CPU card driver.
		RFDriver pro = factory.createRFCardDriver("EXTRFCOM", "PRO");
		assertTrue(pro instanceof RFCpuCardDriver);
		assertEquals("EXTRFCOM", pro.getDeviceName());
		assertTrue(factory.createRFCardDriver("USERCARD", "S70") instanceof MifareDriver);
		// A driver name the factory does not map gives null rather than an exception.
		assertNull(factory.createRFCardDriver("USERCARD", "FELICA"));
		assertTrue(factory.createInsertCardDriver("SAM1CARD", "CPU") instanceof InsertCpuCardDriver);
		assertEquals("SAM1CARD", factory.createInsertCardDriver("SAM1CARD", "SIM4442").getDeviceName());
		// PRO is mapped only for RF readers, so asking for it as an inserted card gives null.
		assertNull(factory.createInsertCardDriver("USERCARD", "PRO"));
	}

	@Test
	public void serviceVariableKeepsListenersUnderTheirKeys() {
		RemoteListener listener = new RemoteListener() {
			public int getEventId() {
				return 0x101;
			}

			protected void onListened(Parcel parcel) {
			}

			public void onCrash() {
			}
		};
		// The returned key is the only handle on the listener; get and remove both use it.
		int key = ServiceVariable.saveListener(listener);
		assertSame(listener, ServiceVariable.getListener(key));
		// removeListener without a package returns the listener itself, after which the key finds
		// nothing.
		assertSame(listener, ServiceVariable.removeListener(key));
		assertNull(ServiceVariable.getListener(key));

		// Saved under a package, the listener is found only with that package and key; the plain
		// lookup and another package both miss.
		int pkgKey = ServiceVariable.saveListener("a.pkg", listener);
		assertNull(ServiceVariable.getListener(pkgKey));
		assertNull(ServiceVariable.getListener("b.pkg", pkgKey));
		assertSame(listener, ServiceVariable.getListener("a.pkg", pkgKey));
		// The package form of removeListener returns the listener's event id, 0x101 here, not the
		// listener; removing it again gives null.
		assertEquals(Integer.valueOf(0x101), ServiceVariable.removeListener("a.pkg", pkgKey));
		assertNull(ServiceVariable.removeListener("a.pkg", pkgKey));
	}

	@Test
	public void invalidTrackMaskLeavesTheMagReaderFree() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		MagCardReader.OnSearchListener listener = new MagCardReader.OnSearchListener() {
			public void onCardStriped(boolean[] hasTrack, String[] track) {
			}

			public void onFail(int errcode) {
			}

			public void onCrash() {
			}
		};
		// This call must return without a RequestException, though no session is open.
		MagCardReader.getInstance().searchCard(activity, 7, listener);
		try {
			// A free reader goes on to the service, which no one is logged in to here.
			MagCardReader.getInstance().searchCard(activity, MagCardReader.TRK2, listener);
			// Reaching fail means the second search was turned away as busy instead of going on to
			// the service.
			fail("the reader was left busy");
		} catch (RequestException e) {
		}
		// the failed request leaves that search saved: free the reader for later tests
		MagCardReader.removeInstance(null);
	}

	/**
	 * The invalid-data code with the three tracks' states and data goes through checkValid, which
	 * a listener may widen; with nothing after the code it is a plain failure.
	 */
	@Test
	public void invalidSwipeWithItsTracksIsLeftToCheckValid() {
		final List<String> results = new ArrayList<String>();
		MagCardReader.OnSearchListener listener = new MagCardReader.OnSearchListener() {
			public void onCardStriped(boolean[] hasTrack, String[] track) {
				results.add("striped " + track[1]);
			}

			public void onFail(int errcode) {
				results.add("fail " + errcode);
			}

			public void onCrash() {
			}

			@Override
			public boolean checkValid(int[] trackStates, String[] track) {
				// Only an LRC error on track 2 is accepted as a valid swipe here.
				return trackStates[1] == TRACK_STATE_LRCERR;
			}
		};
		// The parcel holds the code, then each of the three tracks' state and data.
		Parcel swipe = Parcel.obtain();
		swipe.writeInt(MagCardReader.OnSearchListener.ERROR_INVALID);
		for (int state : new int[] { 0, MagCardReader.OnSearchListener.TRACK_STATE_LRCERR, 0 }) {
			swipe.writeInt(state);
			swipe.writeString(state == 0 ? "" : "6222021234567890123=4912101");
		}
		// Rewinds the parcel so onListened reads from the first int written.
		swipe.setDataPosition(0);
		listener.onListened(swipe);
		Parcel nothing = Parcel.obtain();
		nothing.writeInt(MagCardReader.OnSearchListener.ERROR_INVALID);
		nothing.setDataPosition(0);
		listener.onListened(nothing);
		// The first swipe passes checkValid and reports track 2's data; the second, with no
		// tracks, reports the invalid code to onFail.
		assertEquals(Arrays.asList("striped 6222021234567890123=4912101", "fail 65281"), results);
	}
}
