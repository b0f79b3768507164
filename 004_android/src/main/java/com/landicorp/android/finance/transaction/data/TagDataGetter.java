/*
 * Wraps another getter whose string result is parsed as a TLV list, and returns the value of the
 * element with the given tag; the result is null when the inner value is null, the tag is absent
 * or the element is not valid.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

class TagDataGetter implements ValueGetter {
	private String tag;
	private ValueGetter data;
	
	public TagDataGetter(ValueGetter dataGetter, String tag){
		data = dataGetter;
		this.tag = tag;
	}
	
	public String getValue(DataManager context){
		String binData = data.getValue(context);
		if(binData == null){
			return null;
		}
		
		TLVDataList list = TLVDataList.fromBinary(binData);
		TLVData tlv = list.getTLV(tag);
		
		return tlv == null || tlv.isValid() == false ? null : tlv.getValue();
	}
}
