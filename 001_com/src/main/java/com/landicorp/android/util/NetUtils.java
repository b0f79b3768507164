package com.landicorp.android.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * @description 通讯工具类
 * @remark
 * 操作流程：
 * [1]在上传数据之前需要配置相应的服务器信息
 * App存储数据
 *   Misposapp按照正常文本存储方式存在app的私有空间，使用MisposAppPara.getInstance()类实现SyncedSettings appSettings存储
 * 存储key
 *     SOKET_IP---服务器IP地址
 *     SOKET_PORT--服务器端口号
 *     SOKET_CONNECTTIME--socket连接超时时间
 *     SOKET_RECIVETIME--socket接受超时时间
 * 存储示例:
 *     MisposAppPara.getInstance().setValue(MisposAppPara.SOKET_IP, "127.0.0.1");
 *     MisposAppPara.getInstance().setValue(MisposAppPara.SOKET_PORT, "8888");
 *     MisposAppPara.getInstance().setValue(MisposAppPara.SOKET_CONNECTTIME, "30");
 *     MisposAppPara.getInstance().setValue(MisposAppPara.SOKET_RECIVETIME, "30");
 * [2]设置好服务器信息后即可发送数据
 *     基本Socket发送数据
 *         public static byte[] sendSoketData(byte[] sentData)
 *          参数:
 *             byte[] sentData --- 上送给服务的数据
 *          返回值:
 *             byte[] 从服务器端返回的数据
 *     Socket走SSL发送数据
 *         public static byte[] sendSSLSoketData(byte[] sentData, byte[] certificate, String cfPwd, byte[] CA, String caPwd)
 *          参数:
 *             byte[] sentData --- 上送给服务的数据
 *             byte[] certificate --- 客户端证书(BKS)
 *             String cfPwd --- 客户端证书密码
 *             byte[] CA --- CA证书(BKS),用于客户端校验服务器
 *             String caPwd --- CA证书密码
 *          返回值:
 *             byte[] 从服务器端返回的数据
 */
public class NetUtils {
	public static byte[] sendSoketData(byte[] sentData) throws Exception {
		MisposAppPara para = MisposAppPara.getInstance();
		String host = para.getValue( MisposAppPara.SOKET_IP, "127.0.0.1");
		// Stored text that is not a number makes parseInt throw NumberFormatException before any
		// socket is created.
		int port = Integer.parseInt( para.getValue( MisposAppPara.SOKET_PORT, "8888") );
		int connectTime = Integer.parseInt( para.getValue( MisposAppPara.SOKET_CONNECTTIME, "30") );
		int timeout = Integer.parseInt( para.getValue( MisposAppPara.SOKET_RECIVETIME, "30") );
		// The socket is created unconnected so that connect can take a timeout. The receive
		// timeout makes reads in sendBasicData throw SocketTimeoutException, by default after
		// 30000 ms.
		Socket mSocket = new Socket();
		InetSocketAddress remoteAddr = new InetSocketAddress(host, port);
		// the stored times are in seconds; connect and setSoTimeout take milliseconds
		mSocket.connect(remoteAddr, connectTime * 1000 );
		mSocket.setSoTimeout(timeout * 1000);
		return sendBasicData( sentData , mSocket );
	}
	
	public static byte[] sendSSLSoketData(byte[] sentData, byte[] certificate, String cfPwd, byte[] CA, String caPwd) throws Exception {
		MisposAppPara para = MisposAppPara.getInstance();
		String host = para.getValue( MisposAppPara.SOKET_IP, "127.0.0.1");
		int port = Integer.parseInt( para.getValue( MisposAppPara.SOKET_PORT, "8888") );
		// No connect time is read on this path: createSocket(host, port) below connects straight
		// away, with no timeout set by this code.
		int timeout = Integer.parseInt( para.getValue( MisposAppPara.SOKET_RECIVETIME, "30") );
		 
		
		//建立本地证书
		KeyStore kks = KeyStore.getInstance("BKS"); 
		InputStream keyval = new ByteArrayInputStream(certificate);
		// The client keystore is in BKS format. The same password opens the store and, below,
		// unlocks its private keys for the KeyManagerFactory.
		kks.load(keyval, cfPwd.toCharArray());
        KeyManagerFactory keyManager = KeyManagerFactory.getInstance("X509");
        keyManager.init(kks, cfPwd.toCharArray());
        
        //建立CA
        KeyStore tks = KeyStore.getInstance("BKS"); 
		InputStream tksval = new ByteArrayInputStream(CA);
		// The CA store is what the trust managers use to decide which server certificates the TLS
		// handshake accepts.
		tks.load(tksval, caPwd.toCharArray());
        TrustManagerFactory trustManager = TrustManagerFactory.getInstance("X509");
		trustManager.init(tks);
		
		//创建SSLSocket
	    SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets SSLContext use its default random source.
        sslContext.init(keyManager.getKeyManagers(), trustManager.getTrustManagers(), null);
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        sslSocket.setNeedClientAuth(false);
        sslSocket.setSoTimeout(timeout * 1000);
		return sendBasicData( sentData , sslSocket );
	}
	
	/**
	 * 发送接口接收数据
	 * @param sentData
	 * @param socket
	 * @return
	 * @throws Exception
	 */
	static byte[] sendBasicData(byte[] sentData, Socket socket) throws Exception {
		MisposAppPara para = MisposAppPara.getInstance();
		// These settings are read again only for the debug line below, because the socket was
		// already set up by the caller.
		String host = para.getValue( MisposAppPara.SOKET_IP, "127.0.0.1");
		int port = Integer.parseInt( para.getValue( MisposAppPara.SOKET_PORT, "8888") );
		int connectTime = Integer.parseInt( para.getValue( MisposAppPara.SOKET_CONNECTTIME, "30") );
		int timeout = Integer.parseInt( para.getValue( MisposAppPara.SOKET_RECIVETIME, "30") );
		DebugHelper.d("Soket Para", host + port
				+ " connectTime:" + connectTime + "   timeout:" + timeout);
		
		DebugHelper.dumpHex("发送数据给服务器", sentData);
		//客户端发送
		try {
		InputStream mInputStream = socket.getInputStream();
		OutputStream mOutputStream = socket.getOutputStream();
		mOutputStream.write(sentData);
		mOutputStream.flush();
		// 接收：前2字节为长度
		byte[] lengthbytes = new byte[2];
		// readFully blocks until both bytes arrive. It throws EOFException if the server closes
		// early, or SocketTimeoutException after the receive timeout.
		new DataInputStream(mInputStream).readFully(lengthbytes);
		// The body length is decoded from the two prefix bytes by MisposUtils.byteToInt. A length
		// of 0 skips the second read and gives an empty body.
		int length = MisposUtils.byteToInt(lengthbytes);
		byte[] buffer = new byte[length];
		if (length>0) {
			// A new DataInputStream over the same stream loses nothing, because DataInputStream
			// does not buffer ahead.
			new DataInputStream(mInputStream).readFully(buffer);
		}
		// The caller gets the two length bytes back together with the body, not the body alone.
		byte[] data = MisposUtils.mergeByte(lengthbytes, buffer);
		//关闭
		mInputStream.close();
		mOutputStream.close();
		socket.close();
		DebugHelper.dumpHex("从服务器接收数据", data);
		return data;
		} finally {
			// This closes the socket when the write or a read throws. After a normal return the
			// socket is already closed, and closing it again has no effect.
			socket.close();
		}
	}
	
}
