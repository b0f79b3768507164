/*
 * Sends a hex-encoded request over an HTTPS POST to a host whose address comes from the
 * application's communication parameters, and returns the response body as a hex string. Both
 * public entry points first resolve ip and port through initData and build urlString, then hand
 * off to postClient. postZhengshu uses a context-based SSL context, adds a length prefix and posts
 * to "/". postNOZhengshu uses the default context, sends the request unchanged and posts to
 * "/pos/". The single shared instance keeps ip, port, urlString and the listener in fields, so
 * each call overwrites what the previous call set.
 */
package com.landicorp.android.finance.haipo;

import android.content.Context;
import android.text.TextUtils;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.util.JLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ConnectTimeoutException;

public class CustomHttpUrlClient {
	private String ip;
	private String port;
	/**
	 * Created lazily by getInstance and then reused for every request.
	 */
	private static CustomHttpUrlClient client;
	/**
	 * Rebuilt by each public post method before postClient opens it.
	 */
	private String urlString = "";
	public static CustomHttpUrlClient getInstance() {
		if (client == null)
			client = new CustomHttpUrlClient();
		return client;
	}
	private CustomHttpUrlClient() {
		
	}

	/**
	 * Sends req with a four-hex-digit length prefix and strips the first two bytes from the reply;
	 * returns null when the server answers with anything but 200.
	 */
	public String postZhengshu(String req, Context context)
			throws ArrayIndexOutOfBoundsException, ConnectTimeoutException,
			IOException {
		// This has to run before the URL line, because the URL is built from the ip and port it
		// loads.
		initData();
		urlString= "https://" + ip + ":" + port + "/";

		// 声明密码识别
		SSLContext sslContext = SSLContextUtil.getSSLContext(context);
		return postClient(req, sslContext, true);
	}
	/**
	 * Loads host.ip and host.port first, then lets the type parameter override them. An empty type
	 * falls back to wireless, wireless switches to wireless.hostIp and wireless.hostPort, wifi
	 * rereads host.*, and any other type keeps the host.* values already loaded.
	 */
	private void initData(){
		FinanceApplication app= (FinanceApplication) FinanceApplication.getContext();
		String type = app.getCommunicationParameter("type");
		ip = app.getCommunicationParameter("host.ip");
		port =  app.getCommunicationParameter("host.port");
		if(TextUtils.isEmpty(type)){
			JLog.i("没有类型");//默认为无线
			type="wireless";
		}
		if(type.equals("wireless")){//无线
			ip = app.getCommunicationParameter("wireless.hostIp");
			port =  app.getCommunicationParameter("wireless.hostPort");
		}else if(type.equals("wifi")){ //wifi
			ip = app.getCommunicationParameter("host.ip");
			port =  app.getCommunicationParameter("host.port");
		}
		
	}
	
	public String postNOZhengshu(String req)
			throws ArrayIndexOutOfBoundsException, ConnectTimeoutException,
			IOException {
		// 声明密码识别
		SSLContext sslContext = SSLContextUtil.getDefaultSLLContext();
		initData();
		urlString = "https://" + ip + ":" + port + "/" + "pos/"; 
		return postClient(req, sslContext, false);
	}

	/**
	 * Optional listener kept on the shared instance; while it is null, no callbacks are made.
	 */
	private ConnectionState state;

	public void setStateListener(ConnectionState listener) {
		state = listener;
	}

	/**
	 * The boo flag controls three things: the length prefix, the x-ISO-TPDU and no-cache headers,
	 * and the stripping of the reply. On a non-200 code the method logs it and returns null. The
	 * finally block closes the streams, and close failures are only printed.
	 */
	private String postClient(String req, SSLContext sslContext, boolean boo)
			throws ArrayIndexOutOfBoundsException, ConnectTimeoutException,
			IOException {

		HttpsURLConnection connection = null;
		String isoRes = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			if (boo) {
				req = appendLend(req);
			}

			if (state != null)
				state.startConnection();

			URL url = new URL(urlString);
			connection = (HttpsURLConnection) url.openConnection();
			// 声明SSL

			connection.setSSLSocketFactory(sslContext.getSocketFactory());
			connection.setHostnameVerifier(SSLContextUtil.HOSTNAME_VERIFIER);
			// 设置读数据导致的超时时间
			connection.setReadTimeout(60 * 1000);
			// 设置请求方式
			connection.setRequestMethod("POST");
			// 连接超时时间
			connection.setConnectTimeout(60 * 1000);
			if (boo) {
				connection.setRequestProperty("Content-Type",
						"x-ISO-TPDU/x-auth");
				connection.setRequestProperty("Cache-Control", "no-cache");
			}
			// Counts bytes after hex decoding, including the prefix. For example, "0006600001" has
			// 10 hex characters, so 5 bytes.
			connection.setRequestProperty("Content-Length",
					BytesUtil.hexString2Bytes(req).length + "");
			connection.setRequestProperty("Accept", "*/*");
			connection.setUseCaches(false);

			connection.setDoInput(true);
			// 设置输出流
			connection.setDoOutput(true);
			JLog.i(connection.toString());
			if (state != null)
				state.sendConnection();
			byte[] outputInBytes = BytesUtil.hexString2Bytes(req);

			os = connection.getOutputStream();
			os.write(outputInBytes, 0, outputInBytes.length);
			// 连接远程地址
			connection.connect();

			// This fires after connect and before the response code is read.
			if (state != null)
				state.receiveConnection();

			// 得到服务器返回状态码
			int code = connection.getResponseCode();

			if (code == 200) {

				// 获取到服务器返回的输入流
				is = connection.getInputStream();

				isoRes = InputStreamTOString(is);
				if (boo) {
					// Drops four hex characters, which is the first two bytes of the response; a
					// reply shorter than that makes substring throw.
					isoRes = isoRes.substring(4);
				}

			} else {
				JLog.d("The response is: " + code
						+ connection.getResponseMessage());
				is = connection.getErrorStream();
				connection.disconnect();
			}

		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isoRes;
	}

	/**
	 * Prefixes the hex form of req.length(), the count of hex characters rather than bytes,
	 * left-padded to four digits. For example, "600001" has length 6 and becomes "0006600001".
	 * Lengths above 0xFFFF give more than four digits, which are kept as they are.
	 */
	private String appendLend(String req) {
		String leng = Integer.toHexString(req.length());
		if (leng.length() < 4) {
			int len = 4 - leng.length();
			for (int i = 0; i < len; i++) {
				leng = "0" + leng;
			}
		}
		req = leng + req;
		return req;
	}

	/**
	 * Reads until end of stream in 1024-byte chunks, then hex-encodes everything that was
	 * collected.
	 */
	public static String InputStreamTOString(InputStream in) throws IOException {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int count = -1;
		while ((count = in.read(data, 0, 1024)) != -1)
			outStream.write(data, 0, count);

		data = null;
		return BytesUtil.bytes2HexString(outStream.toByteArray());
	}

	/**
	 * postClient calls these in order: startConnection before the URL is opened, sendConnection
	 * before the body is written, and receiveConnection after connect.
	 */
	public interface ConnectionState {
		public void startConnection();

		public void sendConnection();

		public void receiveConnection();
	}

}
