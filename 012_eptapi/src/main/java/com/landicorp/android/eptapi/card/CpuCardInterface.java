package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;

/**
 * CPU卡驅動
 */
public interface CpuCardInterface<T extends CpuCardInterface.OnExchangeListener> {
	
	/**
	 * 通訊
	 * @param apdu 要發送的指令
	 * @param listener 通訊監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	void exchangeApdu(byte[] apdu, T listener) throws RequestException;
	
	/**
	 * 通訊監聽器
	 */
	abstract class OnExchangeListener 
		extends RemoteListener {}
}
