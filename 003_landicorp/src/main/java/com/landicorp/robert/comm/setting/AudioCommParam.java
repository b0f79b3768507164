/*
 * Holds one set of audio link parameters as plain primitive fields with getters and setters.
 * CSetting.initSetting copies them into its own fields, and the no-argument constructor supplies
 * the values used when no parameters are given.
 */
package com.landicorp.robert.comm.setting;

import android.media.MediaRecorder;

import com.landicorp.robert.comm.control.Logger;

/**
 * 音频参数配置类
 * 
 */
public class AudioCommParam implements Cloneable {

	// 波形
	private int wave;
	// 发送波特率
	private short sendBaud;
	// 发送音量
	private float sendVolume;
	// 接收波特率
	private short recvBaud;

	// 电压
	private short voltage;
	// 录制声音方式
	private int audioSource;
	// 任务帧长
	private short frameLength;
	// 播放数据采样率
	private int playSampleFrequency;
	// 录制数据采样率
	private int recordSampleFrequency;
	
	private static final String LOG_FILENAME = "I-AudioCommParam.txt";

	public int XCP_getPlaySampleFrequency() {
		return this.playSampleFrequency;
	}

	public int XCP_getRecordSampleFrequency() {
		return this.recordSampleFrequency;
	}

	public void XCP_setPlaySampleFrequency(int frequency) {
		this.playSampleFrequency = frequency;
	}

	public void XCP_setRecordSampleFrequency(int frequency) {
		this.recordSampleFrequency = frequency;
	}

	public int XCP_getWave() {
		return wave;
	}
	
	public void XCP_setWave(int wave) {
		this.wave = wave;
	}

	public short XCP_getSendBaud() {
		return sendBaud;
	}
	public void XCP_setSendBaud(short sendBaud) {
		this.sendBaud = sendBaud;
	}

	public float XCP_getSendVolume() {
		return sendVolume;
	}
	public void XCP_setSendVolume(float sendVolume) {
		this.sendVolume = sendVolume;
	}

	public short XCP_getRecvBaud() {
		return recvBaud;
	}
	public void XCP_setRecvBaud(short revcBaud) {
		this.recvBaud = revcBaud;
	}

	public short XCP_getVoltage() {
		return voltage;
	}
	public void XCP_setVoltage(short voltage) {
		this.voltage = voltage;
	}

	public int XCP_getAudioSource() {
		return audioSource;
	}
	public void XCP_setAudioSource(int audioSource) {
		this.audioSource = audioSource;
	}

	public short XCP_getFrameLength() {
		return frameLength;
	}
	public void XCP_setFrameLength(short framelength) {
		this.frameLength = framelength;
	}

	/**
	 * Both sample rates are fixed at 44100 whatever the arguments; use the frequency setters to
	 * change them. Values are stored unchecked, and CSetting.initSetting later rejects a frame
	 * length under 64 with IllegalArgumentException.
	 */
	public AudioCommParam(int wave, short sendbaudrate, float volume,
			short recvbaudrate, short voltage, int audioSource,
			short frameLength, String model) {
		this.wave = wave;
		this.sendBaud = sendbaudrate;
		this.sendVolume = volume;
		this.recvBaud = recvbaudrate;
		this.audioSource = audioSource;
		this.voltage = voltage;
		this.frameLength = frameLength;
		this.playSampleFrequency = 44100;
		this.recordSampleFrequency = 44100;
	}

	@Override
	public String toString() {
		String str = super.toString() + " { wave = " + wave + " sendBaud = "
				+ sendBaud + " sendVolume = " + sendVolume + " recvBaud = "
				+ recvBaud + " audioSource = " + audioSource + " voltage = "
				+ voltage + " frameLength = " + frameLength
				+ " playSampleFrequency = " + playSampleFrequency
				+ " recordSampleFrequency = " + recordSampleFrequency + " } ";
		return str;
	}

	@Override
	public AudioCommParam clone() {

		AudioCommParam acp = null;
		try {
			// Every field is a primitive, so the shallow copy from Object.clone shares nothing
			// with the original. Because the class implements Cloneable, the catch branch is not
			// expected to run; if it did, the logged failure would return null.
			acp = (AudioCommParam) super.clone();
		} catch (CloneNotSupportedException e) {
			
			Logger.shareInstance().writeLog(LOG_FILENAME, "AudioCommParam : clone throw CloneNotSupportedException = " + e.getMessage());
		}
		return acp;
	}

	/**
	 * Values CSetting.initSetting uses when it receives null. The frame length of 256 passes its
	 * minimum of 64, and the voltage of 1500 overwrites CSetting's own field default of 3300.
	 */
	public AudioCommParam() {
		this.wave = CSetting.WAVE_SHAPE_SQUARE;
		this.sendBaud = 3675;
		this.sendVolume = 1.0f;
		this.recvBaud = 3675;
		this.audioSource = MediaRecorder.AudioSource.MIC;
		this.voltage = 1500;
		this.frameLength = 256;
		this.playSampleFrequency = 44100;
		this.recordSampleFrequency = 44100;
	}
}
