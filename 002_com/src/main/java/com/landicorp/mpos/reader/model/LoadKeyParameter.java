/*
 * Holds the inputs for loading a working key under a master key: two index bytes and the key
 * bytes. Each value is stored as given, and the key array is kept by reference rather than copied.
 */
package com.landicorp.mpos.reader.model;

/**
 * 加载工作密钥（PIN、MAC、磁道密钥）的参数：主密钥索引、密钥ID、密钥密文加校验值
 */
public class LoadKeyParameter {
	private byte MasterKeyIndex;
	private byte KeyID;
	private byte[] Key;

	public byte getMasterKeyIndex() {
		return MasterKeyIndex;
	}

	public void setMasterKeyIndex(byte masterKeyIndex) {
		MasterKeyIndex = masterKeyIndex;
	}

	public byte getKeyID() {
		return KeyID;
	}

	public void setKeyID(byte keyID) {
		KeyID = keyID;
	}

	public byte[] getKey() {
		return Key;
	}

	public void setKey(byte[] key) {
		Key = key;
	}
}
