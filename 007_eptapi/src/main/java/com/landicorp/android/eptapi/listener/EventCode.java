package com.landicorp.android.eptapi.listener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Event ids reported back to the client. Each device has its own 0x100 block and its events are
 * block + 1, block + 2 and so on. For example, EVENT_RFCARD_ON_ACTIVE = 0x0300 + 0x02 = 0x0302.
 * ObserverBinder compares the first int of each incoming parcel with RemoteListener.getEventId(),
 * so every value must be unique across all blocks. These blocks do not line up with the request
 * blocks in MasterController, where printer requests are 0x01xx and MAG events are also 0x01xx.
 */
public class EventCode {

	//----------------MAG--------------------------------//
	private static final int EVENT_MAG_CARD_OFF = 0x0100;
	/** get MagCard Event Code*/
	public static final int EVENT_MAG_CARD_ON_SEARCH = EVENT_MAG_CARD_OFF + 0x01;




	//-----------------Printer-----------------------------//
	private static final int EVENT_PRINTER_OFF = 0x0200;
	/** get Printer Event Code*/
	public static final int EVENT_PRINTER_RESULT = EVENT_PRINTER_OFF + 0x01;


	//----------------RF CARD-----------------------------//
	private static final int EVENT_RFCARD_OFF = 0x0300;
	/** get RFCard search result Event Code*/
	public static final int EVENT_RFCARD_ON_SEARCH = EVENT_RFCARD_OFF + 0x01;
	/** get RF Card active result Event Code*/
	public static final int EVENT_RFCARD_ON_ACTIVE = EVENT_RFCARD_OFF + 0x02;
	/** get RFCard exchange result Event Code*/
	public static final int EVENT_RFCARD_CPU_ON_EXCHANGE = EVENT_RFCARD_OFF + 0x03;
	/** get RFCard cpu powerup result Event Code*/
	public static final int EVENT_RFCARD_CPU_ON_POWERUP = EVENT_RFCARD_OFF + 0x04;

	//----------------INSERT CARD----------------------//
	private static final int EVENT_INSERT_CARD_OFF = 0x0400;
	/** get insert card search result Event Code*/
	public static final int EVENT_INSERT_CARD_ON_SEARCH = EVENT_INSERT_CARD_OFF + 0x01;
	/** get insert card exchange result Event Code*/
	public static final int EVENT_INSERT_CARD_CPU_ON_EXCHANGE = EVENT_INSERT_CARD_OFF + 0x02;
	/** get insert card powerup result Event Code*/
	public static final int EVENT_INSERT_CARD_ON_POWERUP = EVENT_INSERT_CARD_OFF + 0x03;

	//--------------- Scanner ---------------------//
	private static final int EVENT_SCANNER_OFF = 0x0500;
	/** get scanner result Event Code*/
	public static final int EVENT_SCANNER_ON_SCAN = EVENT_SCANNER_OFF + 0x01;

	//-------------- EMV -----------------------//
	private static final int EVENT_EMV_OFF = 0x0600;
	/** get EMV response Event Code*/
	public static final int EVENT_EMV_ON_RESPONSE = EVENT_EMV_OFF + 0x01;

	//------------Id Card---------------------------//
	private static final int EVENT_IDCARD_OFF = 0x0700;

	/** get IdCard searchCard Event Code**/
	public static final int EVENT_IDCARD_ON_POLLCARD = EVENT_IDCARD_OFF + 0x01;
	/** get IdCard selectCard Event Code**/
	public static final int EVENT_IDCARD_ON_SELECTCARD = EVENT_IDCARD_OFF + 0x02;
	/** get IdCard readFixMessage Event Code**/
	public static final int EVENT_IDCARD_READFIXMSG = EVENT_IDCARD_OFF + 0x03;
	/** get IdCard readAppendMessage Event Code**/
	public static final int EVENT_IDCARD_ON_READ_APPENDMSG = EVENT_IDCARD_OFF + 0x04;
	/** get IdCard readManageMessage Event Code**/
	public static final int EVENT_IDCARD_ON_READ_MANAGEMSG = EVENT_IDCARD_OFF + 0x05;

	/**
	 * The name of the event code's constant, for logs, or its hex value when none has it. Only
	 * static fields are constants: a tool may add instance fields to the class.
	 */
	public static String getDescription(int eventCode) {
		for (Field field : EventCode.class.getFields()) {
			try {
				if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == eventCode) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
			}
		}
		return "0x" + Integer.toHexString(eventCode);
	}
}
