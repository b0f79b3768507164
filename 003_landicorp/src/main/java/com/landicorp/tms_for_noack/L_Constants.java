/*
 * Holds two process-wide boolean switches, writeFile and innerTest, that stay false until their
 * setters change them.
 */
package com.landicorp.tms_for_noack;

public final class L_Constants {
	
	private static boolean writeFile = false;
	private static boolean innerTest = false;
	
	public static boolean getFlagWriteFile() { return writeFile; }
	public static void setFlagWriteFile(boolean bWriteFile) { writeFile = bWriteFile; }
	
	public static boolean getFlagInnerTest() { return innerTest; }
	public static void setFlagInnerTest(boolean bInnerTest) { innerTest = bInnerTest; }
	
}
