package com.landicorp.android.scan.decode;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.scan.scanDecoder.CaptureActivity;
import com.landicorp.android.scan.scanDecoder.ScanModule_internal;

import java.util.concurrent.CountDownLatch;

/**
 * The thread frames are decoded on: it builds a DecodeHandler on its own Looper and runs it until
 * the handler quits on message 106.
 */
final class DecodeThread extends Thread {

	private CaptureActivity activity = null;
	private ScanModule_internal mScanModule = null;
	private Handler handler;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);

	DecodeThread(CaptureActivity activity) {
		this.activity = activity;
	}

	DecodeThread(ScanModule_internal scan_module) {
		this.mScanModule = scan_module;
	}

	/**
	 * Waits until run() has built the handler.
	 */
	Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		if (mScanModule != null) {
			handler = new DecodeHandler(mScanModule);
		} else {
			handler = new DecodeHandler(activity);
		}
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
