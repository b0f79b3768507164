/*
 * Writes text lines and byte arrays into files inside a directory named by the caller, creating
 * that directory through mkdirs first. The write methods take the directory as a string on each
 * call. setOutputDir and the private constructor set the shared static outputDir instead. The
 * short-array writer converts its input with StringUtil and hands the result to the byte writer.
 */
package com.landicorp.robert.comm.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {
	private static LogUtil instance = null;
	private static File outputDir = null;

	private LogUtil() {
		// The folder name carries the device brand and model, for example CommDebug_ + brand + _ +
		// model.
		String folder1 = "CommDebug_" + Build.BRAND + "_" + Build.MODEL;
		File path = Environment.getExternalStorageDirectory();// 获得SD卡的目录
		outputDir = new File(path.getPath() + File.separator + folder1);
		if (!outputDir.exists()) {
			outputDir.mkdirs();
			try {
				outputDir.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}


	
	/**
	 * Returns true only when outDir is non-null and is a directory after the attempt; null, or a
	 * regular file already at that path, gives false.
	 */
	public static boolean mkdirs(File outDir){
		boolean ret = false;
		if(outDir != null){
			if(!outDir.exists() || !outDir.isDirectory()){
				outDir.mkdirs();
			}

			if (outDir.isDirectory()) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * outputDir changes only when the directory exists or could be made; on failure the previous
	 * value is kept.
	 */
	public static boolean setOutputDir(String outDirStr) {
		boolean ret = false;
		File outDir = new File(outDirStr);
		if (mkdirs(outDir)) {
			outputDir = outDir;
			ret = true;
		}

		return ret;

	}


	public static void writeLog(String outDirStr, String logFileName, String type,
			String logString) {

		File outDir = new File(outDirStr);
		if (mkdirs(outDir)) {
			File logFile = new File(outDir.getPath() + File.separator
					+ logFileName);
			try {
				// createNewFile leaves an existing file alone, so earlier lines survive and the
				// writer below appends.
				logFile.createNewFile();
				try {
					FileWriter fWriter = new FileWriter(logFile, true);
					try {
						fWriter.write("[" + type + "] : " + logString + "\r\n");
					} finally {
						fWriter.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * The short array is turned into bytes by StringUtil and then written with the same append
	 * flag.
	 */
	public static void writeLog(String outDirStr, String logFileName,
			short[] shortArray,  boolean bFlag) {
		byte[] byteArray = StringUtil.shortArrayToByteArray(shortArray);
		writeLog(outDirStr,logFileName, byteArray, bFlag);
	}

	public static void writeLog(String outDirStr, String logFileName,
			byte[] byteArray, boolean bFlag) {
		File outDir = new File(outDirStr);
		if (mkdirs(outDir)) {
			File logFile = new File(outDir.getPath() + File.separator
					+ logFileName);
			try {
				// The file is created only when nothing is at that path or the entry there is not
				// a regular file.
				if (!logFile.exists() || !logFile.isFile()) {
					logFile.createNewFile();
				}

				try {

					// A true bFlag appends; false overwrites the file from the start.
					DataOutputStream out = new DataOutputStream(
							new BufferedOutputStream(new FileOutputStream(
									logFile, bFlag)));
					try {
						out.write(byteArray);
					} finally {
						out.close();
					}
				} catch (Exception e) {
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
