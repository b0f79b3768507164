/*
 * Holds one print line (type, alignment, font, page, grey degree, font format and content bytes)
 * and converts it to a length-prefixed record. toByteArray writes a ten-byte header and then the
 * content, and resolveData reads the same layout back. The static intToByte and byteToInt helpers
 * encode and decode the two-byte big-endian length that both methods use.
 */
package com.landicorp.android.misposprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public class MPosPrintLine implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public static final byte TEXT = 0;
	public static final byte QRCODE = 1;
	public static final byte ELEC_SIGN_CACHE = 2;
	
	public static final byte MID = 0;
	public static final byte LEFT = 1;
	public static final byte RIGHT = 2;
	
	public static final byte NORMAL = 0;
	public static final byte ZOME2X2 = 1;
	public static final byte ZOME3X3 = 2;
	
	/**
	 * Font format codes, passed as format and written as the eighth byte of the record.
	 */
	public static final byte F_16_16 = (byte)0X11;
	public static final byte F_24_16 = (byte)0X21;
	public static final byte F_24_24 = (byte)0X22;
	public static final byte F_32_24 = (byte)0X32;
	
	// 打印数据结构
	protected byte type;
	protected byte alignPos;
	protected byte font;
	protected byte page;
	protected byte[] content;
	protected byte degree;
	protected byte format;

	
	public MPosPrintLine(){}
	
	public MPosPrintLine(byte type,byte alignPos,byte font,byte page,byte degree, byte format,String content) throws Exception{
		// String content is encoded as GBK before the checks in init, so the 1000 limit counts
		// bytes; each Chinese character usually takes two.
		init(type, alignPos, font, page, content.getBytes("GBK"), degree, format);
	}
	/**
	 * 
	 * @param type 行类型
	 * @param alignPos 对齐方式
	 * @param font 字体
	 * @param page 页码
	 * @param degree 灰度
	 * @param format 字体类型
	 * @param content 内容
	 * @throws Exception 
	 */
	public MPosPrintLine(byte type,byte alignPos,byte font,byte page,byte degree, byte format,byte[] content) throws Exception{
		init(type, alignPos, font, page, content, degree, format);
	}
	
	
	public MPosPrintLine(byte type,byte alignPos,byte font,byte page,String content) throws Exception{
		init(type, alignPos, font, page, content.getBytes("GBK"));
	}
	
	public MPosPrintLine(byte type,byte alignPos,byte font,byte page,byte[] content) throws Exception{
		init(type, alignPos, font, page, content);
	}
	
	public void init(byte type,byte alignPos,byte font,byte page,byte[] content) throws Exception{
		// The shorter init sets degree and format to 0.
		init(type, alignPos, font, page, content, (byte)0, (byte)0);
	}
	public void init(byte type,byte alignPos,byte font,byte page,byte[] content,byte degree, byte format) throws Exception{
		// Page is checked first, so an out-of-range page throws before any field is changed.
		if(page <0 || page > 4)
			throw new Exception("Wrong Page, Page Scope : 0 ~ 4");
		
		this.type = type;
		this.alignPos = alignPos;
		this.font = font;
		this.page = page;
		this.content = content;
		
		// Degree is clamped rather than rejected: -3 becomes 0 and 15 becomes 10.
		if(degree<0)
			degree=0;
		else if(degree>10)
			degree=10;
		
		this.degree = degree;
		this.format = format;

		
		// The length check comes after the fields are assigned, and it would throw
		// NullPointerException if content is null.
		if(this.content.length >1000)
			throw new Exception("Content too long! Length Scope: 0 ~ 1000");
	}
	
	public byte[] toByteArray(){
		ByteArrayOutputStream printDataOps = new ByteArrayOutputStream();
		printDataOps.write(0x1B);
		printDataOps.write(0x06);
		printDataOps.write(page);
		printDataOps.write(type);
		printDataOps.write(alignPos);
		printDataOps.write(font);
		printDataOps.write(degree);
		printDataOps.write(format);
		try {
			// The length goes in two big-endian bytes after the eight header bytes. For content
			// "AB" the record is 12 bytes and ends 0x00 0x02 'A' 'B'.
			printDataOps.write(intToByte(content.length,2));
		
			printDataOps.write(content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return printDataOps.toByteArray();
	}
	
	/**
	 * Reads the record toByteArray writes: 0x1B, 0x06, page, type, alignPos, font, degree, format
	 * and a two-byte length, then content. It returns 10 + len so the caller can advance.
	 */
	public int resolveData(byte[] data) throws Exception{
		if( data == null || data.length < 10 )
			throw new Exception("打印数据有误，打印数据段长度错误");
		if( data[0] != 0x1B)
			throw new Exception("打印数据段固定位错误");
		if( data[1]!= 0x06)
			throw new Exception("打印格式错误");

		page = data[2];
		type = data[3];
		alignPos = data[4];
		font = data[5];
		degree = data[6];
		format = data[7];
		
		// Bytes 8 and 9 give the content length, from 0 to 65535.
		int len = MPosPrintLine.byteToInt(Arrays.copyOfRange(data, 8, 10));
		// Fails if the buffer holds fewer content bytes than declared; any bytes after the record
		// are left for the caller.
		if( data.length < (10+len))
			throw new Exception("打印数据有误，数据长度错误");
		content = Arrays.copyOfRange(data, 10, 10+len);
		return len+10;
	}
	
	/**
	 * Writes the low lenth bytes of data, most significant first; for example, intToByte(300, 2)
	 * gives 0x01 0x2C.
	 */
	public static byte[] intToByte(int data,int lenth){
        byte[] temp=new byte[lenth];
        for(int i=0;i<lenth;i++)
            temp[lenth-i-1]= (byte)((data >> (8 * i)) & 0xff);
        return temp;
    }
    // 把字节数组转换为整型，假设数据是以高位在前低位在后的方式存储
    public static int byteToInt(byte[] data){
        int temp=0;
        for(int i=0;i<data.length;i++)
            temp+=((data[i] & 0xff) << (8 * (data.length - i - 1)));
        return temp;
    }
	
}
