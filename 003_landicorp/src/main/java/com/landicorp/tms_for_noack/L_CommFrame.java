/*
 * Holds the fields of one frame and serializes them in wire order, as a byte array or as a byte
 * list. Both outputs give the same byte sequence. Each field is written exactly as it was last
 * set: neither length nor LRC is computed here. The frame number and length take two bytes each,
 * high byte first, and the extension bytes follow ETX.
 */
package com.landicorp.tms_for_noack;

import java.util.ArrayList;
import java.util.List;

public class L_CommFrame {
	/***************
	 * Frame layout: STX | type | number (2 bytes) | length (2 bytes)
	 * | data | LRC | ETX | extension
	 ***************/
	private byte frameSTX = 0x00;
	private byte frameETX = 0x00;
	/**
	 * Only the low 16 bits are serialized; for example, 0x12345 goes out as 0x23 0x45.
	 */
	private int frameNumber = 0;
	private short frameLength = 0;
	private byte frameType = 0x00;
	private byte frameLRC = 0;
	private List<Byte> frameData = null;
	private List<Byte> frameExtension = null;


	public L_CommFrame() {
		frameSTX = 0x00;
		frameETX = 0x00;
		frameNumber = 0x00;
		frameLength = 0x00;
		frameType = 0x00;
		frameLRC = 0x00;
		frameData = null;
	}

	public byte getFrameType() {
		return frameType;
	}

	public void setFrameType(byte frameType) {
		this.frameType = frameType;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public short getFrameLength() {
		return frameLength;
	}

	public void setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

	public byte getFrameLRC() {
		return frameLRC;
	}

	public void setFrameLRC(byte frameLRC) {
		this.frameLRC = frameLRC;
	}

	public byte getSTX() {
		return frameSTX;
	}

	public void setSTX(byte frameSTX) {
		this.frameSTX = frameSTX;
	}

	public byte getETX() {
		return frameETX;
	}

	public void setETX(byte frameETX) {
		this.frameETX = frameETX;
	}

	public List<Byte> getFrameExtension() {
		return frameExtension;
	}

	public void setFrameExtension(List<Byte> frameExtension) {
		this.frameExtension = frameExtension;
	}

	public List<Byte> getFrameData() {
		return frameData;
	}

	public void setFrameData(List<Byte> frameData) {
		this.frameData = frameData;
	}
	/**
	 * The size is eight fixed bytes (STX, type, two number bytes, two length bytes, LRC, ETX) plus
	 * the data and extension; three data bytes and no extension give 11.
	 */
	public byte[] toByteArray(){
		int num = 0;
		int index = 0;
		if(frameExtension != null)
			num += frameExtension.size();
		if(frameData != null)
			num += frameData.size();
		num += 8;
		byte[] byteArr = new byte[num];
		byteArr[index++] = frameSTX;
		byteArr[index++] = frameType;
		// High byte first: a frame number of 258 becomes 0x01 then 0x02.
		byteArr[index++] = (byte)((frameNumber>>8)&0xFF);
		byteArr[index++] = (byte)(frameNumber&0xFF);
		byteArr[index++] = (byte)((frameLength>>8)&0xFF);
		byteArr[index++] = (byte)(frameLength&0xFF);
		if(frameData != null){
			for(int i = 0; i < frameData.size(); i++ ){
				// Each Byte is unboxed, so a null element in the list throws NullPointerException.
				byteArr[index++] = (byte)frameData.get(i);
			}	
		}
		// LRC and ETX are copied from their fields after the data, with no check against the data.
		byteArr[index++] = frameLRC;
		byteArr[index++] = frameETX;

		if(frameExtension != null){
			for(int i = 0; i < frameExtension.size(); i++ ){
				byteArr[index++] = (byte)frameExtension.get(i);
			}	
		}
		return byteArr;
	}
	
	/**
	 * Builds the same order as toByteArray, with capacity sized ahead to the final count.
	 */
	public List<Byte> toByteList(){
		int num = 0;
		if(frameExtension != null)
			num += frameExtension.size();
		if(frameData != null)
			num += frameData.size();
		num += 8;
		List<Byte> byteList = new ArrayList<Byte>(num);
		byteList.add(frameSTX);
		byteList.add(frameType);
		byteList.add((byte)((frameNumber>>8)&0xFF));
		byteList.add((byte)(frameNumber&0xFF));
		byteList.add((byte)((frameLength>>8)&0xFF));
		byteList.add((byte)(frameLength&0xFF));
		if(frameData != null)
			byteList.addAll(frameData);
		byteList.add(frameLRC);
		byteList.add(frameETX);
		if(frameExtension != null)
			byteList.addAll(frameExtension);
		return byteList;
	}

}
