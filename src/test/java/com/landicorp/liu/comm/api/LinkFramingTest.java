/*
 * Checks the link's framing layers against worked bytes. It covers the Bluetooth frame with its
 * LRC and its rolling frame number, and the audio message split into numbered parts and joined
 * again by UnPackFrame. It also covers the 11-bit groups of Frame2Bit and Bit2Frame, and a full
 * round trip from bytes through the square and sine encoders and SquareDecode back to bytes.
 * FrameUtil's counters are static, so every test that packs a frame calls init first. The audio
 * receive tests call resetRecvDataFlag before their first UnPackFrame.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SineEncodeForProtocol;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.tms_for_noack.L_CommData;
import com.landicorp.tms_for_noack.L_CommFrame;
import com.landicorp.tms_for_noack.L_FrameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkFramingTest {

	/**
	 * Cuts each int to its low 8 bits, so 0xFF becomes the byte -1, which matches what the frames
	 * hold.
	 */
	private static List<Byte> list(int... values) {
		List<Byte> list = new ArrayList<Byte>();
		for (int v : values) {
			list.add((byte) v);
		}
		return list;
	}

	@Test
	public void bluetoothFrameCarriesLrcAndNumbersStepByEightWrapping() {
		// The value 0xFFF8 shows up below as the frame number bytes FF F8, right after the type
		// byte.
		FrameUtil.init(0x800, (short) 0xFFF8, (short) 0, (byte) 1);
		L_CommFrame frame = FrameUtil.PackBluetoothFrame(new L_CommData((byte) 'D', list(0x01, 0x02)));
		// The LRC is the XOR of every byte between STX and the LRC itself: the type, the two frame
		// number bytes, the two length bytes (0x0002) and the data.
		byte lrc = (byte) ('D' ^ 0xFF ^ 0xF8 ^ 0x00 ^ 0x02 ^ 0x01 ^ 0x02);
		// Layout traced: STX 0x02, type 'D', frame number FF F8, length 00 02, data 01 02, LRC,
		// ETX 0x03.
		assertArrayEquals(new byte[] { 0x02, 'D', (byte) 0xFF, (byte) 0xF8, 0x00, 0x02, 0x01, 0x02, lrc, 0x03 }, frame.toByteArray());
		// Packing moved the send counter on by 8, and 0xFFF8 + 8 = 0x10000, which wraps to 0 in 16
		// bits.
		assertEquals(0, FrameUtil.getSendFrameNumber());
		// The next frame therefore carries the wrapped number 0.
		assertEquals(8, FrameUtil.PackBluetoothFrame(new L_CommData((byte) 'A', null)).getFrameNumber() + 8);
	}

	@Test
	public void bluetoothFrameWithWrongLrcIsRejected() throws Exception {
		// The right LRC here is 0x44 ^ 0x10 ^ 0x01 ^ 0x55 = 0x00, so the 0x7F at index 7 must make
		// the unpacker throw with a message naming the LRC.
		byte[] frame = { 0x02, 'D', 0x00, 0x10, 0x00, 0x01, 0x55, 0x7F, 0x03 };
		try {
			FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(frame), 500);
			fail();
		} catch (FrameParseException e) {
			assertTrue(e.getMessage().contains("LRC"));
		}
		// With the right LRC written in, the same bytes unpack: the frame number comes from bytes
		// 2 and 3 (0x0010), and the length bytes 00 01 give one data byte.
		frame[7] = (byte) ('D' ^ 0x10 ^ 0x01 ^ 0x55);
		L_CommData data = FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(frame), 500);
		assertEquals(0x10, data.getFrameNum());
		assertEquals(list(0x55), data.getData());
	}

	@Test
	public void bluetoothFrameArrivingInPiecesIsReadWhole() throws Exception {
		final byte[] frame = { 0x02, 'D', 0x00, 0x10, 0x00, 0x01, 0x55, (byte) ('D' ^ 0x10 ^ 0x01 ^ 0x55), 0x03 };
		// Splitting after 3 bytes cuts inside the frame number; splitting after 7 leaves the LRC
		// and ETX for a later read, so the unpacker has to go on reading until the frame is whole.
		for (final int first : new int[] { 3, 7 }) {
			// The stream holds only the first piece until it is read, then the rest.
			ByteArrayInputStream stream = new ByteArrayInputStream(frame) {
				public synchronized int available() {
					// For first = 3 this reports 3 at pos 0; once those are read, pos is 3 and it
					// reports the remaining 6 of the 9 bytes.
					return pos < first ? first - pos : count - pos;
				}

				public synchronized int read(byte[] b, int off, int len) {
					// Clamping to available() stops a single read from taking bytes the stream has
					// not yet released.
					return super.read(b, off, Math.min(len, available()));
				}
			};
			L_CommData data = FrameUtil.UnPackBluetoothFrame(stream, 500);
			assertEquals(0x10, data.getFrameNum());
			assertEquals(list(0x55), data.getData());
		}
	}

	@Test
	public void audioMessageIsSplitIntoNumberedPartsAndJoinedAgain() {
		// Starting number 0x100 here; the 150 data bytes come out as three parts.
		FrameUtil.init(64, (short) 0x100, (short) 0, (byte) 1);
		List<Byte> data = new ArrayList<Byte>();
		for (int i = 0; i < 150; i++) {
			data.add((byte) i);
		}
		List<L_CommFrame> parts = FrameUtil.PackFrame(new L_CommData((byte) 'D', data));
		assertEquals(3, parts.size());
		// The first part gets the start plus 8 (0x108), and parts of one message then count up by
		// one, so the third is 0x10A.
		assertEquals(0x108, parts.get(0).getFrameNumber());
		assertEquals(0x10A, parts.get(2).getFrameNumber());
		// A part that is not the last holds 0x17 in its ETX position; the receiver answers it with
		// FRAME_NOT_OVER.
		assertEquals(0x17, parts.get(1).getETX());
		// Clears FrameUtil's static receive state before the first part arrives; the one received
		// object then collects the data of all three parts.
		FrameUtil.resetRecvDataFlag();
		L_CommData received = new L_CommData();
		assertEquals(FrameUtil.FRAME_NOT_OVER, FrameUtil.UnPackFrame(frameBytes(parts.get(0)), received));
		assertEquals(FrameUtil.FRAME_NOT_OVER, FrameUtil.UnPackFrame(frameBytes(parts.get(1)), received));
		assertEquals(FrameUtil.SUCCESS, FrameUtil.UnPackFrame(frameBytes(parts.get(2)), received));
		assertEquals(data, received.getData());
		// After part 0x10A is taken, the receive number stands one past it at 0x10B, and the ACK
		// packed next carries that number.
		assertEquals(0x10B, FrameUtil.getRecvFrameNumber());
		// the ACK of the message's first frame
		L_CommFrame ack = FrameUtil.PackFrame(new L_CommData((byte) 'A', null)).get(0);
		assertEquals(0x10B, ack.getFrameNumber());
	}

	/** The frame without the extension bytes the audio link appends. */
	private static List<Byte> frameBytes(L_CommFrame frame) {
		List<Byte> bytes = frame.toByteList();
		// subList returns a view of the frame's list, which is why the repeat test copies it
		// before changing a byte.
		return bytes.subList(0, bytes.size() - frame.getFrameExtension().size());
	}

	@Test
	public void audioDataRepeatedAfterALostAckIsReportedAsRepeat() {
		FrameUtil.init(256, (short) 0x200, (short) 0, (byte) 1);
		L_CommFrame frame = FrameUtil.PackFrame(new L_CommData((byte) 'D', list(0x31))).get(0);
		FrameUtil.resetRecvDataFlag();
		// The first copy is accepted; sending the identical frame again, as when its ACK was lost,
		// comes back as FRAME_REPEAT.
		assertEquals(FrameUtil.SUCCESS, FrameUtil.UnPackFrame(frameBytes(frame), new L_CommData()));
		assertEquals(FrameUtil.FRAME_REPEAT, FrameUtil.UnPackFrame(frameBytes(frame), new L_CommData()));
		List<Byte> broken = new ArrayList<Byte>(frameBytes(frame));
		// Index 6 is the one data byte, after STX, type, two number bytes and two length bytes.
		// Changing 0x31 to 0x32 breaks the LRC, and the LRC error wins even though the number is
		// also a repeat.
		broken.set(6, (byte) 0x32);
		assertEquals(FrameUtil.FRAME_LRC_ERROR, FrameUtil.UnPackFrame(broken, new L_CommData()));
	}

	@Test
	public void bytesAreFramedAsStartDataLsbFirstEvenParityStop() {
		// Each byte becomes an 11-bit group: start 0, eight data bits least significant first, an
		// even-parity bit, then stop 1.
		BitSet bits = FrameUtil.Frame2Bit(list(0x03, 0x01));
		// 0x03 gives 0 11000000 0 1 (two ones, so parity 0); 0x01 gives 0 10000000 1 1 (one one,
		// so parity 1).
		int[] expected = { 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1 };
		int[] actual = new int[22];
		for (int i = 0; i < 22; i++) {
			actual[i] = bits.get(i) ? 1 : 0;
		}
		assertArrayEquals(expected, actual);
		List<Byte> back = new ArrayList<Byte>();
		assertEquals(FrameUtil.SUCCESS, FrameUtil.Bit2Frame(actual, 22, back));
		assertEquals(list(0x03, 0x01), back);
		// The string form takes the same 11-character groups; the next line's stop bit of 0 is the
		// ETX error.
		assertEquals(FrameUtil.SUCCESS, FrameUtil.Bit2Frame("01100000001", new ArrayList<Byte>()));
		assertEquals(FrameUtil.BIT_ETX_ERROR, FrameUtil.Bit2Frame("01100000000", new ArrayList<Byte>()));
		// A group whose parity bit does not match its data is refused, here and in the no-ACK link.
		assertEquals(FrameUtil.BIT_LRC_ERROR, FrameUtil.Bit2Frame("01000000001", new ArrayList<Byte>()));
		assertEquals(L_FrameUtil.BIT_LRC_ERROR, L_FrameUtil.Bit2Frame("01000000001", new ArrayList<Byte>()));
		// With parity 1 the single data one is balanced, so the same group is accepted.
		assertEquals(L_FrameUtil.SUCCESS, L_FrameUtil.Bit2Frame("01000000011", new ArrayList<Byte>()));
	}

	@Test
	public void badStartOrStopBitIsIgnoredAsNoiseOnlyAtTheStart() {
		// Six all-zero groups with only their stop bits set; zero data with parity 0 already has
		// even parity.
		int[] bits = new int[66];
		for (int i = 0; i < 6; i++) {
			bits[i * 11 + 10] = 1;
		}
		// A bad start bit in the first group is dropped as noise rather than failing the frame.
		bits[0] = 1;
		assertEquals(FrameUtil.FRAME_IGNORE_ERROR, FrameUtil.Bit2Frame(bits, 66, new ArrayList<Byte>()));
		bits[0] = 0;
		// The same fault in the last group (bit 55) is reported as a real STX error.
		bits[5 * 11] = 1;
		assertEquals(FrameUtil.BIT_STX_ERROR, FrameUtil.Bit2Frame(bits, 66, new ArrayList<Byte>()));
		bits[5 * 11] = 0;
		// Clearing the last group's stop bit (bit 65) gives the ETX error.
		bits[5 * 11 + 10] = 0;
		assertEquals(FrameUtil.BIT_ETX_ERROR, FrameUtil.Bit2Frame(bits, 66, new ArrayList<Byte>()));
	}

	@Test
	public void squareAndSineWavesDecodeBackToTheBits() {
		byte[] data = { 0x02, 'D', 0x00, 0x08, (byte) 0xFF, 0x00, 0x55 };
		CSetting setting = new CSetting();
		// Runs once with the setting's default encoder and once with the sine encoder; the same
		// square-wave decoder must read both.
		for (Encode encode : Arrays.asList(setting.getEncode(), new SineEncodeForProtocol(setting))) {
			// Leaves 4410 silent samples before the signal and 4410 after it; the trailing part
			// stays zero from when the array was made.
			short[] samples = new short[4410 + encode.LengthOfEncodeData(data) + 4410];
			// EncodeMuteStream's return value is the offset at which EncodeData starts writing the
			// bytes.
			encode.EncodeData(samples, encode.EncodeMuteStream(samples, 0, 4410), data, data.length);
			SquareDecode decode = new SquareDecode();
			decode.SetParameter(44100, 3675);
			List<int[]> bursts = new ArrayList<int[]>();
			// Feeding 1000 samples at a time makes the decoder carry one burst across many calls;
			// exactly one burst must come out for the whole signal.
			for (int i = 0; i < samples.length; i += 1000) {
				bursts.addAll(decode.DecodeData(Arrays.copyOfRange(samples, i, Math.min(samples.length, i + 1000))));
			}
			assertEquals(1, bursts.size());
			List<Byte> bytes = new ArrayList<Byte>();
			assertEquals(FrameUtil.SUCCESS, FrameUtil.Bit2Frame(bursts.get(0), bursts.get(0).length, bytes));
			assertEquals(list(0x02, 'D', 0x00, 0x08, 0xFF, 0x00, 0x55), bytes);
		}
	}
}
