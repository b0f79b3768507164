/*
 * Reads barcodes from a scanner attached to a serial port. open opens the port and sets 9600 baud,
 * no parity and 8 data bits. scan then starts a background thread that reads one byte at a time
 * until a carriage return, and it must follow a successful open. Each result is packed into a
 * Parcel by notifyState and delivered through the listener's notifyData to onListened, which
 * unpacks it. The isScanning flag, shared with the thread, ends the loop on close or on a read
 * error.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.listener.RemoteListener;

public class Scanner {
	
	private SerialPort serialPort;
	private OnScanListener onScanListener;
	/**
	 * Volatile because the reader thread polls it while close clears it from another thread.
	 */
	private volatile boolean isScanning = false;
	private boolean isOpen = false;
	public final static int ERROR_NONE = 0;
	public final static int ERROR_FAIL = 1;
	public final static int ERROR_IS_ALEADY_OPEN = 137;
	public final static int ERROR_DEVICE_NOT_EXIST = 141;
	
	public Scanner(String devicePortName) {
		serialPort = new SerialPort(devicePortName);
	}
	
	/**
	 * Null is replaced with a listener that does nothing, so notifyState always has a target.
	 */
	public void setOnScanListener(OnScanListener onScanListener) {
		if(onScanListener == null) {
			this.onScanListener = new OnScanListener() {
				@Override
				public void onCrash() {	}
				@Override
				public void onScanSuccess(String barcode) {	}
				@Override
				public void onScanFail(int errorCode) {	}
			};
			return;
		}
		this.onScanListener = onScanListener;
	}
	
	public int open() {
		if(isOpen) {
			return ERROR_NONE;
		}
		int errorCode = serialPort.open();
		if(errorCode != SerialPort.ERROR_NONE) {
			return errorCode;
		}
		errorCode = serialPort.init(SerialPort.BPS_9600, SerialPort.PAR_NOPAR, SerialPort.DBS_8);
		if(errorCode != SerialPort.ERROR_NONE) {
			// On an init failure the port is closed, so a later open starts from scratch.
			serialPort.close();
			return errorCode;
		}
		isOpen = true;
		return SerialPort.ERROR_NONE;
	}
	
	public void close() {
		synchronized (this) {
			if(!isOpen) {
				return;
			}
			isOpen = false;
			isScanning = false;
			serialPort.close();
		}
	}
	
	public void scan() {
		// The check and the set happen under one lock, so concurrent scan calls start only one
		// reader thread.
		synchronized (this) {
			if(isScanning) {
				return;
			}
			isScanning = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Discards bytes received before the scan started.
				serialPort.clearInputBuffer();
				byte[] buffer = new byte[1];
				StringBuilder barcodeBuilder = new StringBuilder();
				// a barcode is terminated by a carriage return
				String endOfBarcode = new String(new byte[] {(byte) 0x0d});
				int length;
				while(true) {
					if(!isScanning) {
						return;
					}
					length = serialPort.read(buffer, 1000);
					switch(length) {
						// No byte arrived within 1000 ms, so any partial barcode is discarded. The
						// next byte then starts a new barcode.
						case 0:
							barcodeBuilder.setLength(0);
							break;
						// This is a read error. If close already cleared isScanning, the thread
						// exits without reporting. Otherwise it reports ERROR_FAIL and stops
						// scanning.
						case -1:
							if(!isScanning) {
								return;
							}
							notifyState(ERROR_FAIL, barcodeBuilder.toString());
							synchronized (Scanner.this) {
								isScanning = false;
							}
							return;
						default:
							barcodeBuilder.append(new String(buffer));
							String barcode = barcodeBuilder.toString();
							// For example, the bytes '1', '2', '3' and 0x0d deliver "123", and the
							// builder is cleared for the next code.
							if(barcode.endsWith(endOfBarcode)) {
								notifyState(ERROR_NONE, barcode.substring(0, barcode.length() - endOfBarcode.length()));
								barcodeBuilder.setLength(0);
							}
							break;
					}
				}
			}}
		).start();
	}
	
	/**
	 * The Parcel holds an int code followed by the barcode string, and it is rewound to position 0
	 * so that onListened reads from the start.
	 */
	private void notifyState(int errorCode, String barcode) {
		if (onScanListener == null)
			return;

		Parcel p = Parcel.obtain();
		p.writeInt(errorCode);
		if (barcode != null)
			p.writeString(barcode);
		p.setDataPosition(0);

		onScanListener.notifyData(p);
	}
	 
	public static abstract class OnScanListener extends RemoteListener {
		public abstract void onScanSuccess(String barcode);
		public abstract void onScanFail(int resultCode);
		
		public static final int ERROR_COMMERR	 		= 1;
		public static final int ERROR_TIMEOUT			= 2;
		public static final int ERROR_FAIL			= 3;

		@Override
		public final int getEventId() {
			return 0;
		}

		@Override
		protected final void onListened(Parcel data) {
			int errorCode = data.readInt();
			String barcode = data.readString();
			if(errorCode == Scanner.ERROR_NONE) {
				onScanSuccess(barcode);
			}else {
				onScanFail(errorCode);
			}
		}
	}

}
