package com.landicorp.android.eptapi.device.factory;

import com.landicorp.android.eptapi.card.At1608Driver;
import com.landicorp.android.eptapi.card.InsertCpuCardDriver;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.card.Sim4428Driver;
import com.landicorp.android.eptapi.card.Sim4442Driver;

/**
 * Makes the card driver for a driver name on a reader device. A name it does not know gives null,
 * which the readers report as an unsupported driver.
 */
public class CardDriverFactory {
	private static final CardDriverFactory instance = new CardDriverFactory();

	public static CardDriverFactory getInstance() {
		return instance;
	}

	/**
	 * "CPU" for a CPU card, "AT1608", "SIM4428" or "SIM4442" for a memory card.
	 */
	public InsertDriver createInsertCardDriver(String deviceName, String driverName) {
		if ("CPU".equals(driverName)) {
			return new InsertCpuCardDriver(deviceName);
		} else if ("AT1608".equals(driverName)) {
			return new At1608Driver(deviceName);
		} else if ("SIM4428".equals(driverName)) {
			return new Sim4428Driver(deviceName);
		} else if ("SIM4442".equals(driverName)) {
			return new Sim4442Driver(deviceName);
		}
		return null;
	}

	/**
	 * "CPU" or "PRO" for a contactless CPU card, "S50" or "S70" for a Mifare card, which is
	 * always served by the terminal's own reader.
	 */
	public RFDriver createRFCardDriver(String deviceName, String driverName) {
		if ("CPU".equals(driverName) || "PRO".equals(driverName)) {
			return new RFCpuCardDriver(deviceName);
		} else if ("S50".equals(driverName) || "S70".equals(driverName)) {
			return new MifareDriver();
		}
		return null;
	}
}
