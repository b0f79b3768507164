/*
 * Converts between TLVField and this result type by delegating to the static helpers of
 * BaseTransData.
 */
package com.landicorp.android.basetran.landi;

import com.landicorp.android.basetran.BaseTransData;
import com.landicorp.android.m35class.TLVField;

public class LandiTransData extends BaseTransData {

	private static final long serialVersionUID = 1L;
	
	public static LandiTransData changeData(TLVField tlvField) {
		return changeData(tlvField,null);
		
	}
	/**
	 * Creates an empty instance for the base helper to fill; the cast assumes the helper returns a
	 * LandiTransData.
	 */
	public static LandiTransData changeData(TLVField tlvField,String apduType) {
		LandiTransData retData = new LandiTransData();
		retData = (LandiTransData) changeData(retData, tlvField,apduType);
		return retData;
	}

	
	public static TLVField unChangeData(LandiTransData landiTransData) {
		TLVField data = BaseTransData.unChangeData(landiTransData);
		return data;
	}
	
	public static void initExtendField(){
		
		
	}
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		return  super.toString()+buf.toString();
	}
}
