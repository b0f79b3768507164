/*
 * Holds one shared registry of public key entries, each keyed by a 6-byte ID built from the key's
 * RID and index, plus a flag marking whether a full package download is needed. The flag is saved
 * along with the entries: syncOtherData writes it as one Boolean, and loadOtherData reads it back.
 * Setting the flag through setNeedUpdate also calls sync.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PublicKeyParameterManager extends ParameterManager<PublicKeyInfo> {
	private static final String TAG = "PublicKeyParameterManager";

	private static PublicKeyParameterManager instance = new PublicKeyParameterManager();

	/**
	 * Starts true, so a full download is requested until something clears the flag.
	 */
	private boolean needUpdate = true;

	private PublicKeyParameterManager() {
	}

	public static PublicKeyParameterManager getInstance() {
		return instance;
	}

	@Override
	public boolean init(String publicKeyFilePath) {
		boolean isLoadSuccess = super.init(publicKeyFilePath);
		PublicKeyInfo info = new PublicKeyInfo();// 模拟传入公钥
		info.setRid(new byte[] { (byte) 0x96, 0, 0, 0x03 });
		info.setIndex((byte) 0x03);
		return isLoadSuccess;
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	/**
	 * 获取需要整包下载的标记
	 * 
	 * @return
	 */
	public boolean isNeedUpdate() {
		return needUpdate;
	}

	/**
	 * 设置需要整包下载
	 * 
	 * @param needUpdate
	 */
	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
		this.sync();
	}

	/**
	 * 生成公钥的ID
	 * 
	 * @param rid
	 * @param index
	 * @return
	 */
	public static byte[] makeParameterId(byte[] rid, byte index) {
		byte[] parameterId = new byte[6];
		// Copies only the first 5 RID bytes, so rid must hold at least 5. Longer RIDs are cut to 5
		// bytes. For example, rid A0 00 00 00 03 with index 0x09 gives the ID A0 00 00 00 03 09.
		System.arraycopy(rid, 0, parameterId, 0, 5);
		parameterId[5] = index;
		return parameterId;
	}

	@Override
	protected byte[] getParameterId(PublicKeyInfo param) {
		return makeParameterId(param.getRid(), param.getIndex());
	}

	@Override
	protected void syncOtherData(ObjectOutputStream out) throws IOException {
		out.writeObject(this.isNeedUpdate());
	}

	@Override
	protected void loadOtherData(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Must read exactly the one Boolean that syncOtherData writes, at the same position in the
		// stream.
		this.setNeedUpdate((Boolean) in.readObject());
	}

}
