/*
 * Holds a table of field definitions, each keyed by a one-byte tag, and converts between that
 * table and byte streams. As the field initializers run, each instance fills its own map from tag
 * to TLVDefine. The constructor then merges in the process-wide extension definitions registered
 * through addExtendField. resolveData fills values from incoming bytes and toTLVByte packs them
 * back. Both use BER-TLV via TlvUtils or a tag/length/value layout cut by splitData and
 * specialTag, chosen by the shared CoreData.isStanderTLV flag. printDebugMsg dumps the populated
 * values, and getField8583sTobyte separately packs 8583 field numbers as tags.
 */
package com.landicorp.android.m35class;

import com.landicorp.android.util.DebugHelper;
import com.landicorp.android.util.MisposUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class TLVField
{
	public byte[] msg8583;
	/**
	 * Keys are tags as unsigned ints from 0x00 to 0xFF. Both parse paths mask each tag byte with
	 * 0xFF before lookup, so entries must be stored in that form.
	 */
	public HashMap<Integer, TLVDefine> map=new HashMap<Integer, TLVDefine>();//方便根据TAG查找
	
	/**
	 * Each definition gets a display name, a tag, a length and this instance's map. All of these
	 * initializers run before the constructor body, which relies on the map already holding them.
	 */
	public TLVDefine CASHIER_ID        				=    new TLVDefine("收银机号",0x01,0x00,map);
	public TLVDefine OPERATOR_ID        			=    new TLVDefine("操作员号",0x02,0x00,map);
	public TLVDefine TRANS_TYPE         			=    new TLVDefine("交易类型",0x03,0x01,map);
	public TLVDefine AMOUNT            				=    new TLVDefine("交易金额",0x04,0x06,map);
	public TLVDefine TIPS              				=    new TLVDefine("小费金额",0x05,0x06,map);
	public TLVDefine TRANS_DATE        				=    new TLVDefine("交易日期",0x06,0x06,map);
	public TLVDefine TRANS_TIME        				=    new TLVDefine("交易时间",0x07,0x06,map);
	public TLVDefine REF_NO            				=    new TLVDefine("交易参考号",0x08,0x0C,map);
	public TLVDefine AUTH_NO           				=    new TLVDefine("授权码",0x09,0x06,map);
	public TLVDefine INSTALLMENT_PERIODS			=    new TLVDefine("分期付款期数",0x0A,0x01,map);
	public TLVDefine RESP_CODE						=	 new TLVDefine("交易返回码",0x0B,0x02,map);
	public TLVDefine CARD1_NO          				=    new TLVDefine("卡号1(交易卡)",0x0C,0x00,map);
	public TLVDefine CARD2_NO          				=    new TLVDefine("卡号2",0x0D,0x00,map);
	public TLVDefine EXP_DATE          				=    new TLVDefine("有效期",0x0E,0x04,map);
	public TLVDefine VOUCHER_NO        				=    new TLVDefine("交易流水号",0x0F,0x06,map);
	public TLVDefine MERCHANT_NO       				=    new TLVDefine("商户代码",0x10,0x00,map);
	public TLVDefine MERCHANT_NAME	  				= 	 new TLVDefine("商户名称",0x11,0x00,map);
	public TLVDefine ISS_BANK_NO       				=    new TLVDefine("发卡行代码",0x12,0x00,map);
	public TLVDefine OLD_TRANS_DATE   				=    new TLVDefine("原交易日期",0x13,0x08,map);
	public TLVDefine ACQ_BANK_NO       				=    new TLVDefine("收单行代码",0x14,0x00,map);
	public TLVDefine TRANS_RESULT_DESC			    =    new TLVDefine("交易说明",0x15,0x00,map);
	public TLVDefine TERMINAL_ID					=	 new TLVDefine("终端号",0x16,0x00,map);
	public TLVDefine TRANS_NAME_CN					=	 new TLVDefine("中文交易名称",0x17,0x00,map);
	public TLVDefine CARD_TYPE			    		=    new TLVDefine("卡类别",0x18,0x00,map);
	public TLVDefine REMARK			    			=    new TLVDefine("备注信息",0x19,0x00,map);
	public TLVDefine TRANS_MEDIA					=	 new TLVDefine("交易介质" , 0x1A, 0x01,map);
	public TLVDefine OPER_PASSWORD					= 	 new TLVDefine("操作员密码", 0x1B, 0x04,map);
	public TLVDefine APDU_CMD						=    new TLVDefine("APDU指令", 0x1C, 0x00,map);
	public TLVDefine BATCH_NO						=    new TLVDefine("批次号", 0x1D, 0x06, map);
	public TLVDefine SN								=    new TLVDefine("硬件序列号", 0X1E, 0x08,map);
	public TLVDefine TPDU  							=    new TLVDefine("TPDU", 0X1F, 0x00,map);
	public TLVDefine TRANS_PROC_CODE				=    new TLVDefine("交易处理码",0x20,0x06,map);
	public TLVDefine MESSAGE_TYPE 					=    new TLVDefine("消息类型" , 0x21, 0x04 ,map);
	public TLVDefine TRANS_TYPE_CODE 				=	 new TLVDefine("交易类型码" ,0x22, 0x02 ,map);
	public TLVDefine NETWORK_MANAGEMENT_CODE        =    new TLVDefine("网络管理码" ,0X23, 0x03 ,map);
	public TLVDefine ELETRONICAMOUNT                =    new TLVDefine("电子现金余额" , 0X24 , 0x03,map);
	public TLVDefine ORDERNO                        =    new TLVDefine("订单号" , 0x28 ,0x00 , map);
	public TLVDefine TRANS_8583_FIELDS				=	 new TLVDefine("8583设置域",0x33,0x00,map);
	public TLVDefine PRINT_DATA						=	 new TLVDefine("打印数据",0x39,0x00,map);
	public TLVDefine PRINT_RESULT                   =	 new TLVDefine("打印结果",0x3A,0x01,map);
	public TLVDefine VERSION						=	 new TLVDefine("版本",0x3B,0x00,map);
	public TLVDefine SETTLE_DATE					=	 new TLVDefine("清算日期",0x3D,0x00,map);
	public TLVDefine LONGITUDE                      =    new TLVDefine("经度" , 0x3E , 0X00,map);
	public TLVDefine LATITUDE                       =    new TLVDefine("纬度" , 0X3F , 0X00,map);
	public TLVDefine FULLHAREWARESN                 =    new TLVDefine("完整硬件序列号",0X43,0X00,map);
	public TLVDefine PRODUCTORNAME                  =    new TLVDefine("厂商名称",0X45,0X00,map);
	public TLVDefine PRODUCTTYPE                    =    new TLVDefine("产品型号",0X47,0X00,map);
	public TLVDefine SESSIONID                      =    new TLVDefine("会话ID",0X48,0X00,map);
	public TLVDefine PROGRESSMSG                    =    new TLVDefine("过程消息",0X49,0X00,map);
	public TLVDefine SESSIONDETAIL                  =    new TLVDefine("交易记录明细",0X4A,0X00,map);
	public TLVDefine APPNAME                        =    new TLVDefine("应用名称",0X4B,0X00,map);
	public TLVDefine transWay					   =   new TLVDefine("交易方式" , 0X4E ,  0X00,map);
	public TLVDefine fallbackFlag				   =   new TLVDefine("FALL BACK标识" , 0X4F ,  0X00,map);
	public TLVDefine blackLenth					   =   new TLVDefine("黑标长度" , 0X50 ,  0X00,map);
	
	public TLVDefine printBmpData					=    new TLVDefine("打印位图数据",0X51,0X00,map);
	public TLVDefine dumpEnergy 					=    new TLVDefine("电量" , 0X53 , 0X00,map);
	
	public TLVDefine ic_apdu    					 =    new TLVDefine("IC卡APDU报文" , 0X54,0X00,map);
	public TLVDefine ic_atr     					 =    new TLVDefine("卡片上电ATR", 0X55, 0x00,map);
	public TLVDefine OLD_MERCHANT_NO                 =    new TLVDefine("原交易商户号", 0xA0, 0x0F,map);
	public TLVDefine OLD_TERMINAL_ID                 =    new TLVDefine("原交易终端号" , 0XA6, 0x08,map);
	public TLVDefine OLD_REF_NO                      =    new TLVDefine("原交易参考号", 0XA8, 0x0C,map);
	public TLVDefine OLD_AUTH_NO                     =    new TLVDefine("原交易授权码", 0XA9, 0x00,map);
	public TLVDefine OLD_BATCH_NO                    =    new TLVDefine("原交易批次号", 0xAE, 0x06,map);
	public TLVDefine OLD_VOUCHER_NO                  =    new TLVDefine("原交易流水", 0xAF, 0x06,map);
	
	public TLVDefine IC_CARD_DATA_FILED              =    new TLVDefine("IC卡数据域",0xB0,0x00,map);//IC
	public TLVDefine SINGDATA                        =    new TLVDefine("签名数据",0xB1,0x00,map);//签名
	public TLVDefine SPECIALCODE                     =    new TLVDefine("特征码",0xB2,0X00,map);//特征值	
	public TLVDefine fieldC0                         =    new TLVDefine("fieldC0" , 0xC0, 0X00,map);
	public TLVDefine PRINTER                       =	 new TLVDefine("打印",0xF0,0x01,map);
	public TLVDefine FLUSHES                       =	 new TLVDefine("冲正标志",0xF1,0x01,map);
	public TLVDefine SETTLE                        =	 new TLVDefine("结算数据",0xF2,0x00,map);
	public TLVDefine MASTKEY                       =	 new TLVDefine("主密钥",0xF3,0x00,map);
	public TLVDefine CENKEY                        =	 new TLVDefine("证书密码",0xF4,0x00,map);
	public TLVDefine RANDOM                        =	 new TLVDefine("随机数",0xF5,0x10,map);
	public TLVDefine SIGNUPDATEFAILPRINT           = 	 new TLVDefine("签名上传失败打印",0xF8,0x00,map);
	public TLVDefine ASYTRANSDATA                  = new TLVDefine("交易同步数据" , 0xF9, 0x00,map);
	public TLVDefine USERDEFINE1                   = 	 new TLVDefine("用户自定义域1",0xFA,0x00,map);
	public TLVDefine USERDEFINE2                   = 	 new TLVDefine("用户自定义域2",0xFB,0x00,map);
	public TLVDefine USERDEFINE3                   = 	 new TLVDefine("用户自定义域3",0xFC,0x00,map);
	public TLVDefine USERDEFINE4                   = 	 new TLVDefine("用户自定义域4",0xFD,0x00,map);
	public TLVDefine LONGUSERDEFINE1                   = 	 new TLVDefine("用户自定义长域1",0xFE,0x00,map);
	public TLVDefine LONGUSERDEFINE2                   = 	 new TLVDefine("用户自定义长域2",0xFF,0x00,map);
	
	/**
	 * @Description: 判断TLV是否为空
	 * @param tlv
	 * @return
	 */
	public static boolean isEmpty(TLVDefine tlv)
	{
		// A null definition, a null value and a zero-length value all count as empty.
		if(tlv == null || tlv.getValue() == null || tlv.getValue().length <= 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Copies every definition registered through addExtendField into this instance's map.
	 * Extensions must be registered before an instance is built; ones added later only appear in
	 * instances created afterwards. A new TLVDefine is built from each extension's name, tag and
	 * length instead of reusing the shared object, so every instance holds its own value.
	 */
	public TLVField()
    {
    	Iterator it=extendMap.keySet().iterator();
		while(it.hasNext())
		{
			TLVDefine define = extendMap.get(it.next());
			// An extension whose tag matches a built-in field removes the built-in entry first, so
			// the extension takes over that tag.
			if(map.containsKey(define.tag))
				map.remove(define.tag);
			if(printTag)
				DebugHelper.fwh("新增" + define.name + "TAG：" + define.tag);
			new TLVDefine(define.name , define.tag , define.lenth ,  map);
		}
		// printTag is static, so the additions are logged only during the first construction in
		// the process.
		printTag = false;
    }

	
	/**
	 * @Description: 根据TAG获取TLV
	 * @param tag
	 * @return
	 */
	public TLVDefine getTlv(int tag)
	{
		TLVDefine define = map.get(tag);
		if(define == null) 
		{
			// A missed tag gets a placeholder built with the constructor that takes no length,
			// handed the same map as the declared fields. Each call that misses writes a log line.
			define = new TLVDefine("未知TAG" , tag , map);
			DebugHelper.fwh("未知TAG：" + tag);
		}
		return define;
	}
	private static boolean printTag = true;
	private static HashMap<Integer, TLVDefine> extendMap = new HashMap<Integer, TLVDefine>();//方便根据TAG查找
	
	/**
	 * @Description: 添加扩展域字段
	 * @param name 名称
	 * @param tag 标签
	 * @param lenth 长度
	 */
	public static void addExtendField(String name , int tag , int lenth)
	{
		// Extensions go into the static extendMap, shared by the whole process, not into any
		// instance's map.
		new TLVDefine(name, tag, lenth, extendMap);
	}
	
	/**
	 * @Description: 解析TLV数据
	 * @param data
	 * @throws Exception 
	 */
	public void resolveData(byte[] data) throws Exception
	{
		// Null input returns without touching anything. resolveData never clears values, so tags
		// absent from a new message keep what earlier parses stored.
		if(data == null) 
			return;
		if(CoreData.isStanderTLV)
		{
			Hashtable<String, BERTLV> tlvs = TlvUtils.parseTLV(data);
			Iterator iter = tlvs.keySet().iterator();  
			while (iter.hasNext()) {  
			    String key = (String) iter.next();
			    BERTLV tlv = tlvs.get(key);
			    // The map only knows single-byte tags, so a multi-byte tag aborts the parse.
			    // Values already set by earlier entries stay set, and Hashtable order decides
			    // which entries came first.
			    if(tlv.getTagBytes().length != 1)
					throw new Exception("TAG：的字节数不为1 " + tlv.getTagBytes());
				TLVDefine fieldDefine = null;
				// Masking turns the signed byte into the map's key form: tag 0xB1 is -79 as a byte
				// and becomes 177, which is 0xB1.
				fieldDefine = map.get(tlv.getTagBytes()[0]&0xFF);
				if(fieldDefine != null)
					fieldDefine.setValue(tlv.getValueBytes());
				else
					DebugHelper.fwh("解析TLV数据,没有" + (tlv.getTagBytes()[0]&0xFF) + "TAC");
			} 
			return;
		}
		// In the house format every piece from splitData starts with its tag byte, and the whole
		// piece goes to setTLV.
		ArrayList<byte[]> list = splitData(data);
		for(int j = 0;j<list.size();j++)
		{       
			if(list.get(j)==null)
				continue;
			TLVDefine fieldDefine = map.get(list.get(j)[0]&0xff);
			if(fieldDefine == null)
				DebugHelper.fwh("不存在此TAG：" + (list.get(j)[0]&0xFF));
			else
				fieldDefine.setTLV(list.get(j));
		}
	}
	
	/**
	 * @Description: 获取所有有数据的TLV并打包
	 * @return
	 */
	public byte[] toTLVByte()
	{
		// In both formats the output order follows HashMap key iteration, not declaration order.
		byte[] buf = null;
		if(CoreData.isStanderTLV)
		{
			ArrayList<BERTLV> list = new ArrayList<BERTLV>();
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {  
			    // Each definition appends itself to the list through addTlv; according to the
			    // method description, only fields holding data are packed.
			    map.get(iter.next()).addTlv(list);
			} 
			buf = TlvUtils.makeTlvHex(list);
			return buf;
		}
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {  
		    TLVDefine define = map.get(iter.next());
		    byte[] b = define.toTLVbyte();
		    // The house-format result is the concatenation of each definition's own toTLVbyte
		    // output.
		    buf = MisposUtils.mergeByte(buf, b);
		}  
		return buf;
	}
	
	/**
	 * @Description: 打印debug信息
	 */
	public String printDebugMsg()
	{
		 StringBuffer buffer = new StringBuffer();
		 int tlvcount = 0;
		 Iterator iter = map.keySet().iterator();
		 while (iter.hasNext()) {  
		    TLVDefine define = map.get(iter.next());
		    // Empty fields are skipped, so tlvcount counts only populated ones.
		    if(define.getValue() == null || define.getValue().length <= 0)
		    	continue;
		    tlvcount ++;
		    // The transaction type is also shown by name, looked up in TransType by its hex
		    // string.
		    if(define.tag == TRANS_TYPE.tag)
		    {
		    	buffer.append(define.name + "  " + MisposUtils.bytes2HexString(define.value) + "    中文" + ":" + 
						TransType.getTransTypeName(define.getHexString()) + "\n");
		    	DebugHelper.d(define.name , MisposUtils.bytes2HexString(define.value) + "    中文" + ":" + 
			    		TransType.getTransTypeName(define.getHexString()));
		    }else if(define.tag == MASTKEY.tag || define.tag == CENKEY.tag || define.tag == OPER_PASSWORD.tag)
		    {
		    	// 密钥和密码不输出明文
		    	buffer.append(define.name + "(" + Integer.toHexString(define.tag) + ")" + "  ******\n");
		    	DebugHelper.d(define.name + "(" + Integer.toHexString(define.tag) + ")" , "******");
		    }else
		    {
		    	// Other values are shown as hex and also decoded as GB2312 text, so binary values
		    	// appear as unreadable characters next to the hex.
		    	buffer.append(define.name + "(" + Integer.toHexString(define.tag) + ")" + "  " + MisposUtils.bytes2HexString(define.value) + "    中文" + ":" + new String(define.value,Charset.forName("GB2312"))+"\n");
		    	DebugHelper.d(define.name + "(" + Integer.toHexString(define.tag) + ")" , MisposUtils.bytes2HexString(define.value) + "    中文" + ":" + new String(define.value , Charset.forName("GB2312")));
		    }					
		}
		 // The count is logged only when at least one field had data; the returned text is empty
		 // otherwise.
		 if(tlvcount > 0)
			 DebugHelper.d("TLV count = " , tlvcount + "");
		return buffer.toString();
	}
	
	/**
	 * Pairs a field number with its raw value as input to getField8583sTobyte.
	 */
	public static class Field8583{
		public int fieldNum;
		public byte[] fieldValue;
		public Field8583(int fieldNum,byte[] fieldValue){
			this.fieldNum = fieldNum;
			this.fieldValue = fieldValue;
		}
	}
	
	/**
	 * @Description: 将8583经过转换后为TLV格式
	 * @param field8583s
	 * @return
	 */
	public static byte[] getField8583sTobyte(ArrayList<Field8583> field8583s){
		if(field8583s == null)return null;
		ArrayList<BERTLV> list = new ArrayList<BERTLV>();
		for(int i = 0;i<field8583s.size();i++){
			// The cast keeps only the low 8 bits, so field number 256 becomes tag 0x00.
			BERTLV tlv = new BERTLV(new byte[]{(byte)field8583s.get(i).fieldNum}, field8583s.get(i).fieldValue);
			list.add(tlv);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A leading count byte comes before the TLV bytes. For example, three fields give 0x03
			// followed by three TLVs. The count wraps the same way at 256.
			out.write(new byte[]{(byte)field8583s.size()});
			out.write(TlvUtils.makeTlvHex(list));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
	// 这些TAG的长度占两个字节
	static byte[] sepecialTag = {(byte)0x39,(byte)0xB1,(byte)0xB5,(byte)0xF8,(byte)0xF9,(byte)0xFE,(byte)0xFF,(byte)0xC1};
	
	/**
	 * Cuts house-format data into one array per TLV. For {03 01 02 39 00 02 AA BB}: tag 0x03 has a
	 * one-byte length, so the first piece ends at 3. Tag 0x39 has a two-byte length of 2, so the
	 * second piece ends at 3+2+3=8.
	 */
	ArrayList<byte[]> splitData(byte[] data)
	{
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		// Input of two bytes or fewer yields no pieces, even a lone tag with a one-byte zero
		// length.
		if (data == null || data.length <= 2)
		     return result;
		int pos = 0,prePos = 0;
		pos = specialTag(pos, data);
		// specialTag is called only while pos is inside the array, so data[pos] is always readable
		// there.
		while(pos < data.length)
		{
			result.add(Arrays.copyOfRange(data, prePos, pos));
			prePos = pos;
			pos = specialTag(pos, data);		
		}
		// If the last TLV's declared length runs past the end, pos exceeds data.length and that
		// partial piece is dropped, while earlier pieces are kept.
		if(pos == data.length)
			result.add(Arrays.copyOfRange(data, prePos, pos));
		return result;
	}
	
	/**
	 * Compares as unsigned values so that tags such as 0xB1 match despite Java's signed bytes.
	 */
	static boolean isSepcialTag(byte b)
	{
	  for(int i = 0;i<sepecialTag.length;i++)
		  if((0XFF&b) == (0XFF&sepecialTag[i]))
			  return true;
	  return false;
	}
	
	// 返回从pos开始的TLV结束位置
	int specialTag(int pos , byte[] data )
	{
		// A tag listed in sepecialTag is followed by a two-byte big-endian length; any other tag
		// has a one-byte length.
		if(isSepcialTag(data[pos]))
		{
			// When the length bytes are missing, returning one past the end stops splitData's loop
			// and fails its final equality check.
			if(pos + 2 >= data.length)
				return data.length + 1;
			// For example, tag 0xB1 followed by 01 02 has length 1*256+2=258, so this TLV ends at
			// pos+261.
			pos += ((data[pos + 1] & 0xff)*256 + (data[pos + 2] & 0xff)) + 3;
		}
		else
		{
			if(pos + 1 >= data.length)
				return data.length + 1;
			// For example, tag 0x03 followed by 01 has length 1, so this TLV ends at pos+3.
			pos += (data[pos + 1] & 0xff) + 2;
		}
		return pos;
	} 
}
