package com.landicorp.host.link;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SquareEncodeForProtocol;
import com.landicorp.robert.comm.setting.CSetting;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a card reader on the audio jack (the M15 kind), behind Robolectric's audio
 * shadows: plugIn sets the wired headset on and broadcasts the plug; what the phone plays
 * (ShadowModemAudioTrack) is decoded with the project's own SquareDecode and FrameUtil.Bit2Frame,
 * the frames go through the link protocol of LinkDevice, and the answers are encoded with the
 * project's SquareEncodeForProtocol and recorded by the phone through ShadowAudioRecord. Both
 * directions run SPEED times faster than real time.
 */
public class AudioJackReader extends LinkDevice {

	public static final int SPEED = 4;

	private static AudioJackReader sPlugged = null;

	private final CSetting mSetting = new CSetting();
	private final Decode mDecode = mSetting.getDecode();
	private final Encode mEncode = mSetting.getEncode();
	private final List<Short> mToPhone = new ArrayList<Short>();

	public AudioJackReader() {
		mDecode.SetParameter(mSetting.getPlaySampleRate(), mSetting.getPlayBaudRate());
	}

	/** The reader whose jack is in the phone, or null. */
	static AudioJackReader plugged() {
		return sPlugged;
	}

	/** Puts the reader's jack into the phone. */
	public void plugIn() {
		sPlugged = this;
		reset();
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				return new ShadowAudioRecord.AudioRecordSource() {
					@Override
					public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
						return record(buffer, offset, size);
					}
				};
			}
		});
		plug(1);
	}

	/** Pulls the jack out. */
	public void unplug() {
		sPlugged = null;
		plug(0);
	}

	private static void plug(int state) {
		Context context = RuntimeEnvironment.getApplication();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(state == 1);
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		intent.putExtra("state", state);
		intent.putExtra("microphone", 1);
		context.sendStickyBroadcast(intent);
	}

	/** Samples the phone played, at the pace of playing. */
	void heard(short[] samples, int offset, int size) {
		short[] block = new short[size];
		System.arraycopy(samples, offset, block, 0, size);
		for (int[] bits : mDecode.DecodeData(block)) {
			List<Byte> bytes = new ArrayList<Byte>();
			if (bits.length > 0 && FrameUtil.Bit2Frame(bits, bits.length, bytes) == FrameUtil.SUCCESS) {
				frameIn(bytes);
			}
		}
		tick();
		pace(size);
	}

	/** Cuts the frame out of the decoded bytes (what follows its end is padding). */
	private void frameIn(List<Byte> bytes) {
		int start = bytes.indexOf(Byte.valueOf(STX));
		if (start < 0 || bytes.size() < start + 6) {
			return;
		}
		int length = ((bytes.get(start + 4) & 0xFF) << 8) | (bytes.get(start + 5) & 0xFF);
		if (bytes.size() < start + length + 8) {
			return;
		}
		byte[] frame = new byte[length + 8];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = bytes.get(start + i);
		}
		onFrame(frame);
	}

	/** What the phone records: the reader's queued answer, else silence. */
	private int record(short[] buffer, int offset, int size) {
		synchronized (mToPhone) {
			for (int i = 0; i < size; i++) {
				buffer[offset + i] = mToPhone.isEmpty() ? 0 : mToPhone.remove(0);
			}
		}
		pace(size);
		return size;
	}

	@Override
	protected void transmit(byte[] frame) {
		short[] samples = new short[mSetting.getPlaySampleRate() / 10 + mEncode.LengthOfEncodeData(frame)];
		int pos = mEncode.EncodeMuteStream(samples, 0, mSetting.getPlaySampleRate() / 10);
		mEncode.EncodeData(samples, pos, frame, frame.length);
		synchronized (mToPhone) {
			for (short s : samples) {
				mToPhone.add(s);
			}
		}
	}

	@Override
	protected long ackTimeout() {
		return 4000;
	}

	/** Waits as long as the samples take to play, at 44100 Hz and SPEED. */
	static void pace(int samples) {
		try {
			Thread.sleep(samples * 1000L / 44100 / SPEED);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
