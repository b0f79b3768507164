/*
 * Singleton that sends two parameterless requests to MasterController. Each method returns false
 * only when its request throws a RequestException.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;

public class UsbMassStorage {
	private static UsbMassStorage instance = new UsbMassStorage();
	
	private UsbMassStorage() {
	}
	
	public static UsbMassStorage getInstance() {
		return instance;
	}
	
	public boolean enable() {
		try {
			MasterController.getInstance().request(-1073741822);
			return true;
		} catch (RequestException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean disable() {
		try {
			MasterController.getInstance().request(-1073741821);
			return true;
		} catch (RequestException e) {
			e.printStackTrace();
			return false;
		}
	}
}
