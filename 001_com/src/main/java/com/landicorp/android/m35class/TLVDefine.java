/*
 * Describes one tag/length/value field whose length is fixed, or variable when the length given at
 * construction is 0; that choice is frozen in varLen. setValue keeps lenth equal to the value's
 * size. setTLV parses a one-byte tag followed by a 1-byte length, or a 2-byte length for tags that
 * TLVField.isSepcialTag marks, and toTLVbyte writes the same layout back out.
 */
package com.landicorp.android.m35class;

import android.annotation.SuppressLint;

import com.landicorp.android.util.MisposUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TLVDefine 
{
	public int tag;
	public int lenth;
	public String name;
	public byte[] value;
	public boolean varLen;

	public TLVDefine(String name, int tag, int lenth,	HashMap<Integer, TLVDefine> map) 
	{
		init(name, tag , lenth,map);
	}
	
	public TLVDefine(String name, int tag, HashMap<Integer, TLVDefine> map) 
	{
		init(name, tag , 0, map);
	}

	void init(String name, int tag, int lenth,	HashMap<Integer, TLVDefine> map) 
	{
		this.tag = tag;
		this.lenth = lenth;
		this.name=name;
		value=null;
		if (lenth == 0) 
			varLen = true;
		else 
			varLen = false;
		
		// Registers the field in the map by tag; a second field with the same tag replaces the
		// first.
		if (map != null)
			map.put(tag, this);
	}
	
	public boolean isEmpty() {
		if(value != null && value.length > 0)
			return false;
		else
			return true;
	}

	public byte[] getValue()
	{
		return value;
	}
	
	public String getStringValue()
	{
		if (value == null) 
			return "";
		
		return new String(value,Charset.forName("GB2312"));
	}
	
	public String getHexString()
	{
		if (value == null) 
			return "";
		
		return MisposUtils.bytes2HexString(value);
	}

	public void setBcdString(String data)
	{
		setValue(MisposUtils.hexString2Bytes(data));
	}

	
	public void setValue(String data) 
	{
		// A null string is ignored unless CoreData.checkLenth is set, in which case it is stored
		// as an empty value.
		if (data == null && !CoreData.checkLenth) 
			return;

		// with checkLenth a null text is sent as an empty value
		setValue(data == null ? new byte[0] : data.getBytes(Charset.forName("GB2312")));
	}

	public void setValue(byte[] data)
	{
		value = data;
		if (data != null) 
		{
			lenth = data.length;
		} else {
			lenth = 0;
		}
	}

	public void addTlv(ArrayList<BERTLV> tlvArray) 
	{
		if (value != null) 
		{
			BERTLV temp;
			// The tag is cut to one byte, and BERTLV derives its own length encoding from the
			// value size.
			temp=new BERTLV(new byte[] { (byte) tag }, value);
			tlvArray.add(temp);
		}
	}

	/**
	 * 解析TLV数据并设置基本数据
	 * @param data - [必填]传入需要解析的数据数据
	 * @throws Exception 数据为空、长度不足、标签不符或长度不正确
	 */
	@SuppressLint("NewApi")
	public void setTLV(byte[] data) throws Exception 
	{
		if (data == null) 
		{
			throw new Exception(name + ":data = null");
		}
		if (data.length < 2) {
			throw new Exception(name + "数据长度小于２");
		}
		if ((data[0]&0xFF) != tag) 
		{
			throw new Exception("标签内容不为" + name);
		}
		if(TLVField.isSepcialTag(data[0]))//如果是特殊域，长度为２字节的
		{
			// The high byte comes first, e.g. 0x01 0x2C gives 300.
			int templenth = (data[1]&0xFF)*256 + (data[2]&0xFF);
			// The check rejects data only for fixed-length fields whose declared length matches
			// neither the bytes that remain nor the configured lenth.
			if (!varLen && templenth != (data.length - 3)
					&& templenth != lenth) 
			{
				throw new Exception(name + "：数据长度不正确");
			}
			value = Arrays.copyOfRange(data, 3, 3 + templenth);
			lenth = value.length;
		}
		else
		{
			if (!varLen && (data[1]&0xFF) != (data.length - 2)
					&& (data[1]&0xFF) != lenth) 
			{
				throw new Exception(name + "：数据长度不正确");
			}
			// Arrays.copyOfRange zero-pads if the declared length runs past the end of data.
			value = Arrays.copyOfRange(data, 2, 2 + (data[1]&0xFF));
			lenth = value.length;
		}
	}
	
	/**
	 * 转为TLV格式的byte
	 * @return null表示没有数据
	 */
	public byte[] toTLVbyte()
	{
		byte[] b = null;
		if (value != null)
		{
			if(TLVField.isSepcialTag((byte)tag))
			{
				b = new byte[] { (byte) tag };
				// Special tags get a 2-byte length to match the parsing in setTLV.
				b = MisposUtils.mergeByte(b, MisposUtils.intToByte(lenth,2));//长度２字节
				b = MisposUtils.mergeByte(b, value);
			}
			else
			{
				b = new byte[] { (byte) tag, (byte) lenth };
				b = MisposUtils.mergeByte(b, value);
			}
		}
		return b;
	}

}
