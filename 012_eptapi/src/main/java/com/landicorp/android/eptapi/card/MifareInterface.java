package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;

/**
 * M1卡驅動
 */
public interface MifareInterface <T1 extends MifareInterface.OnResultListener, T2 extends MifareInterface.OnReadListener>{

	/**
	 * 認證方式二<br>
	 * 【說明】 認證某塊是否有操作該塊的權限。
	 * @param blockIdx 塊號
	 * @param key 密鑰模式，“KEY_A” 或“KEY_B”。KEY_A = 1 使用密碼A認
     *            證； KEY_B = 2 使用密碼B認證
	 * @param pwd 密碼
	 * @throws RequestException 執行遠端請求出錯
	 */
	void authBlock(int blockIdx, int key, byte[] pwd, T1 resultListener) throws RequestException;
	
	/**
	 * 認證方式一<br>
	 * 【說明】 認證某扇區是否有操作該扇區的權限。
	 * @param flashNo 扇區號
	 * @param key 密鑰模式，“KEY_A” 或“KEY_B”。KEY_A = 1 使用密碼A認
     *            證； KEY_B = 2 使用密碼B認證
	 * @param pwd 密碼
	 * @throws RequestException 執行遠端請求出錯
	 */
	void authSector(int flashNo, int key, byte[] pwd, T1 resultListener) throws RequestException;
	
	/**
	 * 讀塊
	 * @param blockIdx 塊號
	 * @param listener 讀取結果監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	void readBlock(int blockIdx, T2 listener) throws RequestException;
	
	/**
	 * 寫塊
	 * @param blockIdx 塊號
	 * @param data 待寫入的數據
	 * @param listener 操作結果監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	void writeBlock(int blockIdx, byte[] data, T1 listener) throws RequestException;
	
	/**
	 * 備份<br>
	 * 【說明】備份sourceBlock
     * 到暫存器A中
	 * @param sourceBlock 源塊號
	 * @param listener 操作結果監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	void backup(int sourceBlock, T1 listener) throws RequestException;

    /**
     * 修復暫存器<br>
     * 【說明】備份disBlock到Ram中
     * @param disBlock 源塊號
     * @param listener 操作結果監聽器
     * @throws RequestException 執行遠端請求出錯
     */
    void restoreRAM(int disBlock, T1 listener) throws RequestException;
	
	/**
	 * 恢復<br>
	 * 【說明】將暫存器A中的內容恢復到disBlock。
	 * @param disBlock 目標塊號
	 * @param listener 操作結果監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	void restore(int disBlock, T1 listener) throws RequestException;

    /**
     * 傳輸<br>
     * 【說明】將暫存器RAM中的內容恢復到sourceBlock。
     * @param sourceBlock 目標塊號
     * @param listener 操作結果監聽器
     * @throws RequestException 執行遠端請求出錯
     */
    void transferRAM(int sourceBlock, T1 listener) throws RequestException;
	
	/**
	 * 增值<br>
	 * 【說明】將sourceBlock的數據+value後返回，
	 * 同時也將數據復制給暫存器A
	 * @param sourceBlock 塊號
	 * @param value 增值值
	 * @param listener 操作結果監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	void increase(int sourceBlock, int value, T1 listener) throws RequestException;
	
	/**
	 * 扣值<br>
	 * 【說明】將sourceBlock的數據-value後返回，
	 * 同時也將數據復制給暫存器A
	 * @param sourceBlock 塊號
	 * @param value 扣值值
	 * @param listener 操作結果監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	void decrease(int sourceBlock, int value, T1 listener) throws RequestException;

	/**
	 * 操作結果監聽器
	 */
	abstract class OnResultListener 
		extends RemoteListener {

		/**
		 * Unlike OnReadListener, this method is not final, so a subclass may replace the
		 * self-uninstall below.
		 */
		@Override
		protected void onListened(Parcel data){
			// The listener uninstalls itself before reading the result, so one install serves one
			// result. The driver methods install it again on every call.
			MasterController.getInstance().uninstallListener(this);
			// The error code comes first. 0 means success, and any other value goes to onFail.
			int errcode = data.readInt();
			if(errcode == 0) {
				onSuccess();
			} else {
				onFail(errcode);
			}
		}
		/** 操作成功 */
		protected abstract void onSuccess();
		/** 操作失敗 */
		protected abstract void onFail(int errcode);
	}

	/**
	 * 讀取結果監聽器
	 */
	abstract class OnReadListener
			extends RemoteListener {

		@Override
		protected final void onListened(Parcel data){
			MasterController.getInstance().uninstallListener(this);
			int errcode = data.readInt();
			if(errcode == 0) {
				// Data bytes follow the error code only on success; on failure nothing more is
				// read.
				onSuccess(data.createByteArray());
			} else {
				onFail(errcode);
			}
		}

		/** 讀取成功 */
		protected abstract void onSuccess(byte[] data);
		/** 操作失敗 */
		protected abstract void onFail(int errcode);
	}
}
