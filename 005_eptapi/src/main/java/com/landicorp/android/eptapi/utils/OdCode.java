package com.landicorp.android.eptapi.utils;

import android.text.TextUtils;

/**   
* 提供生成一维码的API方法
*/
public class OdCode {
	
	/**
	 * Result code from IODCode that means encoding succeeded. Any other value makes the covert
	 * methods return false.
	 */
	static final int ENCODE_SUCCESS = 0;
	
	public static final int ECTYPE_CODE39 			= 0x00;// CODE39
	public static final int ECTYPE_CODE128 			= 0x01;// CODE128
	public static final int ECTYPE_UCC_EAN128 		= 0x02;// UCC_EAN128
	public static final int ECTYPE_EAN13 			= 0x03;// EAN13
	public static final int ECTYPE_EAN8 			= 0x04;// EAN8
	public static final int ECTYPE_UPC_A 			= 0x05;// UPC_A
	public static final int ECTYPE_UPC_E 			= 0x06;// UPC_E
	public static final int ECTYPE_INTER_LEAVED25 	= 0x07;// INTER_LEAVED25
	public static final int ECTYPE_CODABAR 			= 0x08;// CODABAR
	public static final int ECTYPE_CODE93 			= 0x09;// CODE93

	private IODCode idCode;
	private int ecType;
	private String codeData;

	/**
	 * @param data 要编码的数据信息
	 */
	public OdCode(String data) {
		// CODABAR is the default type when none is given.
		this(ECTYPE_CODABAR, data);
	}

	/**
	 * @param ecType 一维码编码类型
	 * @param data 要编码的数据信息
	 */
	public OdCode(int ecType, String data) {
		// Validated before anything is stored, so an ecType outside 0x00 to 0x09 fails
		// construction.
		checkEncodeType(ecType);
		this.ecType = ecType;
		this.codeData = data;
		// One encoder per instance. codeData is fixed here and re-encoded on every covert call.
		this.idCode = create1DCode();
	}
	
	private IODCode create1DCode() {
		return new IODCode();
	}

	/**
	 * 转换到指定缓冲区
	 * @param buffer
	 * @return 转换结果
	 */
	public boolean covertToBmpData(BytesBuffer buffer) {
		return covertToBmpData(this.ecType, buffer);
	};

	/**
	 * 转换到指定缓冲区
	 * @param ecType 一维码编码类型
	 * @param buffer
	 * @return 转换结果
	 */
	public boolean covertToBmpData(int ecType, BytesBuffer buffer) {
		// The ecType passed here applies only to this call; the type given at construction is
		// unchanged.
		checkEncodeType(ecType);
		checkNotNull(buffer);
		if(idCode.create1DCode(codeData, ecType, buffer) == ENCODE_SUCCESS) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 将数据信息转换位一维码并存入存储器
	 * @param codeWith 窄条宽度
	 * @param expectedWidth 期望图片宽度
	 * @param expectedHeight 期望图片高度
	 * @param buffer 存储器
	 * @return 转换结果
	 */
	public boolean covertToBmpData(int codeWith, int expectedWidth, int expectedHeight, BytesBuffer buffer) {
		return covertToBmpData(this.ecType, codeWith, expectedWidth, expectedHeight, buffer);
	}
	
	/**
	 * 将数据信息转换位一维码并存入存储器
	 * @param ecType 一维码编码类型
	 * @param codeWidth 窄条宽度
	 * @param expectedWidth 期望图片宽度
	 * @param expectedHeight 期望图片高度
	 * @param buffer 存储器
	 * @return 转换结果
	 */
	public boolean covertToBmpData(int ecType, int codeWidth, int expectedWidth, int expectedHeight, BytesBuffer buffer) {
		checkEncodeType(ecType);
		checkNotNull(buffer);
		checkImageFactor(codeWidth, expectedWidth, expectedHeight);
		if(idCode.create1DCodeWithExpectedWHBuff(
				buffer, ecType, codeWidth, expectedWidth, expectedHeight, codeData) == ENCODE_SUCCESS){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 以默认编码格式转换到指定文件
	 * @param filePath
	 * @param codeWith 窄条宽度
	 * @param expectedWidth 期望图片宽度
	 * @param expectedHeight 期望图片高度
	 * @return
	 */
	public boolean covertToBmpFile(String filePath,int codeWith,int expectedWidth, int expectedHeight){
		return covertToBmpFile(this.ecType, filePath, codeWith, expectedWidth, expectedHeight);
	}
	
	/**
	 * 以指定编码格式转换到指定文件
	 * @param ecType 一维码编码类型
	 * @param filePath 文件存放路径
	 * @param codeWidth 窄条宽度
	 * @param expectedWidth 期望图片宽度
	 * @param expectedHeight 期望图片高度
	 * @return 转换结果
	 */
	public boolean covertToBmpFile(int ecType, String filePath,int codeWidth,int expectedWidth, int expectedHeight){
		checkEncodeType(ecType);
		checkFilePath(filePath);
		checkImageFactor(codeWidth, expectedWidth, expectedHeight);
		if(idCode.create1DCodeWithExpectedWHFile(
				filePath, ecType, codeWidth, expectedWidth, expectedHeight, codeData) == ENCODE_SUCCESS){
			return true;
		} else {
			return false;
		}
	}
	
	private static void checkEncodeType(int ecType){
		// Relies on the ECTYPE constants being contiguous from CODE39 to CODE93. A new type
		// outside that range needs this bound changed.
		if(ecType < ECTYPE_CODE39 || ecType > ECTYPE_CODE93) {
			throw new IllegalArgumentException("ecType is not valid!");
		}
	}
	
	private static void checkImageFactor(int codeWidth, int expectedWidth, int expectedHeight) {
		// The narrow bar width must be 1 to 8 inclusive.
		if(codeWidth <= 0 || codeWidth > 8) {
			throw new IllegalArgumentException("codeWidth must between 1 ~ 8.");
		}
		if(expectedWidth <= 0) {
			throw new IllegalArgumentException("expectedWidth must be grater than 0.");
		}
		if(expectedHeight <= 0) {
			throw new IllegalArgumentException("expectedHeight must be grater than 0.");
		}
	}
	
	private static void checkFilePath(String filePath) {
		// Rejects both null and "".
		if(TextUtils.isEmpty(filePath)) {
			throw new IllegalArgumentException("file patch can't be empty!");
		}
	}
	/**
	 * Throws NullPointerException for a missing buffer, while the other checks throw
	 * IllegalArgumentException.
	 */
	private static void checkNotNull(BytesBuffer buffer) {
		if(buffer == null) {
			throw new NullPointerException("buffer can't be null!");
		}
	}
}
