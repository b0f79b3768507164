package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Main-thread handler that can be paused: a message that falls due while it is paused is held,
 * and resume() puts the held messages back at the front of the queue in their order, before any
 * that came later.
 */
public class PausableHandler extends Handler {
	private final List<Message> held = new ArrayList<Message>();
	private boolean paused;

	public PausableHandler() {
		super(Looper.getMainLooper());
	}

	public synchronized void pause() {
		paused = true;
	}

	public void resume() {
		List<Message> messages;
		synchronized (this) {
			paused = false;
			messages = new ArrayList<Message>(held);
			held.clear();
		}
		for (int i = messages.size() - 1; i >= 0; i--) {
			sendMessageAtFrontOfQueue(messages.get(i));
		}
	}

	@Override
	public void dispatchMessage(Message msg) {
		synchronized (this) {
			if (paused) {
				// The queue recycles msg after this call, so a copy is kept.
				held.add(Message.obtain(msg));
				return;
			}
		}
		super.dispatchMessage(msg);
	}
}
