/*
 * Builds and parses the frame exchanged with the terminal: 4 bytes syn, 1 byte path, 1 byte return
 * code, a 2-byte length, then the data. Constructors turn a TLVField into hex, and setData
 * converts that to bytes and fills the header fields. toData concatenates them for sending.
 * resolveData splits a reply, checks its length, decodes the data by path and compares syn with
 * the static random. random is shared by all instances and useRandom only fills it when it is
 * empty, so clearRandom must run before a new value can take hold.
 */
package com.landicorp.android.m35class;

import android.annotation.SuppressLint;

import com.landicorp.android.util.DebugHelper;
import com.landicorp.android.util.MisposUtils;

import java.util.Arrays;
import java.util.Calendar;

@SuppressLint("NewApi")
public class MessageDefine 
{
	/**
	 * 数据结构：随机数+路径+返回码+长度+数据
	 */
	public TLVDefine syn=new TLVDefine("随机数", 0, 4, null);//同步
	public TLVDefine path=new TLVDefine("路径", 0, 1, null);
	public TLVDefine retCode=new TLVDefine("返回码", 0, 1, null);
	public TLVDefine lenth=new TLVDefine("长度", 0, 2, null);
	public TLVDefine data=new TLVDefine("数据", 0, 0, null);
	
	/**
	 *data数据 
	 */
	public TLVField tlvField=new TLVField();

	public TLVDefine data8583=new TLVDefine("8583数据", 0, 0, null);
	
	public MessageDefine()
	{
	}
	
	/**
	 * 构造报文对象（自行产生随机数）
	 * @param data 需要发送至终端的数据
	 * @throws Exception
	 */
	public MessageDefine(TLVField data) throws Exception 
	{
		tlvField=data;
		
		//默认随机数为timemillis的后8位
		String time=""+Calendar.getInstance().getTimeInMillis();
		// Takes the last 8 decimal digits of the current millis, e.g. "...12345678" becomes
		// "12345678", which is later hex-parsed into the 4 syn bytes.
		String syn=time.substring(time.length()-8, time.length());
		useRandom(syn);
		
		setData(random, "00", "00", MisposUtils.bytes2HexString(data.toTLVByte()));
	}

	/**
	 * 构造报文对象自定义随机数
	 * @param syn 随机数
	 * @param data 需要发送的数据
	 * @throws Exception
	 */
	public MessageDefine(String syn, TLVField data) throws Exception 
	{
		tlvField=data;
		setData(syn, "00", "00", MisposUtils.bytes2HexString(data.toTLVByte()));
	}
	
	/**
	 * 构造报文对象自定义随机数 
	 * @param syn 随机数
	 * @param path 路径
	 * @param retCode 返回码
	 * @param data 发送的数据（HEX字符）
	 * @param tlv TLV域类（将自动转换为HEX字符）
	 * @throws Exception
	 */
	public MessageDefine(String syn, String path, String retCode, String data, TLVField tlv) throws Exception 
	{
		tlvField=tlv;
		// The raw hex data goes first and the encoded TLV field follows it inside one data block.
		setData(syn, path, retCode, data + MisposUtils.bytes2HexString(tlv.toTLVByte()));
	}
	
	/**
	 * 构造报文对象自定义随机数 
	 * @param syn 随机数
	 * @param path 路径
	 * @param retCode 返回码
	 * @param data 需要发送的数据
	 * @throws Exception
	 */
	public MessageDefine(String syn, String path, String retCode, TLVField data) throws Exception 
	{
		tlvField=data;
		setData(syn, path, retCode, MisposUtils.bytes2HexString(data.toTLVByte()));
	}
	
	/**
	 * 构造报文对象自定义随机数
	 * @param syn 随机数
	 * @param path 路径
	 * @param retCode 返回码
	 * @param data 需要发送的数据
	 * @throws Exception
	 */
	public MessageDefine(byte[] syn, byte[] path, byte[] retCode, byte[] data) throws Exception 
	{
		setData(syn, path, retCode, data);
	}
	
	//设置数据并转换
	void setData(String syn, String path, String retCode, String data) throws Exception
	{	
		setData(MisposUtils.hexString2Bytes(syn),
				MisposUtils.hexString2Bytes(path),
				MisposUtils.hexString2Bytes(retCode),
				MisposUtils.hexString2Bytes(data));
	}
	
	//设置数据
	void setData(byte[] syn, byte[] path, byte[] retCode, byte[] data) throws Exception
	{
			this.syn.setValue(syn);
			this.path.setValue(path);
			this.retCode.setValue(retCode);
			// The length header is always derived from the actual data size, so callers cannot set
			// it independently.
			lenth.setValue(MisposUtils.intToByte(data.length, 2));
			this.data.setValue(data);
	}

	/**
	 * 解析报文数据
	 * @param data 返回数据
	 * @return 随机数是是否等于传入的随机数
	 */
	public boolean resolveData(byte[] data)
	{
		return resolveData(data, true);
	}

	/**
	 * 解析报文数据
	 * @param data 返回数据
	 * @param checkRandom 是否校验随机数与传入的是否相等
	 * @return 是否成功（随机数是是否等于传入的随机数）
	 */
	public boolean resolveData(byte[] data, boolean checkRandom)
	{
		DebugHelper.dumpHex("接受M35返回数据", data);
		// 8 is the header alone: 4 + 1 + 1 + 2.
		if(data == null || data.length < 8)//最小长度=4+1+1+2
			return false;
		try 
		{
			syn.setValue(Arrays.copyOfRange(data, 0, 4));
			path.setValue(Arrays.copyOfRange(data, 4, 5));
			retCode.setValue(Arrays.copyOfRange(data, 5, 6));
			lenth.setValue(Arrays.copyOfRange(data, 6, 8));
			// The frame must be exactly the header plus the declared length; e.g. a length field
			// of 5 requires 13 bytes, and any other size returns false.
			if(data.length != 8 + MisposUtils.byteToInt(lenth.getValue()))
				return false;
			
			this.data.setValue(Arrays.copyOfRange(data, 8, data.length));
			if(this.data.getValue() != null)
			{
				// Paths 0 and 3 carry only TLV data, and path 2 carries TLV but skips the random
				// check. Any other path carries a length-prefixed 8583 block followed by TLV.
				if(path.getValue()[0] == 0 || path.getValue()[0] == 3)
				{
					tlvField.resolveData(this.data.getValue());
				}
				else if(path.getValue()[0] == 2)
				{
					tlvField.resolveData(this.data.getValue());
					checkRandom=false;//这条指令不检测随机数
				}
				else//8583+其他TLV
				{
					byte[] mixArr=this.data.getValue();
					int iso8583Len=MisposUtils.byteToInt(Arrays.copyOf(mixArr, 2));//将8583的长度分离
					// If the two prefix bytes decode to 10, data8583 keeps bytes 0–11 (prefix
					// included) and the TLV parse starts at index 12.
					data8583.setValue(Arrays.copyOfRange(mixArr, 0, 2+iso8583Len));
					tlvField.resolveData(Arrays.copyOfRange(mixArr, 2+iso8583Len,mixArr.length));
				}
				
				tlvField.printDebugMsg();
			}
			DebugHelper.d("end", "-------------------------------------------------------------");		
			//如果需要校验才执行
			if(!checkRandom)
				return true;
			
			String tempRandom=MisposUtils.bytes2HexString(syn.getValue());
			// When no random is stored, the received syn becomes the reference and the next line
			// matches trivially; otherwise it is compared case-insensitively with the stored one.
			useRandom(tempRandom);
			if(random.equalsIgnoreCase(tempRandom))
				return true;
		} 
		catch (Exception e) 
		{
			// Any exception, including one from tlvField.resolveData, ends in a false return.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 转成[byte]
	 * @return
	 */
	public byte[] toData()
	{
		byte[] retData=MisposUtils.mergeByte(syn.getValue(), path.getValue());
		retData=MisposUtils.mergeByte(retData, retCode.getValue());
		retData=MisposUtils.mergeByte(retData, lenth.getValue());
		retData=MisposUtils.mergeByte(retData, data.getValue());

		DebugHelper.dumpHex("向Ｍ３５发送数据", retData);
		if(tlvField != null)
		{
			tlvField.printDebugMsg();
			// After toData the TLVField is dropped, so this object needs a new tlvField before
			// resolveData can decode TLV into it.
			tlvField=null;
		}
		DebugHelper.d("end", "-------------------------------------------------------------");		
		return retData;
	}
	
	public static String random="";
	
	/**
	 * 保存即将使用的随机数（会过滤已经有了的）
	 * @param r 返回数据
	 */
	public static void useRandom(String r)
	{
		if(random==null || random.length()<=0)
			random=r;
	}
	
	/**
	 * 清除保存的随机数
	 */
	public static void clearRandom()
	{
		random="";
	}
}
