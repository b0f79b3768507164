/*
 * Base for CPU card drivers that send one APDU at a time to a card port through the remote service
 * and hand the reply to a listener. exchangeApdu saves the listener in ServiceVariable, installs
 * it on MasterController and sends the request code given by the subclass. The matching event
 * reaches the nested listener's onListened, which drops events for other ports, unregisters
 * through stopListenExchange and decodes the error code and response bytes. The stored listener ID
 * is the shared state that keeps a second exchange from starting while one is pending.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * CPU卡驅動
 */
public abstract class CpuCardDriver<T extends CpuCardDriver.OnExchangeListener>
	implements CpuCardInterface<T> {
	
	/*******************************************************************************
	 **************************** PRIVATE FIELD ************************************
	 *******************************************************************************/
	
	/** 通訊指令代碼 */
	private int mExchangeCode = 0;
	
	/** 端口號字串 */
	private String mPort = null;
	
	/** 監聽器id */
	private int mOnExchangeListenerID = 0;
	
	/*******************************************************************************
	 ***************************** PUBLIC METHOD ***********************************
	 *******************************************************************************/
	
	/**
	 * 構造函數
	 * @param exchangeCode 通訊指令代碼
	 * @param port 端口號字串
	 */
	protected CpuCardDriver(int exchangeCode, String port){
		mExchangeCode = exchangeCode;
		mPort = port;
	}
	
	/**
	 * 通訊
	 * @param apdu 要發送的指令
	 * @param listener 通訊監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	@Override
	public synchronized void exchangeApdu(byte[] apdu, T listener) throws RequestException {
		// A null listener makes the call a silent no-op: nothing is sent and nothing is thrown.
		if(listener == null) {
			return;
		}

		// A listener still saved under the last ID means an exchange is pending, so this call
		// returns without sending anything.
		if (ServiceVariable.getListener(mOnExchangeListenerID) != null){
			return;
		}

		mOnExchangeListenerID = ServiceVariable.saveListener(listener);
		Parcel p = Parcel.obtain();
		// Request layout is the port name as GBK bytes, then the APDU bytes.
		p.writeByteArray(StringUtil.getGBK(mPort));
		p.writeByteArray(apdu);
		listener.setDriver(this);
		listener.setPortName(mPort);
		MasterController.getInstance().installListener(listener);
		try {
			MasterController.getInstance().request(mExchangeCode, p, listener);
		} catch (RequestException e) {
			// Unregistering on failure keeps the stale entry from making every later exchange
			// return early at the pending check.
			stopListenExchange();
			throw e;
		}
	}

	
	/*******************************************************************************
	 ***************************** PROTECTED METHOD ********************************
	 *******************************************************************************/
	
	/** 停止監聽 */
	protected synchronized void stopListenExchange(){
		RemoteListener l = ServiceVariable.removeListener(mOnExchangeListenerID);
		if(l == null) {
			return;
		}

		MasterController.getInstance().uninstallListener(l);
	}

	/**
	 * 通訊監聽器
	 */
	abstract static class OnExchangeListener 
		extends CpuCardInterface.OnExchangeListener{
		
		/** CpuCardInterface驅動 */
		private CpuCardDriver<? extends OnExchangeListener> mDriver = null;

		private String mPortName = null;
		
		@Override
		protected final void onListened(Parcel data) {
			if(mDriver == null) {
				return;
			}

			// Peeks at the port name and rewinds, so onResponse can read the parcel again from the
			// same start.
			int pos = data.dataPosition();
			String portName = data.readString();
			data.setDataPosition(pos);
			if (!portName.equals(mPortName)) {
				return;
			}

			// Unregistering before the callback lets onSuccess or onFail start the next exchange
			// without hitting the pending check.
			mDriver.stopListenExchange();
			onResponse(data);
		}
		
		/** 設置父類驅動 */
		protected void setDriver(CpuCardDriver<? extends OnExchangeListener> driver) {
			mDriver = driver;
		}
		
		/** 通訊回復 */
		protected final void onResponse(Parcel data) {
			String portName = data.readString();
			if (!portName.equals(mPortName)) {
				return;
			}
			// After the port name the event holds an int error code, then on success the response
			// bytes.
			int errCode = data.readInt();
			if(checkResult(errCode)) {
				onSuccess(data.createByteArray());
			} else {
				onFail(errCode);
			}
		}

		protected final void setPortName(String portName) {
			mPortName = portName;
		}
		
		/** 檢測結果是否成功 */
		protected boolean checkResult(int errCode) {
			// Only 0 counts as success here; subclasses may accept more codes.
			if(errCode == 0) {
				return true;
			} else {
				return false;
			}
		}
		
		/** 通訊成功 */
		protected abstract void onSuccess(byte[] response);
		/** 通訊失敗回復 */
		protected abstract void onFail(int errcode);
	}
}
