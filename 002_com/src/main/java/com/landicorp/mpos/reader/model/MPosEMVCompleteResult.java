/*
 * Mutable holder for the outcome of an EMV run: the decision, response DOL bytes with and without
 * tags, and card and application details as strings. Every field starts null, and each setter
 * stores its argument directly, arrays included, so the caller and this object share the same byte
 * array.
 */
package com.landicorp.mpos.reader.model;

/*************************************************
 *		EMV流程执行完毕后返回的结果，用来保存返回的结果
 *************************************************/
public class MPosEMVCompleteResult {
	
	/**
	 * The three outcomes are declined, approved and IC transaction failed; getAc returns null
	 * until setAc has been called.
	 */
	public static enum AC{
		/**拒绝***/
		AC_DENIAL,
		/**批准***/
		AC_APPROVE,
		/**IC交易失败***/
		IC_TRADE_FAILED
	}
	
	private AC ac=null;
	private byte[] responDOL=null;
	private byte[] responDOLWithTag=null;
	private String aid;//返回信息中的AID
	private String applabel;//应用标签
	private String transacStatusInfo;//交易状态信息
	private String cvmResul;//CVM结果
	private String cardSequenceNumber;//卡序列号
	
	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getApplabel() {
		return applabel;
	}

	public void setApplabel(String applabel) {
		this.applabel = applabel;
	}

	public String getTransacStatusInfo() {
		return transacStatusInfo;
	}

	public void setTransacStatusInfo(String transacStatusInfo) {
		this.transacStatusInfo = transacStatusInfo;
	}

	public String getCvmResul() {
		return cvmResul;
	}

	public void setCvmResul(String cvmResul) {
		this.cvmResul = cvmResul;
	}

	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}

	public void setCardSequenceNumber(String cardSequenceNumber) {
		this.cardSequenceNumber = cardSequenceNumber;
	}

	
	
	
	public AC getAc() {
		return ac;
	}
	public void setAc(AC ac) {
		this.ac = ac;
	}
	public byte[] getResponDOL() {
		return responDOL;
	}
	public void setResponDOL(byte[] responDOL) {
		this.responDOL = responDOL;
	}
	public byte[] getResponDOLWithTag() {
		return responDOLWithTag;
	}
	/**
	 * The parameter is named responDOL but fills responDOLWithTag and leaves responDOL untouched.
	 */
	public void setResponDOLWithTag(byte[] responDOL) {
		this.responDOLWithTag = responDOL;
	}
	
}
