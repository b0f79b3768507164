/*
 * Appends text lines or raw bytes to files in the LogOfSwipJar folder on external storage, and
 * reads such a file back whole. The shorter text overloads supply a date key and the default file
 * name, then pass to the three-argument text writer. The shorter byte overloads supply a
 * time-based name and append mode, then pass to the three-argument byte writer. Every method
 * rebuilds the path from the storage root and the static folder name, and opens and closes its own
 * stream on each call.
 */
package com.landicorp.robert.comm.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * 用于将数据或者是Log数据进行写入文件.log文件夹在路径的文件中,进行保存.
 */
public class LogFile {

	private static String logFolder = new String("LogOfSwipJar");

	public static void writeLog(String sLogString) {

		Date date = new Date();

		// The key is the current local date and time as text, which ends up in brackets in front
		// of the line.
		writeLog(date.toLocaleString(), sLogString);

	}


	public static void writeLog(String sDebugKey, String sLogString) {

		// Text written without a file name goes to StringLog.txt.
		writeLog("StringLog.txt", sDebugKey, sLogString);

	}

	public static void writeLog(String sFileName, String sDebugKey,
			String sLogString) {

		File path = Environment.getExternalStorageDirectory();// 获得SD卡的目录

		File dir = new File(path.getPath() + File.separator + logFolder);

		File file = new File(path.getPath() + File.separator + logFolder
				+ File.separator + sFileName);

		// The file is created here only when the folder was missing; otherwise FileWriter in
		// append mode creates it on first write.
		if (!dir.exists()) {

			dir.mkdirs();

			try {

				file.createNewFile();

			} catch (IOException e) {

			}

		}

		try {

			FileWriter fWriter = new FileWriter(file, true);

			try {
				// A line looks like "[key] : text" followed by CRLF, appended after earlier lines.
				fWriter.write("[" + sDebugKey + "] : " + sLogString + "\r\n");
			} finally {
				fWriter.close();
			}

		} catch (IOException e) {

		}

	}

	public static void writeLog(byte[] nByteData) {

		Date date = new Date();

		// The name joins zero-based month, day of week (0 to 6) and hour with no separators; for
		// example, March, a Friday, 14:00 gives byteLog2514.
		writeLog("byteLog"+date.getMonth()+date.getDay()+date.getHours(),nByteData);

	}
	

	public static void writeLog(String sFileName, byte[] nByteData) {

		writeLog(sFileName,nByteData,true);
		
	}

	/**
	 * A true bFlag appends to the file; false truncates it first.
	 */
	public static void writeLog(String sFileName, byte[] nByteData, boolean bFlag ) 
	{
		File path = Environment.getExternalStorageDirectory();// 获得SD卡的目录

		File dir = new File(path.getPath() + File.separator + logFolder);

		File file = new File(path.getPath() + File.separator + logFolder
				+ File.separator + sFileName);

		if (!dir.exists()) 
		{
			dir.mkdirs();

			try {
				file.createNewFile();
			} catch (IOException e) 
			{

			}
		}

		try 
		{

			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(file, bFlag)));
			try {
				out.write(nByteData);
			} finally {
				// Closing the buffered stream flushes it, so the bytes reach the file only at this
				// point.
				out.close();
			}
		}catch (Exception e) 
		{
		}
	}

	/**
	 * Returns the whole file as bytes, or null when the file does not exist or an I/O exception is
	 * thrown.
	 */
	public static byte[]  readLog(String sFileName)
	{
		File path = Environment.getExternalStorageDirectory();// 获得SD卡的目录

		File file = new File(path.getPath() + File.separator + logFolder
				+ File.separator + sFileName);
		byte [] fileBuffer = null;
		
		
		if ( file.exists()){
		
			FileInputStream in = null;
			
			try {
				in = new FileInputStream(file);
				// The buffer is sized from the file length cast to int, and the stream is read
				// into it with one call.
				fileBuffer = new byte[(int) file.length()];
				in.read(fileBuffer);
				in.close();				
			} catch (FileNotFoundException e) {
				fileBuffer =  null;
			} 
			catch (IOException e) {
				fileBuffer = null;
			}
			
		}else
		{
			fileBuffer = null;
		}
		
		return fileBuffer;
	}

}
