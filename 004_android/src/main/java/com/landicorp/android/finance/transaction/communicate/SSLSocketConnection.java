/*
 * Opens a TLS connection to a primary host, or to an optional backup host, with trust and optional
 * client keys loaded from BKS key stores named by a CertInfo. connect keeps cycling through both
 * addresses until one completes the handshake and a strict hostname check, the overall timeout
 * expires, or abort is seen. send writes a two-byte big-endian length prefix followed by the data.
 * receive reads until end of stream and strips the first two bytes. abort and send share the
 * isAbort and isAbortEnabled flags under this object's lock, so a cancel can only close the socket
 * before sending starts.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.util.Log;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.util.ByteArrayBuffer;

/**
 * 使用SSL的通讯
 */
public class SSLSocketConnection implements Connection{
	
	private static final String TAG = "SSLConnection";
	
	private static final String CLIENT_AGREEMENT = "SSL";
	private static final String CLIENT_KEY_MANAGER = "X509";
	private static final String CLIENT_TRUST_MANAGER = "X509";
	private static final String CLIENT_KEY_KEYSTORE = "BKS";
	
	/**
	 * Only the CA path must be supplied; the other getters default to null, meaning no store
	 * password and no client certificate.
	 */
	public static abstract class CertInfo{
		/**
		 * CA文件路径
		 */
		public abstract String getCAFilePath();
		/**
		 * CA文件密码
		 */
		public String getCAPassword(){
			return null;
		}
		/**
		 * 客户端自己的证书文件路径
		 */
		public String getClientCertPath(){
			return null;
		}
		
		/**
		 * 客户端自己的证书密钥
		 */
		public String getClientKey(){
			return null;
		}
	}
	
	/**
	 * Replaced by a fresh socket after each failed bind or connect attempt, and set to null by
	 * disconnect.
	 */
	private Socket socket;
	/**
	 * Held in seconds; multiplied by 1000 for both the socket read timeout and the total connect
	 * budget.
	 */
	private int timeout;
	/*
	 * 原IP、端口（主IP、端口）；第二IP、端口（备IP、端口）
	 */
	private String ip;
	private int port;
	/**
	 * A null value means there is no backup host; the constructor also clears it when host.port2
	 * is missing or not a number, so connect then skips index 1.
	 */
	private String ip2;
	private int port2;
	
	private CertInfo mcertInfo;
	/**
	 * 构造函数
	 * @param settings 配常用置汇总
	 * @param certInfo 证书信息
	 */
	public SSLSocketConnection(SyncedSettings settings, CertInfo certInfo) {
		mcertInfo = certInfo;
		this.ip = settings.getValue("host.ip");
		// host.port and timeout are parsed without a guard, so a missing or non-numeric value
		// makes the constructor throw.
		this.port = Integer.parseInt(settings.getValue("host.port"));
		this.ip2 = settings.getValue("host.ip2");
		if (this.ip2 != null) {
			try {
				String port2Str = settings.getValue("host.port2");
				if (port2Str != null) {
					this.port2 = Integer.parseInt(port2Str);
				}
				else {
					this.ip2 = null;
				}
			}catch(NumberFormatException e) {
				this.ip2 = null;
				
			}
		}
		this.timeout = Integer.parseInt(settings.getValue("timeout"));
	}
	
	/**
	 * Returns an unconnected socket whose address is supplied later by connect; every call builds
	 * a new SSLContext and reads the key store files again.
	 */
	protected Socket createSocket() throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
		SSLContext context = getSSLContext();
		if (context == null) {
			throw new IOException("公钥证书加载失败");
		}
		SocketFactory factory = context.getSocketFactory();
		SSLSocket socket = (SSLSocket)factory.createSocket();
		socket.setSoTimeout(this.timeout * 1000);
		return socket;
	}
	
	/**
	 * Unlike the no-argument variant, the factory connects to ip and port while creating the
	 * socket.
	 */
	protected Socket createSocket(String ip, int port) throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
		SSLContext context = getSSLContext();
		if (context == null) {
			throw new IOException("公钥证书加载失败");
		}
		SocketFactory factory = context.getSocketFactory();
		SSLSocket socket = (SSLSocket)factory.createSocket(ip, port);
		socket.setSoTimeout(this.timeout * 1000);
		return socket;
	}
	
	/**
	 * 加载自身证书
	 * @return 加载失败时返回null
	 */
	private SSLContext getSSLContext() {
		SSLContext sc = null;
		TrustManagerFactory tmf = null;
		KeyManagerFactory keyManager = null;
		KeyStore kks = null;
		KeyStore tks = null;
		try {
			//create context
			sc = SSLContext.getInstance(SSLSocketConnection.CLIENT_AGREEMENT);
			tmf = TrustManagerFactory.getInstance(SSLSocketConnection.CLIENT_KEY_MANAGER);
			//load key file,造取客户端证书、私钥和服务器端证书
			kks = KeyStore.getInstance(SSLSocketConnection.CLIENT_KEY_KEYSTORE);
			tks = KeyStore.getInstance(SSLSocketConnection.CLIENT_KEY_KEYSTORE);
			// The client store is loaded only when a client certificate path is given, and the
			// same password unlocks both the store and its keys; without it, null key managers
			// mean no client certificate is presented.
			if (mcertInfo.getClientCertPath() != null) {
				keyManager = KeyManagerFactory.getInstance(SSLSocketConnection.CLIENT_TRUST_MANAGER);
				try (FileInputStream kksIn = new FileInputStream(mcertInfo.getClientCertPath())) {
					kks.load(kksIn, 
							mcertInfo.getClientKey() == null ? null : mcertInfo.getClientKey().toCharArray());
				}
				keyManager.init(kks, mcertInfo.getClientKey() == null ? null : mcertInfo.getClientKey().toCharArray());
			}
			if (mcertInfo.getCAFilePath() != null) {
				try (FileInputStream tksIn = new FileInputStream(mcertInfo.getCAFilePath())) {
					tks.load(tksIn, 
							mcertInfo.getCAPassword() == null ? null : mcertInfo.getCAPassword().toCharArray());
				}
			}
			tmf.init(tks);
			sc.init(keyManager == null ? null : keyManager.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
		return sc;
	}
	
	@Override
	public void connect(SocketAddress addr) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		// Resets the flags so a cancel from an earlier call does not carry over, and re-enables
		// abort until send runs.
		this.isAbort = false;
		this.isAbortEnabled = true;
		this.socket = this.createSocket();
		long beginTime = System.currentTimeMillis();
		int timeoutM = this.timeout * 1000; // 总超时时间(ms)
		// Each attempt gets 3000 ms, so with timeout 30 the 30000 ms budget allows several passes
		// over both addresses.
		int socketTimeoutM = 3000; // 每次尝试连接的超时(ms)
		
		String ips[] = new String[] {this.ip, this.ip2};
		int ports[] = new int[] {this.port, this.port2};
		boolean isComplete = false;
		// The loop ends normally only on success; otherwise it exits on a timeout, an abort, or an
		// exception that is not an IOException.
		do {
			isComplete = false;
			for (int index = 0; index < ips.length; index++) {
				if (index > 0 && ips[index] == null) {
					// 未配置备用地址
					continue;
				}
				try {
					Log.i(TAG, "connecting--------------addr[" + ips[index] + ":" + ports[index] + "]---------------");
					try{
						if (addr != null) {
							// The bind targets a local address; after a BindException the new
							// socket is connected without binding.
							socket.bind(addr);
						}
					}catch(BindException e) {
						// bind失败时重新创建socket
						Log.w(TAG, "bind-fail ---------------------------------:::::::::: "+ addr.toString());
						socket = this.createSocket();
					}
					this.socket.connect(new InetSocketAddress(ips[index], ports[index]), socketTimeoutM);
					// Handshake or hostname failures are IOExceptions, so they land in the catch
					// below and the next address is tried.
					verifyHost((SSLSocket)this.socket, ips[index]);
					isComplete = true;
					break;
				}catch(IOException e) {
					// 检测用户主动abort
					this.checkAbortedOnConnecting();
					// 检测时间是否到了总超时时间
					if (this.isTimeout(beginTime, timeoutM)) {
						throw new CommunicateTimeoutException("服务器连接超时", true);
					}
					// 拖延一段时间后再尝试连接
					if (e instanceof BindException || e instanceof ConnectException) { 
						long beginTime2 = System.currentTimeMillis();
						do {
							// 用户检测
							this.checkAbortedOnConnecting();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
							}
						} while (!this.isTimeout(beginTime2, socketTimeoutM));
					}
					// A socket whose connect failed cannot be reused, so a new one is made for the
					// next address.
					this.socket = this.createSocket();
				}
			}
		} while (!isComplete);
	}

	@Override
	public void send(byte[] data) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		// 进入发送，进行用户中断检测
		this.checkAbortedAndDisabledAbort();
		// For example, 300 bytes of data get the prefix 0x01 0x2C.
		this.socket.getOutputStream().write(
				BytesUtil.merage(new byte[][]{
						new byte[]{(byte)((data.length >> 8) & 0xff), 
								(byte)(data.length & 0xff)},
						data}));
	}

	@Override
	public byte[] receive() throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		InputStream inputStreamReader = null;
		ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(1024);
		try {
			inputStreamReader = this.socket.getInputStream();
			byte[] tempbuffer = new byte[1024];
			int temp = -1;
			// Reads until read returns -1 at end of stream; a read that exceeds the socket timeout
			// throws an IOException out of this method.
			while ((temp = inputStreamReader.read(tempbuffer)) > 0) {
				byteArrayBuffer.append(tempbuffer, 0, temp);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new CommunicateTimeoutException("数据格式不一致", false);
		}
		// Fewer than two bytes means there is not even a length prefix. The prefix is never
		// compared with the body, so for 0x00 0x03 'A' 'B' 'C' the method returns "ABC".
		if (byteArrayBuffer.length() < 2) {
			throw new CommunicateTimeoutException("数据接收超时", false);
		}
		return BytesUtil.subBytes(byteArrayBuffer.toByteArray(), 2, byteArrayBuffer.length() - 2);
	}
	
	@Override
	public boolean isSimpleIO() {
		return false;
	}

	@Override
	public byte[] simpleSendAndReceive(SocketAddress addr, byte[] data)
			throws IOException, CommunicateTimeoutException,
			CommunicateRejectException, CommunicateInterruptException {
		// Performs no I/O and returns null.
		return null;
	}

	@Override
	public void disconnect() throws IOException, CommunicateInterruptException {
		if (this.socket.isConnected()) {
			this.socket.close();
		}
		this.socket = null;
	}
	/*****************************************************************
	 * 同步控制
	 *****************************************************************/
	private boolean isAbort;
	/**
	 * Set to true by connect and to false by send; it is read and written under this object's
	 * monitor in abort and checkAbortedAndDisabledAbort.
	 */
	private boolean isAbortEnabled;
	
	/**
	 * 取消通讯
	 */
	@Override
	public void abort() {
		// Acts once per connect, and only while abort is enabled; later calls do nothing.
		if (this.socket != null) {
			// Shares the lock with checkAbortedAndDisabledAbort, so a cancel and the start of a
			// send cannot interleave. Closing the socket makes a pending connect fail with an
			// IOException, which connect's catch then reports as an interrupt.
			synchronized(this) {
				if (this.isAbortEnabled) {// 进入阻塞同步方法/后
					if (!this.isAbort) { // 用户没有主动取消
						try {
							this.isAbort = true;
							this.socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}	
	
	/**
	 * 在连接过程中检测是否进行了用户取消
	 * @throws CommunicateInterruptException -如果进行了用户取消
	 * @throws IOException -关闭socket失败
	 */
	private void checkAbortedOnConnecting() throws CommunicateInterruptException, IOException {
		// Called from connect's catch block and wait loop; closes a connected socket before
		// throwing.
		if (this.isAbort) {
			if (this.socket.isConnected()) {
				this.socket.close();
			}
			throw new CommunicateInterruptException();
		}
	}	
	/**
	 * 检测是否进行了用户取消；并使后续不能继续取消操作。
	 * @throws CommunicateInterruptException -如果进行了用户取消
	 */
	private void checkAbortedAndDisabledAbort() throws CommunicateInterruptException {
		synchronized(this) {
			this.isAbortEnabled = false;
			if (this.isAbort) {
				throw new CommunicateInterruptException();
			}
		}
	}
	
	private void verifyHost(SSLSocket sslSocket, String host) throws IOException {
		// The peer certificates in the session exist only after the handshake, so the hostname
		// check must come after it. On a mismatch the socket is closed and connect's catch creates
		// a new one.
		sslSocket.startHandshake();
		if (!new StrictHostnameVerifier().verify(host, sslSocket.getSession())) {
			sslSocket.close();
			throw new SSLPeerUnverifiedException("证书主机名不匹配");
		}
	}

	/**
	 * 检测时间耗时是否大于超时时间
	 * @param beginTime 相对超始时间
	 * @return 如果耗时大于超时时间则返回true，否则返回false
	 */
	private boolean isTimeout(long beginTime, int timeout){
		// The comparison is strict: with beginTime 1000 and timeout 3000, the result is false at
		// 4000 and true at 4001.
		if (System.currentTimeMillis() - beginTime > timeout){
			return true;
		}
		return false;
	}
}
