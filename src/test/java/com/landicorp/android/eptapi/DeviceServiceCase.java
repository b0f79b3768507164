package com.landicorp.android.eptapi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.host.MasterCtlService;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs a job against the device-service stand-in: start() puts in the devices the input names and
 * logs the app in, await() idles the main looper, where listeners run, until the answer is there.
 */
public abstract class DeviceServiceCase {
	protected static final String AID = "A000000333010101";
	protected static final String PAN = "6222021234567890123";
	/** A debit card of AID, with PAN, its track 2, expiry, name and an online PIN CVM. */
	protected static final String CARD = tlv("4F", AID) + tlv("50", hex("PBOC DEBIT")) + tlv("5A", PAN + "F")
			+ tlv("57", PAN + "D25121010000012345678") + tlv("5F24", "491231") + tlv("5F20", hex("ZHANG/SAN"))
			+ tlv("5F34", "01") + tlv("8E", "00000000000000004203") + tlv("9F79", "000000010000");

	protected MasterCtlService service;

	protected void start(String... input) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < input.length; i += 2) {
			map.put(input[i], input[i + 1]);
		}
		service = MasterCtlService.start(map);
		DeviceService.login(RuntimeEnvironment.getApplication());
	}

	@After
	public void logout() {
		DeviceService.logout();
	}

	protected static void await(Callable<Boolean> answered) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !answered.call(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				fail("the device service did not answer");
			}
			shadowOf(getMainLooper()).idle();
		}
	}

	protected static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	protected static String hex(String text) {
		return BytesUtil.bytes2HexString(StringUtil.getGBK(text));
	}
}
