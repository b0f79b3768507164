/*
 * Builds and parses link frames laid out as STX, type, a two-byte frame number, a two-byte length,
 * data, an LRC byte and ETX, where the LRC XORs every byte from type through data. It also
 * converts frame bytes to and from a bit stream of 11 bits per byte. PackFrame and UnPackFrame
 * choose a wire protocol from commProtocol. Protocol 0 sends one frame with a fixed number;
 * protocol 1 numbers frames from counters, splits data into sub-frames ended by ETB with the last
 * ended by ETX, and rebuilds them on receipt through a shared queue. PackBluetoothFrame builds one
 * unsplit frame, and UnPackBluetoothFrame parses one from an InputStream, using bluetoothReadMsg
 * to gather the frame's bytes within a timeout. Every field is static, so the counters, the
 * sub-frame queue and the first-DATA flag are shared by all callers; init sets the protocol,
 * counters and maximum sub-frame size that packing reads.
 */
package com.landicorp.liu.comm.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;
import com.landicorp.tms_for_noack.L_CommData;
import com.landicorp.tms_for_noack.L_CommFrame;

public class FrameUtil {
	
	public static final String DEBUG_TAG = "FRAMEUTIL";
	
	public static final int      SUCCESS          = 0;                             //解帧成功
	/**
	 * Step added to the send counter once per message by protocol-1 PackFrame and by
	 * PackBluetoothFrame. Protocol 1 numbers a message's sub-frames consecutively from the new
	 * base, so a counter at 16 gives a three-part message the numbers 24, 25 and 26.
	 */
	public static final short    FRAME_NUMBER_INCRESE_FACTOR  = 8;                //帧号递增基数
	public static final int      FRAME_STX_ERROR       = -1;                       //帧开始符错
	public static final int      FRAME_LENGTH_ERROR    = -2;                       //解帧长度错
	public static final int      FRAME_TYPE_ERROR      = -3;                       //解帧类型错
	public static final int      FRAME_LRC_ERROR       = -4;                       //帧LRC校验错
	public static final int      FRAME_ETX_ERROR       = -5;                       //帧结束符错
	/**
	 * UnPackFrame and the int-array Bit2Frame return this in place of an error code when they
	 * tolerate a failure. That covers MESSAGE-type frames and bit errors within the first five
	 * bytes of a stream.
	 */
	public static final int      FRAME_IGNORE_ERROR    = -11;                      //忽略错误(MESSAGE类型帧)
	public static final int      FRAME_NUMBER_ERROR    = -12;
	public static final int      FRAME_PROTOCOL_ERROR  = -13;                      //帧协议错误
	public static final int      FRAME_DATA_ERROR      = -14;
	
	/**
	 * Returned by protocol-1 UnPackFrame after a valid ETB sub-frame has been queued; the caller
	 * keeps passing frames until one ends in ETX.
	 */
	public static final int      FRAME_NOT_OVER        = 1;                      
	
	/**
	 * Returned for a frame whose LRC passes but whose number repeats the last one handled: an ACK
	 * equal to the send counter, or a DATA frame one below the receive counter.
	 */
	public static final int      FRAME_REPEAT        = 11;//正确的重发帧
	public static final int      FRAME_SUB        = 12;//分帧                     
	
	public static final int      BIT_LENGTH_ERROR      = -6;                       //比特流长度非11的整数倍错误
	public static final int      BIT_INVAILEDCHAR_ERROR= -7;                       //比特流中出现非‘0’或‘1’的字符
	public static final int      BIT_STX_ERROR         = -8;                       //解比特桢(从比特流转成字节桢)时STX不对
	public static final int      BIT_LRC_ERROR         = -9;                       //解比特桢(从比特流转成字节桢)时LRC不对
	public static final int      BIT_ETX_ERROR         = -10;                      //解比特桢(从比特流转成字节桢)时ETX不对
	/**
	 * Holds the same value as FRAME_IGNORE_ERROR, so a caller comparing return codes sees the two
	 * as one.
	 */
	public static final int      BIT_INVALID_DATA      = -11;                      //无效数据
	
	/**
	 * Largest data count per protocol-1 sub-frame. It must be above zero whenever data is packed,
	 * because the split loop ends only when the remaining count reaches zero and each pass takes
	 * at most this many bytes.
	 */
	private static int     maxFrameSize           = 0;						//最大分帧尺寸         
	/**
	 * Both counters hold unsigned 16-bit values from 0 to 65535, because their setters mask with
	 * 0xFFFF.
	 */
	private static int     sendFrameNumber        = 0;                        //发送帧号
	private static int     recvFrameNumber        = 0;                        //接收帧号
	
	/**
	 * Value 0 selects the fixed-number protocol and 1 the numbered one. With any other value,
	 * PackFrame returns null and UnPackFrame returns FRAME_PROTOCOL_ERROR.
	 */
	private static byte    commProtocol           = 0;						//通信协议
	
	private static final byte      STX                   = 0x02;                     //帧开始
	private static final byte      ETX                   = 0x03;                     //帧结束
	private static final byte      ETB                   = 0x17;                     //ETB帧结束  (多帧时中间帧结束标志)
	
	/**
	 * Filled by init with ten bytes of 5 and passed to setFrameExtension of every frame PackFrame
	 * builds; PackBluetoothFrame passes null instead.
	 */
	private static final List<Byte> FrameExtensionList  = new ArrayList<Byte>(); //帧扩充
	
	/**
	 * States of the UnPackBluetoothFrame parser, in the order the fields appear on the wire.
	 */
	private enum FrameState {
		STX,                                  //解析帧头STX
		FRAMETYPE,                            //解析帧头FRAMETYPE
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,                       //解析帧头FRAMELENGTH_HI
		FRAMELENGTH_LO,                       //解析帧头FRAMELENGTH_LO
		FRAMEDATA,                            //解析帧体数据
		FRAMELRC,                             //解析帧体校验
		FRAMEETX                              //解析帧尾ETX
	}
	
	/**
	 * Verified ETB sub-frames received under protocol 1 wait here until the ETX frame completes
	 * the message. The queue is emptied when a message completes, and also by protocol-0 PackFrame
	 * for any type except ACK and NAK.
	 */
	private static Queue<L_CommFrame> separateFrameQueue    = new LinkedList<L_CommFrame>();
	/**
	 * Stays true until the first DATA frame is accepted. While it is true, UnPackFrame accepts a
	 * DATA frame of any number and takes its number as the start of the receive sequence.
	 */
	private static boolean          bHavnotRecvDataFlag   = true;
	
	/**
	 * The short frame numbers are stored through the masking setters, so a short of -1 becomes
	 * 65535. The extension list is cleared before refilling, so repeated calls keep it at ten
	 * entries.
	 */
	public static void init(int maxFrameSize, short sendFrameNumber, short recvFrameNumber, byte commProtocol)
	{
		setMaxFrameSize(maxFrameSize);
		setSendFrameNumber(sendFrameNumber);
		setRecvFrameNumber(recvFrameNumber);
		setCommProtocol(commProtocol);
		FrameExtensionList.clear();
		for(int i = 0;i<10;i++){
			FrameExtensionList.add((byte)5);
		}
	}
	
	public static void setCommProtocol(byte commProtocol)
	{
		FrameUtil.commProtocol = commProtocol;
	}
	
	public static byte getCommProtocol()
	{
		return commProtocol;
	}
	
	public static void setMaxFrameSize(int maxFrameSize)
	{
		FrameUtil.maxFrameSize = maxFrameSize;
	}
	
	public static int getMaxFrameSize()
	{
		return maxFrameSize;
	}
	
	public static int getSendFrameNumber()
	{
		return sendFrameNumber;
	}
	
	public static void setSendFrameNumber(short sendFrameNumber)
	{
		// The mask turns a negative short into its unsigned value: (short)-8 is stored as 65528.
		FrameUtil.sendFrameNumber = (int)sendFrameNumber & 0xFFFF;
	}
	
	public static int getRecvFrameNumber()
	{
		return recvFrameNumber;
	}
	
	/**
	 * Private, so outside init only UnPackFrame moves the receive counter, and only after a
	 * frame's LRC has passed.
	 */
	private static void setRecvFrameNumber(short recvFrameNumber)
	{
		FrameUtil.recvFrameNumber = (int)recvFrameNumber & 0xFFFF;
	}
	
	/**
	 * Number of the first DATA frame accepted since the last reset, cut to a short.
	 */
	private static int subFrameBeginNum = 0;//基于帧号的分帧起始
	/**
	 * Call before receiving a new DATA sequence so that its first frame is accepted whatever its
	 * number.
	 */
	public static void resetRecvDataFlag()
	{
		bHavnotRecvDataFlag = true;
		subFrameBeginNum =0;
	}
	
	public static boolean getRecvDataFlag()
	{
		return bHavnotRecvDataFlag;
	}
	
	/**
	 * 打包上层数据帧
	 * @param audiodata 待打包音频数据
	 * @return  音频帧队列
	 */
	public static List<L_CommFrame> PackFrame(L_CommData audiodata)
	{
		
		
		// Returns null in three cases: under protocol 0 when SHUTDOWN, CANCEL, ACK or NAK carries
		// data; under protocol 1 for an unknown type; and for any other protocol value.
		List<L_CommFrame> multiCommFrame = null;
	
		if(getCommProtocol() == 0)//旧有协议
		{
			BluetoothLog.w("FrameUtil", "old protocol");
			//STX + FrameType + FrameNumber + Length + Data + LRC
			short commFrameLength = 0;
			byte commFrameType = audiodata.getType();
			byte commFrameLRC = 0;
			// Protocol 0 always uses this number and never touches the counters. Its two bytes are
			// equal, so they cancel in the LRC: a DATA frame with no data gets the type byte as
			// its LRC.
			short commFrameNumber = (short)0x5a5a;
					
			if(commFrameType == 68){//DATA
				if(null!=audiodata.getData())
				{
					// Sizes above 32767 wrap negative under the short cast.
					commFrameLength = (short)audiodata.getData().size();
				}
				BluetoothLog.w(DEBUG_TAG,"PackFrame Data Lenght="+commFrameLength);
			}
			else if(commFrameType == 83){//SHUTDOWN
				
				commFrameLength = 0;
				
				BluetoothLog.w(DEBUG_TAG,"PackFrame ShutDown");
				
				if(null != audiodata.getData()){
					BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
				
			}
			else if(commFrameType == 67){//CANCEL
				
				commFrameLength = 0;
				
				BluetoothLog.w(DEBUG_TAG,"PackFrame Cancel");
				
				if(null != audiodata.getData()){
					BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
				
				
			}	
			else if(commFrameType == 65 || commFrameType == 78){//ACK/NAK
				
				commFrameLength = 0;
				
				BluetoothLog.w(DEBUG_TAG,"PackFrame Command");
				
				if(null != audiodata.getData()){
					BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
				
			}
			else if(commFrameType == 80){//PARAMETER
				
				if(null!=audiodata.getData())
				{
					commFrameLength = (short)audiodata.getData().size();
				}
				BluetoothLog.w(DEBUG_TAG,"PackFrame Paramater Length="+commFrameLength);
				
			}

			// ACK and NAK keep the queue, so replying while sub-frames of an incoming message are
			// still held does not drop them; every other type starts from an empty queue.
			if((commFrameType != 65) && (commFrameType != 78))
			{
				BluetoothLog.e("LRC", "Clear Frame Queue");
				separateFrameQueue.clear();
			}
			
			L_CommFrame commFrame = new L_CommFrame();
			commFrame.setSTX(STX);
			commFrame.setFrameType(commFrameType);
			// The LRC is folded field by field as each field is set, using the same byte order as
			// the wire: type, number high, number low, length high, length low, then each data
			// byte.
			commFrameLRC ^= commFrameType;
			commFrame.setFrameNumber(commFrameNumber);
			commFrameLRC ^= (byte)((commFrameNumber >> 8) & 0xFF);
			commFrameLRC ^= (byte)((commFrameNumber) & 0xFF);
			commFrame.setFrameLength(commFrameLength);
			commFrameLRC ^= (byte)((commFrameLength >> 8) & 0xFF);
			commFrameLRC ^= (byte)((commFrameLength) & 0xFF);
			commFrame.setFrameData(audiodata.getData());
			if(audiodata.getData() != null)
			{
				for(int i = 0;i< audiodata.getData().size();i++)
				{
					commFrameLRC ^= (Byte)audiodata.getData().get(i);
				}
			}
			commFrame.setFrameLRC(commFrameLRC);
			commFrame.setETX(ETX);
			commFrame.setFrameExtension(FrameExtensionList);
			
			// Protocol 0 always yields a list holding exactly one frame ended by ETX.
			multiCommFrame = new ArrayList<L_CommFrame>();
			multiCommFrame.add(commFrame);
			return multiCommFrame;
		}
		else if(getCommProtocol() == 1)//基于帧号的新协议
		{
			BluetoothLog.w("FrameUtil", "new protocol");
			//STX + FrameType + FrameNumber + Length + Data + LRC
			int commFrameLength = 0;
			int remainderLen = 0;
			byte commFrameType = audiodata.getType();
			byte commFrameLRC = 0;
			int framenumber = 0;
			int firstFrameNum = 0;
			//SUB 帧LRC与最后一帧
			byte subFrameLRC  = 0;
			// The counter advances by 8 before use, so this message's first frame carries the new
			// value, with 16 becoming 24. The short cast wraps 65528 + 8 to 0.
			framenumber = (short)(getSendFrameNumber() + FRAME_NUMBER_INCRESE_FACTOR);
			//基于帧号SUB 第一帧 LRC 时 重要参考
			firstFrameNum = framenumber;
			setSendFrameNumber((short)framenumber);
			
			BluetoothLog.e("LRC", "firstFrameNum = " + firstFrameNum);
					
			if(commFrameType == 68){//DATA
				if(null!=audiodata.getData())
				{
					commFrameLength = (short)audiodata.getData().size();
				}
				BluetoothLog.w(DEBUG_TAG,"PackFrame DATA Length="+commFrameLength);
			}
			else if(commFrameType == 83){//SHUTDOWN
				
				commFrameLength = 0;
				BluetoothLog.w("LRC","++ sendFrameNum(S) = " + getSendFrameNumber());
				BluetoothLog.w(DEBUG_TAG,"PackFrame ShutDown");
			}
			else if(commFrameType == 67){//CANCEL
				
				commFrameLength = 0;
				BluetoothLog.w("LRC","++ sendFrameNum(C) = " + getSendFrameNumber());
				BluetoothLog.w(DEBUG_TAG,"PackFrame Cancel");
			}	
			else if(commFrameType == 65 || commFrameType == 78){//ACK/NAK
				
				BluetoothLog.e("LRC", "=============ACK/NAK=============");
				commFrameLength = 0;
				//ACK/NAK 帧使用接收帧号
				framenumber = (short)getRecvFrameNumber();
				firstFrameNum = framenumber;
				BluetoothLog.w(DEBUG_TAG,"PackFrame Command");
			}
			else if(commFrameType == 80){//PARAMETER
				if(null!=audiodata.getData())
				{
					commFrameLength = (short)audiodata.getData().size();
				}
				BluetoothLog.w(DEBUG_TAG,"PackFrame Paramater Lenght="+commFrameLength);
			}
			else{
				// An unknown type returns here after the send counter has already moved on by 8.
				return null;
			}

			/*****************SUB FRAME********************/
		    remainderLen = commFrameLength;
		    
		    BluetoothLog.w(DEBUG_TAG,"before pack data remainderLen:"+remainderLen);
		    multiCommFrame = new ArrayList<L_CommFrame>();
			List<Byte>  dataList = null;
			int start = 0;
		    do{
		    	if( remainderLen > 0)
		    	{
		    		if( (remainderLen - getMaxFrameSize()) >= 0 ){
		    			// subList takes views of the caller's list, so each sub-frame's data
		    			// follows that list.
		    			dataList = audiodata.getData().subList(start, start+getMaxFrameSize());
		    			start += dataList.size();
		    		}
		    		else{
		    			dataList = audiodata.getData().subList(start, start+remainderLen);
		    			start += dataList.size();
		    		}
		    		
		    		remainderLen -= dataList.size();
		    		
		    	}else{
		    		dataList = null;
		    	}
		    	
		    	BluetoothLog.w(DEBUG_TAG,"remainder data length:"+remainderLen);
		    	
		    	L_CommFrame commFrame = new L_CommFrame();
		    	commFrame.setSTX(STX);
		    	commFrame.setFrameType(commFrameType);
		    	// Sub-frames take consecutive numbers, which is the order UnPackFrame expects when
		    	// it advances the receive counter by one per accepted DATA sub-frame.
		    	commFrame.setFrameNumber(framenumber);
		    	framenumber++;
		    	if( null != dataList )
		    	{
		    		
		    		commFrame.setFrameLength((short)dataList.size());
		    		
		    	} else {
		    		commFrame.setFrameLength((short)0);
		    	}
		    	
		    	commFrame.setFrameData(dataList);
		    	// Every sub-frame first gets ETB; only the last is switched to ETX after the loop.
		    	commFrame.setETX(ETB);
		    	commFrame.setFrameExtension(FrameExtensionList);
		    	
		    	//=======================SUB LRC====================
		    	subFrameLRC = 0;
		    	BluetoothLog.w("LRC", "======SUB LRC=====");
		    	subFrameLRC ^= commFrame.getFrameType();
		    	BluetoothLog.w("LRC", "LRC ^ Type:" + commFrameType + " LRC =" + subFrameLRC);
		    	subFrameLRC ^= (byte)((commFrame.getFrameNumber() >> 8) & 0xFF);
		    	BluetoothLog.w("LRC", "LRC ^ Num:" + (byte)((commFrame.getFrameNumber() >> 8) & 0xFF) + " LRC =" + subFrameLRC);
		    	subFrameLRC ^= (byte)((commFrame.getFrameNumber()) & 0xFF);
		    	BluetoothLog.w("LRC", "LRC ^ Num:" + (byte)((commFrame.getFrameNumber()) & 0xFF) + " LRC =" + subFrameLRC);
		    	subFrameLRC ^= (byte)((commFrame.getFrameLength() >> 8) & 0xFF);
		    	BluetoothLog.w("LRC", "LRC ^ Type:" + (byte)((commFrame.getFrameLength() >> 8) & 0xFF) + " LRC =" + subFrameLRC);
		    	subFrameLRC ^= (byte)((commFrame.getFrameLength()) & 0xFF);
		    	BluetoothLog.w("LRC", "LRC ^ Type:" + (byte)((commFrame.getFrameLength()) & 0xFF) + " LRC =" + subFrameLRC);
		    	
		    	if( null != commFrame.getFrameData() )
		    	{
		    		BluetoothLog.w(DEBUG_TAG, "commFrame:" + "byteSize = ["+ commFrame.getFrameData().size() + "]");
		    		for(int i = 0; i < commFrame.getFrameData().size(); i++)
		    		{
		    			subFrameLRC ^= (Byte)commFrame.getFrameData().get(i);
		    		}
		    	}
		    	
		    	BluetoothLog.w("LRC", "LRC = " + subFrameLRC);
		    	
		    	commFrame.setFrameLRC(subFrameLRC);
		    	BluetoothLog.e(DEBUG_TAG, "send framNumber:" +  getSendFrameNumber() + " except receive framNumber:" + (byte)(getSendFrameNumber()+1));
		    	multiCommFrame.add(commFrame);
		   }
		   while( remainderLen > 0 );
		   
		   // For a single-frame message this is the only frame, so it is sent with ETX.
		   multiCommFrame.get(multiCommFrame.size()-1).setETX(ETX);
		   
		   /*******************************LRC******************************/
		   BluetoothLog.w("LRC", "======LRC=====");
		   // Whole-message LRC: type, the first frame's number, the total data length, and all
		   // data bytes. For a single-frame message this equals the sub-frame LRC just computed,
		   // since the number and length are the same.
		   commFrameLRC = 0;
		   commFrameLRC ^= commFrameType;
		   BluetoothLog.w("LRC", "LRC ^ " + commFrameType + " LRC =" + commFrameLRC);
		   commFrameLRC ^= (byte)((firstFrameNum >> 8) & 0xFF);
		   BluetoothLog.w("LRC", "LRC ^ framNumber:" + (byte)((firstFrameNum >> 8) & 0xFF) + " LRC =" + commFrameLRC);
		   commFrameLRC ^= (byte)((firstFrameNum) & 0xFF);
		   BluetoothLog.w("LRC", "LRC ^ framNumber:" + (byte)((firstFrameNum) & 0xFF) + " LRC =" + commFrameLRC);
		   commFrameLRC ^= (byte)((commFrameLength >> 8) & 0xFF);
		   BluetoothLog.w("LRC", "LRC ^ len:" + (byte)((commFrameLength >> 8) & 0xFF) + " LRC =" + commFrameLRC);
		   commFrameLRC ^= (byte)((commFrameLength) & 0xFF);
		   BluetoothLog.w("LRC", "LRC ^len:" + (byte)((commFrameLength) & 0xFF) + " LRC =" + commFrameLRC);
		   // Bounded by commFrameLength, which stays 0 for SHUTDOWN, CANCEL, ACK and NAK, so their
		   // data list is not read here.
		   for( int i = 0; i < commFrameLength; i++ )
		   {
			   commFrameLRC ^= (Byte)audiodata.getData().get(i);
		   }
		   
		   BluetoothLog.w("LRC", "LRC = " + commFrameLRC);
		   // Only the last frame carries the whole-message LRC; the receiver's ETX path recomputes
		   // it from the queued sub-frames plus this one.
		   multiCommFrame.get(multiCommFrame.size()-1).setFrameLRC(commFrameLRC);
		   
		   return multiCommFrame;
			
		}
		
		// Reached only when the protocol is neither 0 nor 1, so the result is null.
		return multiCommFrame;
	}
	
	/**
	 * 解析数据
	 * @param packlist 输入的数据流
	 * @param frameAudioData 用来接收解出的帧数据
	 * @return 解帧结果标志
	 */
	public static int UnPackFrame(List<Byte> packlist,L_CommData frameAudioData)
	{
		// packlist must hold one complete frame. Data sits at indices 6 to length + 5, the LRC at
		// length + 6 and the end byte at length + 7, so a frame with 10 data bytes is 18 long.
		// Results go into frameAudioData only on SUCCESS, FRAME_NOT_OVER and the number-error
		// paths that return the frame.
		if(getCommProtocol() == 0)//旧有协议
		{
			int index = 0;
			short length  = 0;
			byte lrc = 0;
			short framenumber = 0;
			byte type = 0;
			ArrayList<Byte> dataList = null;
			
			if(packlist.size() < 2)
			{
				return  FrameUtil.FRAME_LENGTH_ERROR;
			}
			if(STX != packlist.get(index++))
			{
				return FrameUtil.FRAME_STX_ERROR;
			}
			
			type = packlist.get(index++);
			//ACK、DATA、PARAMETER、CANCEL、SHUTDOWN、MESSAGE、NAK
			if(65 != type && 
			   68 != type && 
			   80 != type && 
			   67 != type && 
			   83 != type &&
			   77 != type &&
			   78 != type)
			{
				return FrameUtil.FRAME_TYPE_ERROR;
			}
			// The LRC is built as bytes are read and later compared with the LRC byte.
			lrc ^= type;
			
			// Eight bytes is the smallest full frame: STX, type, two number bytes, two length
			// bytes, LRC and ETX.
			if(packlist.size() < 8)
			{
				if(type != 77)
				{
					return FrameUtil.FRAME_LENGTH_ERROR;
				}
				else
				{
					return FrameUtil.FRAME_IGNORE_ERROR;
				}
			}
			// Protocol 0 folds the frame number into the LRC but does not compare it with any
			// counter.
			lrc ^= packlist.get(index);
			framenumber = (short)((short)packlist.get(index++) << 8);
			lrc ^= packlist.get(index);
			framenumber |= packlist.get(index++)&0xFF;
			
			lrc ^= packlist.get(index);
			length = (short)((short)packlist.get(index++) << 8);
			lrc ^= packlist.get(index);
			length |= packlist.get(index++)&0xFF;
			BluetoothLog.w(DEBUG_TAG, "length" + length);
			// These four command types must carry zero length, and they get an empty data list.
			if((65 == type)|| (67 == type) ||
			    (83 == type || (78 == type) ))
			{
				if(length != 0)
				{
					if(type != 77)
					{
						return FrameUtil.FRAME_LENGTH_ERROR;
					}
					else
					{
						BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
						return FrameUtil.FRAME_IGNORE_ERROR;
					}
				}
			}
			else
			{
				// DATA, PARAMETER and MESSAGE need the length field to match the bytes present: an
				// 18-byte frame must declare 10.
				if(length != packlist.size() - 8)
				{
					if(type != 77)
					{
						BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE="+packlist.size()+"Length="+length);
						return FrameUtil.FRAME_LENGTH_ERROR;
					}
					else
					{
						BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
						return FrameUtil.FRAME_IGNORE_ERROR;
					}
					
				}
				
			}
			dataList = new ArrayList<Byte>();
			// Copies indices 6 to length + 5 and XORs each byte into the LRC.
			while(index < length + 6 )
			{
				lrc ^= packlist.get(index);
				dataList.add(packlist.get(index));
				index++;
			}
			if(lrc != packlist.get(index++))
			{
				if(type != 77)
				{
					return FrameUtil.FRAME_LRC_ERROR;
				}
				else
				{
					BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
					return FrameUtil.FRAME_IGNORE_ERROR;
				}
			}
			
			if(ETX != packlist.get(index++))
			{
				if(type != 77)
				{
					return FrameUtil.FRAME_ETX_ERROR;
				}
				else
				{
					BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
					return FrameUtil.FRAME_IGNORE_ERROR;
				}
				
			}
			
			// DATA, PARAMETER and MESSAGE hand their data to the caller; CANCEL, SHUTDOWN, ACK and
			// NAK set it to null.
			if(type == 68)
			{
				BluetoothLog.w(DEBUG_TAG,"Receive Data");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			}
			else if(type == 67)
			{
				BluetoothLog.w(DEBUG_TAG,"Receive Cancel");
				frameAudioData.setType(type);
				frameAudioData.setData(null);
			}
			else if(type == 83)
			{
				BluetoothLog.w(DEBUG_TAG,"Receive ShutDown");
				frameAudioData.setType(type);
				frameAudioData.setData(null);
			}
			else if((type == 65)||(type == 78))
			{
				BluetoothLog.w(DEBUG_TAG,"Receive Command or NAK");
				frameAudioData.setType(type);
				frameAudioData.setData(null);
			}
			else if(type == 80)
			{
				BluetoothLog.w(DEBUG_TAG,"Receive Paramater");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			}
			else if(type == 77)
			{
				BluetoothLog.w(DEBUG_TAG,"Receive Message");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			}
			else
			{
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
		    }
			return FrameUtil.SUCCESS;
		}
		else if(getCommProtocol() == 1)//基于帧号的新协议
		{
			// Bit 1 of frameNumFlag means the send counter takes sendFrameNumNew, and bit 2 means
			// the receive counter takes recvFrameNumNew. Both are applied only after the LRC check
			// passes.
			int frameNumFlag = 0;
			int sendFrameNumNew = 0;
			int recvFrameNumNew = 0;
			int index    = 0;
			short length  = 0;
			int framenumber = 0;
			byte type = 0;
			byte compareLRC = 0;
			boolean isFrameNumberRight = false;
			boolean isRepeatNumber = false;
			ArrayList<Byte> dataList = null;
			
			// Holds the parsed fields, so an ETB sub-frame can be queued whole for the later ETX
			// frame.
			L_CommFrame curCommFrame = new L_CommFrame();
			
			if(packlist.size() < 2)
			{
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
				return  FrameUtil.FRAME_LENGTH_ERROR;
			}
			if(STX != packlist.get(index++))
			{
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
				return FrameUtil.FRAME_STX_ERROR;
			}
			
			curCommFrame.setSTX(STX);
			type = packlist.get(index++);
			//ACK、DATA、PARAMETER、CANCEL、SHUTDOWN、MESSAGE、NAK
			if(65 != type && 
			   68 != type && 
			   80 != type && 
			   67 != type && 
			   83 != type &&
			   77 != type &&
			   78 != type)
			{
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
				return FrameUtil.FRAME_TYPE_ERROR;
			}
			
			curCommFrame.setFrameType(type);
			// The minimum is 8 because a valid frame also needs the LRC and end bytes.
			if(packlist.size() < 8)//由于没有收到一个完整的基础帧数据(STX|TYPE|NUM|LEN)
			{
				if(type != 77)
				{
					BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
					return FrameUtil.FRAME_LENGTH_ERROR;
				}
				else
				{
					BluetoothLog.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
					return FrameUtil.FRAME_IGNORE_ERROR;
				}
			}
			
			// Each Byte is sign-extended when shifted, and the 0xFF00 mask drops the sign bits:
			// bytes 0x80 and 0x01 give 32769.
			framenumber = ((int)(packlist.get(index++) << 8)) & 0xFF00;
			framenumber |= ((int)(packlist.get(index++) & 0xFF));
			
			BluetoothLog.e(DEBUG_TAG, "current FrameNumber:" + framenumber + " expect FrameNumber:" + getRecvFrameNumber());
			
			/**ACK need compare sendFrameNumber**/
			if(65 == type)//ACK帧 帧号应为发送帧号+1
			{
				// The short cast makes the difference wrap at 16 bits. With the send counter at
				// 24, ACK 25 passes; at 65535, ACK 0 also passes because (short)(0 - 65535) is 1.
				if((short)(framenumber - getSendFrameNumber()) == 1)
				{
					isFrameNumberRight = true;
					frameNumFlag = 1;
					sendFrameNumNew = (short)framenumber;
				}
				else
				{
					isFrameNumberRight = false;
					/**如果下位机发送一个重发应答帧，上位机如果没有收到，则会重发上一帧，上位机则会收到两个相同的应答帧，
					 * 但只有第一帧应答帧是发送帧的正确应答 ，这里如果是上一帧的应答
					 */
					if( (short)(getSendFrameNumber() - framenumber) == 0 )
					{
						isRepeatNumber = true;
						BluetoothLog.e(DEBUG_TAG, "\u63a5\u6536\u91cd\u53d1\u5e94\u7b54\u5e27...\u63a5\u6536\u5230\u7684 frame = " + framenumber + " \u4fdd\u5b58\u7684sendframe = " + getSendFrameNumber());
					}
					else
					{
						isRepeatNumber = false;
						BluetoothLog.e(DEBUG_TAG, "\u63a5\u6536\u9519\u8bef\u5e94\u7b54\u5e27...\u63a5\u6536\u5230\u7684 frame = " + framenumber + " \u4fdd\u5b58\u7684sendframe = " + getSendFrameNumber());
					}
				}
			}
			/**DATA need compare recrFrameNumer**/
			else if(68 == type)
			{//只做判断，帧号在校验通过后更新
				// The first DATA frame after a reset is accepted whatever its number: frame 40
				// arriving first sets the next expected number to 41.
				if(bHavnotRecvDataFlag)
				{
					frameNumFlag = 2;
					recvFrameNumNew = (short)(framenumber+1);
					isFrameNumberRight = true;
				}
				else{//非首帧则进行严格判断
					// Later DATA frames must match the receive counter exactly.
					if((short)(framenumber - getRecvFrameNumber()) == 0)
					{
						isFrameNumberRight = true;
						frameNumFlag = 2;
						recvFrameNumNew = (short)(framenumber+1);
					}
					else{
						isFrameNumberRight = false;
						/**
						 * 如果下位机发送一个应答帧，上位机没有收到，则会重发上一包数据帧，这里需要判断
						 */
						if( (short)(getRecvFrameNumber() - framenumber) == 1 )
						{
							BluetoothLog.e(DEBUG_TAG, "\u63a5\u6536DATA\u91cd\u53d1\u5e27...\u63a5\u6536\u5230\u7684 frame = " + framenumber + " \u4fdd\u5b58\u7684recvframe = " + getRecvFrameNumber());
							isRepeatNumber = true;
						}
						else{
							BluetoothLog.e(DEBUG_TAG, "\u63a5\u6536DATA\u5e27\u9519\u8bef...\u63a5\u6536\u5230\u7684 frame = " + framenumber + " \u4fdd\u5b58\u7684recvframe = " + getRecvFrameNumber());
							isRepeatNumber = false;
						}
					}
				}
			}
			else if(80 == type)//参数帧
			{
				// PARAMETER frames are always accepted and move the send counter up by one on
				// success.
				isFrameNumberRight = true;
				frameNumFlag = 1;
				sendFrameNumNew = (short)(getSendFrameNumber()+1);
			}
			else{
					isFrameNumberRight = true;
					BluetoothLog.e(DEBUG_TAG, "\u63a5\u6536\u5176\u4ed6\u7c7b\u578b\u4e0d\u5224\u65ad...\u63a5\u6536frame = " + framenumber + " \u4fdd\u5b58recvframe = " + getRecvFrameNumber() + " \u4fdd\u5b58sendframe = " + getSendFrameNumber());
			}
				
			curCommFrame.setFrameNumber(framenumber);
			length = (short)((short)packlist.get(index++) << 8);
			length |= packlist.get(index++)&0xFF;
			BluetoothLog.w(DEBUG_TAG, "length" + length);
			// Under protocol 1, ETB sub-frames of data types also need their own length to match
			// the bytes present.
			if((65 == type)|| (67 == type) ||
			    (83 == type || (78 == type) ))
			{
				if(length != 0)
				{
					if(type != 77)
					{
						return FrameUtil.FRAME_LENGTH_ERROR;
					}
					else
					{
						return FrameUtil.FRAME_IGNORE_ERROR;
					}
				}
			}
			else
			{
				if(length != packlist.size() - 8)//如果后帧没有收完，会出现长度不对的错误
				{
					BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE="+packlist.size()+"Length="+length);
					if(type != 77)
					{
						return FrameUtil.FRAME_LENGTH_ERROR;
					}
					else
					{
						return FrameUtil.FRAME_IGNORE_ERROR;
					}
					
				}
				
			}
			curCommFrame.setFrameLength(length);
			
			dataList = new ArrayList<Byte>();
			// Data is copied without XOR here because the LRC rule depends on whether the frame
			// ends in ETB or ETX.
			while(index < length + 6 )
			{
				dataList.add(packlist.get(index));
				index++;
			}
			curCommFrame.setFrameData(dataList);
			compareLRC = packlist.get(index++);
			curCommFrame.setFrameLRC(compareLRC);
			
			// The end byte at length + 7 decides the path: ETB marks a sub-frame and ETX ends a
			// message.
			if(ETB != packlist.get(index) && ETX != packlist.get(index))
			{
				if(type != 77)
				{
					return FrameUtil.FRAME_ETX_ERROR;
				}
				else
				{
					return FrameUtil.FRAME_IGNORE_ERROR;
				}
			}
			curCommFrame.setETX(packlist.get(index));

			BluetoothLog.w("LRC", "^^^^^^^recv data^^^^^^");
			
			// An ETB frame's LRC covers only its own fields, matching the per-sub-frame LRC that
			// PackFrame writes.
			if(ETB == packlist.get(index))//一个分帧
			{
				BluetoothLog.w(DEBUG_TAG, "Recv Frame ETB");
				byte calcLRC = 0;
				List<Byte> eTBData = curCommFrame.getFrameData();
				calcLRC ^= curCommFrame.getFrameType();
				calcLRC ^= (byte)((curCommFrame.getFrameNumber() >> 8) & 0xFF);
				calcLRC ^= (byte)((curCommFrame.getFrameNumber()) & 0xFF);
				calcLRC ^= (byte)((curCommFrame.getFrameLength() >> 8) & 0xFF);
				calcLRC ^= (byte)((curCommFrame.getFrameLength()) & 0xFF);
				for( int i = 0; i < eTBData.size(); i++)
				{
					calcLRC ^= eTBData.get(i);
				}
					
				if(calcLRC != curCommFrame.getFrameLRC())
				{
					BluetoothLog.e("LRC","ETB LRC WRONG "+curCommFrame.getFrameType()+" LRC="+calcLRC+":" + curCommFrame.getFrameLRC());
					return FrameUtil.FRAME_LRC_ERROR;
				}
				
				BluetoothLog.w("LRC", "ETB LRC OK" + curCommFrame.getFrameType()+" LRC="+ calcLRC);
				// Set before the number check, so repeat and number-error results also report an
				// unfinished frame.
				frameAudioData.setFrameOver(false);
				if(isFrameNumberRight)
				{
					BluetoothLog.e("LRC", "ETB Add queue");
					// Only sub-frames with an accepted number are queued for the ETX frame to
					// join.
					separateFrameQueue.offer(curCommFrame);
					frameAudioData.setType(curCommFrame.getFrameType());
					frameAudioData.setData(curCommFrame.getFrameData());
					frameAudioData.setFrameNum(curCommFrame.getFrameNumber());
					BluetoothLog.e(DEBUG_TAG, "ETB \u6b63\u786e");
					
					if( (frameNumFlag&1) == 1 ){//发送帧号更新
						setSendFrameNumber((short)sendFrameNumNew);
						BluetoothLog.e(DEBUG_TAG, "\u53d1\u9001\u5e27\u53f7\u66f4\u65b0 = " + getSendFrameNumber());
					}
					// Counters advance per sub-frame. DATA sub-frames 40 and 41 (ETB) then 42
					// (ETX) pass in order: 40 is taken as first and sets 41, 41 sets 42, and 42
					// then matches.
					if( (frameNumFlag&2) == 2 ){//接收帧号更新
						setRecvFrameNumber((short)recvFrameNumNew);
						BluetoothLog.e(DEBUG_TAG, "\u63a5\u6536\u5e27\u53f7\u66f4\u65b0 = " + getRecvFrameNumber());
					}
					
					// The first-DATA flag drops after the first accepted DATA frame, so later ones
					// face the strict number check.
					if( (type == 68) && bHavnotRecvDataFlag ){//有分帧，首帧
						bHavnotRecvDataFlag = false;
						subFrameBeginNum = (short)framenumber;
						BluetoothLog.e(DEBUG_TAG, "\u91cd\u7f6e\u9996\u5e27  = " + subFrameBeginNum);
					}
					return  FRAME_NOT_OVER;
				}
				else
				{
					// A failed number still returns FRAME_REPEAT for a resend, but the sub-frame
					// is not queued.
					if(isRepeatNumber)
					{
						return FRAME_REPEAT;
					}
					BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
					return  FrameUtil.FRAME_NUMBER_ERROR;
				}
			}
			else
			{
			/****************ETX***********************/
				BluetoothLog.w(DEBUG_TAG,"Recv Frame ETX");
				frameAudioData.setFrameOver(true);
				if(isFrameNumberRight)
				{
					List<Byte> allFrameData = new ArrayList<Byte>();
					L_CommFrame tmpCommFrame = null;
					boolean isFirstFrame = true;
					byte calcLRC = 0;
					BluetoothLog.e("LRC", "ETB num = " + separateFrameQueue.size());
					// Joins queued sub-frames in arrival order, skipping any with data of another
					// type. The LRC starts from the type and number of the first queued frame not
					// skipped, or from this frame's when there is none. That matches the
					// whole-message LRC PackFrame puts in its last frame.
					Iterator<L_CommFrame> iterator = separateFrameQueue.iterator();
					while(iterator.hasNext()){
						tmpCommFrame = iterator.next();

						if(null != tmpCommFrame.getFrameData()){
							if(tmpCommFrame.getFrameType() != curCommFrame.getFrameType()){
								BluetoothLog.e("LRC", "\u53d1\u73b0\u4e0d\u540cTYPE \uff1a " + curCommFrame.getFrameType() + " frameType = " + tmpCommFrame.getFrameType());
								continue;
							}
							allFrameData.addAll(tmpCommFrame.getFrameData());
						}
						
						if(isFirstFrame)
						{
							isFirstFrame = false;
							calcLRC ^= tmpCommFrame.getFrameType();
							calcLRC ^= (byte)((tmpCommFrame.getFrameNumber() >> 8) & 0xFF);
							calcLRC ^= (byte)((tmpCommFrame.getFrameNumber()) & 0xFF);
						}
					}
					
					if(curCommFrame.getFrameData() != null){
						allFrameData.addAll(curCommFrame.getFrameData());	
					}
					
					if(isFirstFrame)
					{
						calcLRC ^= curCommFrame.getFrameType();
						calcLRC ^= (byte)((curCommFrame.getFrameNumber() >> 8) & 0xFF);
						calcLRC ^= (byte)((curCommFrame.getFrameNumber()) & 0xFF);
					}
					// The length in the LRC is the total assembled: sub-frames of 128 and 44 bytes
					// give high byte 0 and low byte 0xAC.
					calcLRC ^= (byte)((allFrameData.size() >> 8) & 0xFF);
					calcLRC ^= (byte)((allFrameData.size()) & 0xFF);
					BluetoothLog.e(DEBUG_TAG, "All Frame Size"+allFrameData.size());
					for(int i = 0; i < allFrameData.size(); i++)
					{
						calcLRC ^= allFrameData.get(i);
					}
					BluetoothLog.w(DEBUG_TAG,"clacLRC:"+calcLRC+" compareLRC:"+compareLRC);
					if(calcLRC == compareLRC)
					{
						BluetoothLog.e("LRC", "Clear Frame Queue");
						BluetoothLog.e(DEBUG_TAG, "ETX \u6b63\u786e");
						// The queue is emptied only when the whole-message LRC matches; on an LRC
						// error it keeps its sub-frames.
						separateFrameQueue.clear();
						frameAudioData.setType(curCommFrame.getFrameType());
						// The caller receives the data of every accepted sub-frame plus this
						// frame's own data.
						frameAudioData.setData(allFrameData);
						
						if( (frameNumFlag&1) == 1 ){//发送帧号更新
							setSendFrameNumber((short)sendFrameNumNew);
							BluetoothLog.e(DEBUG_TAG, "\u53d1\u9001\u5e27\u53f7\u66f4\u65b0 = " + getSendFrameNumber());
						}
						if( (frameNumFlag&2) == 2 ){//接收帧号更新
							setRecvFrameNumber((short)recvFrameNumNew);
							BluetoothLog.e(DEBUG_TAG, "\u63a5\u6536\u5e27\u53f7\u66f4\u65b0 = " + getRecvFrameNumber());
						}
						
						if( (type == 68) && bHavnotRecvDataFlag ){//帧，首帧
							bHavnotRecvDataFlag = false;
							subFrameBeginNum = (short)framenumber;
							BluetoothLog.e(DEBUG_TAG, "\u91cd\u7f6e\u9996\u5e27  = " + subFrameBeginNum);
						}
						
						BluetoothLog.w("LRC", "ETX LRC OK " + curCommFrame.getFrameType() + " LRC = " + calcLRC);
						return FrameUtil.SUCCESS;
					}
					else
					{
						BluetoothLog.e("LRC", "ETX LRC WRONG "+curCommFrame.getFrameType());
						if(type != 77)
						{
							return FrameUtil.FRAME_LRC_ERROR;
						}
						else
						{
							return FrameUtil.FRAME_IGNORE_ERROR;
						}
					}
				}
				else//帧号错误
				{
					BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
					
					// Here the LRC is recomputed over this frame alone, as for a single-frame
					// message, and any queued sub-frames are ignored.
					byte calcLRC = 0;
					calcLRC ^= curCommFrame.getFrameType();
					calcLRC ^= (byte)((curCommFrame.getFrameNumber() >> 8) & 0xFF);
					calcLRC ^= (byte)((curCommFrame.getFrameNumber()) & 0xFF);
					calcLRC ^= (byte)((curCommFrame.getFrameLength() >> 8) & 0xFF);
					calcLRC ^= (byte)((curCommFrame.getFrameLength()) & 0xFF);
					if(curCommFrame.getFrameData() != null){
						for( int i = 0; i < curCommFrame.getFrameData().size(); i++ )
						{
							calcLRC ^= (Byte)curCommFrame.getFrameData().get(i);
						}
					}
					
					// On a match, the frame is handed up even though its number was rejected:
					// FRAME_REPEAT for a resend, SUCCESS otherwise. In both cases the queue is
					// emptied and only this frame's data is returned.
					if(calcLRC == compareLRC)
					{
						int iRet = FRAME_REPEAT;
						if(isRepeatNumber)
						{
							iRet = FRAME_REPEAT;
						}
						else//ETX号错误，吧包都收到一帧统一处理不考虑帧号
						{
							BluetoothLog.e(DEBUG_TAG, "ETX \u5e27\u53f7\u9519\u8bef\uff0c\u4ecd\u7136SUCCESS");
							if( (frameNumFlag&1) == 1 ){//发送帧号更新
								setSendFrameNumber((short)sendFrameNumNew);
								BluetoothLog.e(DEBUG_TAG, "\u53d1\u9001\u5e27\u53f7\u66f4\u65b0 = " + getSendFrameNumber());
							}
							if( (frameNumFlag&2) == 2 ){//接收帧号更新
								setRecvFrameNumber((short)recvFrameNumNew);
								BluetoothLog.e(DEBUG_TAG, "\u63a5\u6536\u5e27\u53f7\u66f4\u65b0 = " + getRecvFrameNumber());
							}
							
							if( (type == 68) && bHavnotRecvDataFlag ){//有分帧有首帧
								bHavnotRecvDataFlag = false;
								subFrameBeginNum = (short)framenumber;
								BluetoothLog.e(DEBUG_TAG, "\u91cd\u7f6e\u9996\u5e27  = " + subFrameBeginNum);
							}
							iRet = FrameUtil.SUCCESS;
						}
						
						BluetoothLog.w("LRC", " - ETX LRC OK " + curCommFrame.getFrameType() + " LRC = " + calcLRC);
						
						BluetoothLog.e("LRC", "Clear Frame Queue");
						
						separateFrameQueue.clear();
						frameAudioData.setType(curCommFrame.getFrameType());
						frameAudioData.setData(curCommFrame.getFrameData());
						frameAudioData.setFrameNum(curCommFrame.getFrameNumber());
						
						return iRet;
					}
					else{
						BluetoothLog.e("LRC", " - ETX LRC FAIL " + curCommFrame.getFrameType());
						if(type != 77)
						{
							return FrameUtil.FRAME_LRC_ERROR;
						}
						else
						{
							return FrameUtil.FRAME_IGNORE_ERROR;
						}
					}
					
				}
				 
			}
		}
		
		// Neither protocol 0 nor 1 is set.
		return FrameUtil.FRAME_PROTOCOL_ERROR;
	}
	
	/**
	 * 打包蓝牙帧,过程和音频打包一样,只是打包策略减少了分帧,所有的数据都打到一帧中
	 * @param commdata 待打包数据
	 * @return 蓝牙帧,类型不支持时返回null
	 */
	public static L_CommFrame PackBluetoothFrame(L_CommData commdata)
	{
		//STX + FrameType + FrameNumber + Length + Data + LRC
		short commFrameLength = 0;
		// Unlike PackFrame, this never splits data and never clears the sub-frame queue.
		byte commFrameType = commdata.getType();
		byte commFrameLRC = 0;
	
		BluetoothLog.w(DEBUG_TAG,"PackBluetoothFrame--commFrameType="+commFrameType);
		
		if(commFrameType == 68){//DATA
			
			if(null!=commdata.getData())
			{
				commFrameLength = (short)commdata.getData().size();
			}
			BluetoothLog.w(DEBUG_TAG,"PackFrame DATA Length="+commFrameLength);
			
		}
		else if(commFrameType == 83){//SHUTDOWN
			
			commFrameLength = 0;
			
			BluetoothLog.w(DEBUG_TAG,"PackFrame ShutDown");
			
		}
		else if(commFrameType == 67){//CANCEL
			
			commFrameLength = 0;
			
			BluetoothLog.w(DEBUG_TAG,"PackFrame Cancel");
			
		}	
		else if(commFrameType == 65){//ACK
			
			commFrameLength = 0;
			
			BluetoothLog.w(DEBUG_TAG,"PackFrame Command");
			
		}
		else if(commFrameType == 78){//NAK
			
			commFrameLength = 0;
			
			BluetoothLog.w(DEBUG_TAG,"PackFrame NAK");
			
		}
		else if(commFrameType == 80){//PARAMETER
			
			if(null!=commdata.getData())
			{
				commFrameLength = (short)commdata.getData().size();
			}
			BluetoothLog.w(DEBUG_TAG,"PackFrame Paramater Lenght="+commFrameLength);
			
		}
		else{
			// An unknown type returns before the send counter changes.
			return null;
		}
		
		// The LRC uses the send counter's current value, the same number the frame carries.
		commFrameLRC ^= commFrameType;
		commFrameLRC ^= (byte)((getSendFrameNumber() >> 8) & 0xFF);
		commFrameLRC ^= (byte)((getSendFrameNumber() ) & 0xFF);
		commFrameLRC ^= (byte)((commFrameLength >> 8) & 0xFF);
		commFrameLRC ^= (byte)((commFrameLength) & 0xFF);
		// Bounded by commFrameLength, which is 0 for the command types, so only their header bytes
		// enter the LRC.
		for(int i = 0;i< commFrameLength;i++)
		{
			commFrameLRC ^= (byte) ((Byte)commdata.getData().get(i));
		}
		
		L_CommFrame commFrame = new L_CommFrame();
		commFrame.setSTX(STX);
		commFrame.setFrameType(commFrameType);
		// The current counter is used first and advanced by 8 afterwards, while protocol-1
		// PackFrame advances first. A counter at 24 gives this frame 24 and leaves 32.
		commFrame.setFrameNumber(getSendFrameNumber());
		if( null != commdata.getData() )
		{
			commFrame.setFrameLength((short)commdata.getData().size());
		} else {
			commFrame.setFrameLength((short)0);
		}
		commFrame.setFrameData(commdata.getData());
		commFrame.setFrameLRC(commFrameLRC);
		commFrame.setETX(ETX);
		// Bluetooth frames carry no extension bytes, unlike PackFrame frames.
		commFrame.setFrameExtension(null);
		
		int sendFrameNumber_this = getSendFrameNumber();
		BluetoothLog.w(DEBUG_TAG, "sendFrameNumber_this=" + (sendFrameNumber_this & 0xFFFF));
		// Wraps through the short cast in the setter: 65528 + 8 = 65536 is stored as 0.
		int sendFrameNumber_next = sendFrameNumber_this + FRAME_NUMBER_INCRESE_FACTOR;
		BluetoothLog.w(DEBUG_TAG, "sendFrameNumber_next=" + (sendFrameNumber_next & 0xFFFF));
		if(sendFrameNumber_next == 0)
		{
			setSendFrameNumber((short)0);
		}
		else
		{
			setSendFrameNumber((short)sendFrameNumber_next);
		}
			
		return commFrame;
	}
	
	/**
	 * 读取输入流
	 * @param input 输入流
	 * @param receiveMsg 输出字节流
	 * @param length 字节长度
	 * @param timeout 超时时间
	 * @return 读到的字节数
	 */
	public static int bluetoothReadMsg(InputStream input, byte[] receiveMsg, int length, int timeout) {
		// The length argument first caps the first read; it is then reassigned to the count of
		// bytes still due, and iLen counts only bytes read after the first read.
		int iLen = 0;
		long beginTime= System.currentTimeMillis();
		// Bytes from the first read, and from any repeated first reads while fewer than 6 have
		// arrived, build up here.
		byte[] framHeadBuf = new byte[length];
		int framHeadLen = 0;
		boolean framHeadReaded = false;
		boolean continued = false;
		int frameLength = 0;
		BluetoothLog.w(DEBUG_TAG, "bluetoothReadMsg read...");
		try {
			// Loops until timeout milliseconds pass or iLen reaches the updated length; when no
			// bytes are available it sleeps 10 ms per pass.
			while(System.currentTimeMillis() - beginTime < timeout && iLen < length)
			{
				int iTempLength = input.available();
				if (iTempLength != 0) {
					if(!framHeadReaded){
						framHeadLen += input.read(framHeadBuf, framHeadLen, framHeadBuf.length - framHeadLen);
						// Fewer than 6 bytes cannot hold STX, type, number and length. The bytes
						// are kept and the call waits for more.
						if(framHeadLen < 6){
							BluetoothLog.w(DEBUG_TAG, "head length is less than 6");
							System.arraycopy(framHeadBuf, 0, receiveMsg, 0, framHeadLen);
							continue;
						}
						// Bytes 4 and 5 of the header hold the data length, with the high byte
						// first.
						frameLength = (short)((short)framHeadBuf[4] << 8);
						frameLength |= framHeadBuf[5]&0xFF;
						// A negative length, which a high byte of 0x80 or above gives, or a frame
						// larger than receiveMsg returns 0 without reading further.
						if(frameLength < 0 || frameLength + 8 > receiveMsg.length){
							BluetoothLog.w(DEBUG_TAG, "frame length is out of range:" + frameLength);
							return 0;
						}
						BluetoothLog.w(DEBUG_TAG, "framHeadBuf--recv len=" + framHeadLen + ",frameLength=" + frameLength);
						System.arraycopy(framHeadBuf, 0, receiveMsg, 0, 6);
						// From here length counts the bytes still due after the 6-byte header:
						// payload, LRC and ETX, less any the first read already holds. Example:
						// payload 10 gives length 12 and a full frame of 18.
						length = frameLength + 2;//请求读取frameLength+2个byte，LRC、ETX的长度
						// When the first read goes past the header, either the whole frame is
						// already present or the remaining count shrinks. Payload 10 with 10 bytes
						// read leaves 18 - 10 = 8 bytes to read.
						if(framHeadLen > 6){
							if(framHeadLen >= frameLength + 8){//STX(1)+TYPE(1)+FrameNum(2)+Length(2)+data(frameLen)+LRC(1)+ETX(1)
								
								BluetoothLog.w(DEBUG_TAG, "all frame in one read");
								System.arraycopy(framHeadBuf, 0, receiveMsg, 0, frameLength + 8);
								// Returns the bytes actually read, which can exceed frameLength +
								// 8, although only the frame's own bytes are copied.
								return framHeadLen ;
							}
							else
							{//需要接收len+8个字节，但只收了framHeadLen个，所以接收len+8-framHeadLen个字节
								BluetoothLog.w(DEBUG_TAG, "the readed data len less than frameLength+8,continue read...");
								continued = true;
								System.arraycopy(framHeadBuf, 0, receiveMsg, 0, framHeadLen);
								length = frameLength + 8 - framHeadLen;
							}
						}
					}
				}
				else
				{//无数据
					Thread.sleep(10);
				}
				byte[] currentRcvMsg = null;
				// On the pass that completed the first read, available() is asked again, so the
				// rest of the frame can be read in the same pass.
				if(!framHeadReaded && iTempLength != 0)
				{//帧头已读取
					iTempLength = input.available();//待接收的长度
					framHeadReaded = true;
				}
				if (iTempLength != 0)
				{
					// Reads no more than the bytes still due, so bytes of a following frame stay
					// in the stream; a negative available() is also capped this way.
					if (iTempLength < 0 || iLen + iTempLength > length)
					{
						currentRcvMsg = new byte[(int) (length - iLen)];//最多只读到length-iLen长度
					} else {
						currentRcvMsg = new byte[iTempLength];//iTempLength>=0 && iLen+iTempLength<=length
					}
					
					iTempLength = input.read(currentRcvMsg);//实际收到的长度
					BluetoothLog.w(DEBUG_TAG, "input.read() success,len=" + iTempLength);
					if (0 != iTempLength) {
						// Later bytes go after what the first read stored: at framHeadLen when it
						// held more than 6 bytes, otherwise right after the 6-byte header.
						if(continued)
							System.arraycopy(currentRcvMsg, 0, receiveMsg, iLen+framHeadLen, iTempLength);
						else
							System.arraycopy(currentRcvMsg, 0, receiveMsg, iLen+6, iTempLength);
						iLen += iTempLength;
					}
					continue;
				} 
				else
				{//无数据
					Thread.sleep(10);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException before any later byte arrives makes the call return -1.
			if (iLen == 0) {
				return -1;
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait early, and the bytes read so far are returned.
			e.printStackTrace();
		}
		
		//接收超时退出或者读到length个字节长度
		BluetoothLog.w(DEBUG_TAG, "receive length:" + iLen + framHeadLen);
		// Returns bytes from the first read plus those read after it: 6 and 12 give 18 for a
		// 10-byte payload. On timeout the sum can be short of a full frame.
		return iLen + framHeadLen;
	}
	
	/**
	 * 解析蓝牙数据
	 * @param inStream 输入流
	 * @param timeout 超时时间
	 * @return 通讯数据
	 * @throws FrameParseException 解析数据异常
	 * @throws TimeoutException 超时异常
	 * @throws IOException io异常
	 */
	public static L_CommData UnPackBluetoothFrame(InputStream inStream, long timeout) throws FrameParseException, TimeoutException, IOException
	{
		int avaliableCount = 0;
		ArrayList<Byte> dataList = new ArrayList<Byte>();
		// Parser state, running LRC, data list and frame live outside the read loop, so a frame
		// whose bytes span several bluetoothReadMsg calls resumes where the last buffer stopped.
		FrameState curUnpackState = FrameState.STX;
		L_CommFrame commFrame = new L_CommFrame();
		
		int readLength = 0;
		byte calcLRC = 0;
		short frameLength = 0;
		short frameNumber = 0;
		int offset = 0;//偏移量
		/**超时间计时开始**/
		long startTime = System.currentTimeMillis();
		while(true)
		{
			// The deadline is checked only between reads. Each read can itself wait up to timeout,
			// so a call may run close to twice timeout before it throws.
			if(System.currentTimeMillis() - startTime > timeout)
			{
				BluetoothLog.w(DEBUG_TAG, "Timeout");
				TimeoutException e = new TimeoutException("Unpack frame timeout");
				throw e;
			}
			// 65543 is 65535 plus the 8 framing bytes, so bluetoothReadMsg accepts any
			// non-negative length the header can hold.
			byte[] buffer = new byte[65543];
			readLength = bluetoothReadMsg(inStream, buffer, 65543, (int)timeout);
			// -1 comes from an IOException raised before any later byte arrived. A return of 0,
			// from a timeout or a rejected length, just loops back to the deadline check.
			if(readLength < 0)
			{
				throw new IOException("Bluetooth read failed");
			}
			offset = 0;
			BluetoothLog.w(DEBUG_TAG, "receive data");
			// Each pass consumes one byte and moves the state on; the zero-length LRC case below
			// reuses the byte.
			while(readLength > 0)
			{
				switch (curUnpackState)
				{
					case STX:
					{
						BluetoothLog.w(DEBUG_TAG, "STX");
						if(buffer[offset] != STX)
						{
							FrameParseException e = new FrameParseException("STX is wrong!");
							e.setErrorType(FrameUtil.FRAME_STX_ERROR);
							throw e;
						}
						commFrame.setSTX(buffer[offset]);
						curUnpackState = FrameState.FRAMETYPE;
						break;
					}
					case FRAMETYPE:
					{
						BluetoothLog.w(DEBUG_TAG, "FRAMETYPE");
						//PARAMETER、SHUTDOWN、ACK、NAK、MESSAGE、DATA、CANCEL
						if(buffer[offset] != 80   && 
		    			   buffer[offset] != 83    &&
		    			   buffer[offset] != 65                 && 
		    			   buffer[offset] != 78                 && 
		    			   buffer[offset] != 77     && 
		    			   buffer[offset] != 68        && 
		    			   buffer[offset] != 67)
						{
							FrameParseException e = new FrameParseException("FrameType is wrong!");
							e.setErrorType(FrameUtil.FRAME_TYPE_ERROR);
							throw e;
						}
						BluetoothLog.w(DEBUG_TAG, "FRAMETYPE="+buffer[offset]);
						calcLRC ^= buffer[offset];
						commFrame.setFrameType(buffer[offset]);
						curUnpackState = FrameState.FRAMENUMBER_HI;
						break;
					}
					case FRAMENUMBER_HI:
					{
						BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_HI");
						calcLRC ^= buffer[offset];
						frameNumber = (short)((short)buffer[offset] << 8);
						curUnpackState = FrameState.FRAMENUMBER_LO;
						break;
					}
					case FRAMENUMBER_LO:
					{
						BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_LO");
						frameNumber |= buffer[offset]&0xFF;
						// frameNumber is a signed short, so numbers of 32768 and above arrive
						// negative and are rejected; no counter is compared here.
						if( frameNumber < 0  )
						{
							FrameParseException e = new FrameParseException("FrameNumber is wrong!");
							e.setErrorType(FrameUtil.FRAME_NUMBER_ERROR);
							throw e;
						}
						BluetoothLog.w(DEBUG_TAG, "RcvFrameNumber="+frameNumber);
						calcLRC ^= buffer[offset];
						commFrame.setFrameNumber(frameNumber);
						curUnpackState = FrameState.FRAMELENGTH_HI;
						break;
					}
					case FRAMELENGTH_HI:
	                {
						BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_HI");
	                    calcLRC ^= buffer[offset];
	                    frameLength = (short)((short)buffer[offset] << 8);
	                    curUnpackState = FrameState.FRAMELENGTH_LO;
	                    break;
	                }
	                case FRAMELENGTH_LO:
	                {
	                	BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_LO");
	                    frameLength |= buffer[offset]&0xFF;
	                    // Lengths above 2048 are rejected before any data is gathered.
	                    if( frameLength < 0 || frameLength > 2048)
	                    {
	                        FrameParseException e = new FrameParseException("FrameLength is wrong!");
	                        e.setErrorType(FrameUtil.FRAME_LENGTH_ERROR);
	                        throw e;
	                    }
	                    BluetoothLog.w(DEBUG_TAG, "frameLength="+frameLength);
	                    calcLRC ^= buffer[offset];
	                    commFrame.setFrameLength(frameLength);                   
	                    curUnpackState = FrameState.FRAMEDATA;
	                    break;
	                }
	                case FRAMEDATA:
	                {
	                    if (dataList.size() < (int)frameLength) {
	                        calcLRC ^= buffer[offset];
	                        dataList.add(buffer[offset]);
	                    }
	                    // With length 0, the byte after the length is seen here with an empty
	                    // list, so the state moves to FRAMELRC and the same byte is then parsed as
	                    // the LRC. With length 3, the state moves on only after the third data
	                    // byte.
	                    if (dataList.size() == (int)frameLength) {
	                    	BluetoothLog.w(DEBUG_TAG, "FRAMEDATA");
	                        commFrame.setFrameData(dataList);
	                        curUnpackState = FrameState.FRAMELRC;
	                    }
	                    break;
	                }
	                case FRAMELRC:
	                {
	                	BluetoothLog.w(DEBUG_TAG, "FRAMELRC");
	                    byte compareLRC = buffer[offset];
	                    BluetoothLog.e(DEBUG_TAG, "offset:" + offset);
	                    // calcLRC has covered type, number, length and data by this point, the
	                    // same bytes PackBluetoothFrame folds.
	                    if (calcLRC != compareLRC)
	                    {
	                        FrameParseException e = new FrameParseException("FrameLRC is wrong! " + "calcLRC:" + calcLRC + " compareLRC:" + compareLRC);
	                        e.setErrorType(FrameUtil.FRAME_LRC_ERROR);
	                        throw e;
	                    }
	                    commFrame.setFrameLRC(compareLRC);
	                    curUnpackState = FrameState.FRAMEETX;
	                    break;
	                }
	                case FRAMEETX:
	                {
	                	BluetoothLog.w(DEBUG_TAG, "FRAMEETX");
	                    if (buffer[offset] != ETX) 
	                    {
	                        FrameParseException e = new FrameParseException("ETX is wrong!");
	                        e.setErrorType(FrameUtil.FRAME_ETX_ERROR);
	                        throw e;
	                    }
	                    commFrame.setETX(buffer[offset]);  
	                    // Returns on the first complete frame; any bytes after ETX in the same
	                    // buffer are not parsed.
	                    L_CommData commdata = new L_CommData(commFrame.getFrameType(),commFrame.getFrameData());
	                    commdata.setFrameNum(commFrame.getFrameNumber());
	                    return commdata;
	                }
	                default:
	                	break;
					
				}
				//数据长度为0时,当前字节仍作为LRC解析
				if (curUnpackState == FrameState.FRAMELRC && frameLength == 0)
				{
					continue;
				}
				offset++;
				readLength --;
			}
		}
	}
	
	/**
	 * 将数据帧成比特流
	 * @param frameData 待转换的数据
	 * @return 转换成比特流的数据
	 */
	//----------------------------------------------   字节转比特流  开始  ---------------------------------------------------------
	public static BitSet Frame2Bit(List<Byte> frameData)
	{
		// Each byte becomes 11 bits: start 0, eight data bits with the lowest first, a parity bit,
		// and stop 1. Byte 0x03 gives 0,1,1,0,0,0,0,0,0,0,1. Because every group ends with a set
		// stop bit, the BitSet's length() is 11 times the byte count.
		BitSet commandBitSet = new BitSet();
		Byte commandByte = new Byte((byte)0);
		int p = 0;
		int index = 0;
		for(int i = 0; i < frameData.size(); i++)
		{
			commandByte = frameData.get(i);
			
			//起始位
			commandBitSet.set(index, false);
			
			int j = 0;
			for(j = 0; j < 8; j++)
			{
				index++;
				if((commandByte & (1 << j)) != 0)
				{	
					commandBitSet.set(index, true);
					p++;
				}
				else
				{
					commandBitSet.set(index, false);
				}
			}
			
			//检验位
			index++;
			// Parity is 1 when the byte has an odd number of set bits, so data plus parity always
			// hold an even count.
			if(p%2 == 0)
			{
				commandBitSet.set(index, false);
			}
			else
			{
				commandBitSet.set(index, true);
			}
			p = 0;
			
			//停止位
			index++;
			commandBitSet.set(index, true);
			
			// Moves index to the next group's start, 11 times the next byte's position.
			index++;
		}
		
		return commandBitSet;
	}
	
	/**
	 * 将比特流转换成字节流,比特流有校验位因此会多一部分数据
	 * @param data 待转换的比特数据
	 * @param length 数组长度
	 * @param frameData 存放接收到的字节数据
	 * @return 转换的结果 0:成功 -6:长度不符  -8:开始Bit不是'0' -9:校验位不对 -10:结束bit不是'1' -11:出错位置在前50比特内
	 */
	public static int Bit2Frame(int[] data, int length, List<Byte> frameData)
	{
		int retval = 0;
		byte tmpbyte = 0;
		int p = 0;
		int fromIndex = 0;
		int i = 0;
		int actualLength = length;
		int[] oneByte = new int[11];
		
		// Trailing bits that cannot fill a group are dropped: 100 bits keep 99, which is 9 bytes,
		// and fewer than 11 leave 0, which fails.
		if(length%11 != 0)
		{
			/**截去无用的字节**/
			actualLength = length - length%11;
		}
		
		if(actualLength == 0 || actualLength%11 != 0)
		{
			return BIT_LENGTH_ERROR;
		}
		
		while(fromIndex < actualLength)
		{
			
			// data must hold at least actualLength entries, since groups are copied from it
			// without a bound check against its size.
			System.arraycopy(data, fromIndex, oneByte, 0, 11);
			i = 0;
			for( i = 0; i < oneByte.length; i++)
			{
				if(i == 0)
				{
					if(oneByte[i] != 0)
					{
						retval = BIT_STX_ERROR;
						break;
					}
				}
				else if(i == 9)
				{
					// The parity bit must equal the count of set data bits modulo 2, the rule
					// Frame2Bit uses to write it.
					if((p%2 == 0 && oneByte[i] != 0) || (p%2 == 1 && oneByte[i] != 1))
					{
						retval = BIT_LRC_ERROR;
						break;
					}
				}
				else if(i == 10)
				{
					if(oneByte[i] != 1)
					{
						retval = BIT_ETX_ERROR;
						break;
					}
				}
				else
				{		
					if(oneByte[i] == 1)
					{
						p++;
						// Position i holds data bit i - 1, so positions 1 and 2 set give byte
						// 0x03.
						tmpbyte |= (1<<(i-1));
					}
				}
			}
			
			// On an error the loop stops, and bytes decoded before the bad group stay in
			// frameData.
			if(retval != 0)
			{
				break;
			}
			frameData.add(tmpbyte);
			tmpbyte = 0;
			p = 0;
			
			fromIndex += 11;
		}
		
		if(retval != 0)
		{
			BluetoothLog.e(DEBUG_TAG, "BIT2FRAME FAILED:" + retval + " " + fromIndex);
		}
		
		// fromIndex is the start of the failing group, so errors in the first five bytes (groups
		// at 0, 11, 22, 33 and 44) become FRAME_IGNORE_ERROR, while one in the group at 55 keeps
		// its own code.
		if(retval != 0 && fromIndex < 50)
		{
			retval = FrameUtil.FRAME_IGNORE_ERROR;
		}
		
		return retval;
	}
	
	/**
	 * 将比特流转换成字节流,比特流有校验位因此会多一部分数据
	 * @param bitString 比特流
	 * @param frameData 用来存放转换后的字节数据
	 * @return 转换的结果 0:成功 -6:长度不符 -7:出现非'0'或'1'的字符 -8:开始Bit不是'0' -9:校验位不对 -10:结束bit不是'1'
	 */
	public static int Bit2Frame(String bitString, List<Byte> frameData)
	{
		BitSet bitSet = new BitSet();
		BitSet oneByteBitSet = null;
		byte tmpbyte = 0;
		int p = 0;
		int fromIndex = 0;
		int i = 0;
		int actualLength = 0;
			
		if(bitString.length()%11 != 0)
		{
			/**截去无用的字节**/
			actualLength = bitString.length() - bitString.length()%11;
			bitString = bitString.substring(0, actualLength);
		}
			
		if(bitString.length() == 0 || bitString.length()%11 != 0)
		{
			return BIT_LENGTH_ERROR;
		}
		
		// Every character is checked before decoding begins, so an invalid one returns with
		// nothing appended.
		for(i = 0; i < bitString.length(); i++)
		{	
			if(bitString.charAt(i) == '1')
			{
				bitSet.set(i, true);
			}
			else if(bitString.charAt(i) == '0')
			{
				bitSet.set(i, false);
			}
			else
			{
				return BIT_INVAILEDCHAR_ERROR;
			}
		}
		
		while(fromIndex < bitString.length())
		{
			
			// BitSet.get returns a new set holding bits fromIndex to fromIndex + 10, re-indexed
			// from 0.
			oneByteBitSet = bitSet.get(fromIndex, fromIndex + 11);
			i = 0;
			for( i = 0; i < 11; i++)
			{
				if(i == 0)
				{
					if(oneByteBitSet.get(i))
					{
						return BIT_STX_ERROR;
					}
				}
				else if(i == 9)
				{
					// Same parity rule as the int-array form: the bit must equal the count of set
					// data bits modulo 2.
					if((p%2 == 0 && oneByteBitSet.get(i)) || (p%2 == 1 && !oneByteBitSet.get(i)))
					{
						return BIT_LRC_ERROR;
					}
				}
				else if(i == 10)
				{
					if(!oneByteBitSet.get(i))
					{
						return BIT_ETX_ERROR;
					}
				}
				else
				{		
					if(oneByteBitSet.get(i))
					{
						p++;
						tmpbyte |= (1<<(i-1));
					}
				}
			}
			// A bad group returns at once, so frameData keeps the bytes decoded before it; unlike
			// the int-array form, no error is softened to FRAME_IGNORE_ERROR.
			frameData.add(tmpbyte);
			tmpbyte = 0;
			p = 0;
			
			fromIndex += 11;
			oneByteBitSet.clear();
		}
		
		return SUCCESS;
	}
	//----------------------------------------------   字节转比特流   结束   ----------------------------------------------------------
}
