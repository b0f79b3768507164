/*
 * Keeps one driver per PSAM slot number, each an InsertCpuCardDriver whose port name is built from
 * that number. getCard creates an instance on first request and returns the cached one after that.
 */
package com.landicorp.android.eptapi.card;

import java.util.HashMap;

/**
 * PSam 卡驅動
 */
public class PSamCard extends InsertCpuCardDriver {
	
	/*******************************************************************************
	 *********************************** 成員變量 **********************************
	 *******************************************************************************/

	/** 端口號 */
	private int mPort = -1;
	
	/** 生成的實例對象 */
	private static HashMap<Integer, PSamCard> mInstances = new HashMap<Integer, PSamCard>();

	/*******************************************************************************
	 ********************************** 對外接口 ***********************************
	 *******************************************************************************/
	
	/**
	 * 構造函數
	 * @param port 端口號
	 */
	private PSamCard(int port){
		// The port name is SAM, then the number, then CARD: port 1 gives SAM1CARD.
		super("SAM" + port + "CARD");
		mPort = port;
	}
	
	/**
	 * 獲取psam實例對象
	 * @param port psam端口號
	 * @return PsamCard實例對象
	 */
	public static PSamCard getCard(int port){
		// Locking the shared map makes lookup and insert one step, so concurrent callers for the
		// same port get a single instance.
		synchronized (mInstances) {
			PSamCard card = mInstances.get(port);
			if(card != null){
				return card;
			}
			
			card = new PSamCard(port);
			mInstances.put(port, card);
			return card;
		}
	}

	/** 獲取端口號 */
	public int getPort() {
		return mPort;
	}

}
