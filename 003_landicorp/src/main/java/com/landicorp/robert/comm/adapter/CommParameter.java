package com.landicorp.robert.comm.adapter;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.robert.comm.setting.AudioCommParam;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * The parameters of one link, audio jack or Bluetooth, as calibration finds them and
 * openDevice takes them. save and load keep them in the file format of CommParamLoader.
 */
public class CommParameter {

	public enum CommParamType {
		TYPE_AUDIOJACK, TYPE_BLUETOOTH
	}

	private CommParamType mType = CommParamType.TYPE_BLUETOOTH;

	private AudioCommParam mAudioCommParam = null;

	private BluetoothCommParam mBluetoothCommParam = null;

	public CommParameter() {
	}

	public CommParameter(BluetoothCommParam param) {
		this(param, CommParamType.TYPE_BLUETOOTH);
	}

	public CommParameter(BluetoothCommParam param, CommParamType type) {
		mBluetoothCommParam = param;
		mType = type;
	}

	public CommParameter(AudioCommParam param, CommParamType type) {
		mAudioCommParam = param;
		mType = type;
	}

	public AudioCommParam getAudioCommParam() {
		return mAudioCommParam;
	}

	public BluetoothCommParam getBluetoothCommParam() {
		return mBluetoothCommParam;
	}

	/**
	 * Writes the parameters of this one's type to the file; false when there are none or the
	 * file cannot be written.
	 */
	public boolean save(String path) {
		boolean audio = mType == CommParamType.TYPE_AUDIOJACK;
		Object param = audio ? mAudioCommParam : mBluetoothCommParam;
		if (param == null) {
			return false;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CommParams>\n\t<");
		xml.append(audio ? CommParamLoader.TAG_AUDIO : CommParamLoader.TAG_BLUETOOTH);
		try {
			for (Method m : param.getClass().getMethods()) {
				if (m.getName().startsWith("XCP_get")) {
					xml.append(' ').append(m.getName().substring(7)).append("=\"").append(m.invoke(param)).append('"');
				}
			}
			xml.append("/>\n</CommParams>\n");
			try (FileWriter writer = new FileWriter(path)) {
				writer.write(xml.toString());
			}
			return true;
		} catch (IOException | ReflectiveOperationException e) {
			return false;
		}
	}

	/**
	 * Reads Bluetooth parameters from the file, else audio ones; false when it holds neither.
	 */
	public boolean load(String path) {
		mBluetoothCommParam = new CommParamLoader<BluetoothCommParam>(CommParamLoader.TAG_BLUETOOTH).LoadFromFileSystem(path);
		if (mBluetoothCommParam != null) {
			mType = CommParamType.TYPE_BLUETOOTH;
			return true;
		}
		mAudioCommParam = new CommParamLoader<AudioCommParam>(CommParamLoader.TAG_AUDIO).LoadFromFileSystem(path);
		mType = CommParamType.TYPE_AUDIOJACK;
		return mAudioCommParam != null;
	}
}
