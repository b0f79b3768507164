/*
 * Builds a print job as a stream of commands in an Android Parcel and sends it to a remote service
 * through MasterController. Progress.start prepares the shared singleton Printer, which opens a
 * fresh Parcel whose first int is the print mode. It then runs each added Step and doPrint, where
 * most command methods write an int tag and then their arguments, and refuse with
 * OnlySupportProgressException when no Parcel is open. flushNoWait sends the buffer under request
 * 257 with the Progress as listener, and onListened reports the result through onFinish. The
 * asynchronous start runs the same sequence on one static thread, which abort interrupts and
 * resume wakes after a flush error.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印机。关于打印机的位图数据，具体要求请参考 {@link PrintableImage#getImageData()}方法
 * 
 * @see PrintableImage
 */
public class Printer {
    /**
     * Written by prepareForPrint as the first int of every job; setMode chooses which one.
     */
    public static final int MODE_VIRTUAL = 1;
    public static final int MODE_REAL = 2;
    
    /**
     * Status codes read by getStatus. flush keeps polling on ERROR_BUSY, returns true on
     * ERROR_NONE and hands any other code to onFlushError.
     */
    public static final int ERROR_NONE = 0;
    /** 缺纸 */
    public static final int ERROR_PAPERENDED = 0xf0;
    /** 打印机硬件错误 */
    public static final int ERROR_HARDERR = 0xf2;
    /** 打印机过热 */
    public static final int ERROR_OVERHEAT = 0xf3;
    /** 打印缓冲区满 */
    public static final int ERROR_BUFOVERFLOW = 0xf5;
    /** 电压太低 */
    public static final int ERROR_LOWVOL = 0xe1;
    
    /**
     * 剩余纸张可以打印
     */
    public static final int ERROR_PAPERENDING = 0xf4;
    public static final int ERROR_MOTORERR = 0xfb;
    public static final int ERROR_PENOFOUND = 0xfc;
    public static final int ERROR_PAPERJAM = 0xee;
    public static final int ERROR_NOBM = 0xf6;
    /** 打印机忙 */
    public static final int ERROR_BUSY = 0xf7;
    /** 黑标检测错误 */
    public static final int ERROR_BMBLACK = 0xf8;
    public static final int ERROR_WORKON = 0xe6;
    /** 打印机抬头 */
    public static final int ERROR_LIFTHEAD = 0xe0;
    /** 切纸位置错误 */
    public static final int ERROR_CUTPOSITIONERR = 0xe2;
    public static final int ERROR_LOWTEMP = 0xe3;
    /** 数据交换错误 */
    public static final int ERROR_COMMERR = 0xe5;

    /**
     * Command tags. Each command writes its tag first and then its arguments in a fixed order, so
     * every layout below must stay in step with the side that reads the Parcel.
     */
    private static final int SET_FORMAT = 1;
    private static final int PRINT_TEXT = 2;
    private static final int PRINT_LINE = 3;
    private static final int PRINT_LINE_OFF = 4;
    private static final int PRINT_MIX = 5;
    private static final int PRINT_IMAGE = 7;
    private static final int PRINT_BARCODE = 6;
    private static final int FEED_PAPER = 8;
    private static final int SET_GRAY = 9;
    private static final int SET_PAGE_SPACE = 16;
    private static final int SET_MORE_DATA_IN_LINE = 17;
    private static final int SET_LINE_ALLOWED_FOR_LACK = 18;
    
    /**
     * Used only by printMid, where the alignment int is written after the text bytes, not before.
     */
    private static final int PRINT_TEXT_ALIGN = 19;
    private static final int TEXT_ALIGN_MID = 1;
    
    /**
     * Buffer of the job in progress. It is null outside a job, which makes checkIfInProgress
     * throw. mMode is kept across jobs.
     */
    private Parcel mData = null;
    private int mMode = MODE_REAL;
    /**
     * 获取实例
     * @return 对象
     */
    public static Printer getInstance() {
        return mInstance;
    }

    /**
     * Created eagerly at class load; Progress only ever drives this instance through getInstance.
     */
    private static Printer mInstance = new Printer();

    protected Printer() {
    }

    /**
     * Must run before any command method: it opens a new Parcel and puts the mode first. flush
     * calls it again to start a new buffer after sending the old one.
     */
    protected void prepareForPrint(){
    	initCache();
    	mData.writeInt(mMode);
    }

	protected Parcel initCache() {
		mData = Parcel.obtain();
		return mData;
	}
	   
    /**
     * Copies every byte of this instance's buffer onto the end of the singleton's buffer; does
     * nothing when the buffer is null or empty.
     */
    protected void appendCache(){
    	if(mData != null && mData.dataSize() > 0) {
    		mInstance.mData.appendFrom(mData, 0, mData.dataSize());
    	}
    }
    
    /**
     * After this, command methods throw OnlySupportProgressException until the next
     * prepareForPrint.
     */
    protected void clearAfterPrint() {
    	mData = null;
    }

    /**
     * 设置打印格式
     * @param format
     * @throws OnlySupportProgressException
     */
    public void setFormat(Format format) throws OnlySupportProgressException {
    	checkIfInProgress();
        // The seven format bytes from Format.writeToParcel follow the tag.
        mData.writeInt(SET_FORMAT);
        format.writeToParcel(mData);
    }

    /**
    * 打印文字
    * @param text
    * @throws OnlySupportProgressException
    */
    public void printText(String text) throws OnlySupportProgressException {
    	checkIfInProgress();
        mData.writeInt(PRINT_TEXT);
        // Text is encoded as GBK by StringUtil and written as one length-prefixed byte array.
        mData.writeByteArray(getGBK(text));
    }
    
    /**
     * 打印一行或多行文本
     * @param text 要打印的文字，可以分多行
     * @throws OnlySupportProgressException
     */
    public void println(String text) throws OnlySupportProgressException {
    	// Same layout as printText, but tagged PRINT_LINE.
    	checkIfInProgress();
        mData.writeInt(PRINT_LINE);
        mData.writeByteArray(StringUtil.getGBK(text));
    }
    
    /***
     * 居中打印文本内容
     * @param text
     * @throws OnlySupportProgressException
     */
    public void printMid(String text) throws OnlySupportProgressException {
    	checkIfInProgress();
        mData.writeInt(PRINT_TEXT_ALIGN);
        mData.writeByteArray(getGBK(text));
        mData.writeInt(TEXT_ALIGN_MID);
    }
    
    public void startUnderline() throws OnlySupportProgressException {
    	// Sends a one-character text whose char code is 7 through printText, so it needs an open
    	// job like any text; endUnderline does the same with code 8.
    	printText((char) 7 + "");
    }
    
    public void endUnderline() throws OnlySupportProgressException {
    	printText((char) 8 + "");
    }
    
    /**
     * 打印一行或多行文本
     * @param offset 打印开始位置偏移
     * @param text 要打印的文字，可以分多行
     * @throws OnlySupportProgressException
     */
    public void println(int offset, String text) throws OnlySupportProgressException {
    	checkIfInProgress();
        mData.writeInt(PRINT_LINE_OFF);
        // The offset int comes before the text bytes.
        mData.writeInt(offset);
        mData.writeByteArray(getGBK(text));
    }
    /**
     * 按指定格式打印文字
     * @param format
     * @param text
     * @throws OnlySupportProgressException
     */
    public void printMixText(Format format, String text) throws OnlySupportProgressException {
    	checkIfInProgress();
        // Format bytes come first, then the text bytes.
        mData.writeInt(PRINT_MIX);
        format.writeToParcel(mData);
        mData.writeByteArray(getGBK(text));
    }
    /**
     * 打印条形码
     * @param codeWidth 条码宽度
     * @param codeHeight 条码高度
     * @param columnOff 起始列偏移
     * @param lineOff 起始行偏移
     * @param barcode 条码内容
     * @throws OnlySupportProgressException
     */
    public void printBarCode(int codeWidth, int codeHeight, int columnOff, int lineOff,
    		String barcode) throws OnlySupportProgressException {
    	checkIfInProgress();
        // Layout: tag, width, height, column offset, line offset, then content bytes. The shorter
        // overloads pass -1 for the values they leave out.
        mData.writeInt(PRINT_BARCODE);
        mData.writeInt(codeWidth);
        mData.writeInt(codeHeight);
        mData.writeInt(columnOff);
        mData.writeInt(lineOff);
        mData.writeByteArray(getGBK(barcode));
    }
    /**
     * 自动找出条码对应宽高信息并打印
     * @param columnOff 起始列偏移
     * @param lineOff 起始行偏移
     * @param barcode 条码内容
     * @throws OnlySupportProgressException
     */
    public void printBarCode(int columnOff, int lineOff, String barcode) throws OnlySupportProgressException{
    	printBarCode(-1, -1, columnOff, lineOff, barcode);
    }
    
    public void printBarCode(String barcode) throws OnlySupportProgressException{
    	printBarCode(-1, -1, -1, -1, barcode);
    }
    /**
     * 打印图片。<br/>
     * 注意：关于此方法的位图数据，具体要求请参考PrintableImage的getImageData()方法。
     * 数据长度不足 width * height / 8 字节时不打印。<br/>
     * @param offset 左边缩进
     * @param width 图片宽度 单位：像素
     * @param height 图片高度 单位：像素
     * @param imageData 位图数据
     * @throws OnlySupportProgressException
     */
    public void printImage(int offset, int width, int height, byte[] imageData) throws OnlySupportProgressException {
    	checkIfInProgress();
    	// Runs after checkIfInProgress, so a missing job still throws first. Needs width*height/8
    	// bytes with integer division; for example 384 by 100 needs 4800. A null or shorter array
    	// writes nothing and returns without an error.
    	if(imageData == null || imageData.length < width * height / 8) {
    		return;
    	}
    	mData.writeInt(PRINT_IMAGE);
        mData.writeInt(offset);
        mData.writeInt(width);
        mData.writeInt(height);
        mData.writeByteArray(imageData);
    }
    
    /**
     * 打印位图，文件不存在时不打印
     * @param offset 左边缩进
     * @param imagePath 图片的本地全路径
     * @throws OnlySupportProgressException
     */
    public void printImage(int offset, String imagePath) throws OnlySupportProgressException {
    	PrintableImage image = null;
    	// A missing file or a null image both end the call quietly, with no command written.
    	try {
			image = PrintableImage.create(imagePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
    	
    	if (image == null) {
    		return;
    	}
    	printImage(offset, image.getWidth(), image.getHeight(), image.getImageData());
    }
    
    /**
     * 打印位图
     * @param offset 左边缩进
     * @param stream 图片的输入流
     * @throws OnlySupportProgressException 
     */
    public void printImage(int offset, InputStream stream) throws OnlySupportProgressException {
    	// The image from create is used directly and passed to the byte-array overload, which
    	// still applies the length check.
    	PrintableImage image = PrintableImage.create(stream);
    	printImage(offset, image.getWidth(), image.getHeight(), image.getImageData());
    }
    /**
     * 按点走纸，-值后退 值前进
     * @param pix
     * @throws OnlySupportProgressException
     */
    public void feedPix(int pix) throws OnlySupportProgressException{
    	checkIfInProgress();
    	mData.writeInt(FEED_PAPER);
    	// Layout: tag, unit byte (0 here for pixels, 1 in feedLine for lines), direction byte (1
    	// when positive, else 0), then the magnitude. For example feedPix(-24) writes 0, 0, 24,
    	// and feedPix(0) writes 0, 0, 0.
    	mData.writeByte((byte) 0);
    	mData.writeByte((byte) (pix > 0 ? 1 : 0));
    	mData.writeInt(pix > 0 ? pix : -pix);
    }
    /**
     * 按行走纸，-值后退 值前进<br />
     * @param line
     * @throws OnlySupportProgressException
     */
    public void feedLine(int line) throws OnlySupportProgressException{
    	checkIfInProgress();
    	mData.writeInt(FEED_PAPER);
    	mData.writeByte((byte) 1);
    	mData.writeByte((byte) (line > 0 ? 1 : 0));
    	mData.writeInt(line > 0 ? line : -line);
    }
   
    /**
     * 设置页距
     * @param space
     * @throws OnlySupportProgressException
     */
    public void setPageSpace(int space) throws OnlySupportProgressException{
    	checkIfInProgress();
    	// One int after the tag.
    	mData.writeInt(SET_PAGE_SPACE);
    	mData.writeInt(space);
    }

    /**
     * 行间距溢出后自动点满。
     * @param enable
     * @throws OnlySupportProgressException
     */
	public void setAutoTrunc(boolean enable) throws OnlySupportProgressException {
		checkIfInProgress();
		mData.writeInt(SET_MORE_DATA_IN_LINE);
		// The boolean is sent as a single byte, 1 or 0.
		mData.writeByte(enable ? (byte) 1 : (byte) 0);
	}
	
	/**
	 * @param lines
	 */
	public void setLinesAllowedForLack(int lines){
		// Unlike the other command methods, this one does not call checkIfInProgress.
		mData.writeInt(SET_LINE_ALLOWED_FOR_LACK);
		mData.writeInt(lines);
	}
    /**
     * 获取打印机状态
     * @throws RequestException
     */
    public int getStatus() throws RequestException{
    	/*
    	 * 此方法即使流程被取消，也需要执行
    	 */
    	Parcel reply = Parcel.obtain();
    	// Request 258 takes no input Parcel; the first int of the reply is the status. It does not
    	// touch mData, so it works outside a job.
    	MasterController.getInstance().request(258, null, reply);
    	return reply.readInt();
    }
    /**
     * 灰度调整
     * @throws OnlySupportProgressException
     */
    public void setGray(int g) throws OnlySupportProgressException{
    	checkIfInProgress();
        // The int is narrowed to a byte, so values outside -128..127 wrap; for example 300 is sent
        // as 44.
        mData.writeInt(SET_GRAY);
        mData.writeByte((byte)g);
    }

    /**
     * 设置是否使用虚拟打印
     * @param mode MODE_VIRTUAL 表示虚拟打印模式, MODE_REAL 表示使用真实的打印机进行打印
     */
    public void setMode(int mode) {
		// Takes effect at the next prepareForPrint, since the mode is only written there; a job
		// already open keeps its mode.
		this.mMode = mode;
	}
    /**
     * 打印格式，可以设置字符大小和汉字大小
     */
    public static class Format {
		/**
		 * The int in each constant is the code writeToParcel sends; 0 is kept for a field left
		 * unset.
		 */
		public enum AscSize {
			/** 字体大小：5*7 */
			DOT5x7(1),
			/** 字体大小：7*7 */
			DOT7x7(2),
			/** 字体大小：16*8 */
			DOT16x8(3),
			/** 字体大小：24*12 */
			DOT24x12(4);
			
			private int mValue;
			private AscSize(int value){
				mValue = value;
			}
			
			int getValue(){
				return mValue;
			}
		}
		
		/**
		 * 字符放大系数
		 */
		public enum  AscScale{
			/**
			 * Codes run 1 to 10. HzScale below has the same codes except 3, which only AscScale
			 * uses, for SC2x1SP.
			 */
			SC1x1(1),
			SC2x1(2),
			SC2x1SP(3),
			SC1x2(4),
			SC2x2(5),
			SC1x3(6),
			SC2x3(7),
			SC3x1(8),
			SC3x2(9),
			SC3x3(10);
			
			private int mValue;
			private AscScale(int value){
				mValue = value;
			}
			
			int getValue(){
				return mValue;
			}
		}
		public enum HzSize {
			/** 点阵16*16 */
			DOT16x16(1),
			/** 点阵24*24 */
			DOT24x24(2);
			
			private int mValue;
			private HzSize(int value){
				mValue = value;
			}
			
			int getValue(){
				return mValue;
			}
		}
		/**
		 * 汉字放大系数
		 */
		public enum  HzScale{
			SC1x1(1),
			SC2x1(2),
			SC1x2(4),
			SC2x2(5),
			SC1x3(6),
			SC2x3(7),
			SC3x1(8),
			SC3x2(9),
			SC3x3(10);
			
			private int mValue;
			private HzScale(int value){
				mValue = value;
			}
			
			int getValue(){
				return mValue;
			}
		}
		
		/**
		 * 位图放大系数
		 */
		public enum PicScale {
			/**
			 * 水平放大1倍；垂直放大1倍
			 */
			SC1x1(1),
			/**
			 * 水平放大2倍；垂直放大2倍
			 */
			SC2x2(2),
			/**
			 * 水平放大3倍；垂直放大3倍
			 */
			SC3x3(3);
			
			private int mValue;
			private PicScale(int value){
				mValue = value;
			}
			
			int getValue(){
				return mValue;
			}
		}
		
		/**
		 * Aliases of the enum constants, so callers can write Format.ASC_DOT24x12 and so on.
		 */
		public static final AscSize ASC_DOT5x7 = AscSize.DOT5x7;
		public static final AscSize ASC_DOT7x7 = AscSize.DOT7x7;
		public static final AscSize ASC_DOT16x8 = AscSize.DOT16x8;
		public static final AscSize ASC_DOT24x12 = AscSize.DOT24x12; 
		public static final AscScale ASC_SC1x1 = AscScale.SC1x1;
		public static final AscScale ASC_SC1x2 = AscScale.SC1x2;
		public static final AscScale ASC_SC1x3 = AscScale.SC1x3;
		public static final AscScale ASC_SC2x1 = AscScale.SC2x1;
		public static final AscScale ASC_SC2x1SP = AscScale.SC2x1SP;
		public static final AscScale ASC_SC2x2 = AscScale.SC2x2;
		public static final AscScale ASC_SC2x3 = AscScale.SC2x3;
		public static final AscScale ASC_SC3x1 = AscScale.SC3x1;
		public static final AscScale ASC_SC3x2 = AscScale.SC3x2;
		public static final AscScale ASC_SC3x3 = AscScale.SC3x3;
		public static final HzSize HZ_DOT16x16 = HzSize.DOT16x16;
		public static final HzSize HZ_DOT24x24 = HzSize.DOT24x24;
		public static final HzScale HZ_SC1x1 = HzScale.SC1x1;
		public static final HzScale HZ_SC1x2 = HzScale.SC1x2;
		public static final HzScale HZ_SC1x3 = HzScale.SC1x3;
		public static final HzScale HZ_SC2x1 = HzScale.SC2x1;
		public static final HzScale HZ_SC2x2 = HzScale.SC2x2;
		public static final HzScale HZ_SC2x3 = HzScale.SC2x3;
		public static final HzScale HZ_SC3x1 = HzScale.SC3x1;
		public static final HzScale HZ_SC3x2 = HzScale.SC3x2;
		public static final HzScale HZ_SC3x3 = HzScale.SC3x3;
		public static final PicScale PIC_SC1x1 = PicScale.SC1x1;
		public static final PicScale PIC_SC2x2 = PicScale.SC2x2;
		public static final PicScale PIC_SC3x3 = PicScale.SC3x3;
		
		/**
		 * null and -1 mean unset. In writeToParcel the null fields encode as 0 and the -1 spaces
		 * as the byte -1.
		 */
		private AscScale mAscScale = null;
		private HzScale mHzScale = null;
		private AscSize mAscSize = null;
		private HzSize mHzSize = null;
		private int mXSpace = -1;
		private int mYSpace = -1;
		private PicScale mPicScale = null;
		
		/**
		 * 设置ASCII码大小
		 * @param size
		 * @param scale
		 * @return 格式对象
		 */
		public static Format asc(AscSize size, AscScale scale) {
			// Each factory sets only the fields it names and leaves the rest unset; passing null
			// leaves that field unset too, so asc(size) equals asc(size, null).
			Format f = new Format();
			f.setAscSize(size);
			f.setAscScale(scale);
			return f;
		}
		
		/**
		 * 设置ASCII码大小
		 * @param size
		 * @return 格式对象
		 */
		public static Format asc(AscSize size) {
			return asc(size, null);
		}
		
		/**
		 * 设置ASCII码放大系数
		 * @param scale
		 * @return 格式对象
		 */
		public static Format asc(AscScale scale) {
			return asc(null, scale);
		}
		
		/**
		 * 设置汉字大小和放大系数
		 * @param size
		 * @param scale
		 * @return 格式对象
		 */
		public static Format hz(HzSize size, HzScale scale) {
			Format f = new Format();
			f.setHzSize(size);
			f.setHzScale(scale);
			return f;
		}
		
		/**
		 * 设置汉字大小
		 * @param size
		 * @return 格式对象
		 */
		public static Format hz(HzSize size) {
			return Format.hz(size, null);
		}
		
		/**
		 * 设置汉字放大系数
		 * @param scale
		 * @return 格式对象
		 */
		public static Format hz(HzScale scale) {
			return Format.hz(null, scale);
		}
		
		/**
		 * 设置行间距与字间距
		 * @param xspace 字间距
		 * @param yspace 行间距
		 * @return 格式对象
		 */
		public static Format space(int xspace, int yspace) {
			// Only the two spacings are set; every size and scale stays unset.
			Format f = new Format();
			f.setXSpace(xspace);
			f.setYSpace(yspace);
			return f;
		}
		/**
		 * 获取字符大小
		 */
		public AscSize getAscSize() {
			return mAscSize;
		}
		/**
		 * 设置字符大小
		 * @param mAscSize
		 */
		public void setAscSize(AscSize mAscSize) {
			this.mAscSize = mAscSize;
		}
		/**
		 * 获取字符放大倍数
		 */
		public AscScale getAscScale() {
			return mAscScale;
		}
		/**
		 * 设置字符放大倍数
		 * @param mAscScale
		 */
		public void setAscScale(AscScale mAscScale) {
			this.mAscScale = mAscScale;
		}
		public HzSize getHzSize() {
			return mHzSize;
		}
		public   void setHzSize(HzSize mHzSize) {
			this.mHzSize = mHzSize;
		}
		public HzScale getHzScale() {
			return mHzScale;
		}
		public void setHzScale(HzScale mHzScale) {
			this.mHzScale = mHzScale;
		}
		/**
		 * 设置位图放大系数
		 * @param scale 要放大的系数
		 * @return 格式对象
		 */
		public static Format pic(PicScale scale){
			Format f = new Format();
			f.setPicScale(scale);
			return f;
		}
		
		public PicScale getPicScale() {
			return mPicScale;
		}
		
		public void setPicScale(PicScale scale){
			this.mPicScale = scale;
		}
		
		public int getXSpace() {
			return mXSpace;
		}
		public void setXSpace(int mXSpace) {
			this.mXSpace = mXSpace;
		}
		
		public int getYSpace() {
			return mYSpace;
		}
		
		public void setYSpace(int mYSpace) {
			this.mYSpace = mYSpace;
		}
		
		/**
		 * Byte order: ascSize, ascScale, hzSize, hzScale, xSpace, ySpace, picScale. For example
		 * asc(DOT24x12, SC2x2) gives 4, 5, 0, 0, -1, -1, 0. The spacings are cast to byte, so
		 * values above 127 wrap.
		 */
		private void writeToParcel(Parcel dest) {
			byte[] data = new byte[7];
			data[0] = (byte) (mAscSize == null ? 0x00 : mAscSize.getValue());
			data[1] = (byte) (mAscScale == null ? 0x00 : mAscScale.getValue());
			data[2] = (byte) (mHzSize == null ? 0x00 : mHzSize.getValue());
			data[3] = (byte) (mHzScale == null ? 0x00 : mHzScale.getValue());
			data[4] = (byte) mXSpace;
			data[5] = (byte) mYSpace;
			data[6] = (byte) (mPicScale == null ? 0x00 : mPicScale.getValue());
			dest.writeByteArray(data);
		}
	}

	private byte[] getGBK(String str) {
		return StringUtil.getGBK(str);
	}
	
	/**
	 * Shared guard of the command methods. start catches this exception and ends the job without
	 * sending anything.
	 */
	protected void checkIfInProgress() throws OnlySupportProgressException{
		if(mData == null) {
			throw new OnlySupportProgressException();
		}
	}
	
	/**
	 * A unit of commands that start runs in the order added, before doPrint.
	 */
	public static interface Step {
		public void doPrint(Printer printer) throws Exception;
	}
	
	/**
	 * printThread and resumed are static, so all Progress instances share one asynchronous job and
	 * one resume flag.
	 */
	public static abstract class Progress extends RemoteListener {
		private static final int ID = 513;
		List<Step> mStepList = new ArrayList<Step>();
		static Thread printThread;
		static volatile boolean resumed;
		/**
		 * @param ret 流程结果
		 */
		public abstract void onFinish(int ret);
		/**
		 * 执行打印操作
		 * @param printer
		 */
		public abstract void doPrint(Printer printer) throws Exception;
		/**
		 * 待打印的流程
		 * @param step
		 */
		public final void addStep(Step step){
			// A null step is ignored.
			if(step != null) {
				mStepList.add(step);
			}
		}
		/**
		 * 开始流程，该流程将首先执行addStep方法中添加的流程所构成的列表，再执行doPrint中添加的流程
		 */
		public final void start() throws RequestException {
			// Returns without doing anything while an asynchronous job is alive. Otherwise it runs
			// the steps and doPrint on the caller's thread and sends the buffer. A
			// RequestException is rethrown, OnlySupportProgressException is swallowed, and
			// anything else is wrapped in RuntimeException; finally always clears the buffer.
			synchronized(Process.class) {
				if(isPrintThreadStart()) {
					return;
				}
				Printer printer = getInstance();
				printer.prepareForPrint();
				try {
					for(Step s : mStepList) {
						s.doPrint(printer);
					}
					doPrint(printer);
					flushNoWait(printer);
				} catch (RequestException e) {
					throw e;
				} catch (OnlySupportProgressException e) {
					
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally{
					printer.clearAfterPrint();
				}
			}
		}
		
		/**
		 * 开始流程，该流程将首先执行addStep方法中添加的流程所构成的列表，再执行doPrint中添加的流程
		 * @param supportFlushMode 设为true，则调用流程为异步调用。此模式下，在结果返回前，将不能进行打印处理
		 */
		public final void start(boolean supportFlushMode) throws RequestException {
			if(!supportFlushMode) {
				start();
				return;
			}
			
			synchronized(Process.class) {
				// While a job is alive it interrupts it and waits on the lock 100 ms at a time.
				// The wait releases the lock so the thread's finally can run. After about 500 ms
				// it gives up with IllegalStateException; a thread that ends at 250 ms lets the
				// loop break.
				if(isPrintThreadStart()) {
					long startTime = System.currentTimeMillis();
					while(true) {
						abort();
						if(isPrintThreadStart()) {
							if(startTime + 500 < System.currentTimeMillis()) {
								throw new IllegalStateException("----------the printer is started----------");
							}
							try {
								Process.class.wait(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							break;
						}
					}
				}
				// Same sequence as the synchronous start, but on a new thread. A RequestException
				// calls notifyRemoteCrash, and interruption or a missing job is swallowed. The
				// finally block clears printThread and the buffer under the same lock, which is
				// what lets the wait loop above move on.
				printThread = new Thread("printer") {
					@Override
					public void run() {
						Printer printer = getInstance();
						printer.prepareForPrint();
						try {
							for(Step s : mStepList) {
								s.doPrint(printer);
							}
							doPrint(printer);
							flushNoWait(printer);
						} catch (RequestException e) {
							notifyRemoteCrash();
						} catch (OnlySupportProgressException e) {
							
						} catch (PrintInterruptedExecption e) {
							
						} catch (Exception e) {
							throw new RuntimeException(e);
						} finally {
							synchronized (Process.class) {
								printThread = null;
								printer.clearAfterPrint();
							}
						}
					};
				};
				printThread.start();
			}
		}
		
		/**
		 * 流程执行过程中显示结果并暂停，异步调用流程中此方法无效
		 * @param printer
		 * @return 是否刷新成功
		 */
		protected final boolean flush(Printer printer) throws RequestException {
			// Sends the current buffer synchronously with no listener, opens a new buffer with the
			// mode, then polls getStatus with no delay until the printer is not busy.
			flushNoWaitBlockMode(printer);
			printer.prepareForPrint();
			while(true) {
				int status = printer.getStatus();
				switch(status) {
				case Printer.ERROR_BUSY :
					break;
					case Printer.ERROR_NONE:
						return true;
					default:
						// 异常情况
						resumed = false;
						// onFlushError runs on the handler's thread, then notifies the print
						// thread. waitForResume loops on resumed, so this notify alone does not
						// let printing go on until resume sets the flag.
						getHandler().post(new Runnable() {
							@Override
							public void run() {
								onFlushError(status);
								if(printThread == null) {
									return;
								}
								synchronized(printThread) {
									printThread.notify();
								}
							}
						});
						// Blocks only on the asynchronous print thread; elsewhere it returns at
						// once and flush returns false.
						waitForResume();
						return false;
				}
			}
		}
		
		final void flushNoWait(Printer printer) throws RequestException {
			// The listener is installed before the request so the reply reaches onListened. If the
			// request fails it is removed here; on success onListened removes it.
			MasterController.getInstance().installListener(this);
			try {
				MasterController.getInstance().request(257, printer.mData, this);
			} catch (RequestException e) {
				MasterController.getInstance().uninstallListener(this);
				throw e;
			}
		}
		private void flushNoWaitBlockMode(Printer printer) throws RequestException {
			// Blocking overload with no listener, used by flush, which reads the outcome through
			// getStatus.
			MasterController.getInstance().request(257, printer.mData);
		}

		private boolean isPrintThreadStart() {
			if(printThread != null && printThread.isAlive()) {
				return true;
			}
			return false;
		}
		/**
		 * Does nothing by default; override it to show the error code.
		 */
		protected void onFlushError(int errorCode){};
		/**
		 * 中断流程，异步方法有效
		 */
		protected void abort(){
			synchronized(Process.class) {
				if(printThread != null) {
					// The interrupt surfaces in waitForResume as PrintInterruptedExecption, which
					// the async run swallows.
					printThread.interrupt();
				}
			}
		}
		
		/**
		 * 恢复流程，异步方法有效，
		 */
		protected void resume() {
			if(printThread != null) {
				// Sets the flag under the thread's monitor, the same one waitForResume waits on,
				// so the wake cannot be lost between its check and its wait.
				synchronized(printThread) {
					resumed = true;
					printThread.notify();
				}
			}
		}
		
		private void waitForResume() {
			Thread thread = printThread;
			// Only the current asynchronous print thread may block here.
			if(thread == null || thread != Thread.currentThread()) {
				return;
			}
			synchronized(thread) {
				try {
					while(!resumed) {
						thread.wait();
					}
				} catch (InterruptedException e) {
					throw new PrintInterruptedExecption(); 
				}
			}
		}
		
		@Override
		public final int getEventId() {
			// Event id 513, under which this listener is registered.
			return ID;
		}

		@Override
		protected final void onListened(Parcel data) {
			MasterController.getInstance().uninstallListener(this);
			int ret = data.readInt();
			// A result of 233 is reported as 0; every other value reaches onFinish unchanged.
			if(ret == 233) {
				ret = 0;
			}
			onFinish(ret);
		}
		
		/**
		 * Unchecked, so it passes through Step.doPrint and doPrint up to the thread's run, which
		 * swallows it.
		 */
		class PrintInterruptedExecption extends RuntimeException {
			private static final long serialVersionUID = 1L;
		}
	}

	
}
