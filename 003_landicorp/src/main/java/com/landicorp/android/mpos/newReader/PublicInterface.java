package com.landicorp.android.mpos.newReader;

/**
 * 一些公共接口
 *
 */
public interface PublicInterface {
	
	/**
	 * 设备连接监听
	 */
	public interface ConnectDeviceListener{
		/**
		 * 设备连接成功时被调用
		 */
		public void connectSuccess();
		/**
		 * 设备连接失败
		 */
		public void connectFailed(String info);

		/**
		 * 设备断开
		 */
		public void deviceDisconnect();
	}

	/**
	 * 刷卡结果监听
	 *
	 */
	public interface ReadCardListener {
		/**
		 * 支持啥磁IC和NFC全用 开始刷卡时调用
		 */
		void notifyReadCard();

		/**
		 * 开始 磁IC和NFC全用 金额不为0时 如有IC卡请插入ic卡、如有卡请刷卡
		 */
		void notifyReadCardAndLowPower();
		
		/**
		 * 收到刷卡信息，进行下一步处理
		 */
		void notifyInputPin();

		/**
		 * 读刷磁轨时，磁头无信号， 检查刷卡速度是不是过快或过慢等
		 */
		void reswipeCard();

		/**
		 * 非金融类IC且cpu复位失败时调用
		 */
		void insertICcard();
		
		/**
		 * 接触式IC卡复位失败
		 */
		void failReadCard();
		
		/**
		 * 输入密码失败
		 */
		void failReadPin();

		/**
		 * 通信操作超时（除输入密码和IC复位、APDU指令用TimeOut）
		 */
		void operaTimeOut();
		
		/**
		 * 用户取消读卡
		 * 
		 */
		void cancelReadCard();
		
		/**
		 * 用户取消输入密码
		 * 
		 */
		void cancelInputPin();
		
		/**
		 * 需要输入密码
		 */
		void requestInputPin(MposCardInfo cardInfo);

		/**
		 * 读刷磁轨成功时调用
		 */
		void readCardSuccess(MposCardInfo cardInfo);

		/**
		 * 第二次发卡指令需要的操作
		 * @param icData
		 */
		void emvSecondIssuanceSuccess(MposCardInfo icData);

		/**
		 * 第二次发卡指令失败后需要的操作
		 */
		void emvSecondIssuanceFail(MposCardInfo cardInfo);
	}
	
	/**
	 *	密钥类型 
	 */
	enum KeyType{
		/**
		 * Reordering or inserting constants changes their ordinal() values, so check any code that
		 * stores or sends these before editing.
		 */
		MASTER_KEY,
		PIN_KEY,
		MAC_KEY,
		TDK_KEY
	}
}
