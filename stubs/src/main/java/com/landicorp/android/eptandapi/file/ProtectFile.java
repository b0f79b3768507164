package com.landicorp.android.eptandapi.file;

/**
 * Stand-in for the terminal's file-backup service (ProtectFile), which keeps a protected copy of
 * a file between fsBackup and fsEndBackup so that a power loss while writing cannot lose it. The
 * host's own file system needs no such copy, so both calls only report success (0).
 */
public class ProtectFile {

	public static int fsBackup(String path) {
		return 0;
	}

	public static int fsEndBackup(String path) {
		return 0;
	}
}
