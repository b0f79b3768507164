package com.landicorp.android.eptapi.service;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Listens on a named local socket on its own thread; subclasses handle incoming bytes in
 * onDataAvailable.
 */
public abstract class LocalSocketService {
	private String serviceName;
	private LocalServerSocket listenSocket;
	private LocalSocket clientSocket;
	private Thread workThread;
	private volatile boolean isAbort;
	/**
	 * One-time mode accepts a single client, closes the listening socket and ends after serving
	 * it.
	 */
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
		// No-op while the worker thread is alive.
		if (isRunning()) {
			return;
		}

		isAbort = false;
		workThread = createWorkThread();
		workThread.start();
	}

	private void shutdownListenSocket() {
		try {
			LocalServerSocket socket = listenSocket;
			if (socket != null) {
				// Close and null out under the socket's lock.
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
					// Closes any listening socket left from a previous run before binding the name
					// again.
					shutdownListenSocket();
					LocalServerSocket serverSocket = createServerSocket();

					// Clients are served one at a time; the next accept happens only after
					// doClientWork returns.
					do {
						LocalSocket client = socketAccept(serverSocket);
						if (isOneTimeMode) {
							shutdownListenSocket();
						}

						doClientWork(client);
						shutdownClientSocket();
					} while (!isOneTimeMode);
				} catch (IOException e) {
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
	 * Polls available() without blocking or sleeping; ends when onDataAvailable returns false,
	 * when isAbort is set with no input pending, or on IOException.
	 */
	protected void doClientWork(LocalSocket client) {
		try {
			InputStream is = client.getInputStream();
			while (true) {
				if (is.available() != 0) {
					// Writes happen under the client's lock; users of getClientSocket can
					// synchronize on the same object.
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
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected LocalSocket getClientSocket() {
		return this.clientSocket;
	}

	/**
	 * Return false to end the session with this client.
	 */
	protected abstract boolean onDataAvailable(InputStream is, OutputStream os);

}
