/*
 * Callback for a download: it reports completion, progress against the file size, and an error
 * code.
 */
package com.landicorp.tms_for_noack;

public interface L_DownloadCallback {
	 void  onDownloadComplete();
	 void  onDownloadProgress( int progress ,int fileSize );
	 void  onDownloadError( int error );
}
