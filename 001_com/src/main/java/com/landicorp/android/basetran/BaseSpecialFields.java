/*
 * Stores a fixed set of one-byte-tag TLV fields and converts them from and to raw bytes. Each
 * TLVDefine is built with map, and both conversions look fields up there by tag. resolveData
 * parses a TLV array and stores each value in the field whose tag matches. Each tag 0x05 value is
 * also parsed into a TLVField and appended to transArray. toTLVByte asks every field in map to add
 * its TLV, then encodes the list.
 */
package com.landicorp.android.basetran;

import com.landicorp.android.m35class.BERTLV;
import com.landicorp.android.m35class.TLVDefine;
import com.landicorp.android.m35class.TLVField;
import com.landicorp.android.m35class.TlvUtils;
import com.landicorp.android.util.DebugHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 对TLV数据中特别需要处理的字段进行管理
 */
public class BaseSpecialFields {

	/**
	 * Keyed by unsigned tag value: a tag byte 0x85 is looked up as 133, not -123, because
	 * resolveData masks it with 0xFF.
	 */
	public HashMap< Integer,TLVDefine> map = new HashMap<Integer, TLVDefine>();
	
	public TLVDefine onlineCount = new TLVDefine("联机记录数", 1, 0, map);
	public TLVDefine offlineCount = new TLVDefine("脱机记录数", 2, 0, map);
	public TLVDefine searchIndex = new TLVDefine("查询的索引", 3, 0, map);
	public TLVDefine searchCount = new TLVDefine("查询的记录数", 4, 0, map);
	public TLVDefine transDetail = new TLVDefine("交易明细", 5, 0, map);
	public TLVDefine begingDate = new TLVDefine("开始日期", 6, 0, map);
	public TLVDefine endDate = new TLVDefine("结束日期", 7, 0, map);
	public TLVDefine sessionId = new TLVDefine("会话ID", 8, 0, map);
	
	/**
	 * Only appended to, never cleared here, so parsing two buffers accumulates the detail records
	 * of both.
	 */
	public ArrayList<TLVField> transArray = new ArrayList<TLVField>();
	
	public void resolveData(byte[] data) throws Exception {
		if (data == null) {
			return ;
		}
		ArrayList<BERTLV> list = TlvUtils.parseArrayTLV(data);
		
		for (int i = 0; i < list.size(); i++) {
			BERTLV tlv = list.get(i);
			// A multi-byte tag aborts the whole parse; fields set from earlier entries keep their
			// new values.
			if (tlv.getTagBytes().length!=1) {
				throw new Exception("TAG："+"的字节数不为1 "+tlv.getTagBytes());
			}
			TLVDefine fiedlField = map.get(tlv.getTagBytes()[0]&0xFF);
			if (fiedlField != null) {
				fiedlField.setValue(tlv.getValueBytes());
			}else{
				DebugHelper.fwh("解析TLV数据,没有"+(tlv.getTagBytes()[0]&0xFF)+"TAC");
			}
			
			// Runs once per tag 0x05 entry, so a buffer with three detail entries adds three
			// records.
			if (fiedlField != null && fiedlField.tag == 0x05) {
				TLVField field = new TLVField();
				field.resolveData(fiedlField.getValue());
				transArray.add(field);
			}
		}
	}

	public byte[] toTLVByte() {
		byte[] b = null;
		
		ArrayList<BERTLV> tlvArray = new ArrayList<BERTLV>();
		Set<Integer> keys = map.keySet();
		Iterator<Integer> iterator = keys.iterator();
		while(iterator.hasNext()){
			// HashMap iteration decides the order of the TLVs in the output, not declaration
			// order.
			map.get(iterator.next()).addTlv(tlvArray);
		}
		
		b = TlvUtils.makeTlvHex(tlvArray);
		return b;
	}
	
	
}
