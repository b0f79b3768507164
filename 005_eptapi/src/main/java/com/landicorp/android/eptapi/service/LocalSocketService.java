/*
 * Abstract local-socket server. startup launches a worker thread that opens a LocalServerSocket
 * under serviceName and serves accepted clients one at a time, handing incoming data to the
 * subclass's onDataAvailable. In one-time mode the listening socket is closed right after the
 * first accept, so one client is served and the thread ends; otherwise it keeps accepting. The
 * current listen and client sockets are kept in fields so shutdown, called from another thread,
 * can close them and set isAbort.
 */
package com.landicorp.android.eptapi.service;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public abstract class LocalSocketService {
	private String serviceName;
	private LocalServerSocket listenSocket;
	private LocalSocket clientSocket;
	private Thread workThread;
	/**
	 * Volatile because shutdown sets it from another thread while the worker reads it in
	 * doClientWork.
	 */
	private volatile boolean isAbort;
	private boolean isOneTimeMode;

	public LocalSocketService(String serviceName, boolean isOneTimeMode) {
		this.serviceName = serviceName;
		this.isOneTimeMode = isOneTimeMode;
	}

	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}

	public boolean isRunning() {
		if ((workThread != null) && (workThread.isAlive())) {
			return true;
		}
		return false;
	}

	public void startup() {
		// Only one worker runs at a time; calling startup while it is alive does nothing.
		if (isRunning()) {
			return;
		}

		// Cleared so that a restart after shutdown is not stopped at once by the old flag.
		isAbort = false;
		workThread = createWorkThread();
		workThread.start();
	}

	private void shutdownListenSocket() {
		try {
			LocalServerSocket socket = listenSocket;
			if (socket != null) {
				synchronized (socket) {
					socket.close();
					listenSocket = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void shutdownClientSocket() {
		try {
			LocalSocket socket = clientSocket;
			if (socket != null) {
				// Closing under the client's monitor waits while doClientWork holds the same lock,
				// so the socket is not closed in the middle of onDataAvailable.
				synchronized (socket) {
					socket.close();
					clientSocket = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void shutdown() {
		shutdownListenSocket();
		shutdownClientSocket();
		isAbort = true;
	}

	private Thread createWorkThread() {
		return new Thread() {
			public void run() {
				try {
					// Closes any listen socket left from an earlier run before the name is bound
					// again.
					shutdownListenSocket();
					LocalServerSocket serverSocket = createServerSocket();

					do {
						LocalSocket client = socketAccept(serverSocket);
						if (isOneTimeMode) {
							shutdownListenSocket();
						}

						doClientWork(client);
						shutdownClientSocket();
					} while (!isOneTimeMode);
				} catch (IOException e) {
					// An IOException from socket creation or accept ends the worker thread, in
					// repeating mode too.
					e.printStackTrace();
				}
			}
		};
	}

	private LocalServerSocket createServerSocket() throws IOException {
		LocalServerSocket serverSocket = new LocalServerSocket(serviceName);
		listenSocket = serverSocket;
		return serverSocket;
	}

	private LocalSocket socketAccept(LocalServerSocket serverSocket)
			throws IOException {
		LocalSocket client = serverSocket.accept();
		clientSocket = client;
		return client;
	}

	/**
	 * Polls available(); with no input pending it waits in a read for the next byte, which it
	 * pushes back for onDataAvailable. Ends when onDataAvailable returns false, when isAbort is
	 * set with no input pending, when the client closes its end, or on IOException.
	 */
	protected void doClientWork(LocalSocket client) {
		try {
			PushbackInputStream is = new PushbackInputStream(client.getInputStream());
			while (true) {
				if (is.available() != 0) {
					// Holds the client monitor for the whole onDataAvailable call, which
					// shutdownClientSocket also locks on.
					synchronized (client) {
						OutputStream os = client.getOutputStream();
						if (!onDataAvailable(is, os)) {
							return;
						}
					}
				} else {
					if (isAbort) {
						return;
					}
					// available() stays 0 once the client has closed its end; only a read tells.
					int next = is.read();
					if (next < 0) {
						return;
					}
					is.unread(next);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * May be null between clients or after shutdown.
	 */
	protected LocalSocket getClientSocket() {
		return this.clientSocket;
	}

	/**
	 * Returning false ends work with the current client; its socket is then closed, and in
	 * repeating mode the next accept follows.
	 */
	protected abstract boolean onDataAvailable(InputStream is, OutputStream os);

}
