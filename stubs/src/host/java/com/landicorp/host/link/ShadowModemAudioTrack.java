package com.landicorp.host.link;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the phone's audio output to the jack, on Robolectric's AudioTrack shadow: the
 * 16-bit samples written go to the plugged AudioJackReader, at the pace of playing; with no
 * reader they are played to nobody.
 */
@Implements(AudioTrack.class)
public class ShadowModemAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		AudioJackReader reader = AudioJackReader.plugged();
		if (reader != null) {
			reader.heard(audioData, offsetInShorts, sizeInShorts);
		} else {
			AudioJackReader.pace(sizeInShorts);
		}
		return sizeInShorts;
	}
}
