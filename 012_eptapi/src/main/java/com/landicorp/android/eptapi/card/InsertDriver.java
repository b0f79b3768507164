package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;

/**
 * 插卡卡驅動
 */
public interface InsertDriver {
	
	/**
	 * 檢查是否放卡
	 * @throws RequestException 執行遠端請求出錯
	 */
	boolean exists() throws RequestException;

	/**
	 * 下電
	 * @throws RequestException 執行遠端請求出錯
	 */
	void halt() throws RequestException;

	/** 獲取驅動名 */
	String getDriverName();

	/** 獲取讀卡器設備名 */
	String getDeviceName();

}
