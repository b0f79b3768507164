/*
 * Splits an outgoing byte payload into numbered CommPackage frames and rebuilds an incoming
 * payload from received frames, with an XOR check byte in both directions. PackData clears the
 * shared frame list, cuts the data into mPackSize chunks, numbers each from the running mPackNum
 * counter, marks the last as the end frame and stores on it a check over all frames. AddPack
 * checks each received frame's error state, sequence number and check byte before adding it to the
 * same list. Once the last stored frame carries end-of-transmission (3), IsUnPack turns true and
 * UnPackData returns the joined data. Both directions share mPackList and mPackNum, so
 * ResetContext or SetPackNum set them between uses.
 */
package com.landicorp.robert.comm.link;

import java.util.ArrayList;
import java.util.List;

public class PackageTool implements IToolPack,IToolUnPack,IToolPackContext
{
	/**
	 * Holds the frames built by PackData or accepted by AddPack; emptied at the start of each
	 * PackData, after a multi-frame UnPackData, on an error frame and on a sequence gap.
	 */
	protected List<CommPackage> mPackList;
	/**
	 * Data bytes per frame; must be positive because PackData divides by it.
	 */
	protected int mPackSize;
	//context info;
	protected short mPackNum;
	private final static String LOG_FILENAME = "I-PackageTool.txt";

	public PackageTool(int packSize)
	{
		this.mPackList = new ArrayList<CommPackage>(); 
		this.mPackSize = 256;
		mPackNum = 0;
		SetPackSize(packSize);
     }

	public PackageTool()
	{
		this.mPackList = new ArrayList<CommPackage>(); 
		this.mPackSize = 256;
		this.mPackNum = 0;		
	}
	
	public void SetPackSize(int packSize)
	{
		mPackSize = packSize;
	}
	
	public int GetPackSize()
	{
		return mPackSize;
	}
	
	// implementation IToolPackContext.
	public void ResetContext()
	{
		this.mPackList.clear();
		this.mPackNum = 0;
	}
	
	public void SetPackNum(short packNum)
	{
		this.mPackNum = packNum;
	}
	
	public short GetPackNum()
	{
		return this.mPackNum;
	}
	
	/**
	 * XORs the first frame's type and both bytes of its number, the CommPackage.CalcLRC value of
	 * every frame's data, and the low two bytes of the summed frame lengths; an empty list gives
	 * 0.
	 */
	protected byte CalcLRCForPacks(List<CommPackage> packList)
	{
		byte totalLRC = 0;
		int  totalLen = 0;
		short firstFrameNum = 0;
		if(packList.size() > 0)
		{
			firstFrameNum = packList.get(0).getFrameNumber(); 
			totalLRC ^= packList.get(0).getFrameType();
			totalLRC ^= (byte)((firstFrameNum >> 8) & 0xFF);
			totalLRC ^= (byte)(firstFrameNum & 0xFF);
			for(int i=0; i < packList.size(); i++)
			{
				totalLen += packList.get(i).getFrameLength();
				totalLRC ^= CommPackage.CalcLRC(packList.get(i).getFrameData(),0,packList.get(i).getFrameData().length);
			}
			totalLRC ^= (byte)((totalLen >> 8) & 0xFF);
			totalLRC ^= (byte)(totalLen & 0xFF);
			return totalLRC;
		}		
		return totalLRC;
	}
	
	/**
	 * Receiving counterpart: the type comes from the end frame, and the first number comes from
	 * the first buffered frame or, if none is buffered, from the end frame itself. Because
	 * PackData gives every frame the same type, this XORs the same fields as the sender. Example:
	 * a lone end frame numbered 5 with length 3 XORs its type, 0x00, 0x05, 0x00, 0x03 and its data
	 * check.
	 */
	protected byte CalcLRCForPacks(List<CommPackage> packList,CommPackage packETX)
	{
		byte totalLRC = 0;
		int  totalLen = packETX.getFrameLength();
		int firstFrameNum = packETX.getFrameNumber();
		
		totalLRC ^= CommPackage.CalcLRC(packETX.getFrameData(),0,packETX.getFrameData().length);
		if(packList.size() > 0)
		{
			firstFrameNum = packList.get(0).getFrameNumber(); 
			for(int i=0; i < packList.size(); i++)
			{
				totalLen += packList.get(i).getFrameLength();
				totalLRC ^= CommPackage.CalcLRC(packList.get(i).getFrameData(), 0, packList.get(i).getFrameData().length);
			}			
		}		
		totalLRC ^= packETX.getFrameType();
		totalLRC ^= (byte)((firstFrameNum >> 8) & 0xFF);
		totalLRC ^= (byte)(firstFrameNum & 0xFF);
		totalLRC ^= (byte)((totalLen >> 8) & 0xFF);
		totalLRC ^= (byte)(totalLen & 0xFF);
		return totalLRC;
	}

	/**
	 * Check for a self-contained frame: type, both number bytes, both length bytes, and the data
	 * check over the first frameLen bytes.
	 */
	protected byte CalcLRCForSingleFrame(CommPackage pack)
	{
		byte totalLRC = 0;
		byte frameType = pack.getFrameType();
		short frameNum = pack.getFrameNumber();
		int frameLen = pack.getFrameLength();
		byte[] frameData =  pack.getFrameData();
			
		totalLRC ^= frameType;
		totalLRC ^= (byte)((frameNum >> 8) & 0xFF);
		totalLRC ^= (byte)(frameNum & 0xFF);
		totalLRC ^= (byte)((frameLen >> 8) & 0xFF);
		totalLRC ^= (byte)(frameLen & 0xFF);
		totalLRC ^= CommPackage.CalcLRC(frameData, 0, frameLen);		
		
		return totalLRC;
	}
	
	// implementation IToolPack.
	public int PackData(byte packType,byte[] data)
	{
		this.mPackList.clear();
		if(data != null){
			//calculate pack num
			int packNum =(data.length + mPackSize - 1) / mPackSize;
			int calcNum = packNum - 1;

			//pack all frames,except for last frame
			int moSize = data.length % mPackSize;
			// 600 % 256 leaves 88 bytes for the last frame; 512 % 256 is 0, so the last frame is a
			// full 256.
			int lastPackSize = (moSize == 0) ? mPackSize : moSize; 
			byte [] commData = null;
			CommPackage pack = null;
			for(int i = 0; i < calcNum; i++)
			{
				commData = new byte [mPackSize];
				System.arraycopy(data, i*mPackSize, commData, 0, mPackSize);
				pack = new CommPackage(commData,packType,mPackNum,false);
				mPackList.add(pack);
				// mPackNum is a short, so after 32767 it wraps to -32768.
				mPackNum++;//important, must after pack operation;
			}
			
			//pack last frame;
			if(packNum > 0)
			{
				commData = new byte [lastPackSize];
				System.arraycopy(data, (packNum -1)*mPackSize, commData, 0, lastPackSize);
				pack = new CommPackage(commData,packType,mPackNum,true);			
				
				mPackList.add(pack);
				mPackNum++; // must after pack operation;
				
				// the last frame carries the LRC of the whole pack list
				byte LRC = CalcLRCForPacks(mPackList);
				// The check is set only after the last frame is in the list, because the check
				// covers that frame too.
				mPackList.get(mPackList.size() - 1).setFrameLRC(LRC); 
			}
		}
		else
		{
			// Frame Size is 0;
			CommPackage pack = new CommPackage(null,packType,mPackNum,true);			
			// A null payload yields one empty end frame and does not advance mPackNum.
			mPackList.add(pack);
		}
		return mPackList.size(); 
	}
	
	public int GetPackCount(){
		return mPackList.size();
	}
	
	public CommPackage GetPackByIndex(int index)
	{
		if(index < mPackList.size())
		{
			return mPackList.get(index);
		}
		return null;
	}
	
	//implementation IToolUnPack.
	public byte[] UnPackData()
	{		
		// 3: end of transmission
		if(this.mPackList.size() > 0 && this.mPackList.get(this.mPackList.size() -1).getETX() == 3)
		{
			// 65, 78: data end frames (with / without reply)
			byte lastFrameType = this.mPackList.get(this.mPackList.size() - 1).getFrameType();
			// A single-frame type returns a copy of that frame's data and removes only that frame,
			// leaving any earlier frames in the list.
			if(65 == lastFrameType || 78 == lastFrameType){
				//列表中包数为单包，直接返回内容。
				byte [] result = this.mPackList.get(this.mPackList.size() - 1).getFrameData();
				if(result != null){
					//make copy of data;
					result = result.clone();
			    }
				// remove last frame;
				this.mPackList.remove(this.mPackList.size() - 1);
				return result;
			}else{
				//列表中为多包，需组包返回
				int totalLength = 0;
				// Two passes: sum the lengths to size the result, then copy in list order,
				// skipping frames with null data.
				for(int i=0; i<this.mPackList.size(); i++)
				{
					byte[] frameData = mPackList.get(i).getFrameData();
					if(frameData != null)
					{
						totalLength += frameData.length;
					}
				}
				byte [] result = new byte[totalLength];
				int iPos = 0;
				for(int i=0; i<this.mPackList.size(); i++)
				{
					byte[] frameData = mPackList.get(i).getFrameData();
					if(frameData == null)
					{
						continue;
					}
					System.arraycopy(frameData, 0, result, iPos, frameData.length);
					iPos += frameData.length;
				}
				// mPackNum is kept, so the next frame is numbered after the last one accepted.
				this.mPackList.clear();
				return result;
			}
		}
		return null;
	}
	
	// implementation IToolUnPack.
	public int AddPack(CommPackage commPack)
	{
		// Returns 0 when a frame completes a message, -10 when a continuation frame is buffered,
		// -11 for a repeated number, -4 for a check mismatch, or the package's own error code.
		int iRet = commPack.GetLastError();
		// 0: no error, -10: frame continues without end
		if(iRet == 0 ||  iRet == -10)
		{
			short frameNext = commPack.getFrameNumber();
			short frameCur =  mPackNum;
			// The short cast keeps the difference right across wrap-around: frame -32768 after
			// 32767 gives (short)(-65535) = 1.
			short frameResult = (short)(frameNext - frameCur);
			// 80: error frame
			if(commPack.getFrameType() == 80)
			{
				mPackList.clear();
				// Forcing 1 stops an error frame from being taken as a repeat and sends it down
				// the new-sequence path with an empty list.
				frameResult = 1;
			}
			else if(commPack.getFrameType() == 65 || commPack.getFrameType() == 78)
			{
				// Single frames are checked on their own, skip the sequence test and leave
				// mPackNum unchanged.
				byte lrc = CalcLRCForSingleFrame(commPack);
				if(lrc == commPack.getFrameLRC())
				{
					mPackList.add(commPack);
					
					return 0;	
				}
				else
				return -4;
			}
				
			// A difference of 0 means the same number as the last accepted frame.
			if(frameResult != 0)
			{
			
				short sDiffValue = 0;
				if(mPackList.size() > 0)
				{
					// Any step other than +1 drops the buffered frames, so the new frame starts a
					// fresh sequence.
					sDiffValue = (short)(commPack.getFrameNumber() - mPackNum);
					if(sDiffValue != 1)
					{
						mPackList.clear();						
					}
				}
				
				// 3: end of transmission
				if(commPack.getETX() == 3 && iRet == 0)
				{
					// The end frame's check covers every buffered frame plus itself, so one bad
					// frame rejects the whole message.
					byte lrc = CalcLRCForPacks(mPackList,commPack);
					if(lrc == commPack.getFrameLRC())
					{
						// mPackNum advances only when a frame is accepted, so a rejected frame can
						// be sent again under the same number.
						mPackNum = commPack.getFrameNumber();
						mPackList.add(commPack);	
						
						return 0;	
					}
					else
					return -4;
				}
				// 23: transmission continues
				else if(commPack.getETX() == 23 && iRet == -10)
				{
					// A continuation frame is buffered without a check; it is verified later
					// through the end frame's check.
					mPackNum = commPack.getFrameNumber();
					mPackList.add(commPack);
					return -10;
				}
				else
				throw new IllegalStateException("PackageTool:AddPack ETX state ["+ commPack.getETX() + "] or CommPackage state ["+ iRet +"] is wrong.");
			}
			else
			{
				// repeated frame number
				return -11;
			}
		}
		else
		{
			return iRet;
		}
	}
	
	// implementation IToolUnPack.
	public int AddPack(byte[] pack)
	{
		// Parses the raw bytes; parse errors come back through GetLastError and are returned
		// unchanged.
		CommPackage commPack = new CommPackage(pack);
		
		return AddPack(commPack);
	}
	
	// implementation IToolUnPack.
	public boolean IsUnPack()
	{
		// Uses the same test as UnPackData, so true means UnPackData will return data.
		if(this.mPackList.size() > 0 && this.mPackList.get(this.mPackList.size()-1).getETX() == 3)
			return true;
		return false;
	}

}
