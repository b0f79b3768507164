/*
 * Holds one transaction record as public string fields and converts it to and from a TLVField.
 * changeData reads each TLV tag into the matching field, turning byte values into plain or hex
 * strings. It also recursively builds a nested session record and a list of detail records from
 * embedded TLV data. unChangeData goes the other way for the flat fields only. getAmout and
 * toAmount translate between amount strings and a byte form in which a leading 'D' byte marks a
 * negative value, and toString renders the non-empty fields as labeled lines.
 */
package com.landicorp.android.basetran;

import android.text.TextUtils;

import com.landicorp.android.m35class.TLVField;
import com.landicorp.android.util.DebugHelper;
import com.landicorp.android.util.MisposUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serializable, so an instance together with its sessionTransData and transDetail children forms
 * one serializable graph. changeData creates those children with getClass().newInstance(), so a
 * subclass needs an accessible no-argument constructor, and its children will be of that same
 * subclass.
 */
public class BaseTransData implements Serializable{
	/**
	 * An explicit version id keeps Java serialization from deriving one from the class shape, so
	 * adding or removing fields does not by itself make older serialized data unreadable.
	 */
	private static final long serialVersionUID = 1L;
    // 交易类型
    public String transType;
    // 交易返回码
    public String resCode;

    // 金额
    public String amount;

    // 交易日期
    public String transDate;

    // 交易时间
    public String transTime;

    // 授权码
    public String authNo;

    // 卡号
    public String cardNo;

    // 交易参考号
    public String refNo;

    // 交易流水号
    public String traceNo;

    // 商户代码
    public String merchantNO;

    // 商户名称
    public String merchantName;

    // 发卡行代码
    public String iss_bank_no;
    
    // 收单行代码
    public String acq_bank_no;

    // 交易结果描述
    public String trans_result_desc;

    // 终端号
    public String terminalNo;

    // 批次号
    public String batchNo;

    // 原交易日期
    public String old_transDate;

    // 原交易商户号
    public String old_merchantNO;

    // 原交易参考号
    public String old_refNo;

    // 原交易批次号
    public String old_batchNo;

    // 原交易终端号
    public String old_terminalNo;

    // 原交易流水号
    public String old_voucherNo;
    
    // 卡有效期
    public String expDate;

    // IC 卡数据域
    public String ic_card_data;

    // 终端版本
    public String terVersion;

    // 终端类型
    public String termType;

    // 硬件序列号
    public String sn;

    // 打印小票结果
    public String printRuslt;

    // 电子签名
    public String signData;

    // 电子交易金额
    public String eleAmount;

    // TPDU
    public String tpdu;

    // 结算日期
    public String settleDate;

    // 经度
    public String longitude;

    // 纬度
    public String latitude;

    // 版本
    public String version;

    // 特定编码
    public String specialCode;

    // 额外卡号
    public String extraCardNo;

    // 完整的硬件序列号
    public String fullHardwareSn;

    // 联机记录数
    public String onlineCount;

    // 脱机记录数
    public String offlineCount;

    // 查询的索引
    public String searchIndex;

    // 查询的记录数
    public String searchCount;
    
    // 厂家名称
    public String companyName;
    
    // 产品型号
    public String productType;

    // 过程消息
    public String progressMsg;
    
    //session id
    public String sessionId;
    
    //电量
    public String dumpEnergy;
    
	// 交易明细
    public ArrayList<BaseTransData> transDetail = new ArrayList<BaseTransData>();
    
    //会话交易数据
    public BaseTransData sessionTransData;

    //交易方式
    public String transWay;

    //fallback标识
    public String fallbackFlag;
    
    /**
     * Hex string of the TLV ic_apdu value. changeData fills it with getHexString and unChangeData
     * turns it back into bytes with hexString2Bytes, so it has to stay a hex string for that round
     * trip to work.
     */
    public String ic_apdu;
    public String getIc_apdu() {
		return ic_apdu;
	}

	public void setIc_apdu(String ic_apdu) {
		this.ic_apdu = ic_apdu;
	}

	public String getIc_atr() {
		return ic_atr;
	}

	public void setIc_atr(String ic_atr) {
		this.ic_atr = ic_atr;
	}

	/**
	 * Hex string of the TLV ic_atr value, handled the same way as ic_apdu. It is declared after
	 * its accessors, which Java allows for fields.
	 */
	public String ic_atr;
    
    public String getExpDate() {
		return expDate;
	}

	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	/**
	 * 转换交易数据
	 */
	public static BaseTransData changeData(BaseTransData baseTransData, TLVField tlvField)
	{
		
		// Delegates with a null apduType, so the APDU card-number override is skipped and cardNo
		// comes only from CARD1_NO.
		return changeData(baseTransData, tlvField, null);
	}
	
	/**
	 * 转换交易数据
	 */
	public static BaseTransData changeData(BaseTransData baseTransData, TLVField tlvField, String apduType)
	 {
		
	        // Writes into the object passed in and returns that same object, so the caller's
	        // instance is changed in place. It must be non-null, because the field writes after
	        // the null check dereference it.
	        DebugHelper.fwh("BaseTransData = " + baseTransData);
	        // A null TLV record leaves the target untouched and returns it as is.
	        if(tlvField == null)
	        {
	            return baseTransData;
	        }
	        // Type, IC data, print result, signature, APDU and ATR are read as hex strings, while
	        // most other tags are read as plain strings. unChangeData reverses each field with the
	        // matching setter, so any change to how a field is read here must be matched there.
	        baseTransData.transType = tlvField.TRANS_TYPE.getHexString();
	        baseTransData.resCode = tlvField.RESP_CODE.getStringValue();
	        // Amounts go through getAmout, which gives an empty string rather than null for a
	        // missing value or one of an unsupported length.
	        baseTransData.amount = getAmout(tlvField.AMOUNT.getValue());
	        baseTransData.transDate = tlvField.TRANS_DATE.getStringValue();
	        baseTransData.transTime = tlvField.TRANS_TIME.getStringValue();
	        baseTransData.authNo = tlvField.AUTH_NO.getStringValue();
	        baseTransData.cardNo = tlvField.CARD1_NO.getStringValue();
	        baseTransData.refNo = tlvField.REF_NO.getStringValue();
	        baseTransData.traceNo = tlvField.VOUCHER_NO.getStringValue();
	        baseTransData.merchantNO = tlvField.MERCHANT_NO.getStringValue();
	        baseTransData.merchantName = tlvField.MERCHANT_NAME.getStringValue();
	        baseTransData.iss_bank_no = tlvField.ISS_BANK_NO.getStringValue();
	        baseTransData.acq_bank_no = tlvField.ACQ_BANK_NO.getStringValue();
	        baseTransData.trans_result_desc = tlvField.TRANS_RESULT_DESC.getStringValue();
	        baseTransData.terminalNo = tlvField.TERMINAL_ID.getStringValue();
	        baseTransData.batchNo = tlvField.BATCH_NO.getStringValue();
	        baseTransData.old_transDate = tlvField.OLD_TRANS_DATE.getStringValue();
	        baseTransData.old_merchantNO = tlvField.OLD_MERCHANT_NO.getStringValue();
	        baseTransData.old_refNo = tlvField.OLD_REF_NO.getStringValue();
	        baseTransData.old_batchNo = tlvField.OLD_BATCH_NO.getStringValue();
	        baseTransData.old_terminalNo = tlvField.OLD_TERMINAL_ID.getStringValue();
	        baseTransData.old_voucherNo = tlvField.OLD_VOUCHER_NO.getStringValue();
	        baseTransData.ic_card_data = tlvField.IC_CARD_DATA_FILED.getHexString();
	        //apduType为"1"时，卡号从APDU数据中截取（去掉末尾两个字节），按GB2312解码
	         try
	         {
	             // Must run after cardNo is set from CARD1_NO, because it overwrites it. For
	             // apduType "1", the APDU bytes minus the last two are decoded as GB2312; for
	             // example, an 18-byte value yields text from bytes 0 to 15. Any other non-null
	             // apduType reads APDU_CMD but changes nothing.
	             if(apduType != null)
	             {
	                 byte[] value = tlvField.APDU_CMD.getValue();
	                 if(apduType.equalsIgnoreCase("1"))
	                 {
	                     baseTransData.cardNo = new String(Arrays.copyOfRange(value, 0, value.length - 2),  Charset.forName("GB2312"));
	                 }
	             }
	         }
	         catch(Exception e)
	         {
	             // If the APDU value is null or shorter than two bytes, the copy throws. The
	             // exception is only printed, and cardNo keeps the CARD1_NO value.
	             e.printStackTrace();
	         }
	         
	        // VERSION feeds both terVersion here and version further down, so after this method
	        // the two fields hold the same text.
	        baseTransData.terVersion = tlvField.VERSION.getStringValue();
	        baseTransData.termType = tlvField.REMARK.getStringValue();
	        baseTransData.sn = tlvField.SN.getStringValue();
	        baseTransData.printRuslt = tlvField.PRINT_RESULT.getHexString();
	        baseTransData.signData = tlvField.SINGDATA.getHexString();
	        baseTransData.eleAmount = getAmout(tlvField.ELETRONICAMOUNT.getValue());
	        // A TPDU of exactly 10 bytes is taken as text, and any other length as hex.
	        // unChangeData uses a string length of 10 to choose the reverse path.
	        if(tlvField.TPDU.value != null && tlvField.TPDU.value.length == 10)
	        {
	            baseTransData.tpdu = tlvField.TPDU.getStringValue();
	        }
	        else
	        {
	            baseTransData.tpdu = tlvField.TPDU.getHexString();
	        }
	        baseTransData.settleDate = tlvField.SETTLE_DATE.getStringValue();
	        baseTransData.longitude = tlvField.LONGITUDE.getStringValue();
	        baseTransData.latitude = tlvField.LATITUDE.getStringValue();
	        baseTransData.version = tlvField.VERSION.getStringValue();
	        baseTransData.specialCode = tlvField.SPECIALCODE.getStringValue();
	        baseTransData.extraCardNo = tlvField.CARD2_NO.getStringValue();
	        baseTransData.fullHardwareSn = tlvField.FULLHAREWARESN.getStringValue();
	        baseTransData.companyName = tlvField.PRODUCTORNAME.getStringValue();
	        baseTransData.productType = tlvField.PRODUCTTYPE.getStringValue();
	        baseTransData.progressMsg = tlvField.PROGRESSMSG.getStringValue();
	        baseTransData.sessionId = tlvField.SESSIONID.getStringValue();
	        baseTransData.expDate = tlvField.EXP_DATE.getStringValue();
	        baseTransData.dumpEnergy = tlvField.dumpEnergy.getStringValue();
	        baseTransData.ic_apdu = tlvField.ic_apdu.getHexString();
	        baseTransData.ic_atr = tlvField.ic_atr.getHexString();
	        
	        baseTransData.transWay = tlvField.transWay.getStringValue();
	        baseTransData.fallbackFlag = tlvField.fallbackFlag.getStringValue();

	        // SESSIONDETAIL carries a whole TLV record of its own. When it is non-empty, it is
	        // parsed into a fresh TLVField and converted recursively, without apduType, into a new
	        // instance of this object's runtime class.
	        byte[] temp = tlvField.SESSIONDETAIL.getValue();
	        if(temp != null && temp.length > 0)
	        {
	            TLVField tField = new TLVField();
	            try
	            {
	                tField.resolveData(temp);
	                // newInstance keeps the subclass type. It throws if no accessible no-argument
	                // constructor exists, and that exception lands in the catch below.
	                baseTransData.sessionTransData = baseTransData.getClass().newInstance();
	                baseTransData.sessionTransData = BaseTransData.changeData(baseTransData.sessionTransData, tField);
	            }
	            catch(Exception e)
	            {
	                // If parsing fails, sessionTransData keeps its earlier value. If the recursive
	                // conversion fails after the new instance was assigned, the field holds that
	                // partly filled instance, since changeData writes into it directly.
	                e.printStackTrace();
	            }
	      
	       }
	        
	        // LONGUSERDEFINE2 holds record counts, a query position and a list of detail records,
	        // which BaseSpecialFields parses.
	        if(!tlvField.LONGUSERDEFINE2.isEmpty())
	        {
	            BaseSpecialFields bField = new BaseSpecialFields();
	            try
				{
					bField.resolveData(tlvField.LONGUSERDEFINE2.getValue());
				}
				catch (Exception e)
				{
					// A parse failure is only printed. The counts below are still read from
					// whatever bField holds.
					e.printStackTrace();
				}
	            // These four fields are set only when LONGUSERDEFINE2 is non-empty; otherwise they
	            // keep whatever the target already held.
	            baseTransData.onlineCount = bField.onlineCount.getStringValue();
	            baseTransData.offlineCount = bField.offlineCount.getStringValue();
	            baseTransData.searchIndex = bField.searchIndex.getStringValue();
	            baseTransData.searchCount = bField.searchCount.getStringValue();
	            // Each detail record becomes a new instance of the runtime class and is appended
	            // to transDetail. The list is never cleared, so converting into the same object
	            // twice appends the details twice. A record that fails to convert is skipped and
	            // the loop goes on.
	            for(int i = 0 ; i < bField.transArray.size(); i++)
	            {
					try
					{
						baseTransData.transDetail.add(BaseTransData.changeData((BaseTransData) baseTransData.getClass().newInstance(), bField.transArray.get(i)));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
	            }
	        }
	        return baseTransData;
	    }
	 
	 
	/**
	 * Builds a fresh TLVField from the flat fields, and a null input gives an empty one.
	 * onlineCount, offlineCount, searchIndex, searchCount, transDetail and sessionTransData are
	 * not written, so a round trip through changeData does not carry them.
	 */
	public static TLVField unChangeData(BaseTransData data){
			TLVField temp = new TLVField();
			if(data == null)
			{
			   return temp;
			}

			// Hex-string fields go back through hexString2Bytes, matching the getHexString reads
			// in changeData.
			temp.TRANS_TYPE.setValue(MisposUtils.hexString2Bytes(data.transType));
			temp.RESP_CODE.setValue(data.resCode);
			
			// Amounts are converted only when non-empty, because toAmount throws on an empty
			// string when it reaches Double.parseDouble.
			if(!isEmpty(data.amount))
				temp.AMOUNT.setValue(toAmount(data.amount));
			
			temp.TRANS_DATE.setValue(data.transDate);
			temp.TRANS_TIME.setValue(data.transTime);
			temp.AUTH_NO.setValue(data.authNo);
			temp.CARD1_NO.setValue(data.cardNo);
			temp.REF_NO.setValue(data.refNo);
			temp.VOUCHER_NO.setValue(data.traceNo);
			temp.MERCHANT_NO.setValue(data.merchantNO);
			temp.MERCHANT_NAME.setValue(data.merchantName);
			temp.ISS_BANK_NO.setValue(data.iss_bank_no);
			temp.ACQ_BANK_NO.setValue(data.acq_bank_no);
			temp.TRANS_RESULT_DESC.setValue(data.trans_result_desc);
			temp.TERMINAL_ID.setValue(data.terminalNo);
			temp.BATCH_NO.setValue(data.batchNo);
			temp.OLD_TRANS_DATE.setValue(data.old_transDate);
			temp.OLD_MERCHANT_NO.setValue(data.old_merchantNO);
			temp.OLD_REF_NO.setValue(data.old_refNo);
			temp.OLD_BATCH_NO.setValue(data.old_batchNo);
			temp.OLD_TERMINAL_ID.setValue(data.old_terminalNo);
			temp.OLD_VOUCHER_NO.setValue(data.old_voucherNo);
			temp.IC_CARD_DATA_FILED.setValue(MisposUtils.hexString2Bytes(data.ic_card_data));
			// VERSION is set here from terVersion and again further down from version. The later
			// write is the one left in the record.
			temp.VERSION.setValue(data.terVersion);
			temp.REMARK.setValue(data.termType);
			temp.SN.setValue(data.sn);
			temp.PRINT_RESULT.setValue(MisposUtils.hexString2Bytes(data.printRuslt));
			temp.SINGDATA.setValue(MisposUtils.hexString2Bytes(data.signData));
			
			if(!isEmpty(data.eleAmount))
				temp.ELETRONICAMOUNT.setValue(toAmount(data.eleAmount));
			// A null or empty tpdu leaves TPDU unset. A 10-character string is stored as text, and
			// anything else is decoded from hex, mirroring the byte-length test in changeData.
			if(!TextUtils.isEmpty(data.tpdu))
			{
			    if(data.tpdu.length() == 10)
			    {
			        temp.TPDU.setValue(data.tpdu);
			    }
			    else
			    {
			        temp.TPDU.setValue(MisposUtils.hexString2Bytes(data.tpdu));
			    }
			}
			temp.SETTLE_DATE.setValue(data.settleDate);
			temp.LONGITUDE.setValue(data.longitude);
			temp.LATITUDE.setValue(data.latitude);
			temp.VERSION.setValue(data.version);
			temp.SPECIALCODE.setValue(data.specialCode);
			temp.CARD2_NO.setValue(data.extraCardNo);
			temp.FULLHAREWARESN.setValue(data.fullHardwareSn);
			temp.PRODUCTORNAME.setValue(data.companyName);
			temp.PRODUCTTYPE.setValue(data.productType);
			temp.PROGRESSMSG.setValue(data.progressMsg);
			temp.SESSIONID.setValue(data.sessionId);
			temp.EXP_DATE.setValue(data.expDate);
			temp.dumpEnergy.setValue(data.dumpEnergy);
			temp.ic_apdu.setValue(MisposUtils.hexString2Bytes(data.ic_apdu));
			temp.ic_atr.setValue(MisposUtils.hexString2Bytes(data.ic_atr));
			temp.transWay.setValue(data.transWay);
			temp.fallbackFlag.setValue(data.fallbackFlag);
			
			return temp;
		}

	/**
	 * True for null or zero-length strings; whitespace counts as content. It guards the toAmount
	 * calls in unChangeData.
	 */
	protected static boolean isEmpty(String str)
	{
		if (str == null || str.length() <= 0)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Turns an amount field into a string. In a 7-byte value the first byte is a sign byte: 'D' or
	 * 'd' adds a leading minus, any other first byte is dropped, and the remaining six bytes go to
	 * resolvePrice. A 6-byte value goes to resolvePrice whole. Null or any other length yields an
	 * empty string; for example, a 4-byte value gives "".
	 */
	static String getAmout(byte[] amount)
	{
	    String retAmout = "";
	    if(amount == null)
	    {
	        return retAmout;
	    }
	    if(amount.length == 7)
	    {
	        if( amount[0] == 'D' || amount[0] == 'd')
	        {
	            retAmout = "-" + MisposUtils.resolvePrice(Arrays.copyOfRange(amount,1,7));
	        }
	        else
	        {
	            retAmout = MisposUtils.resolvePrice(Arrays.copyOfRange(amount,1,7));
	        }
	    }
	    else if(amount.length == 6)
	    {
	        retAmout = MisposUtils.resolvePrice(amount);
	    }
	    return retAmout;
	    
	}
	
	/**
	 * Reverses getAmout. A leading "-" becomes a 'D' byte in front and is stripped before parsing.
	 * The rest is parsed as a double, formatted by formatPrice, and converted from hex into bytes.
	 * Non-numeric text throws NumberFormatException, and an empty or null string throws too, so
	 * callers check isEmpty first.
	 */
	static byte[] toAmount(String amout) {
		byte[] temp = null;

		if (amout.length() > 0
				&& amout.subSequence(0, 1).toString()
						.equalsIgnoreCase("-")) {
			// For example, "-12.50" gives temp = {'D'} and passes "12.50" on to parsing. For
			// "12.50", temp stays null and mergeByte receives null as its first part.
			temp = new byte[] { 'D' };
			amout = amout.substring(1, amout.length());
		}
		
		byte[] retAmout = MisposUtils.hexString2Bytes(MisposUtils
				.formatPrice(Double.parseDouble(amout)));
		byte[] data = MisposUtils.mergeByte(temp,retAmout);
		return data;
	}
	
	/**
	 * Lists only non-empty fields, one name:value per line, in a fixed order. signData,
	 * specialCode and sessionTransData are not included.
	 */
	@Override
	public String toString()
	{
	    StringBuffer sbBuffer = new StringBuffer();
	    append(sbBuffer, "交易类型", transType);
	    append(sbBuffer, "交易返回码", resCode);
	    append(sbBuffer, "交易金额", amount);
	    append(sbBuffer, "交易日期", transDate);
	    append(sbBuffer, "交易时间", transTime);
	    append(sbBuffer, "授权码", authNo);
	    append(sbBuffer, "卡号", cardNo);
	    append(sbBuffer, "交易参考号", refNo);
	    append(sbBuffer, "交易流水号", traceNo);
	    append(sbBuffer, "商户代码", merchantNO);
	    append(sbBuffer, "商户名称", merchantName);
	    append(sbBuffer, "发卡行代码", iss_bank_no);
	    append(sbBuffer, "收单行代码", acq_bank_no);
	    append(sbBuffer, "交易结果说明", trans_result_desc);
	    append(sbBuffer, "终端号", terminalNo);
	    append(sbBuffer, "批次号", batchNo);
	    append(sbBuffer, "原交易日期", old_transDate);
	    append(sbBuffer, "原交易商户号", old_merchantNO);
	    append(sbBuffer, "原交易参考号", old_refNo);
	    append(sbBuffer, "原交易批次号", old_batchNo);
	    append(sbBuffer, "原交易终端号", old_terminalNo);
	    append(sbBuffer, "原交易流水号", old_voucherNo);
	    append(sbBuffer, "IC卡数据域", ic_card_data);
	    append(sbBuffer, "终端版本", terVersion);
	    append(sbBuffer, "终端类型", termType);
	    append(sbBuffer, "硬件序列号", sn);
	    append(sbBuffer, "打印小票结果", printRuslt);
	    append(sbBuffer, "电子交易金额", eleAmount);
	    append(sbBuffer, "tpdu", tpdu);
	    append(sbBuffer, "结算日期", settleDate);
	    append(sbBuffer, "经度", longitude);
	    append(sbBuffer, "纬度", latitude);
	    append(sbBuffer, "版本", version);
	    append(sbBuffer, "完整硬件序列号", fullHardwareSn);
	    append(sbBuffer, "厂商名称", companyName );
	    append(sbBuffer, "产品型号", productType);
	    append(sbBuffer, "过程消息", progressMsg);
	    append(sbBuffer, "会话ID ", sessionId);
	    append(sbBuffer, "卡有效期", expDate);
	    append(sbBuffer, "交易方式", transWay);

	    append(sbBuffer, "FALL BACK标识", fallbackFlag);
	    append(sbBuffer, "电量", dumpEnergy);
	    append(sbBuffer, "IC卡APDU报文", ic_apdu);
	    append(sbBuffer, "ic_atr", ic_atr);
	    append(sbBuffer, "额外卡号", extraCardNo);
	    append(sbBuffer, "联机记录数", onlineCount);
	    append(sbBuffer, "脱机记录数", offlineCount);
	    append(sbBuffer, "查询的索引", searchIndex);
	    append(sbBuffer, "查询的记录数", searchCount);
	    // Detail records follow, each under a 0-based header and printed by its own toString, so
	    // nested detail lists are rendered recursively too.
	    if(transDetail != null && transDetail.size() > 0)
	    {
	        sbBuffer.append("***********交易明细************\n");
	        for(int i = 0; i < transDetail.size(); i++)
	        {
	            sbBuffer.append("***第"+i+"条***\n");
	            sbBuffer.append(transDetail.get(i).toString());
	        }
	    }
	    return sbBuffer.toString();
	}
	
	
	public String getTransWay() {
		return transWay;
	}

	public void setTransWay(String transWay) {
		this.transWay = transWay;
	}

	public String getFallbackFlag() {
		return fallbackFlag;
	}

	public void setFallbackFlag(String fallbackFlag) {
		this.fallbackFlag = fallbackFlag;
	}

	/**
	 * Appends name:value and a newline only when value is non-null and non-empty, and returns the
	 * same buffer. It is protected, so subclasses can call it for their own fields.
	 */
	protected StringBuffer append(StringBuffer sbBuffer, String name, String value)
	{
	    if(value != null && value.length() > 0)
        {
            sbBuffer.append(name+":"+value+"\n");
        }
	    return sbBuffer;
	}
	

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getProgressMsg() {
		return progressMsg;
	}

	public void setProgressMsg(String progressMsg) {
		this.progressMsg = progressMsg;
	}
	

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public String getResCode() {
		return resCode;
	}

	public void setResCode(String resCode) {
		this.resCode = resCode;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}

	public String getAuthNo() {
		return authNo;
	}

	public void setAuthNo(String authNo) {
		this.authNo = authNo;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getRefNo() {
		return refNo;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public String getMerchantNO() {
		return merchantNO;
	}

	public void setMerchantNO(String merchantNO) {
		this.merchantNO = merchantNO;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getIss_bank_no() {
		return iss_bank_no;
	}

	public void setIss_bank_no(String iss_bank_no) {
		this.iss_bank_no = iss_bank_no;
	}

	public String getAcq_bank_no() {
		return acq_bank_no;
	}

	public void setAcq_bank_no(String acq_bank_no) {
		this.acq_bank_no = acq_bank_no;
	}

	public String getTrans_result_desc() {
		return trans_result_desc;
	}

	public void setTrans_result_desc(String trans_result_desc) {
		this.trans_result_desc = trans_result_desc;
	}

	public String getTerminalNo() {
		return terminalNo;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getOld_transDate() {
		return old_transDate;
	}

	public void setOld_transDate(String old_transDate) {
		this.old_transDate = old_transDate;
	}

	public String getOld_merchantNO() {
		return old_merchantNO;
	}

	public void setOld_merchantNO(String old_merchantNO) {
		this.old_merchantNO = old_merchantNO;
	}

	public String getOld_refNo() {
		return old_refNo;
	}

	public void setOld_refNo(String old_refNo) {
		this.old_refNo = old_refNo;
	}

	public String getOld_batchNo() {
		return old_batchNo;
	}

	public void setOld_batchNo(String old_batchNo) {
		this.old_batchNo = old_batchNo;
	}

	public String getOld_terminalNo() {
		return old_terminalNo;
	}

	public void setOld_terminalNo(String old_terminalNo) {
		this.old_terminalNo = old_terminalNo;
	}

	public String getOld_voucherNo() {
		return old_voucherNo;
	}

	public String getDumpEnergy() {
		return dumpEnergy;
	}

	public void setDumpEnergy(String dumpEnergy) {
		this.dumpEnergy = dumpEnergy;
	}

	public void setOld_voucherNo(String old_voucherNo) {
		this.old_voucherNo = old_voucherNo;
	}

	public String getIc_card_data() {
		return ic_card_data;
	}

	public void setIc_card_data(String ic_card_data) {
		this.ic_card_data = ic_card_data;
	}

	public String getTerVersion() {
		return terVersion;
	}

	public void setTerVersion(String terVersion) {
		this.terVersion = terVersion;
	}

	public String getTermType() {
		return termType;
	}

	public void setTermType(String termType) {
		this.termType = termType;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getPrintRuslt() {
		return printRuslt;
	}

	public void setPrintRuslt(String printRuslt) {
		this.printRuslt = printRuslt;
	}

	public String getSignData() {
		return signData;
	}

	public void setSignData(String signData) {
		this.signData = signData;
	}

	public String getEleAmount() {
		return eleAmount;
	}

	public void setEleAmount(String eleAmount) {
		this.eleAmount = eleAmount;
	}

	public String getTpdu() {
		return tpdu;
	}

	public void setTpdu(String tpdu) {
		this.tpdu = tpdu;
	}

	public String getSettleDate() {
		return settleDate;
	}

	public void setSettleDate(String settleDate) {
		this.settleDate = settleDate;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSpecialCode() {
		return specialCode;
	}

	public void setSpecialCode(String specialCode) {
		this.specialCode = specialCode;
	}

	public String getExtraCardNo() {
		return extraCardNo;
	}

	public void setExtraCardNo(String extraCardNo) {
		this.extraCardNo = extraCardNo;
	}

	public String getFullHardwareSn() {
		return fullHardwareSn;
	}

	public void setFullHardwareSn(String fullHardwareSn) {
		this.fullHardwareSn = fullHardwareSn;
	}

	public String getOnlineCount() {
		return onlineCount;
	}

	public void setOnlineCount(String onlineCount) {
		this.onlineCount = onlineCount;
	}

	public String getOfflineCount() {
		return offlineCount;
	}

	public void setOfflineCount(String offlineCount) {
		this.offlineCount = offlineCount;
	}

	public String getSearchIndex() {
		return searchIndex;
	}

	public void setSearchIndex(String searchIndex) {
		this.searchIndex = searchIndex;
	}

	public String getSearchCount() {
		return searchCount;
	}

	public void setSearchCount(String searchCount) {
		this.searchCount = searchCount;
	}

	/**
	 * Returns the live list, not a copy. Changes made through it show in this object, and
	 * changeData appends to this same list.
	 */
	public ArrayList<BaseTransData> getTransDetail() {
		return transDetail;
	}

	/**
	 * Replaces the list that changeData appends detail records to and that toString prints.
	 */
	public void setTransDetail(ArrayList<BaseTransData> transDetail) {
		this.transDetail = transDetail;
	}

	/**
	 * Filled by changeData from SESSIONDETAIL. unChangeData does not write it back, and toString
	 * does not print it.
	 */
	public BaseTransData getSessionTransData() {
		return sessionTransData;
	}

	public void setSessionTransData(BaseTransData sessionTransData) {
		this.sessionTransData = sessionTransData;
	}
}
