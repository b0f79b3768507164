/*
 * Builds one process-wide set of terminal fixed data and terminal configuration the first time
 * init runs, and hands out those same objects afterwards. init must be called before either
 * getter, since both fields are null until then.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.emv.data.TerminalConfiguration;
import com.landicorp.android.eptapi.emv.data.TerminalFixData;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.io.UnsupportedEncodingException;

public class EmvConfig {
	private static TerminalFixData fixData;
	private static TerminalConfiguration termConfig;

	private static boolean isInited = false;
	
	public static void init(){
		if(!isInited){
			fixData = new TerminalFixData();
			// Each hex string is converted to raw bytes, two characters per byte, so "0156"
			// becomes the two bytes 0x01 and 0x56.
			fixData.setAquirerID(BytesUtil.hexString2Bytes("012345678900"));
			fixData.setCountryCode(BytesUtil.hexString2Bytes("0156"));
			fixData.setTransactionCurrency(BytesUtil.hexString2Bytes("0156"));
			
			fixData.setMerchantCategoryCode(BytesUtil.hexString2Bytes("5311"));
			fixData.setReferenceCurrency(BytesUtil.hexString2Bytes("0156"));
			fixData.setReferenceCurrencyExp((byte) 0x02);
			
			//固定配置项
			termConfig = new TerminalConfiguration();
			termConfig.setTmType((byte) 0x22);
			termConfig.setTmCap(BytesUtil.hexString2Bytes("E0F0C8"));
			termConfig.setTmCapAd(new byte[]{(byte) 0x6F,0x00,(byte)0xF0,(byte)0xF0,0x01});
			termConfig.setSupPSESelect((byte) 0x01);
			termConfig.setSupAppConfirm((byte) 0x01);
			termConfig.setSupAppDispOrder((byte) 0x01);
			termConfig.setSupMulLang((byte) 0x00);
			termConfig.setSupIssCertCheck((byte) 0x01);
			termConfig.setSupDDOLFlag((byte) 0x01);
			termConfig.setSupBypassPIN((byte) 0x01);
			termConfig.setSupFlrLmtCheck((byte) 0x01);
			termConfig.setSupRndOnlineSlt((byte) 0x01);
			termConfig.setSupVeloCheck((byte) 0x01);
			termConfig.setSupTransLog((byte) 0x01);
			termConfig.setTmRmCheckFlag((byte) 0x01);
			termConfig.setSupTmActionCode((byte) 0x01);
			termConfig.setSupForceOnline((byte) 0x01);
			termConfig.setSupForceAccept((byte) 0x01);
			termConfig.setSupAdvice((byte) 0x01);
			termConfig.setSupIssCertCheck((byte) 0x01);
			termConfig.setSupCardVoiceRef((byte) 0x01);
			termConfig.setSupBatchCollect((byte) 0x01);
			termConfig.setSupOnlineCollect((byte) 0x00);
			termConfig.setSupTDOLFlag((byte) 0x01);
			try {
				// The three digits are encoded as three text bytes. The checked encoding exception
				// is ignored, which would leave the POS entry mode unset.
				termConfig.setPOSEntryMode("025".getBytes("GBK"));
			} catch (UnsupportedEncodingException e) {
			}
			// Set only after every field is filled, so later calls return at once without
			// rebuilding or resetting anything.
			isInited = true;
		}
	}
	
	
	
	public static TerminalFixData getTerminalFixData(){
		return fixData;
	}
	
	/**
	 * Returns the shared instance itself, so a caller that changes it changes the configuration
	 * every other caller sees.
	 */
	public static TerminalConfiguration getTerminalConfig(){
		return termConfig;
	}
}
