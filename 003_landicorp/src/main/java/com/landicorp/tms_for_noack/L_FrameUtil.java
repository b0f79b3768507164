/*
 * Builds and checks frames laid out as STX, a type letter, a 16-bit big-endian frame number, a
 * 16-bit big-endian data length, the data, an XOR check byte over type, number, length and data,
 * and a closing ETX or ETB, so a frame is its data length plus 8 bytes. All state is static and
 * shared: init sets the maximum chunk size, the send and receive counters and the protocol flag
 * that decides how PackFrame and UnPackFrame behave, so it must run before them. Under protocol 1
 * PackFrame splits long data into ETB chunks, and UnPackFrame queues accepted chunks until the ETX
 * frame arrives, then joins them and checks the whole-message LRC. PackBluetoothFrame and
 * UnPackBluetoothFrame handle single frames, the latter reading an InputStream through
 * bluetoothReadMsg, while Frame2Bit and both Bit2Frame methods convert bytes to and from 11-bit
 * groups.
 */
package com.landicorp.tms_for_noack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

public class L_FrameUtil {
	public final static String DEBUG_TAG = "FRAMEUTIL";

	/**
	 * Result codes of the unpack methods: SUCCESS is 0, negative values are failures, and the
	 * positive FRAME_NOT_OVER and FRAME_REPEAT mean that more chunks are due or that a repeated
	 * frame number arrived.
	 */
	public final static int SUCCESS = 0;
	/**
	 * Step added to the send counter for each message numbered by PackFrame or PackBluetoothFrame;
	 * under protocol 1 the chunks of one message take the numbers in between, so a message
	 * starting at 16 split in three uses 16, 17 and 18, and the next PackFrame call starts at 24.
	 */
	public final static short FRAME_NUMBER_INCRESE_FACTOR = 8;
	public final static int FRAME_STX_ERROR = -1;
	public final static int FRAME_LENGTH_ERROR = -2;
	public final static int FRAME_TYPE_ERROR = -3;
	public final static int FRAME_LRC_ERROR = -4;
	public final static int FRAME_ETX_ERROR = -5;
	public final static int FRAME_IGNORE_ERROR = -11;
	public final static int FRAME_NUMBER_ERROR = -12;
	public final static int FRAME_PROTOCOL_ERROR = -13;
	public final static int FRAME_DATA_ERROR = -14;
	public final static int FRAME_NOT_OVER = 1;
	public final static int FRAME_REPEAT = 11;
	public final static int FRAME_SUB= 12;

	/**
	 * Codes returned by the Bit2Frame methods when an 11-bit group breaks the layout Frame2Bit
	 * writes.
	 */
	public final static int BIT_LENGTH_ERROR = -6;
	public final static int BIT_INVAILEDCHAR_ERROR = -7;
	public final static int BIT_STX_ERROR = -8;
	public final static int BIT_LRC_ERROR = -9;
	public final static int BIT_ETX_ERROR = -10;
	public final static int BIT_INVALID_DATA = -11;

	/**
	 * Most data bytes put in one protocol-1 chunk; it must be positive before PackFrame splits
	 * data, since each pass has to take at least one byte for the remaining count to fall.
	 */
	private static int maxFrameSize = 0;// 最大的包尺寸

	/**
	 * Send counter, held in 0..65535 by the setter: PackFrame numbers a message with it plus 8 and
	 * stores that, PackBluetoothFrame uses it as is and stores it plus 8, and UnPackFrame accepts
	 * an A frame numbered one above it.
	 */
	private static int sendFrameNumber = 0;// 发送的帧序号。
	/**
	 * Number the next D frame must carry, once the first D frame since a reset has been taken.
	 */
	private static int recvFrameNumber = 0; //接收的帧序号
	
	/**
	 * 0 selects single frames with a fixed number, 1 selects counted, splittable frames; for any
	 * other value PackFrame returns null and UnPackFrame returns FRAME_PROTOCOL_ERROR.
	 */
	private static byte commProtocol = 0;// 新旧协议的标志。
	
	
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte ETB = 0x17;
	/**
	 * One list instance, filled by init, that PackFrame attaches to every frame it builds;
	 * PackBluetoothFrame attaches null instead.
	 */
	private static final List<Byte> FrameExtensionList = new ArrayList<Byte>();
	
	/**
	 * ETB chunks accepted by UnPackFrame, held in arrival order until an ETX frame closes the
	 * message; emptied whenever an ETX frame is handed over and, under protocol 0, whenever
	 * PackFrame packs a type other than A or N.
	 */
	private static Queue<L_CommFrame> separateFrameQueue = new LinkedList<L_CommFrame>();  
	
	/**
	 * True until the first D frame after a reset is accepted; while true, UnPackFrame takes any D
	 * frame number as the start of the sequence instead of comparing it with recvFrameNumber.
	 */
	private static boolean bHavnotRecvDataFlag = true;
	
	/**
	 * Number of the first D frame accepted after a reset; resetRecvDataFlag sets it back to 0.
	 */
	private static int subFrameBeginNum = 0; 
	
	/**
	 * Must run before packing or unpacking; the short counters are stored unsigned, so passing
	 * (short) -1 gives 65535.
	 */
	public static void init(int maxSize, short sendNum,short recvNum, byte version) {
	    setMaxFrameSize(maxSize);
	    setSendFrameNumber(sendNum);
	    setRecvFrameNumber(recvNum);
		setCommProtocol(version);
		FrameExtensionList.clear();
		// The list is cleared first, so repeated init calls keep it at exactly ten entries of
		// value 5.
		for (int i = 0; i < 10; i++) {
			FrameExtensionList.add((byte) 05);
		}
	}

	public static void setCommProtocol(byte iCommProtocol) {
		commProtocol = iCommProtocol;
	}

	public static byte getCommProtocol() {
		return commProtocol;
	}

	public static void setMaxFrameSize(int maxSize) {
		maxFrameSize = maxSize;
	}

	public static int getMaxFrameSize() {
		return maxFrameSize;
	}

	public static int getSendFrameNumber() {
		return sendFrameNumber;
	}

	
	/**
	 * Masks to 16 bits, so a wrapped short such as -8 is stored as 65528 and getSendFrameNumber
	 * never returns a negative value.
	 */
	public static void setSendFrameNumber(short frameNumber) {
	    sendFrameNumber  = 0xFFFF & frameNumber;
	}
	
	public static int getRecvFrameNumber() {
        return recvFrameNumber;
    }

    /**
     * Private: apart from init, only UnPackFrame moves the receive counter, as D frames are
     * accepted.
     */
    private static void setRecvFrameNumber(short frameNumber) {
        recvFrameNumber  = 0xFFFF & frameNumber;
    }
    
    /**
     * Makes the next D frame restart the receive sequence, whatever number it carries.
     */
    public static void resetRecvDataFlag(){
        bHavnotRecvDataFlag = true; 
        subFrameBeginNum = 0;
    }
    
    public static boolean getRecvDataFlag(){
       return bHavnotRecvDataFlag;
    }
	/**
	 * Turns one message into frames: protocol 0 gives a single ETX frame with a fixed number,
	 * protocol 1 gives one or more chunks of at most maxFrameSize data bytes, ETB-terminated
	 * except the last, whose LRC covers the whole message. Returns null for protocol values other
	 * than 0 and 1, for an unknown type under protocol 1, and for S, C, A or N carrying data under
	 * protocol 0.
	 */
	public static List<L_CommFrame> PackFrame(L_CommData audiodata) {
		List<L_CommFrame> multiCommFrame = new ArrayList<L_CommFrame>();
		if (L_FrameUtil.getCommProtocol() == 0) {
			L_BluetoothLog.w("FrameUtil", "old protocol");
			short commFrameLength = 0;// 数据包
			byte commFrameType = audiodata.getType();
			byte commFrameLRC = 0;
			// Protocol 0 stamps this fixed number on every frame and neither reads nor moves the
			// counters.
			short commFrameNumber = 0x5A5A;

			// Only D and P carry data; for S, C, A and N a non-null data list makes the method
			// return null before any frame is built.
			if (commFrameType == 'D') {
				if ((audiodata.getData() != null)) {
					commFrameLength = (short) audiodata.getData().size();
				}
				L_BluetoothLog.d(DEBUG_TAG,
						"PackFrame Data Lenght=" + commFrameLength);
			} else if (commFrameType == 'S') {
				commFrameLength = 0;
				L_BluetoothLog.d(DEBUG_TAG, "PackFrame ShutDown");
				if (audiodata.getData() != null) {
					L_BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
			} else if (commFrameType == 'C') {
				commFrameLength = 0;
				L_BluetoothLog.d(DEBUG_TAG, "PackFrame Cancel");
				if (audiodata.getData() != null) {
					L_BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
			} else if ((commFrameType == 'A') || (commFrameType == 'N')) {
				commFrameLength = 0;
				L_BluetoothLog.d(DEBUG_TAG, "PackFrame Command");
				if (audiodata.getData() != null) {
					L_BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
			} else if (commFrameType == 'P') {
				if (audiodata.getData() != null) {
					commFrameLength = (short) audiodata.getData().size();
				}
				L_BluetoothLog.d(DEBUG_TAG, "PackFrame Paramater Length="
						+ commFrameLength);
			}
			// Acknowledgements leave the chunk queue alone, so an A or N packed while a split
			// message is arriving does not drop the chunks already received; every other type
			// empties it.
			if((commFrameType!='A')&&(commFrameType!='N')){
			    L_BluetoothLog.e("LRC", "Clear Frame Queue");
				separateFrameQueue.clear();
			}
			
			

			L_CommFrame commFrame = new L_CommFrame();
			commFrame.setSTX(STX);
			commFrame.setFrameType(commFrameType);
			// XOR over type, both number bytes, both length bytes and every data byte, with STX
			// and ETX left out; with the fixed number its two equal bytes cancel, so an empty A
			// frame gets LRC 0x41, the code of 'A'.
			commFrameLRC ^= commFrameType;
			commFrame.setFrameNumber(commFrameNumber);
			commFrameLRC ^= (byte) ((commFrameNumber >> 8) & 0xFF);
			commFrameLRC ^= (byte) (commFrameNumber & 0xFF);
			commFrame.setFrameLength(commFrameLength);
			commFrameLRC ^= (byte) ((commFrameLength >> 8) & 0xFF);
			commFrameLRC ^= (byte) (commFrameLength & 0xFF);
			commFrame.setFrameData(audiodata.getData());
			if (audiodata.getData() != null) {
				for (int i = 0; i < audiodata.getData().size(); i++) {
					commFrameLRC ^= audiodata.getData().get(i);
				}
			}
			commFrame.setFrameLRC(commFrameLRC);
			commFrame.setETX(ETX);
			commFrame.setFrameExtension(FrameExtensionList);
			multiCommFrame.add(commFrame);
		}
		else if (L_FrameUtil.getCommProtocol() == 1) {
			L_BluetoothLog.w("FrameUtil", "new protocol");
			int remainderLen = 0;
			short commFrameLength = 0;// 数据包
			byte commFrameType = audiodata.getType();
			byte commFrameLRC = 0;
			byte subFrameLRC = 0;
			int firstFrameNum = 0;
			List<Byte> dataList = null;
			int start = 0;
			int framenumber = 0;


			// The counter moves by 8 before the type is examined, wrapping through short (65530 +
			// 8 gives 2), so it has moved even when an A or N then reuses the receive number or an
			// unknown type returns null.
			framenumber = (short) (L_FrameUtil.getSendFrameNumber()+L_FrameUtil.FRAME_NUMBER_INCRESE_FACTOR);
            L_FrameUtil.setSendFrameNumber((short)framenumber);
			
			firstFrameNum = framenumber;
			L_BluetoothLog.e("LRC","firstFrameNum = "+firstFrameNum);
			
			if (commFrameType == 'D') {
				if (audiodata.getData() != null) {
					commFrameLength = (short) audiodata.getData().size();
				}
				L_BluetoothLog.d(DEBUG_TAG, "PackFrame DATA Length="
						+ commFrameLength);
			} else if (commFrameType == 'S') {
				commFrameLength = 0;
				L_BluetoothLog.i("LRC", "++ sendFrameNum(S) = " + L_FrameUtil.getSendFrameNumber());
				L_BluetoothLog.d(DEBUG_TAG, "PackFrame ShutDown");
			} else if (commFrameType == 'C') {
				commFrameLength = 0;
				L_BluetoothLog.i("LRC", "++ sendFrameNum(C) = " + L_FrameUtil.getSendFrameNumber());
				L_BluetoothLog.d(DEBUG_TAG, "PackFrame Cancel");
			} else if ((commFrameType == 'A') || (commFrameType == 'N')) {
				commFrameLength = 0;
	
				// An acknowledgement carries the receive counter, the number after the last
				// accepted D frame, rather than a new send number.
				framenumber = (short) L_FrameUtil.getRecvFrameNumber();
				firstFrameNum = framenumber;
				L_BluetoothLog.e("LRC", "=============ACK/NAK=============");
				L_BluetoothLog.d(DEBUG_TAG, "PackFrame Command");
			} else if (commFrameType == 'P') {
				if (audiodata.getData() != null) {
					commFrameLength = (short) audiodata.getData().size();
				}
				L_BluetoothLog.d(DEBUG_TAG, "PackFrame Paramater Lenght="
						+ commFrameLength);
			} else {
				return null;
			}

			// remainderLen counts data bytes not yet placed in a chunk, and start is where the
			// next chunk begins in the caller's list.
			remainderLen = commFrameLength;
			L_BluetoothLog.d(DEBUG_TAG, "before pack data remainderLen:"
					+ remainderLen);
			// The do-while always yields at least one frame, so an empty message gives a single
			// frame with null data. With maxFrameSize 128 and 300 bytes the chunks hold 128, 128
			// and 44 bytes and are numbered N, N+1 and N+2.
			do {
				int length = 0;// 每个数据包长度
				if (remainderLen > 0) {
					// The test is >=, so 256 bytes with maxFrameSize 128 give exactly two full
					// chunks; the remaining count reaches 0 and no empty chunk follows.
					if ((remainderLen - L_FrameUtil.getMaxFrameSize()) >= 0) {
						// 一次数据发送不完
						length = L_FrameUtil.getMaxFrameSize();
						// Chunks are subList views over the caller's data list, so that list must
						// not change size while the frames are in use.
						dataList = audiodata.getData()
								.subList(start, (start + length));
						start += dataList.size();
					} else {
						// 数据小于最大包长度，可以全部发完
						length = remainderLen;
						dataList = audiodata.getData()
								.subList(start, (start + length));
						start += dataList.size();
					}
					remainderLen -= dataList.size();
				} else
					dataList = null;

				
				L_BluetoothLog.d(DEBUG_TAG, "remainder data length:"
						+ remainderLen);
				L_CommFrame commFrame = new L_CommFrame();
				commFrame.setSTX(STX);
				commFrame.setFrameType(commFrameType);
				commFrame.setFrameNumber(framenumber);
				// Each chunk takes the next number, which is what lets the receiver demand
				// consecutive D numbers.
				framenumber++;
				if (dataList != null) {
					commFrame.setFrameLength((short) dataList.size());
				} else {
					commFrame.setFrameLength((short) 0);
				}
				commFrame.setFrameData(dataList);
				// Every chunk is marked ETB at first; after the loop only the last is switched to
				// ETX.
				commFrame.setETX(ETB);
				commFrame.setFrameExtension(FrameExtensionList);
				//calculate ETB lrc
                subFrameLRC = 0;
                L_BluetoothLog.d("LRC", "======SUB LRC=====");
                // Each chunk gets its own LRC over its own header and data; the receiver checks it
                // on every ETB chunk.
                subFrameLRC ^= commFrame.getFrameType();
                L_BluetoothLog.d("LRC", "LRC ^ Type:"+commFrameType+" LRC ="+subFrameLRC);
                subFrameLRC ^= (byte) ((commFrame.getFrameNumber() >> 8) & 0xFF);
                L_BluetoothLog.d("LRC", "LRC ^ Num:"+(byte) ((commFrame.getFrameNumber() >> 8) & 0xFF)+" LRC ="+subFrameLRC);
                subFrameLRC  ^= (byte) (commFrame.getFrameNumber() & 0xFF);
                L_BluetoothLog.d("LRC", "LRC ^ Num:"+(byte)(commFrame.getFrameNumber() & 0xFF)+" LRC ="+subFrameLRC);
                subFrameLRC  ^= (byte) ((commFrame.getFrameLength() >> 8) & 0xFF);
                L_BluetoothLog.d("LRC", "LRC ^ Type:"+ (byte) ((commFrame.getFrameLength() >> 8) & 0xFF)+" LRC ="+subFrameLRC);
                subFrameLRC  ^= (byte) (commFrame.getFrameLength() & 0xFF);
                L_BluetoothLog.d("LRC", "LRC ^ Type:"+ (byte)(commFrame.getFrameLength() & 0xFF)+" LRC ="+subFrameLRC);
                if (commFrame.getFrameData() != null) {
                    
                    L_BluetoothLog.w(DEBUG_TAG,
                            "commFrame:byteSize = [" + commFrame.getFrameData().size() +"]"); 
                    for (int i = 0; i < commFrame.getFrameData().size(); i++) {
                        subFrameLRC ^= commFrame.getFrameData().get(i);
                    }
                }
                L_BluetoothLog.d("LRC", "LRC = "+subFrameLRC);
                commFrame.setFrameLRC(subFrameLRC);
				L_BluetoothLog.e(DEBUG_TAG, "send framNumber:"
						+ L_FrameUtil.getSendFrameNumber()
						+ " except receive framNumber:"
						+ ((byte) (L_FrameUtil.getSendFrameNumber() + 1)));

				multiCommFrame.add(commFrame);
			} while (remainderLen > 0);
			// The closing chunk is the one the receiver treats as the end of the message.
			multiCommFrame.get(multiCommFrame.size() - 1).setETX(ETX);

			L_BluetoothLog.d("LRC","======LRC=====");
			// compute lrc
			commFrameLRC = 0;
			// The final LRC covers the message as if unsplit: the first chunk's number, the total
			// length and all data. For a single chunk this equals the chunk LRC just computed, as
			// header and data match; for a split message it replaces the last chunk's own LRC.
			commFrameLRC ^= commFrameType;
			L_BluetoothLog.d("LRC","LRC ^ "+commFrameType+" LRC ="+commFrameLRC);
			commFrameLRC ^= (byte) ((firstFrameNum >> 8) & 0xFF);
			L_BluetoothLog.d("LRC","LRC ^ framNumber:"+(byte) ((firstFrameNum >> 8) & 0xFF)+" LRC ="+commFrameLRC);
			commFrameLRC ^= (byte) (firstFrameNum & 0xFF);
			L_BluetoothLog.d("LRC","LRC ^ framNumber:"+(byte)(firstFrameNum & 0xFF)+" LRC ="+commFrameLRC);
			
			commFrameLRC ^= (byte) ((commFrameLength >> 8) & 0xFF);
			L_BluetoothLog.d("LRC","LRC ^ len:"+ (byte) ((commFrameLength >> 8) & 0xFF)+" LRC ="+commFrameLRC);
			commFrameLRC ^= (byte) (commFrameLength & 0xFF);
			L_BluetoothLog.d("LRC","LRC ^len:"+ (byte)(commFrameLength & 0xFF)+" LRC ="+commFrameLRC);
			
			// commFrameLength is positive only when the data list was non-null, so this loop never
			// reads a missing list.
			for (int i = 0; i < commFrameLength; i++) {
				commFrameLRC ^= audiodata.getData().get(i);
			}

			L_BluetoothLog.d("LRC","LRC = "+commFrameLRC);
			multiCommFrame.get(multiCommFrame.size() - 1).setFrameLRC(
					commFrameLRC);
			return multiCommFrame;
		}
		else {
			multiCommFrame = null;
		}
	
		return multiCommFrame;
	}

	/**
	 * Checks one received frame in packlist and, on success, writes its type and data into
	 * frameAudioData; returns SUCCESS, FRAME_NOT_OVER for an accepted ETB chunk, FRAME_REPEAT, or
	 * a negative FRAME_* code, with most errors on type M frames reported as FRAME_IGNORE_ERROR.
	 * Under protocol 1 it also moves the shared counters and the chunk queue, so frames must be
	 * passed in arrival order.
	 */
	public static int UnPackFrame(List<Byte> packlist, L_CommData frameAudioData) {
		if (L_FrameUtil.getCommProtocol() == 0) {
			int index = 0;
			int length = 0;
			byte lrc = 0;
			short framenumber = 0;
			byte type = 0;
			ArrayList<Byte> dataList = null;
			// Two bytes are needed before STX and type can be read.
			if (packlist.size() < 2) {
				return FRAME_LENGTH_ERROR;
			}
			if (STX != packlist.get(index++)) {
				return FRAME_STX_ERROR;
			}
			type = packlist.get(index++);

			if ((('A') != type) && (('D') != type) && (('P') != type)
					&& (('C') != type) && (('S') != type) && (('M') != type)
					&& (('N') != type)) {
				return FRAME_TYPE_ERROR;
			}
			lrc ^= type;

			// 8 bytes is the smallest frame (six header bytes, LRC, ETX); shorter input is a
			// length error, except that an M frame is ignored.
			if (packlist.size() < 8) {
				if (type != ('M')) {
					return FRAME_LENGTH_ERROR;
				}
				return FRAME_IGNORE_ERROR;
			}

			// Number and length bytes enter the LRC as read; the length's high byte is shifted
			// signed, so a field of 0x8000 or more comes out negative and cannot pass the size
			// test below.
			lrc ^= packlist.get(index);
			framenumber = (short) (packlist.get(index++) << 8);
			lrc ^= packlist.get(index);
			framenumber |= (packlist.get(index++) & 0xFF);

			lrc ^= packlist.get(index);
			length = (short) (packlist.get(index++) << 8);
			lrc ^= packlist.get(index);
			length |= (packlist.get(index++) & 0xFF);

			L_BluetoothLog.d(DEBUG_TAG, "length" + length);
			if ((('A') != type) && (('C') != type) && (('S') != type)
					&& (('N') != type)) {
				// For D, P and M the length field must equal the bytes between header and trailer,
				// e.g. 20 bytes received means a length of 12.
				if ((length != (packlist.size() - 8))) {
					if (type != ('M')) {
						L_BluetoothLog.d(DEBUG_TAG, "PACKLIST SIZE="
								+ packlist.size() + "Length=" + length);
						return FRAME_LENGTH_ERROR;
					}
					L_BluetoothLog.e(DEBUG_TAG,
							"type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
			} else {
				// A, C, S and N must declare zero length; any bytes beyond the first 8 are then
				// never read.
				if (length != 0) {
					// 0x4D is ASCII 'M', the same test written elsewhere as ('M').
					if (type != 0x4D) {
						return FRAME_LENGTH_ERROR;
					}
					L_BluetoothLog.e(DEBUG_TAG,
							"type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
			}

			dataList = new ArrayList<Byte>();
			// Data runs from index 6 to length + 5, which leaves index on the LRC byte with ETX
			// after it, the last two bytes of a correctly sized frame.
			for (; index < (length + 6); index++) {
				lrc ^= packlist.get(index);
				dataList.add(packlist.get(index));
			}
			if (lrc != packlist.get(index++)) {
				if (type != 0x4D) {
					return FRAME_LRC_ERROR;
				}
				L_BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
				return FRAME_IGNORE_ERROR;
			}
			if ((ETX) != packlist.get(index++)) {
				if (type != 0x4D) {
					return FRAME_ETX_ERROR;
				}
				L_BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
				return FRAME_IGNORE_ERROR;
			}

			// Only D, P and M hand data back; C, S, A and N set the data to null.
			if (type == 'D') {
				L_BluetoothLog.d(DEBUG_TAG, "Receive Data");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			} else if (type == 'C') {
				L_BluetoothLog.d(DEBUG_TAG, "Receive Cancel");
				frameAudioData.setType(type);
				frameAudioData.setData(null);
			} else if (type == 'S') {
				L_BluetoothLog.d(DEBUG_TAG, "Receive ShutDown");
				frameAudioData.setType(type);
				frameAudioData.setData(null);
			} else if ((type == 'A') || (type == 'N')) {
				L_BluetoothLog.d(DEBUG_TAG, "Receive Command or NAK");
				frameAudioData.setType(type);
				frameAudioData.setData(null);
			} else if (type == 'P') {
				L_BluetoothLog.d(DEBUG_TAG, "Receive Paramater");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			} else if (type == 'M') {
				L_BluetoothLog.d(DEBUG_TAG, "Receive Message");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			} else {
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			}
		}
		else if (L_FrameUtil.getCommProtocol() == 1) 
		{
			// Bit 0x01 means frameNumSend replaces the send counter and bit 0x02 means
			// frameNumRecv replaces the receive counter; both are applied only after the frame's
			// LRC has matched.
			int frameNumFlag = 0;// 0x01--sendFrameNum  0x02---recvFrameNum
			int frameNumSend = 0; // 发送的帧需要正确的返回的帧号
			int frameNumRecv = 0; //保存的当前正在接收的sub帧号
		    
			int index = 0;
			int length = 0;
			int framenumber = 0;
			byte type = 0;
			byte compareLRC = 0;
			boolean isFrameNumberRight = false;
			boolean isRepeatNumber = false;
			ArrayList<Byte> dataList = null;
			L_CommFrame curCommFrame = new L_CommFrame();

			// Same size, STX and type checks as protocol 0; the literal 0x02 equals STX.
			if (packlist.size() < 2) {
				L_BluetoothLog.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
				return FRAME_LENGTH_ERROR;
			}
			if (0x02 != packlist.get(index++)) {
				L_BluetoothLog.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
				return FRAME_STX_ERROR;
			}
			curCommFrame.setSTX((byte) 0x02);
			type = packlist.get(index++);
			if ((('A') != type) && (('D') != type) && (('P') != type)
					&& (('C') != type) && (('S') != type) && (('M') != type)
					&& (('N') != type)) {
				L_BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
				return FRAME_TYPE_ERROR;
			}
			curCommFrame.setFrameType(type);

			if (packlist.size() < 8) {
				if (type != 'M') {
					L_BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
					return FRAME_LENGTH_ERROR;
				}
				L_BluetoothLog.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
				return FRAME_IGNORE_ERROR;
			}

			// Read as unsigned 16 bits, 0..65535, so it compares directly with the masked
			// counters.
			framenumber = (packlist.get(index++) << 8 &0Xff00);
			framenumber |= (packlist.get(index++) & 0xFF);
			//验证返回的帧号
			 L_BluetoothLog.e("FRAMEUTIL", "current FrameNumber:" + framenumber +
			         " expect FrameNumber:" + L_FrameUtil.getRecvFrameNumber());
			// An A must carry the send counter plus one, compared modulo 16 bits through the short
			// cast: with send at 16 an A numbered 17 is right and becomes the send number once its
			// LRC passes, 16 is a repeat, and with send at 65535 an A numbered 0 is right.
			if (('A') == type) {
				if ((short) (framenumber - L_FrameUtil.getSendFrameNumber()) == 1) {
					isFrameNumberRight = true;
					frameNumFlag = 0x01;
					frameNumSend = (short) framenumber;
				} else {
					isFrameNumberRight = false;
					if ((short) (L_FrameUtil.getSendFrameNumber() - framenumber) == 0) {
						isRepeatNumber = true;
						L_BluetoothLog.e(DEBUG_TAG, "接收重发应答\ufffd?..接收到的 frame = "
								+ framenumber + " 保存的sendframe = "
								+ L_FrameUtil.getSendFrameNumber());
					} else {
						isRepeatNumber = false;
						L_BluetoothLog.e(DEBUG_TAG, "接收错误应答\ufffd?..接收到的 frame = "
								+ framenumber + " 保存的sendframe = "
								+ L_FrameUtil.getSendFrameNumber());
					}
				}
			}
			else if (('D') == type) {
					// The first D frame after a reset starts the sequence: its number is taken as
					// is and the receive counter will become that number plus one.
					if(bHavnotRecvDataFlag) {
					    isFrameNumberRight = true;
	                    frameNumFlag = 0x02;
	                    frameNumRecv = (short) (framenumber+1);
					}
					else {  
						// Later D frames must carry the receive counter exactly; one below it, the
						// previous frame again, counts as a repeat and any other number as an
						// error. With the counter at 41, frame 41 is right, 40 a repeat and 45 an
						// error.
						if((short)(framenumber - L_FrameUtil.getRecvFrameNumber()) == 0){
							isFrameNumberRight = true;
		                    frameNumFlag = 0x02;
		                    frameNumRecv = (short) (framenumber+1);
						}
						else {
							isFrameNumberRight = false;
							if ((short) (L_FrameUtil.getRecvFrameNumber()- framenumber) == 1) {
								L_BluetoothLog.e(DEBUG_TAG, "接收DATA重发\ufffd?..接收到的 frame = " + framenumber  + " 保存的recvframe = "  +L_FrameUtil.getRecvFrameNumber());
								isRepeatNumber = true;
							} else {
								L_BluetoothLog.e(DEBUG_TAG, "接收DATA帧错\ufffd?..接收到的 frame = " + framenumber + " 保存的recvframe = " + L_FrameUtil.getRecvFrameNumber());
								isRepeatNumber = false;
							}
						}
					}      
			}
			else if (('P') == type) {
				// A P frame is accepted without a number check and moves the send counter up by
				// one, wrapping 65535 to 0.
				isFrameNumberRight = true;
				frameNumFlag = 0x01;
				frameNumSend = (short) (L_FrameUtil.getSendFrameNumber()+1);
			} 
			else
			{
				// C, S, M and N are accepted whatever their number and change no counter.
				isFrameNumberRight = true;
				L_BluetoothLog.e("FRAMEUTIL", "接收其他类型不判\ufffd?..接收frame = " + framenumber
										+ " 保存recvframe = "+L_FrameUtil.getRecvFrameNumber()
										+ " 保存sendframe = "+L_FrameUtil.getSendFrameNumber());
			}

			curCommFrame.setFrameNumber(framenumber);
			length = (short) (packlist.get(index++) << 8);
			length |= (packlist.get(index++) & 0xFF);
			L_BluetoothLog.d(DEBUG_TAG, "length" + length);

			// Same length rules as protocol 0, with a mismatch on an M frame reported as
			// FRAME_IGNORE_ERROR.
			if ((('A') != type) && (('C') != type) && (('S') != type)
					&& (('N') != type)) {
				if ((length != (packlist.size() - 8))) {
					L_BluetoothLog.d(DEBUG_TAG, "PACKLIST SIZE="
							+ packlist.size() + "Length=" + length);
					if (type != ('M')) {
						return FRAME_LENGTH_ERROR;
					}
					return FRAME_IGNORE_ERROR;
				}
			} else {
				if (length != 0) {
					if (type != ('M')) {
						return FRAME_LENGTH_ERROR;
					}
					return FRAME_IGNORE_ERROR;
				}
			}

			curCommFrame.setFrameLength((short) length);
			dataList = new ArrayList<Byte>();
			// index ends at length + 6, the LRC byte, and the byte after it must be ETB or ETX.
			for (; index < (length + 6); index++) {
				dataList.add(packlist.get(index));

			}

			curCommFrame.setFrameData(dataList);

			// The received LRC is kept but not yet checked; which bytes it covers depends on
			// whether this is an ETB chunk or the closing ETX frame.
			compareLRC = packlist.get(index++);
			curCommFrame.setFrameLRC(compareLRC);

			if (ETB != packlist.get(index) && ETX != packlist.get(index)) {// 非法分包
				if (type != ('M')) {
					return FRAME_ETX_ERROR;
				}
				return FRAME_IGNORE_ERROR;
			}
			curCommFrame.setETX(packlist.get(index));
			L_BluetoothLog.d("LRC", "^^^^^^^recv data^^^^^^");

			// An ETB chunk is checked with its own LRC only, and a mismatch gives FRAME_LRC_ERROR
			// even for M, as no ignore code is used on this path.
			if (ETB == packlist.get(index)) {// 判断到分包数据包
				L_BluetoothLog.d(DEBUG_TAG, "Recv Frame ETB");
				byte calcLRC = 0;
				List<Byte> eTBData = curCommFrame.getFrameData();
				calcLRC ^= curCommFrame.getFrameType();
				calcLRC ^= (byte) ((curCommFrame.getFrameNumber() >> 8) & 0xFF);
				calcLRC ^= (byte) (curCommFrame.getFrameNumber() & 0xFF);
				calcLRC ^= (byte) ((curCommFrame.getFrameLength() >> 8) & 0xFF);
				calcLRC ^= (byte) (curCommFrame.getFrameLength() & 0xFF);
				for (int i = 0; i < eTBData.size(); i++) {
					calcLRC ^= eTBData.get(i);
				}
				if(calcLRC != curCommFrame.getFrameLRC()){
					L_BluetoothLog.e("LRC", "ETB LRC WRONG " + curCommFrame.getFrameType()+" LRC="+calcLRC +":" +curCommFrame.getFrameLRC());
					return FRAME_LRC_ERROR;
				}
				L_BluetoothLog.d("LRC", "ETB LRC OK" + curCommFrame.getFrameType()+" LRC="+calcLRC);
				// frameAudioData is marked unfinished before the number check, so this also holds
				// for repeats and numbering errors.
				frameAudioData.setFrameOver(false);
				// An accepted chunk is queued and also exposed as partial data with its number;
				// the counters move now, so the next chunk is checked against the updated receive
				// counter, e.g. D chunk 40 sets it to 41.
				if (isFrameNumberRight) {
				    L_BluetoothLog.e("LRC", "ETB Add queue");
					separateFrameQueue.offer(curCommFrame);
					frameAudioData.setType(curCommFrame.getFrameType());
					frameAudioData.setData(curCommFrame.getFrameData());
					frameAudioData.setFrameNum(curCommFrame.getFrameNumber());
					L_BluetoothLog.e(DEBUG_TAG, "ETB 正确");
					if((frameNumFlag&0x1) == 0x1){
					    L_FrameUtil.setSendFrameNumber((short)frameNumSend);
					    L_BluetoothLog.e(DEBUG_TAG, "发\ufffd?帧号更新 = " + L_FrameUtil.getSendFrameNumber());
					}
                    if((frameNumFlag&0x2) == 0x2){
                        L_FrameUtil.setRecvFrameNumber((short)frameNumRecv);
                        L_BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = " + L_FrameUtil.getRecvFrameNumber());
                    }
					// The first accepted D chunk clears the reset flag, so later D frames are
					// compared with the receive counter.
					if((('D')==type) && bHavnotRecvDataFlag){
					    bHavnotRecvDataFlag = false;
					    subFrameBeginNum = (short)framenumber;
					    L_BluetoothLog.e(DEBUG_TAG, "重置首帧  = " + subFrameBeginNum);
					}
					return FRAME_NOT_OVER;
				}
				else {

					// A chunk with a wrong number is not queued; FRAME_REPEAT separates a resent
					// frame from other numbering errors.
					if (isRepeatNumber) {
						return FRAME_REPEAT;
					}
					L_BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
					return FRAME_NUMBER_ERROR;
				}
			} else if (ETX == packlist.get(index)) {// 判断到结束包
				L_BluetoothLog.d(DEBUG_TAG, "Recv Frame ETX");

				frameAudioData.setFrameOver(true);
				if (isFrameNumberRight) {

				    // allFrameData gathers the queued chunks' data in order and then this frame's
				    // data, mirroring how PackFrame cut the message.
				    List<Byte> allFrameData = new ArrayList<Byte>();
					L_CommFrame tmpCommFrame = null;
					byte calcLRC = 0;
					boolean isFirstFrame = true;
					L_BluetoothLog.e("LRC", "ETB num = " + separateFrameQueue.size());
					for (Iterator<L_CommFrame> iterator = separateFrameQueue.iterator();
					        iterator.hasNext();){
					    tmpCommFrame = iterator.next();
					    // Queued chunks of another type are skipped when they hold data, so they
					    // add neither data nor the header used in the LRC.
					    if(tmpCommFrame.getFrameData() != null){
					        
					        if(tmpCommFrame.getFrameType()!= curCommFrame.getFrameType()){
					            L_BluetoothLog.e(DEBUG_TAG, "发现不同TYPE \ufffd?"+curCommFrame.getFrameType()+" frameType = " + tmpCommFrame.getFrameType());	   
					            continue;
					        }
					        allFrameData.addAll(tmpCommFrame.getFrameData());
					    }
					    // Type and number in the LRC come from the first chunk used, matching
					    // PackFrame, which puts the first chunk's number into the whole-message
					    // LRC.
					    if(isFirstFrame){
					        isFirstFrame = false;
					        calcLRC ^= (tmpCommFrame.getFrameType());
		                    calcLRC ^= (byte)((tmpCommFrame.getFrameNumber()>>8)&0xFF);
		                    calcLRC ^= (byte)(tmpCommFrame.getFrameNumber()&0xFF);
					    }
					   
					}
					
					if(curCommFrame.getFrameData() != null){
					    allFrameData.addAll(curCommFrame.getFrameData());
					}
				    // With no usable queued chunk this is a single-frame message, so its own type
				    // and number go into the LRC.
				    if(isFirstFrame){
				        calcLRC ^= (curCommFrame.getFrameType());
	                    calcLRC ^= (byte)((curCommFrame.getFrameNumber()>>8)&0xFF);
	                    calcLRC ^= (byte)(curCommFrame.getFrameNumber()&0xFF);
				    }
				    // The length in the LRC is the joined total, e.g. chunks of 128, 128 and 44
				    // bytes give 300, the same total PackFrame used.
				    calcLRC ^= (byte)((allFrameData.size()>>8)&0xFF);
                    calcLRC ^= (byte)((allFrameData.size())&0xFF);
	                L_BluetoothLog.e(DEBUG_TAG, "All Frame Size"+allFrameData.size());
	                for(int i = 0;i<allFrameData.size();i++){
	                    calcLRC ^= allFrameData.get(i);	   
	                }
	                
					L_BluetoothLog.d(DEBUG_TAG, "clacLRC:"+calcLRC+" compareLRC:"+compareLRC);
					// On a match the queue is emptied and the joined data returned; counters move
					// just as for an accepted ETB chunk.
					if(calcLRC == compareLRC){
					    L_BluetoothLog.e("LRC", "Clear Frame Queue");
					    L_BluetoothLog.e(DEBUG_TAG, "ETX 正确");
					    separateFrameQueue.clear();
						frameAudioData.setType(curCommFrame.getFrameType());
						frameAudioData.setData(allFrameData);
						if((frameNumFlag&0x1) == 0x1){
	                        L_FrameUtil.setSendFrameNumber((short)frameNumSend);
	                        L_BluetoothLog.e(DEBUG_TAG, "发\ufffd?帧号更新 = " + L_FrameUtil.getSendFrameNumber());
	                    }
	                    if((frameNumFlag&0x2) == 0x2){
	                        L_FrameUtil.setRecvFrameNumber((short)frameNumRecv);
	                        L_BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = " + L_FrameUtil.getRecvFrameNumber());
	                    }
	                    if((('D')==type) && bHavnotRecvDataFlag){
	                        bHavnotRecvDataFlag = false;
	                        subFrameBeginNum = (short)framenumber;
	                        L_BluetoothLog.e(DEBUG_TAG, "重置首帧  = " + subFrameBeginNum);
	                    }
	                    L_BluetoothLog.d("LRC", "ETX LRC OK " + curCommFrame.getFrameType()+" LRC = "+calcLRC);
						return SUCCESS;
						
						
					}else{
						// On a mismatch the queue and counters stay as they were, so a later ETX
						// frame with the same number is joined to the same queued chunks.
						L_BluetoothLog.e("LRC", "ETX LRC WRONG "+curCommFrame.getFrameType());
						if (type != ('M')) {
							return FRAME_LRC_ERROR;
						}
						return FRAME_IGNORE_ERROR;
					}
					
				}
				else {
                    // Number check failed: the frame is checked by its own LRC alone, which for an
                    // unsplit message equals the whole-message LRC PackFrame wrote.
                    L_BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
                    byte calcLRC = 0;
                    calcLRC ^= curCommFrame.getFrameType();
                    calcLRC ^= (byte) ((curCommFrame.getFrameNumber() >> 8) & 0xFF);
                    calcLRC ^= (byte) (curCommFrame.getFrameNumber()  & 0xFF);
                    calcLRC ^= (byte) ((curCommFrame.getFrameLength() >> 8) & 0xFF);
                    calcLRC ^= (byte) (curCommFrame.getFrameLength()  & 0xFF);
                    if (curCommFrame.getFrameData() != null) {
                        for (int i = 0; i < curCommFrame.getFrameData().size(); i++) {
                            calcLRC ^= curCommFrame.getFrameData().get(i);
                        }
                    }
                    // A frame that passes is still handed over and the queue emptied: FRAME_REPEAT
                    // for a resent number, SUCCESS otherwise.
                    if(calcLRC == compareLRC){
                        int iRet= FRAME_REPEAT;
                        if(isRepeatNumber){
                            iRet= FRAME_REPEAT;
                        }
                        else{
                            L_BluetoothLog.e(DEBUG_TAG, "ETX 帧号错误，仍然SUCCESS");
                            if((frameNumFlag&0x1) == 0x1){
                                L_FrameUtil.setSendFrameNumber((short)frameNumSend);
                                L_BluetoothLog.e(DEBUG_TAG, "发\ufffd?帧号更新 = " + L_FrameUtil.getSendFrameNumber());
                            }
                            if((frameNumFlag&0x2) == 0x2){
                                L_FrameUtil.setRecvFrameNumber((short)frameNumRecv);
                                L_BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = " + L_FrameUtil.getRecvFrameNumber());
                            }
                            //特殊处理
                            if((('D')==type) && bHavnotRecvDataFlag){
                                bHavnotRecvDataFlag = false;
                                subFrameBeginNum = (short)framenumber;
                                L_BluetoothLog.e(DEBUG_TAG, "重置首帧  = " + subFrameBeginNum);
                            }
                           
                            iRet= SUCCESS;
                        }
                        L_BluetoothLog.d("LRC", " - ETX LRC OK " + curCommFrame.getFrameType()+" LRC = "+calcLRC);
                        L_BluetoothLog.e("LRC", "Clear Frame Queue");
                        separateFrameQueue.clear();
                        frameAudioData.setType(curCommFrame.getFrameType());
                        frameAudioData.setData(curCommFrame.getFrameData());
                        frameAudioData.setFrameNum(curCommFrame.getFrameNumber());
                        return iRet;
                    }
                    else{
                        L_BluetoothLog.e("LRC", " - ETX LRC FAIL "+curCommFrame.getFrameType());
                        if (type != ('M')) {
                            return FRAME_LRC_ERROR;
                        }
                        return FRAME_IGNORE_ERROR;
                    }
				}
			}
		}
		else {
			// Protocol values other than 0 and 1 are refused before any byte is read.
			return FRAME_PROTOCOL_ERROR;
		}

		// Only protocol 0 reaches this, after filling frameAudioData.
		return SUCCESS;
	}

	// 封装一个可用于蓝牙传输的帧。
	public static L_CommFrame PackBluetoothFrame(L_CommData commdata) {
		short commFrameLength = 0;
		byte commFrameType = commdata.getType();
		byte commFrameLRC = 0;

		L_BluetoothLog.d(DEBUG_TAG, "PackBluetoothFrame--commFrameType="
				+ commFrameType);
		if (commFrameType == 'D') {
			if ((commdata.getData() != null)) {
				commFrameLength = (short) commdata.getData().size();
			}
			L_BluetoothLog.d(DEBUG_TAG, "PackFrame DATA Length="
					+ commFrameLength);
		} else if (commFrameType == 'S') {
			commFrameLength = 0;
			L_BluetoothLog.d(DEBUG_TAG, "PackFrame ShutDown");
		} else if (commFrameType == 'C') {
			commFrameLength = 0;
			L_BluetoothLog.d(DEBUG_TAG, "PackFrame Cancel");
		} else if (commFrameType == 'A') {
			commFrameLength = 0;
			L_BluetoothLog.d(DEBUG_TAG, "PackFrame Command");
		} else if (commFrameType == 'N') {
			commFrameLength = 0;
			L_BluetoothLog.d(DEBUG_TAG, "PackFrame NAK");
		} else if (commFrameType == 'P') {
			if (commdata.getData() != null) {
				commFrameLength = (short) commdata.getData().size();
			}
			L_BluetoothLog.d(DEBUG_TAG, "PackFrame Paramater Lenght="
					+ commFrameLength);
		} else
			return null;
		// Worked value: a P frame with send counter 0x0010 and data {0x01} gives 0x50 ^ 0x00 ^
		// 0x10 ^ 0x00 ^ 0x01 ^ 0x01 = 0x40.
		commFrameLRC ^= commFrameType;
		commFrameLRC ^= (byte) ((L_FrameUtil.getSendFrameNumber() >> 8) & 0xFF);
		commFrameLRC ^= (byte) (L_FrameUtil.getSendFrameNumber() & 0xFF);
		commFrameLRC ^= (byte) ((commFrameLength >> 8) & 0xFF);
		commFrameLRC ^= (byte) (commFrameLength & 0xFF);
		// The loop runs to commFrameLength, which stays 0 for S, C, A and N, so only D and P data
		// enter the check byte.
		for (int i = 0; i < commFrameLength; i++) {
			commFrameLRC ^= commdata.getData().get(i);
		}

		L_CommFrame commFrame = new L_CommFrame();
		commFrame.setSTX(STX);
		commFrame.setFrameType(commFrameType);
		commFrame.setFrameNumber(L_FrameUtil.getSendFrameNumber());
		if (commdata.getData() != null) {
			commFrame.setFrameLength((short) commdata.getData().size());
		} else {
			commFrame.setFrameLength((short) 0);
		}

		commFrame.setFrameData(commdata.getData());
		commFrame.setFrameLRC(commFrameLRC);
		commFrame.setETX(ETX);
		commFrame.setFrameExtension(null);

		// The advance wraps through short: from 65528 the short value is -8, adding 8 gives 0 and
		// 0 is stored; from 100 the next frame gets 108.
		short frameNumber = (short)L_FrameUtil.getSendFrameNumber();
		L_BluetoothLog.d(DEBUG_TAG, "sendFrameNumber_this="+ (0xFFFF&frameNumber));
		frameNumber =(short)(frameNumber +L_FrameUtil.FRAME_NUMBER_INCRESE_FACTOR);
		L_BluetoothLog.d(DEBUG_TAG, "sendFrameNumber_next="+ (0xFFFF&frameNumber));
       
		
		if(frameNumber == 0)
		{
			L_FrameUtil.setSendFrameNumber((short)0);
		}else
		{
			L_FrameUtil.setSendFrameNumber((short)frameNumber);
		}
		
		return commFrame;
	}
	
    /**
     * Reads one frame into receiveMsg within timeout milliseconds. Header bytes are gathered until
     * there are 6; bytes 4 and 5 give the big-endian data length. Returns 0 when that length plus
     * 8 framing bytes does not fit receiveMsg.
     */
    public static int bluetoothReadMsg(InputStream input,byte[] receiveMsg,int length,int timeout){
        int iLen = 0;
        long beginTime = System.currentTimeMillis();
        // framHeadBuf is as large as the caller's capacity, so the first read can pull the header
        // together with the whole body.
        byte []framHeadBuf = new byte[length];
        int framHeadLen = 0;
        boolean framHeadReaded = false;
        boolean continued = false;
        int frameLength=0;
        L_BluetoothLog.i("FRAMEUTIL", "bluetoothReadMsg read...");
        try {
            // length starts as the caller's capacity and is rewritten once the header is parsed,
            // after which iLen counts body bytes against it; on timeout the loop stops and
            // whatever arrived is counted.
            while(System.currentTimeMillis()-beginTime<timeout
                    && iLen<length){
                int iTempLength = input.available();
                if(iTempLength!=0){
                    if(!framHeadReaded){
                        framHeadLen += input.read(framHeadBuf, framHeadLen, framHeadBuf.length-framHeadLen);
                        // Below six bytes the partial header is copied out and the loop goes round
                        // without marking the header read, so the next read appends at
                        // framHeadLen.
                        if(framHeadLen<6){
                            L_BluetoothLog.i("FRAMEUTIL", "head length is less than 6");
                            System.arraycopy(framHeadBuf, 0, receiveMsg, 0, framHeadLen);
                            continue;
                        }
                        // The high byte is shifted signed, so a length field of 0x8000 or more
                        // comes out negative and is refused just below.
                        frameLength = (short) (framHeadBuf[4] << 8);
                        frameLength |= (framHeadBuf[5] & 0xFF);
                        L_BluetoothLog.i("FRAMEUTIL", "framHeadBuf--recv len="+framHeadLen+",frameLength="+frameLength);
                        // A frame needs frameLength plus 8 bytes; with the 65543-byte buffer used
                        // by UnPackBluetoothFrame any non-negative length fits.
                        if(frameLength<0||frameLength+8>receiveMsg.length){
                            L_BluetoothLog.i("FRAMEUTIL", "frame length out of range");
                            return 0;
                        }
                        System.arraycopy(framHeadBuf, 0, receiveMsg, 0, 6);
                        // From here on, length is the count still expected after the bytes
                        // already copied: the rest of the data plus LRC and ETX.
                        length = frameLength+2;
                        if(framHeadLen>6){
                            // Example: frameLength 10 and a first read of 20 bytes: 20 reaches 18,
                            // so the 18 frame bytes are copied and 20 is returned.
                            if(framHeadLen>=frameLength+8){
                                L_BluetoothLog.i("FRAMEUTIL","all frame in one read");
                                System.arraycopy(framHeadBuf, 0, receiveMsg, 0, frameLength+8);
                                return framHeadLen;
                            }else{
                                L_BluetoothLog.i("FRAMEUTIL","the readed data len less than frameLength+8,continue read...");
                                continued = true;
                                // Example: frameLength 100 and 50 bytes read: all 50 are copied
                                // and length becomes 58, the bytes still owed.
                                length = frameLength+8-framHeadLen;
                                System.arraycopy(framHeadBuf, 0, receiveMsg, 0, framHeadLen);
                            }
                        }
                    }
                }else{
                    // With nothing waiting the loop pauses here and again below, so an empty pass
                    // takes about 20 ms.
                    Thread.sleep(10);
                }
                // Right after the header read the stream is polled again so body bytes can be read
                // in the same pass; the flag is set here even when exactly six header bytes came.
                if(!framHeadReaded&&iTempLength!=0){
                    iTempLength = input.available();
                    framHeadReaded = true;
                }
                if(iTempLength!=0){
                    // Body bytes land after what the header read already placed: after framHeadLen
                    // bytes when that read went past six, otherwise after the six header bytes.
                    int destPos = continued ? iLen+framHeadLen : iLen+6;
                    // room limits a read to both the bytes still owed and the space left in
                    // receiveMsg; no room ends the loop.
                    int room = Math.min(length-iLen, receiveMsg.length-destPos);
                    if(room<=0){
                        break;
                    }
                    byte[] tempBuf;
                    // available() can report more than is owed, so the read is sized to room and
                    // later bytes stay in the stream.
                    if(iTempLength<0||iTempLength>room){
                        tempBuf = new byte[room];
                    }else{
                        tempBuf = new byte[iTempLength];
                    }
                    iTempLength = input.read(tempBuf);
                    L_BluetoothLog.i("FRAMEUTIL", "input.read() success,len="+iTempLength);
                    if(iTempLength>0){
                        System.arraycopy(tempBuf, 0, receiveMsg, destPos, iTempLength);
                        iLen+=iTempLength;
                    }
                }else{
                    Thread.sleep(10);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException before any body byte is counted makes the call return -1. An interrupt
            // ends the read with whatever was gathered.
            if(iLen==0){
                return -1;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        L_BluetoothLog.i("FRAMEUTIL", "receive length:"+iLen+framHeadLen);
        // Total bytes placed in receiveMsg, header included.
        return iLen+framHeadLen;
    }
    
    /**
     * States of UnPackBluetoothFrame, one per frame field in wire order; each byte moves the
     * parser one state, except that data stays in FRAMEDATA until frameLength bytes are taken.
     */
    private enum FrameState{
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX;
    }

	/**
	 * Reads one frame from inStream byte by byte and returns its type, data and number; a bad STX,
	 * type, number, length, LRC or ETX throws L_FrameParseException carrying the matching FRAME_*
	 * code, a failed read throws IOException, and running out of time throws TimeoutException.
	 */
	public static L_CommData UnPackBluetoothFrame(InputStream inStream,long timeout) throws L_FrameParseException, TimeoutException, IOException{
	    int avaliableCount=0;
		short frameLength = 0;
		short frameNumber = 0;

		ArrayList<Byte> dataList = new ArrayList<Byte>();

		FrameState curUnpackState = FrameState.STX;
		L_CommFrame commFrame = new L_CommFrame();
		byte compareLRC;
		int readLength = 0;
		byte calcLRC = 0;
		int offset = 0;
		byte[] buffer = null;
		long startTime = System.currentTimeMillis();
		while(true){
		    // The deadline is checked only between reads, and each bluetoothReadMsg call gets the
		    // full timeout again, so a call can run close to twice timeout before this throws.
		    if (System.currentTimeMillis() - startTime > timeout) {
                L_BluetoothLog.d("FRAMEUTIL", "Timeout");
                TimeoutException e = new TimeoutException(
                        "Unpack frame timeout");
                throw e;
            }
		    // 65543 is the largest length field, 65535, plus the 8 framing bytes; a fresh buffer
		    // is made for each read.
		    buffer = new byte[65543];
		    readLength = bluetoothReadMsg(inStream,buffer, 65543, (int)timeout);
		    // A negative count from bluetoothReadMsg is turned into an IOException.
		    if(readLength<0){
		        throw new IOException("Bluetooth read failed");
		    }
		   
		    offset = 0;
		    L_BluetoothLog.d("FRAMEUTIL", "receive data");
		    // curUnpackState, dataList and calcLRC live outside this loop, so a frame whose bytes
		    // arrive over several reads resumes in the state it reached; the method returns at
		    // ETX, dropping any bytes read after it.
		    while(readLength > 0){
                switch(curUnpackState){
                case STX:
                    L_BluetoothLog.d("FRAMEUTIL", "STX");
                    if (buffer[offset] != STX) {
                        L_FrameParseException e = new L_FrameParseException(
                                "STX is wrong!");
                        e.setErrorType(FRAME_STX_ERROR);
                        throw e;
                    }
                    commFrame.setSTX(buffer[offset]);
                    
                    curUnpackState = FrameState.FRAMETYPE;
                    break;
                case FRAMETYPE:
                    L_BluetoothLog.d("FRAMEUTIL", "FRAMETYPE");
                    if (buffer[offset] != (byte)'P' && buffer[offset] != 'S'
                            && buffer[offset] != (byte)'A' 
                            && buffer[offset] != (byte)'N'
                            && buffer[offset] != (byte)'M'
                            && buffer[offset] != (byte)'D'
                            && buffer[offset] != (byte)'C'){
                        L_FrameParseException e = new L_FrameParseException(
                                "FrameType is wrong!");
                        e.setErrorType(FRAME_TYPE_ERROR);
                        throw e;
                    }
                    L_BluetoothLog.d("FRAMEUTIL", "FRAMETYPE="
                            + buffer[offset]);
                    calcLRC ^= buffer[offset];
                    commFrame.setFrameType(buffer[offset]);
                    curUnpackState = FrameState.FRAMENUMBER_HI;
                    break;
                case FRAMENUMBER_HI:
                    L_BluetoothLog.d("FRAMEUTIL", "FRAMENUMBER_HI");
                    calcLRC ^= buffer[offset];
                    frameNumber = (short) (buffer[offset] << 8);
                    curUnpackState = FrameState.FRAMENUMBER_LO;
                    break;
                case FRAMENUMBER_LO:
                    L_BluetoothLog.d("FRAMEUTIL", "FRAMENUMBER_LO");
                    frameNumber |= (buffer[offset] & 0xFF);
                    // Numbers with the top bit set come out negative from the signed shift and are
                    // refused, so this reader accepts frame numbers 0 to 32767 only.
                    if(frameNumber<0){
                        L_FrameParseException e = new L_FrameParseException(
                                "FrameNumber is wrong!");
                        e.setErrorType(FRAME_NUMBER_ERROR);
                        throw e;
                    }
                    L_BluetoothLog.d("FRAMEUTIL", "RcvFrameNumber="
                            + frameNumber);

                    calcLRC ^= buffer[offset];
                    commFrame.setFrameNumber(frameNumber);
                    curUnpackState = FrameState.FRAMELENGTH_HI;
                    break;
                case FRAMELENGTH_HI:
                    L_BluetoothLog.d("FRAMEUTIL", "FRAMELENGTH_HI");
                    calcLRC ^= buffer[offset];
                    frameLength = (short) (buffer[offset] << 8);
                    curUnpackState = FrameState.FRAMELENGTH_LO;
                    break;
                case FRAMELENGTH_LO:
                    L_BluetoothLog.d("FRAMEUTIL", "FRAMELENGTH_LO");
                    frameLength |= (buffer[offset] & 0xFF);
                    
                    // Data fields above 2048 bytes, or negative from a high byte of 0x80 or more,
                    // are refused before any data is read.
                    if (frameLength >= 0
                            && frameLength <= 2048) {
                        L_BluetoothLog.d("FRAMEUTIL", "frameLength="
                                + frameLength);
                        calcLRC ^= buffer[offset];
                        commFrame.setFrameLength(frameLength);
                        curUnpackState = FrameState.FRAMEDATA;
                    } else {
                        L_FrameParseException e = new L_FrameParseException(
                                "FrameLength is wrong!");
                        e.setErrorType(FRAME_LENGTH_ERROR);
                        throw e;
                    }
                    break;
                case FRAMEDATA:
                    // One byte is taken per pass until dataList holds frameLength; the size test
                    // after adding moves to the LRC state on the last data byte.
                    if (dataList.size() < frameLength) {
                        calcLRC ^= buffer[offset];
                        dataList.add(buffer[offset]);
                    }
                    if (dataList.size() == frameLength) {
                        L_BluetoothLog.d("FRAMEUTIL", "FRAMEDATA");
                        commFrame.setFrameData(dataList);
                        curUnpackState = FrameState.FRAMELRC;
                    }
                    break;
                case FRAMELRC:
                    L_BluetoothLog.d("FRAMEUTIL", "FRAMELRC");
                    compareLRC = buffer[offset];
                    L_BluetoothLog.e("FRAMEUTIL", "offset:"+offset);
                    if (calcLRC != compareLRC) {
                        L_FrameParseException e = new L_FrameParseException(
                                "FrameLRC is wrong!"
                                        + " calcLRC:" + calcLRC
                                        + " compareLRC:" + compareLRC);
                        e.setErrorType(FRAME_LRC_ERROR);
                        throw e;
                    }
                    commFrame.setFrameLRC(compareLRC);
                    curUnpackState = FrameState.FRAMEETX;
                    break;
                case FRAMEETX:
                    L_BluetoothLog.d("FRAMEUTIL", "FRAMEETX");
                    if (buffer[offset] != ETX) {
                        L_FrameParseException e = new L_FrameParseException(
                                "ETX is wrong!");
                        e.setErrorType(FRAME_ETX_ERROR);
                        throw e;
                    }
                    commFrame.setETX(buffer[offset]);

                    // Only type, data and frame number reach the caller; STX, LRC and ETX have
                    // been checked and are dropped.
                    L_CommData commdata = new L_CommData(
                            commFrame.getFrameType(),
                            commFrame.getFrameData());
                    commdata.setFrameNum(commFrame.getFrameNumber());
                    return commdata;
                }
                // an empty data field leaves the current byte for the LRC state
                if((curUnpackState == FrameState.FRAMELRC ) && (frameLength == 0)){
                    continue;
                }
                else{
                    offset++;
                    readLength--;
                }
            }
		}
	}
	
	/**
	 * Encodes each byte as 11 bits at positions 11k to 11k+10: a clear start bit, the eight data
	 * bits lowest first, a parity bit that makes the group's ones even, and a set stop bit. For
	 * 0x03 the group is 0, 1,1,0,0,0,0,0,0, 0, 1; since every group ends in a set bit, the
	 * result's length() is 11 times the byte count.
	 */
	public static BitSet Frame2Bit(List<Byte> frameData){
		BitSet commandBitSet = new BitSet();
		Byte commandByte = new Byte((byte)0x00);
		int p = 0;
		int index = 0;
		
		for(int i =0;i<frameData.size();i++)
		{
			commandByte = frameData.get(i);
			// Position 11k is the start bit, always clear.
			commandBitSet.set(index, false);
			
			for(int j=0;j<8;j++)
			{
				index++;
				if((commandByte & (0x01<<j))!=0)
				{
					commandBitSet.set(index, true);
					p++;	
				}
				else{
					commandBitSet.set(index, false);
				}
			}
			index++;
			// p counts the ones among the data bits and the parity bit is set when that count is
			// odd; 0x03 has two ones, so its parity bit is clear.
			if(p%2 == 0)
			{
				commandBitSet.set(index, false);
			}
			else
			{
				commandBitSet.set(index, true);
			}
			p = 0;
			index++;
			// Stop bit at 11k+10, always set; index then moves to the next group.
			commandBitSet.set(index, true);
			index++;
			
		}
		return commandBitSet;
	}
	/**
	 * Decodes 11-int groups in the Frame2Bit layout into bytes appended to frameData, returning 0
	 * or a BIT_* code; the ints are expected to be 0 or 1, and a data position holding anything
	 * else reads as 0.
	 */
	public static int Bit2Frame(int[] data,int length,List<Byte> frameData){
		int retval = 0;
		int actualLength = 0;
		byte tmpbyte = 0;
		int p = 0;
		int fromIndex = 0;
		int toIndex = 0;
		int i = 0;
		int[] oneByte = new int[11];
		
		// Ints short of a full group are dropped: length 25 becomes 22, that is two bytes.
		if(!(length%11 == 0)) 
		{
			actualLength = length - length%11;
		}
		else
		{
			actualLength = length;
		}
		
		// A length under 11 leaves nothing to decode and gives BIT_LENGTH_ERROR.
		if((actualLength == 0) || ((actualLength%11)!=0))
		{
			return BIT_LENGTH_ERROR;
		}
		
		while(fromIndex<actualLength)
		{
			toIndex = fromIndex+11;
			// Each group is copied into oneByte, so data must hold at least length ints.
			System.arraycopy(data, fromIndex, oneByte, 0, 11);
			
			for(i=0;i<oneByte.length;i++)
			{
				// A set start bit fails the group at once.
				if(i == 0&&oneByte[i] != 0)
					{
						retval = BIT_STX_ERROR;
						break;
					}
					else if(i == 9)
					{
						// By position 9 p holds the ones among the data bits, and the parity bit
						// must make the total even: for 0x03, p is 2, so the bit must be 0.
						if((((p%2) == 0)&&(oneByte[i] != 0))||
								(((p%2) == 1)&&(oneByte[i] != 1)))
						{
							retval = BIT_LRC_ERROR;
							break;
						}								
					}
					else if(i == 10&&oneByte[i] != 0x01)
					{
						retval = BIT_ETX_ERROR;
						break;
					}
					else if(oneByte[i] == 0x01)
					{
						p++;
						// Position i holds data bit i-1; a set stop bit also reaches here, but 1
						// shifted by 9 lies outside a byte and the compound assignment to the byte
						// drops it.
						tmpbyte |= (0x01<<(i-1)); 
					}									
			}
			
			// On any error decoding stops; bytes decoded from earlier groups stay in frameData.
			if(retval == 0)
			{
				frameData.add(Byte.valueOf(tmpbyte));
				tmpbyte = 0;
				p = 0;
			}
			else
			{
				break;
			}
			fromIndex = toIndex;
		}
		if(retval != 0)
		{
			L_BluetoothLog.e("FRAMEUTIL", "BIT2FRAME FAILED:"+retval+" "+fromIndex);
		}
		
		// A failure inside the first five groups (bit offsets 0, 11, 22, 33 or 44) is reported as
		// BIT_INVALID_DATA; a later one keeps its own code, e.g. a bad start bit at offset 55
		// gives BIT_STX_ERROR.
		if((retval != 0)&& (fromIndex < 50))
		{
			return BIT_INVALID_DATA;
		}
		return retval;
	}
	
	/**
	 * Same decoding for a string of '0' and '1' characters, with no BIT_INVALID_DATA rule; any
	 * other character gives BIT_INVAILEDCHAR_ERROR before a single byte is added to frameData.
	 */
	public static int Bit2Frame(String bitString,List<Byte> frameData){
		int retval = 0;
		int actualLength = 0;
		BitSet bitSet = new BitSet();
		BitSet oneByteBitSet = null;
		byte tmpbyte = 0;
		int p = 0;
		int fromIndex = 0;
		int toIndex = 0;
		int i = 0;
		
		// The string is cut to whole groups: 25 characters become 22, that is two bytes.
		if(!(bitString.length()%11 == 0)) 
		{
			actualLength = bitString.length() - bitString.length()%11;
			bitString = bitString.substring(0, actualLength);
		}
		else
		{
			actualLength = bitString.length();
		}
		
		if((actualLength == 0) || ((actualLength%11)!=0))
		{
			return BIT_LENGTH_ERROR;
		}
		
		// Every character is checked before decoding starts, so a bad character late in the string
		// still leaves frameData unchanged.
		for(i=0;i<bitString.length();i++)
		{
			if(bitString.charAt(i) == '1')
			{
				bitSet.set(i, true);
			}
			else if(bitString.charAt(i) == '0')
			{
				bitSet.set(i, false);
			}
			else {
				return BIT_INVAILEDCHAR_ERROR;
			}
		}
		
		while(fromIndex<bitString.length())
		{
			toIndex = fromIndex+11;
			// get(from, to) returns a new BitSet starting at 0, so i indexes the position within
			// the current group.
			oneByteBitSet = bitSet.get(fromIndex, toIndex);
			
			// All 11 positions of a group are visited, since BitSet.length() would stop at the
			// highest set bit.
			for(i=0;i<11;i++)
			{
				// A set start bit fails the group at once.
				if((i == 0&&oneByteBitSet.get(i)))
					{
						retval = BIT_STX_ERROR;
						break;
					}
					else if(i == 9)
					{
						// Parity must make the group's ones even, as in the int version.
						if((((p%2) == 0)&&(oneByteBitSet.get(i)))||
								(((p%2) == 1)&&(!oneByteBitSet.get(i))))
						{
							retval = BIT_LRC_ERROR;
							break;
						}								
					}
					else if(i == 10&&(!oneByteBitSet.get(i)))
					{
						retval = BIT_ETX_ERROR;
						break;
					}
					else if(oneByteBitSet.get(i))
					{
						p++;
						// Position i holds data bit i-1; a set stop bit reaching here shifts by 9,
						// which the byte assignment drops.
						tmpbyte |= (0x01<<(i-1)); 
					}									
			}
			
			if(retval == 0)
			{
				frameData.add(Byte.valueOf(tmpbyte));
				tmpbyte = 0;
				p = 0;
				oneByteBitSet.clear();
			}
			else
			{
				break;
			}
			fromIndex = toIndex;
		}
		// Returns 0 or the first error code, with bytes from groups before the failure left in
		// frameData.
		return retval;
	}
	
}
