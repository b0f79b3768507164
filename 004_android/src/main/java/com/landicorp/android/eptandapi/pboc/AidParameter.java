/*
 * Holds one application's terminal parameter set as plain fields, mostly byte arrays, with a
 * getter and setter for each. Setters keep the caller's array reference and getters hand it back
 * without copying, so a caller that changes an array afterwards changes the stored parameters too.
 * Instances are Serializable so a parameter manager can persist them as a list. ECRecordReader
 * reads only the AID and the partial-selection flag from each when it loads the kernel's AID list.
 * clone gives a shallow copy.
 */
package com.landicorp.android.eptandapi.pboc;

import java.io.Serializable;
import java.util.Arrays;

public class AidParameter implements Cloneable,Serializable {
	/**
	 * Application identifier; this and partSelect are the only two values ECRecordReader passes to
	 * the kernel's AID list.
	 */
	private byte[] aid;
	//部分选择标识
	private byte partSelect;
	//DDOL
	private byte[] ddol;
	//终端交易属性
	private byte tmType;
	//终端能力
	private byte[] tmCap;
	//终端能力补充
	private byte[] tmCapAd;
	//终端应用版本号
	private byte[] appVerNo;
	//终端最低限额
	private byte[] lmt;
	//终端脱机最低限额
	private byte[] floorLmt;
	//PBOC电子现金状态
	private byte ecflag;
	//电子现金交易限额
	private byte[] ecLimt;
	//Rf电子现金脱机最低限额
	private byte[] rfFloorLmt;
	//Rf电子现金交易限额
	private byte[] rfLimt;
	//Rf电子现金终端持卡人认证限制金额
	private byte[] rfCVMLimt;
	
	//随机交易选择阀值程百分比数
	private byte[] percent;
	/**
	 * Like every array field, this stays null until its setter runs, and nothing in this class
	 * checks its length or value range.
	 */
	private byte[] maxPercent;
	
	/**
	 * The three tac_ arrays are reached through accessors named TACDenial, TACOnline and
	 * TACDefault rather than through their field names.
	 */
	private byte[] tac_Denial;
	private byte[] tac_Online;
	private byte[] tac_Default;
	
	//EcMid 列表长度
	private int ecMidMum;
	//EcMid表
	private byte[] ecMidList;
//===========getters and setters  =====================

	public byte[] getAID() {
		return aid;
	}
	public void setAID(byte[] aID) {
		aid = aID;
	}
	public byte getPartSelect() {
		return partSelect;
	}
	public void setPartSelect(byte partSelect) {
		this.partSelect = partSelect;
	}
	public byte[] getDDOL() {
		return ddol;
	}
	public void setDDOL(byte[] dDOL) {
		ddol = dDOL;
	}
	public byte getTmType() {
		return tmType;
	}
	public void setTmType(byte tmType) {
		this.tmType = tmType;
	}
	public byte[] getTmCap() {
		return tmCap;
	}
	public void setTmCap(byte[] tmCap) {
		this.tmCap = tmCap;
	}
	public byte[] getTmCapAd() {
		return tmCapAd;
	}
	public void setTmCapAd(byte[] tmCapAd) {
		this.tmCapAd = tmCapAd;
	}
	public byte[] getAppVerNo() {
		return appVerNo;
	}
	public void setAppVerNo(byte[] appVerNo) {
		this.appVerNo = appVerNo;
	}
	public byte[] getLmt() {
		return lmt;
	}
	public void setLmt(byte[] lmt) {
		this.lmt = lmt;
	}
	public byte[] getPercent() {
		return percent;
	}
	public void setPercent(byte[] percent) {
		this.percent = percent;
	}
	public byte[] getMaxPercent() {
		return maxPercent;
	}
	public void setMaxPercent(byte[] maxPercent) {
		this.maxPercent = maxPercent;
	}
	public byte[] getTACDenial() {
		return tac_Denial;
	}
	public void setTACDenial(byte[] dENIAL) {
		tac_Denial = dENIAL;
	}
	public byte[] getTACOnline() {
		return tac_Online;
	}
	public void setTACOnline(byte[] oNLINE) {
		tac_Online = oNLINE;
	}
	public byte[] getTACDefault() {
		return tac_Default;
	}
	public void setTACDefault(byte[] dEFAULT) {
		tac_Default = dEFAULT;
	}
	public byte[] getFloorLmt() {
		return floorLmt;
	}
	public void setFloorLmt(byte[] floorLmt) {
		this.floorLmt = floorLmt;
	}
	public byte getEcflag() {
		return ecflag;
	}
	public void setEcflag(byte ecflag) {
		this.ecflag = ecflag;
	}
	public byte[] getEcLimt() {
		return ecLimt;
	}
	public void setEcLimt(byte[] ecLimt) {
		this.ecLimt = ecLimt;
	}
	public byte[] getRfFloorLmt() {
		return rfFloorLmt;
	}
	public void setRfFloorLmt(byte[] rfFloorLmt) {
		this.rfFloorLmt = rfFloorLmt;
	}
	public byte[] getRfLimt() {
		return rfLimt;
	}
	public void setRfLimt(byte[] rfLimt) {
		this.rfLimt = rfLimt;
	}
	public byte[] getRfCVMLimt() {
		return rfCVMLimt;
	}
	public void setRfCVMLimt(byte[] rfCVMLimt) {
		this.rfCVMLimt = rfCVMLimt;
	}
	public int getEcMidMum() {
		return ecMidMum;
	}
	public void setEcMidMum(int ecMidMum) {
		this.ecMidMum = ecMidMum;
	}
	public byte[] getEcMidList() {
		return ecMidList;
	}
	/**
	 * ecMidMum is a separate int and nothing here keeps it equal to this array's length, so
	 * callers must set both together.
	 */
	public void setEcMidList(byte[] ecMidList) {
		this.ecMidList = ecMidList;
	}
	/**
	 * Shallow copy through Object.clone: primitive fields are copied, but every array is shared
	 * with the original, so editing an array in the clone also edits the original. Because the
	 * class implements Cloneable, super.clone does not throw here and the null return is not
	 * reached.
	 */
	@Override
	public AidParameter clone(){
		try {
			return (AidParameter) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	
//============ debug output ========================
	@Override
	public String toString() {
		// Arrays.toString prints array contents as signed decimal bytes, so 0xE0 shows as -32, and
		// a null field prints as null.
		return "AidParameter [aid=" + Arrays.toString(aid)
				+ ", partSelect=" + partSelect + ", ddol="
				+ Arrays.toString(ddol) + ", tmType=" + tmType + ", tmCap="
				+ Arrays.toString(tmCap) + ", tmCapAd="
				+ Arrays.toString(tmCapAd) + ", appVerNo="
				+ Arrays.toString(appVerNo) + ", lmt=" + Arrays.toString(lmt)
				+ ", percent=" + Arrays.toString(percent) + ", maxPercent="
				+ Arrays.toString(maxPercent) + ", tac_Denial="
				+ Arrays.toString(tac_Denial) + ", tac_Online="
				+ Arrays.toString(tac_Online) + ", tac_Default="
				+ Arrays.toString(tac_Default) + ", floorLmt="
				+ Arrays.toString(floorLmt) + ", ecflag=" + ecflag
				+ ", ecLimt=" + Arrays.toString(ecLimt) + ", rfFloorLmt="
				+ Arrays.toString(rfFloorLmt) + ", rfLimt="
				+ Arrays.toString(rfLimt) + ", rfCVMLimt="
				+ Arrays.toString(rfCVMLimt) + ", ecMidMum=" + ecMidMum
				+ ", ecMidList=" + Arrays.toString(ecMidList) + "]";
	}

}
