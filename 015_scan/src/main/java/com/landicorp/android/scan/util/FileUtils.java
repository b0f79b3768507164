/*
 * Static helpers that write scanner data to storage: preview frames as timestamped PNG or BMP
 * files under a ScanPreview folder on external storage, a tab-separated log of decode counts, and
 * a certification directory placed on external storage when it is mounted or in the app's files
 * directory otherwise. The byte read and write helpers each wrap a single stream call and report
 * failure as -1. I/O errors are mostly logged or printed rather than thrown.
 */
package com.landicorp.android.scan.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
	private static final String TAG = "ScanDecoder_FileUtils";
	
	private static final String IMG_SAVE_PATH = "/ScanPreview/";
	private static final String IMAGE_FILE_NAME_FORMAT = "yyyyMMdd_HHmmssSSS";
	/**
	 * Read once when the class loads, so a later change of storage location is not seen by the
	 * save methods.
	 */
	private static final String SD_PATH = Environment.getExternalStorageDirectory().toString();
	
	private static final String RESULT_SAVE_PATH = "/DecodeResult/";	
	private static final String RESULT_FILE_NAME = "DecodeResult.txt";
	
	private static final String LANDI_DECODE_CERTIFICATION_DIR = "LandiDecodeCert";
	
	/**
	 * Files go to SD_PATH/ScanPreview/dir/ and are named by the current time down to the
	 * millisecond in yyyyMMdd_HHmmssSSS form; the directory is created first if missing.
	 */
	public static void saveBitmap_pngFormat(Bitmap bitmap, String dir) {
		String path = SD_PATH + IMG_SAVE_PATH + dir + "/";

		File savedDir = new File(path);
		if (!savedDir.exists()) {
			savedDir.mkdirs();
		}

		SimpleDateFormat mFormat = new SimpleDateFormat(IMAGE_FILE_NAME_FORMAT);
		Date date = new Date(System.currentTimeMillis());
		String title = mFormat.format(date);

		File file = new File(path, title + ".png");

		OutputStream fOut = null;

		try {
			fOut = new FileOutputStream(file);
			// Quality 100 is passed, though PNG compression is lossless and ignores the quality
			// value.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} catch (Exception e) {
			LogUtils.e(TAG, "save image fail: " + e);
		} finally {
			// Close failures are ignored, and a failed write is only logged, so the caller gets no
			// result to check.
			try {
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Same folder and naming as the PNG saver, but the bytes come from bmpUtil.bitmap2BmpBytes and
	 * are written as-is with a .bmp extension.
	 */
	public static void saveBitmap_bmpFormat(Bitmap bitmap, String dir) {
		String path = SD_PATH + IMG_SAVE_PATH + dir + "/";

		File savedDir = new File(path);
		if (!savedDir.exists()) {
			savedDir.mkdirs();
		}

		SimpleDateFormat mFormat = new SimpleDateFormat(IMAGE_FILE_NAME_FORMAT);
		Date date = new Date(System.currentTimeMillis());
		String title = mFormat.format(date);

		File file = new File(path, title + ".bmp");

		OutputStream fOut = null;

		try {
			fOut = new FileOutputStream(file);
			byte []rawByte = bmpUtil.bitmap2BmpBytes(bitmap);
			fOut.write(rawByte);
			fOut.flush();
		} catch (Exception e) {
			LogUtils.e(TAG, "save image fail: " + e);
		} finally {
			try {
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException e) {
			}
		}
	}
	

	
	/**
	 * When DecodeResult.txt does not exist, the call only creates it and writes the header row,
	 * ignoring the counts; later calls append one timestamped row of total, success and fail
	 * counts, or return without writing when isDecoding is false.
	 */
	public static void saveDecodeMsgToFile(boolean isDecoding,int totalTimes,int succTimes,int failTimes) {
        String path = SD_PATH + RESULT_SAVE_PATH;
        
        File savedDir = new File(path);
        if (!savedDir.exists()) {
            savedDir.mkdirs();
        }

        File file = new File(path, RESULT_FILE_NAME);
        String outStr = null;
        if (!file.exists()) {
        	//如果文件不存在，则创建文件，并写入文件头;否则直接写入数据
            try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            outStr = String.format("\t\t\t\t%s\t\t%s\t\t%s\t\t%s", "Time", "TotalDecode", "SuccDecode", "FailDecode");
        } else {
            if(!isDecoding){
                return ;            	
            }
            
            SimpleDateFormat mFormat = new SimpleDateFormat(IMAGE_FILE_NAME_FORMAT);
            Date date = new Date(System.currentTimeMillis());
            String time = mFormat.format(date);
            
            outStr = String.format("%s\t\t%d\t\t\t\t\t%d\t\t\t\t\t\t%d", time, totalTimes,succTimes,failTimes);
        }

        BufferedWriter bw = null;
        try {
            // Append mode keeps earlier rows, so the log grows across calls and across runs.
            FileWriter fw = new FileWriter(file, true);
            bw = new BufferedWriter(fw);
            bw.write(outStr);
            bw.newLine();
            bw.flush();
            // bw is closed here and again in finally; closing an already closed BufferedWriter
            // does nothing, so the finally close only matters when a write throws.
            bw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)  
	@SuppressLint("NewApi")
	public static String creatDecodeCertificationDir(Context context){
		String path = null;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			LogUtils.d(TAG, "has ExternalStorage");
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + LANDI_DECODE_CERTIFICATION_DIR;
		}else{
			LogUtils.d(TAG, "not ExternalStorage, set cer dir to apk dir");
			path = context.getFilesDir().getAbsolutePath() + File.separator + LANDI_DECODE_CERTIFICATION_DIR;
		}
		
		LogUtils.d(TAG, "LandiDecodeCert path=" + path);
		
		File file = new File(path);
		if (!file.exists()) {// if folder does not exist
			LogUtils.d(TAG, "dir not exist, creat a new dir");
			file.mkdirs(); // create folder
		}else{
			LogUtils.d(TAG, "dir exist");
		}
		
		boolean ret;
		// The single-argument setReadable and setWritable change the owner's permission only.
		ret = file.setReadable(true);
		if(ret){
			LogUtils.d(TAG, "set file readable success");
		}else{
			LogUtils.d(TAG, "set file readable failed");
		}
		
		ret = file.setWritable(true);
		if(ret){
			LogUtils.d(TAG, "set file Writable success");
		}else{
			LogUtils.d(TAG, "set file Writable failed");
		}
		
		return path;
	}

	
	/**
	 * Saves a frame the user chose to keep, as BMP, under dir/success or dir/fail.
	 */
	public static void saveBitmap(Bitmap bitmap, String dir, Boolean decodeSuccess) {
		// decodeSuccess is unboxed, so it must not be null.
		saveBitmap_bmpFormat(bitmap, dir + (decodeSuccess ? "/success" : "/fail"));
	}

	/**
	 * Reads at most len bytes of the file into buf. Returns the count read, or -1 when the file
	 * can't be read.
	 */
	public static int readFile(String path, byte[] buf, int len) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			// Only one read call is made, so fewer than len bytes may come back even from a longer
			// file; an empty file gives -1 when len is above 0.
			return in.read(buf, 0, len);
		} catch (IOException e) {
			LogUtils.e(TAG, "read " + path + " fail: " + e);
			return -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes the first len bytes of buf to the file, appending or replacing. Returns len, or -1
	 * when the file can't be written.
	 */
	public static int writeFile(String path, byte[] buf, int len, boolean append) {
		FileOutputStream out = null;
		try {
			// With append false an existing file is truncated first; len must not exceed
			// buf.length, since the resulting IndexOutOfBoundsException is not caught.
			out = new FileOutputStream(path, append);
			out.write(buf, 0, len);
			out.flush();
			return len;
		} catch (IOException e) {
			LogUtils.e(TAG, "write " + path + " fail: " + e);
			return -1;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
