package com.landicorp.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.packet.ISO8583Config;
import com.landicorp.android.finance.packet.ISO8583ConfigLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the bank's host, the acquirer the terminal sends its ISO8583 requests to:
 * an HTTPS server on 127.0.0.1, on a free port, serving with the key whose certificate the app
 * ships as asset cert/host.crt.
 * <p>
 * A POST body is a 2-byte length (the count of hex digits of the rest, as the terminal writes it),
 * a 5-byte TPDU and the message, packed with the app's own packet definition (config/packet.xml).
 * The reply is a 2-byte length, the TPDU with its addresses swapped and the answer. Sign-in (0800)
 * makes new PIN and MAC keys and sends them in field 62 under the terminal's master key, with their
 * check values. Every other request must carry a right MAC (the ECB algorithm over the message,
 * with the MAC key) or is answered A0; a purchase (0200) is answered 55 when its PIN block does
 * not decrypt to a well-formed ISO 9564 format 0 block (4 to 12 digits) for its card number (the
 * bank keeps no PIN, so any such PIN is taken), else with an authorisation code and a reference
 * number made from the request; a reversal (0400) is 00 for a purchase it approved and
 * 25 for any other; a script advice (0620) is 00. Answers carry field 39, the date and time and,
 * when the request had one, a MAC.
 */
public class BankHost {
	private static final char[] PASSWORD = "bankhost".toCharArray();
	private static final int[] ECHOED = { 2, 3, 4, 11, 14, 22, 25, 49, 60 };

	private final HttpsServer server;
	private final ISO8583Config config;
	private final byte[] masterKey;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> approved = new HashSet<String>();
	private final List<String> requests = new ArrayList<String>();
	private byte[] pinKey;
	private byte[] macKey;

	/**
	 * @param app       whose assets hold the packet definition
	 * @param masterKey the terminal's master key (16 bytes), as loaded into its pinpad
	 */
	public BankHost(FinanceApplication app, byte[] masterKey) throws IOException, GeneralSecurityException {
		this.masterKey = masterKey;
		config = new ISO8583ConfigLoader().load(app, "config/packet.xml", app);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = BankHost.class.getResourceAsStream("/bank.p12");
		try {
			keys.load(in, PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange(exchange);
			}
		});
		server.start();
	}

	public String getAddress() {
		return server.getAddress().getAddress().getHostAddress();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The requests answered, in order: each its message type and the response code. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	private void exchange(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		byte[] data = body.toByteArray();
		byte[] reply = null;
		if (data.length > 7 && ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) == (data.length - 2) * 2) {
			reply = answer(Arrays.copyOfRange(data, 2, data.length));
		}
		if (reply == null) {
			exchange.sendResponseHeaders(400, -1);
		} else {
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		}
		exchange.close();
	}

	/**
	 * @param message the TPDU and the request
	 * @return the length, the TPDU and the answer, or null when the request cannot be unpacked
	 */
	private synchronized byte[] answer(byte[] message) {
		byte[] packed = Arrays.copyOfRange(message, 5, message.length);
		config.apply();
		ISO8583Config.PacketData request = config.createData();
		if (request.fromBinary(packed) != 0) {
			return null;
		}
		String type = get(request, 0);
		config.apply();
		config.applyForResponse();
		ISO8583Config.PacketData response = config.createData();
		for (int id : ECHOED) {
			if (request.getField(id) != null) {
				response.setField(id, request.getField(id));
			}
		}
		response.setField(0, StringUtil.getGBK(type.substring(0, 2) + (char) (type.charAt(2) + 1) + type.substring(3)));
		Date now = new Date();
		set(response, 12, new SimpleDateFormat("HHmmss").format(now));
		set(response, 13, new SimpleDateFormat("MMdd").format(now));
		boolean hasMac = request.getField(64) != null;
		String code;
		if (type.equals("0800")) {
			pinKey = newKey();
			macKey = newKey();
			response.setField(62, BytesUtil.merage(des(masterKey, pinKey, Cipher.ENCRYPT_MODE), checkValue(pinKey),
					des(masterKey, macKey, Cipher.ENCRYPT_MODE), checkValue(macKey)));
			code = "00";
		} else if (macKey == null || !hasMac || !Arrays.equals(request.getField(64),
				mac(Arrays.copyOfRange(packed, 0, packed.length - 8)))) {
			code = "A0";
		} else if (type.equals("0200")) {
			code = pinMatchesCard(request) ? "00" : "55";
			if (code.equals("00")) {
				String trace = get(request, 11);
				approved.add(get(request, 2) + trace);
				set(response, 37, new SimpleDateFormat("HHmmss").format(now) + trace);
				int auth = Math.abs((get(request, 2) + get(request, 4) + trace).hashCode()) % 1000000;
				set(response, 38, String.format("%06d", auth));
			}
		} else if (type.equals("0400")) {
			code = approved.remove(get(request, 2) + get(request, 11)) ? "00" : "25";
		} else if (type.equals("0620")) {
			code = "00";
		} else {
			code = "12";
		}
		set(response, 39, code);
		requests.add(type + " " + code);
		if (hasMac && macKey != null) {
			response.setField(64, new byte[8]);
		}
		byte[] out = response.toBinary();
		if (hasMac && macKey != null) {
			System.arraycopy(mac(Arrays.copyOfRange(out, 0, out.length - 8)), 0, out, out.length - 8, 8);
		}
		byte[] tpdu = { message[0], message[3], message[4], message[1], message[2] };
		int length = tpdu.length + out.length;
		return BytesUtil.merage(new byte[] { (byte) (length >> 8), (byte) length }, tpdu, out);
	}

	/** The PIN block, decrypted and taken off the card number's block, is format 0. */
	private boolean pinMatchesCard(ISO8583Config.PacketData request) {
		byte[] pinBlock = request.getField(52);
		String pan = get(request, 2);
		if (pinBlock == null || pan == null || pan.length() < 13) {
			return false;
		}
		byte[] block = des(pinKey, pinBlock, Cipher.DECRYPT_MODE);
		byte[] panBlock = BytesUtil.hexString2Bytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panBlock[i];
		}
		String clear = BytesUtil.bytes2HexString(block);
		int length = clear.charAt(1) - '0';
		return clear.charAt(0) == '0' && length >= 4 && length <= 12
				&& clear.matches("0.\\d{" + length + "}F{" + (14 - length) + "}");
	}

	/** The ECB MAC: the data XORed into 8 bytes, as hex; two encryptions; 8 hex digits. */
	private byte[] mac(byte[] data) {
		byte[] xor = new byte[8];
		for (int i = 0; i < data.length; i++) {
			xor[i & 7] ^= data[i];
		}
		String hex = BytesUtil.bytes2HexString(xor);
		byte[] block = des(macKey, hex.substring(0, 8).getBytes(), Cipher.ENCRYPT_MODE);
		byte[] second = hex.substring(8).getBytes();
		for (int i = 0; i < 8; i++) {
			block[i] ^= second[i];
		}
		block = des(macKey, block, Cipher.ENCRYPT_MODE);
		return BytesUtil.bytes2HexString(block).substring(0, 8).getBytes();
	}

	private byte[] newKey() {
		byte[] key = new byte[16];
		random.nextBytes(key);
		return key;
	}

	private static byte[] checkValue(byte[] key) {
		return Arrays.copyOf(des(key, new byte[8], Cipher.ENCRYPT_MODE), 4);
	}

	/** Triple DES, ECB, with a double-length key. */
	private static byte[] des(byte[] key, byte[] data, int mode) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(BytesUtil.merage(key, Arrays.copyOf(key, 8)), "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String get(ISO8583Config.PacketData data, int id) {
		byte[] value = data.getField(id);
		return value == null ? null : StringUtil.fromGBK(value);
	}

	private void set(ISO8583Config.PacketData data, int id, String value) {
		data.setField(id, StringUtil.getGBK(value));
	}
}
