/*
 * Checks PausableHandler, the BytesUtil and BytesBuffer byte helpers, and TLVList encoding. Posted
 * runnables run only when the test idles the Robolectric main looper, so it controls when queued
 * work may run.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void pausedHandlerHoldsMessagesUntilResumedInOrder() {
		final List<String> ran = new ArrayList<String>();
		PausableHandler handler = new PausableHandler();
		handler.pause();
		handler.post(new Runnable() {
			public void run() {
				ran.add("first");
			}
		});
		handler.post(new Runnable() {
			public void run() {
				ran.add("second");
			}
		});
		// While paused, the handler keeps both runnables back even though the looper runs
		// everything queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran.isEmpty());

		handler.resume();
		handler.post(new Runnable() {
			public void run() {
				ran.add("later");
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// On resume, the held messages run ahead of the one posted after it, in the order they
		// were posted.
		assertEquals("[first, second, later]", ran.toString());
	}

	@Test
	public void subBytesTakesTheRestForMinusOneAndCutsAtTheEnd() {
		byte[] data = BytesUtil.hexString2Bytes("0102030405");
		// -1 takes every byte from offset 2; a length of 8 from offset 3 stops at the array end,
		// giving two bytes.
		assertArrayEquals(BytesUtil.hexString2Bytes("030405"), BytesUtil.subBytes(data, 2, -1));
		assertArrayEquals(BytesUtil.hexString2Bytes("0405"), BytesUtil.subBytes(data, 3, 8));
		// An odd-length hex string is left-padded with a zero nibble: "123" becomes 01 23.
		assertArrayEquals(new byte[] { 0x01, 0x23 }, BytesUtil.hexString2Bytes("123"));
		assertEquals("0405", new BytesBuffer() {
			{
				setData(BytesUtil.hexString2Bytes("0102030405"));
			}
		}.subBytes(3, 2).toHexString());
	}

	@Test
	public void tlvListWritesBerLengthsAndLongTags() {
		TLVList list = new TLVList();
		list.addTLV(new TLV("9F02", BytesUtil.hexString2Bytes("000000000100")));
		list.addTLV(new TLV("70", new byte[200]));
		list.addTLV(new TLV("DF8101", new byte[300]));
		byte[] binary = list.toBinary();
		// The first TLV takes 9 bytes: a 2-byte tag, the length byte 06 and 6 value bytes.
		assertEquals("9F0206000000000100", BytesUtil.bytes2HexString(BytesUtil.subBytes(binary, 0, 9)));
		// 200 is over 127, so the BER length takes the 81 prefix: 81 C8.
		assertEquals("7081C8", BytesUtil.bytes2HexString(BytesUtil.subBytes(binary, 9, 3)));
		// The second TLV takes 1+2+200 = 203 bytes and ends at 212; 300 needs two length bytes, 82
		// 01 2C, after the three-byte tag DF8101.
		assertEquals("DF810182012C", BytesUtil.bytes2HexString(BytesUtil.subBytes(binary, 212, 6)));
	}
}
