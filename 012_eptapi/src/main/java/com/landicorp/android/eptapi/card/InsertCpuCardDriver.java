/*
 * Combines APDU exchange and power control for a contact CPU card on one port. Exchange goes
 * through the CpuCardDriver base with request code 775, while power-up, power-down, presence and
 * halt are delegated to an owned InsertCardDriver built for the same port with codes 773 and 774.
 * Both nested listeners carry the port name and decode the event data: the power-up listener
 * reports the card type and ATR, and the exchange listener reports the response bytes.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.Log;

/**
 * 插卡CPU卡驅動
 */
public class InsertCpuCardDriver extends CpuCardDriver<InsertCpuCardDriver.OnExchangeListener>
	implements InsertDriver{

	/*******************************************************************************
	 **********************************公 共 常 量***********************************
	 *******************************************************************************/

	/** 上電電壓：3V */
	public final static int VOL_3 = 1;

	/** 上電電壓：5V */
	public final static int VOL_5 = 2;

	/** 上電電壓：1.8V */
	public final static int VOL_18 = 3;

	/** 上電電壓，默認為5V */
	public final static int VOL_DEFAULT = VOL_5;

	/** 上電模式： EMV協議 */
	public final static int MODE_EMV = 1;

	/** 上電模式： 576BPS協議 */
	public final static int MODE_BPS_576 = 2;

	/** 上電模式： 384BPS協議 */
	public final static int MODE_BPS_384 = 3;

	/** 上電模式： 192BPS協議 */
	public final static int MODE_BPS_192 = 4;

	/** 上電模式：SHB協議 */
	public final static int MODE_SHB = 5;

	/** 上電模式：ISO協議 */
	public final static int MODE_ISO = 6;

	/** 上電模式：TCR協議 */
	public final static int MODE_TCR = 7;

	/** 上電模式，默認為EMV */
	public final static int MODE_DEFAULT = MODE_EMV;

	/*******************************************************************************
	 **************************** PRIVATE FIELD ************************************
	 *******************************************************************************/

	/** 端口號字串 */
	private String mPort = null;

	/** InsertCardDriver驅動 */
	private InsertCardDriver mCardDriver = null;

	/*******************************************************************************
	 ***************************** PUBLIC METHOD ***********************************
	 *******************************************************************************/

	/** 構造函數，使用"USERCARD"作為device name */
	public InsertCpuCardDriver(){
		// The no-argument form targets the port named USERCARD.
		this("USERCARD");
	}

	/**
	 * 構造函數
	 * @param port 端口名
	 */
	public InsertCpuCardDriver(String port){
		// 775 is the request code the base uses for every APDU exchange.
		super(775, port);
		mPort = port;
		// The owned driver shares this port; 773 is its power-up code and 774 its power-down code.
		mCardDriver = new InsertCardDriver(port, 773, 774);
	}

	/**
	 * 設置上電電壓<br>
	 * 【說明】3V、5v或1.8V
	 * @param vol 上電電壓
	 */
	public void setPowerupVoltage(int vol){
		// Power settings are kept only in the owned card driver and are used on its next powerup.
		mCardDriver.setPowerupVoltage(vol);
	}

	/**
	 * 設置上電模式
	 * @param mod 上電模式
	 */
	public void setPowerupMode(int mod){
		mCardDriver.setPowerupMode(mod);
	}

	/**
	 * 上電
	 * @param listener 上電監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	public void powerup(OnPowerupListener listener) throws RequestException {
		// The listener must know the port before the request, since onPowerup ignores events whose
		// device name differs.
		listener.setPortName(mPort);
		mCardDriver.powerup(listener);
	}

	/**
	 * 下電
	 * @throws RequestException
	 */
	public boolean powerdown() throws RequestException {
		// A result code of 0 from the card driver means success; any other code gives false.
		if(mCardDriver.powerdown() == 0){
			return true;
		}
		return false;
	}

	/**
	 * 通訊
	 * @param apdu 要發送的指令
	 * @param listener 通訊監聽器
	 * @throws RequestException 執行遠端請求出錯
	 */
	@Override
	public void exchangeApdu(byte[] apdu, OnExchangeListener listener)
			throws RequestException {
		// Sets the port on the listener here; the base then sets the same value again from its own
		// copy of the port.
		listener.setPortName(mPort);
		super.exchangeApdu(apdu, listener);
	}

	/*******************************************************************************
	 ********************************* INTERFACE ***********************************
	 *******************************************************************************/

	/*******************************************************************************
	 *******************************InsertDriver Methods***************************
	 ********************************************************************************
	 **
	 **/

	@Override
	public boolean exists() throws RequestException {
		return mCardDriver.exists();
	}

	@Override
	public void halt() throws RequestException {
		// Stops any pending exchange listener, then the card driver drops its power-up listener
		// and sends its halt request.
		super.stopListenExchange();
		mCardDriver.halt();
	}

	@Override
	public String getDriverName() {
		return "INSERT_CPU";
	}

	/*******************************************************************************
	 ************************** PROTECTED METHOD ***********************************
	 *******************************************************************************/

	/**
	 * 停止監聽上電
	 */
	protected void stopListenPowerup(){
		// Power-up listening state lives in the owned card driver, so stopping it is delegated
		// there.
		mCardDriver.stopListenPowerup();
	}

	/**
	 * 上電監聽器<br>
	 * 【說明】 本監聽器僅限插卡CPU卡驅動使用
	 */
	public abstract static class OnPowerupListener 
		extends InsertCardDriver.OnPowerupListener{
		/** 上電指令失敗 */
		public static final int ERROR_NOPOWER = 227;
		/** ATR結構不對 */
		public static final int ERROR_ATRERR = 162;
		/** SHB卡時ATR結構不對 */
		public static final int ERROR_ATRERR_S = 178;
		/** 沒有卡 */
		public static final int ERROR_NOCARD = 251;
		/** 操作失敗 */
		public static final int ERROR_FAILED = 143;
		/** 模式錯 */
		public static final int ERROR_ERRTYPE = 194;
		/** 超時 */
		public static final int ERROR_TIMEOUT = 138;

		/** 設備名 */
		private String mPortName = null;
		
		@Override
		protected final void onPowerup(Parcel data){
			// Event layout is the device name, a result int, and on a result of 0 the card type
			// int and the ATR bytes; events for another device name are dropped without calling
			// either callback.
			String deviceName = data.readString();
			Log.i("print", "onPowerup 132 deviceName is " + deviceName + " and mPortName is " +mPortName);
			if(deviceName.equals(mPortName)){
				int ret = data.readInt();
				if(ret == 0){
					onPowerup(data.readInt(), data.createByteArray());
				} else {
					onFail(ret);
				}
			}
		}

		@Override
		public final int getEventId(){
			// Power-up events use ID 1027, distinct from the 1026 used by the exchange listener.
			return 1027;
		}

		/**
		 * 設置端口號
		 * @param portName 端口號
		 */
		protected final void setPortName(String portName){
			mPortName = portName;
		}

		/**
		 * 上電回調函數
		 * @param type 卡類型
		 * @param atr 上電返回的數據
		 */
		public abstract void onPowerup(int type, byte[] atr);

		@SuppressWarnings("unused")
		public abstract void onFail(int errCode);
	}

	/**
	 * 通訊監聽器<br>
	 * 【說明】 本監聽器僅限插卡CPU卡驅動使用
	 */
	public abstract static class OnExchangeListener 
		extends CpuCardDriver.OnExchangeListener{
		/** 數據錯 */
		public static final int ERROR_DATAERR = 226;
		/** 失敗錯 */
		public static final int ERROR_NOPOWER = 227;
		/** 沒有卡 */
		public static final int ERROR_NOCARD = 251;
		/** 多傳錯 */
		public static final int ERROR_FORRESP = 230;
		/** 狀態位 */
		public static final int ERROR_SWDIFF = 231;
		/** 操作失敗 */
		public static final int ERROR_FAILED = 143;
		/** 模式錯 */
		public static final int ERROR_ERRTYPE = 194;
		/** 超時 */
		public static final int ERROR_TIMEOUT = 138;

		@Override
		public final int getEventId(){
			return 1026;
		}

		@Override
		public boolean checkResult(int errCode){
			// Besides 0, code 231 (ERROR_SWDIFF) also counts as success: errCode 231 leads to
			// onSuccess with the response bytes, while 226 leads to onFail(226).
			if(errCode == 0
					|| errCode == 231){
				return true;
			} else{
				return false;
			}
		}

		@Override
		@SuppressWarnings("unused")
		public abstract void onFail(int errCode);

		@Override
		@SuppressWarnings("unused")
		public abstract void onSuccess(byte[] response);
	}
}
