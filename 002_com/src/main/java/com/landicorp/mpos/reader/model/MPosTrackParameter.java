/*
 * Holds the one setting for reading tracks, the track key index byte, which is 0 until
 * setTrackKeyIndex is called.
 */
package com.landicorp.mpos.reader.model;

/**
 * 读取磁道数据的参数：加密磁道所用的磁道密钥索引
 */
public class MPosTrackParameter {
	private byte TrackKeyIndex;

	public byte getTrackKeyIndex() {
		return TrackKeyIndex;
	}

	public void setTrackKeyIndex(byte trackKeyIndex) {
		TrackKeyIndex = trackKeyIndex;
	}
}
