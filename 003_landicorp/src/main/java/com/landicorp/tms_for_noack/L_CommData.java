/*
 * Holds one message: a type letter from L_CommDataFormat, an optional list of payload bytes, a
 * frame number and a flag for whether the frame is over.
 */
package com.landicorp.tms_for_noack;

import java.util.List;

public class L_CommData {

	private byte Type;
	private List<Byte> Data;
	private int mFrameNum;
	private boolean mFrameOver;

	public L_CommData(byte aType, List<Byte> aDataList) {
		this.Type = aType;
		// COMMAND and NAK messages keep no payload, so the list passed in is dropped; setData can
		// still attach one afterwards.
		if ((Type == L_CommDataFormat.COMMAND)
				|| (Type == L_CommDataFormat.NAK)) {
			this.Data = null;
		} else {
			this.Data = aDataList;
		}

	}
	/**
	 * With no arguments, the message is a COMMAND with no data.
	 */
	public L_CommData(){
		this.Type = L_CommDataFormat.COMMAND;
		this.Data = null;
	}
	public byte getType() {
		return Type;
	}

	public void setType(byte aType) {
		this.Type = aType;
	}

	public void setData(List<Byte> aList) {
		this.Data = aList;
	}

	public List<Byte> getData() {
		return this.Data;
	}
	public int getFrameNum() {
		return mFrameNum;
	}
	public void setFrameNum(int mFrameNum) {
		this.mFrameNum = mFrameNum;
	}
	public boolean isFrameOver() {
		return mFrameOver;
	}
	public void setFrameOver(boolean bIsOver) {
		this.mFrameOver = bIsOver;
	}
	
}
