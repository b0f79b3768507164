/*
 * A communication device that needs no preparation: init, enable, disable, restore, reset and
 * stopListen do nothing, and it has no network address.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.Context;

import java.net.InetAddress;

/**
 * 空通讯设备（通讯类型以nul_开头）：不需要准备，监听时立即报告就绪
 */
class NulCommDevice implements CommunicationDevice {

	@Override
	public boolean isSupport() {
		return true;
	}

	@Override
	public void init(Context context) {
	}

	@Override
	public void restore() {
	}

	@Override
	public void enable() {
	}

	@Override
	public void disable() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void listenState(OnStateChangeListener listener) {
		// Reports state 0 (ready) synchronously inside this call, so the listener must be ready
		// for the callback before listenState is called.
		listener.onStateChanged(0);
	}

	@Override
	public void stopListen() {
	}

	@Override
	public InetAddress getAddress() {
		return null;
	}
}
