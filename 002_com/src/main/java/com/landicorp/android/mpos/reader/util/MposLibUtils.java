package com.landicorp.android.mpos.reader.util;

import com.landicorp.mpos.reader.model.MPosInputPinDataIn;

public class MposLibUtils {

	/**
	 * 生成读卡器键盘输入PIN的参数
	 * @param pinMode PIN块格式
	 * @param pinKeyIndex PIN密钥索引
	 * @param timeout 超时时间（秒）
	 * @param amount 金额（6字节BCD）
	 * @param pan 卡号
	 */
	public static MPosInputPinDataIn createMPosInputPinDataIn(byte pinMode,
			byte pinKeyIndex, byte timeout, byte[] amount, String pan) {
		MPosInputPinDataIn data = new MPosInputPinDataIn();
		data.setPinMode(pinMode);
		data.setPinKeyIndex(pinKeyIndex);
		data.setTimeout(timeout);
		data.setAmount(amount);
		data.setPan(pan);
		return data;
	}
}
