/*
 * Builds a print job as a page count plus an ordered list of MPosPrintLine records, and converts
 * it to and from bytes. The add methods validate page and content through MPosPrintLine's
 * constructors. toData writes one page-count byte, one line-count byte, then each line's record in
 * list order. resolveData reverses this, replacing the current lines.
 */
package com.landicorp.android.misposprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 支持5页 0~4
 */
public class MPosPrintData{
    
    /**
     * Defaults to 1; setPageCount only accepts 1 to 5, and toData writes it as a single byte.
     */
    int pageCount = 1;
	public ArrayList<MPosPrintLine> lines = new ArrayList<MPosPrintLine>();
    
    public MPosPrintData(){}
    
    public void setPageCount(int count) throws Exception{
        if (count <= 5 && count > 0) 
            pageCount = count;
        else
            throw new Exception("Content too long! Length Scope: 0 ~ 1000");
    }
    
    /**
     * The page int is cast to byte, and MPosPrintLine.init throws for pages outside 0 to 4, so
     * nothing is added on failure.
     */
    public void addTextLine(byte aliginPos, byte zoom, int page, String content) throws Exception{
        lines.add(new MPosPrintLine(MPosPrintLine.TEXT, aliginPos, zoom, (byte)page, content));
    }
    
    public void addTextLine(byte aliginPos, byte zoom, int page,int degree, byte fontType, String content) throws Exception{
        lines.add(new MPosPrintLine(MPosPrintLine.TEXT, aliginPos, zoom, (byte) page, (byte) degree, fontType,
                content));
    }
    
    public void addQRCodeLine(byte aliginPos, int page, byte[] content) throws Exception{
        lines.add(new MPosPrintLine(MPosPrintLine.QRCODE, aliginPos, (byte)0, (byte)page, content));
    }
    
    public void addImageLine(byte aliginPos, int page, byte[] content) throws Exception{
        // Image bytes are stored as an ELEC_SIGN_CACHE line with font fixed at 0; the bytes are
        // passed as given, with no conversion.
        lines.add(new MPosPrintLine(MPosPrintLine.ELEC_SIGN_CACHE, aliginPos, (byte)0, (byte)page, content));
    }
    

	public byte[] toData(){
		ByteArrayOutputStream printData = new ByteArrayOutputStream();
		printData.write(pageCount);
		// ByteArrayOutputStream.write(int) keeps only the low eight bits, and resolveData reads
		// this byte back as an unsigned count from 0 to 255.
		printData.write(lines.size());
		for( MPosPrintLine line : lines){
			try {
				printData.write(line.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return printData.toByteArray();
	}
	
	public void resolveData(byte[] data) throws Exception{
		if( data == null || data.length < 2 )
			throw new Exception("打印数据有误，长度错误");
		// Goes through setPageCount, so a first byte outside 1 to 5 throws before the existing
		// lines are cleared.
		setPageCount(data[0]);
		lines.clear();
		
		int pos=2;
		// Masking with 0xFF reads the count as unsigned, so a byte of 0xC8 gives 200 lines rather
		// than -56.
		for( int i=0; i<(data[1] & 0xFF); i++){
			if( pos>data.length )
				throw new Exception("打印数据有误，数据长度错误");
			MPosPrintLine line = new MPosPrintLine();
			// Each line parses from the current offset and returns the bytes it consumed; for
			// example, a 12-byte record moves pos from 2 to 14.
			pos+= line.resolveData(Arrays.copyOfRange(data, pos, data.length));
			lines.add(line);
		}
	}
}
