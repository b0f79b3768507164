/*
 * Runs as a sign-in step. It checks that field 62 holds exactly 80 hex characters (40 bytes) and
 * opens the pinpad. It then loads the PIN key and then the MAC key under the main key, and checks
 * each against its check value. It returns "success", or "error" with an error text stored in the
 * context.
 */
package com.landicorp.android.pos;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.TransactionContext;

import java.util.Arrays;

/**
 * 签到步骤：把应答62域中以主密钥加密的工作密钥装入密码键盘。
 * 62域：PIN密钥密文16字节、校验值4字节，MAC密钥密文16字节、校验值4字节。
 */
public class WorkKeys {

	public String execute(TransactionContext context) {
		String keys = context.getResponseField("62");
		Pinpad pinpad = context.getPinpad();
		// Short-circuit order means the pinpad is opened only for a well-formed field.
		if (keys == null || keys.length() != 80 || !pinpad.open()) {
			context.setValue("error", "工作密钥装载失败");
			return "error";
		}
		byte[] data = BytesUtil.hexString2Bytes(keys);
		// Offset 0 covers the PIN key (bytes 0–15, check bytes 16–19) and offset 20 the MAC key
		// (bytes 20–35, check bytes 36–39). && skips the MAC key if the PIN key fails.
		boolean ok = load(pinpad, Pinpad.KEYTYPE_PIN_KEY, PosApplication.PIN_KEY, data, 0)
				&& load(pinpad, Pinpad.KEYTYPE_MAC_KEY, PosApplication.MAC_KEY, data, 20);
		pinpad.close();
		if (!ok) {
			context.setValue("error", "工作密钥校验错");
			return "error";
		}
		return "success";
	}

	private boolean load(Pinpad pinpad, int type, int keyId, byte[] data, int offset) {
		// A key counts as loaded only when the pinpad accepts it and its computed check value
		// equals the 4 bytes that follow it.
		return pinpad.loadWorkKey(PosApplication.MAIN_KEY, type, keyId, BytesUtil.subBytes(data, offset, 16))
				&& Arrays.equals(BytesUtil.subBytes(data, offset + 16, 4), pinpad.calcKCV(keyId));
	}
}
