/*
 * Java handle for a native ISO 8583 packet configuration and for packet data. Each object holds an
 * int handle from a native create call made in its constructor and releases it in finalize. Field
 * layouts, padding and the apply steps are forwarded to native code, while the application and
 * area names stay in Java fields.
 */
package com.landicorp.android.finance.packet;

public class ISO8583Config implements PacketConfig {
	static {
		// Loaded when the class is initialized, before any native method here can run.
		System.loadLibrary("finance_jni");
	}

	public ISO8583Config(boolean compress) {
		innerObject = createInnerObject(compress);
	}

	/**
	 * Handle returned by createInnerObject and passed back to destroyInnerObject when the object
	 * is finalized.
	 */
	private int innerObject;
	private String applicationName;
	private String areaName;

	@Override
	protected void finalize() throws Throwable {
		destroyInnerObject(innerObject);
		super.finalize();
	}

	private static native void destroyInnerObject(int innerObject);

	private static native int createInnerObject(boolean compress);

	@Override
	public String getApplicationName() {
		return applicationName;
	}

	@Override
	public String getAreaName() {
		return areaName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public native void addFieldConfig(int index, String lengthType,
			int maxlength, boolean rightAlign, boolean var, boolean longLength);

	public native boolean isBinaryField(int index);

	public native void addResponseFieldConfig(int index, String lengthType,
			int maxlength, boolean rightAlign, boolean var, boolean longLength);

	public native void setPadding(int id, char padding);

	public native void apply();

	public native void applyForResponse();

	public PacketData createData() {
		return new PacketData();
	}

	/**
	 * Owns its own native handle; createData does not hand the config's handle to it.
	 */
	public static class PacketData {
		private int innerObject;

		@Override
		protected void finalize() throws Throwable {
			destroyInnerObject(innerObject);
			super.finalize();
		}

		private static native void destroyInnerObject(int innerObject);

		private static native int createInnerObject();

		public PacketData() {
			this.innerObject = createInnerObject();
		}

		public native boolean setField(int index, byte[] value);

		public native byte[] getField(int index);

		public native byte[] toBinary();

		public native int fromBinary(byte[] buffer);
	}

}
