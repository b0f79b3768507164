/*
 * Plays a short tone and vibrates after a scan, each only when its flag is on. updatePrefs has to
 * run before the first playBeepSoundAndVibrate: it reads both flags from PreferencesManager and
 * creates the ToneGenerator only when beeping is on. release frees the generator and clears the
 * field, so a later updatePrefs creates a new one.
 */
package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

/**
 * Beeps and vibrates after a successful scan, as the beep and vibrate settings say.
 */
final class BeepManager {
	private static final String TAG = "ScanDecoder_BeepManager";
	private static final int BEEP_DURATION_MS = 150;
	private static final long VIBRATE_DURATION_MS = 200L;

	private final Activity activity;
	private ToneGenerator toneGenerator = null;
	private boolean playBeep;
	private boolean vibrate;

	BeepManager(Activity activity) {
		this.activity = activity;
		// Sends the volume keys to the music stream, the same stream the tone generator plays on.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	void updatePrefs() {
		playBeep = PreferencesManager.getShouldPlayBeep();
		vibrate = PreferencesManager.getShouldVibrate();
		if (playBeep && toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		}
	}

	void playBeepSoundAndVibrate() {
		LogUtils.i(TAG, Util.getMethodLine() + "playBeep=" + playBeep + ",vibrate=" + vibrate);
		// With playBeep on, the generator is still null after release or before any updatePrefs;
		// in that case the beep is skipped and vibration can still run.
		if (playBeep && toneGenerator != null) {
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION_MS);
		}
	}

	void release() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
