/*
 * Computes a MAC over a message on the pinpad and checks the MAC carried in the message's last
 * bytes.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;

public class X99MacCaculator implements MacCalculator {
	private Pinpad pinpad;
	
	public X99MacCaculator(Pinpad pinpad) {
		this.pinpad = pinpad;
	}
	
	@Override
	public byte[] calculateMac(ISO8583Packet packet,byte[] data){
		
		// A null result makes checkMac report a mismatch.
		if(!pinpad.open()){
			return null;
		}
        byte[] mac = new byte[8];
        // Drops the trailing 8-byte MAC field, so data needs at least 8 bytes.
        byte[] szBuffer = BytesUtil.subBytes(data,0,data.length-8);
        mac= pinpad.calcMAC(0x00, 0x6c, szBuffer);
		pinpad.close();
		return mac;
	}

	@Override
	public boolean checkMac(ISO8583Packet packet,byte[] data) {
		byte[] mac = calculateMac(packet,data);
		if(mac == null){
			return false;
		}
		// For 20 bytes of data and an 8-byte MAC, the offset is 12.
		int offset = data.length-mac.length;
		for(int i=0; i<mac.length; i++){
			if(mac[i]!=data[i+offset]){
				return false;
			}
		}
		return true;
	}
}
