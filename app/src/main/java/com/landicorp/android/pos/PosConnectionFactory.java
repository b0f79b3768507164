/*
 * Builds the three communication parts a transaction uses: a socket connection from the comm
 * settings, an ECB MAC calculator on the application's current pinpad, and a header handler. The
 * handler decodes the hex tpdu once. makeHeader returns that same array for every request, and
 * getHeader takes the same number of bytes from the front of the reply.
 */
package com.landicorp.android.pos;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.AbstractConnectionFactory;
import com.landicorp.android.finance.transaction.communicate.BaseMacCalculator;
import com.landicorp.android.finance.transaction.communicate.Connection;
import com.landicorp.android.finance.transaction.communicate.ECBMacCaculator;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.PacketHeaderHandler;
import com.landicorp.android.finance.transaction.communicate.SocketConnection;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

/**
 * 银行主机的连接工厂：报文以TPDU（通讯参数tpdu，十六进制）为报头，MAC由密码键盘按ECB算法计算。
 */
public class PosConnectionFactory extends AbstractConnectionFactory<ISO8583Packet> {
	private FinanceApplication app;

	public PosConnectionFactory(FinanceApplication app) {
		this.app = app;
	}

	@Override
	public Connection createConnection(SyncedSettings commSettings) {
		return new SocketConnection(commSettings);
	}

	@Override
	public BaseMacCalculator<ISO8583Packet> createMacCalculator() {
		// Asks for the current pinpad each time a calculator is created.
		return new ECBMacCaculator(app.getCurrentPinpad());
	}

	/**
	 * The reply starts with a TPDU of the same length as the request's.
	 */
	@Override
	public PacketHeaderHandler createPacketHeaderHandler(SyncedSettings commSettings) {
		String tpdu = commSettings.getValue("tpdu");
		// With no tpdu the header is empty: nothing is put in front of the request and getHeader
		// returns zero bytes. "6000030000" gives five bytes, so the first five reply bytes count
		// as the header.
		final byte[] header = tpdu == null ? new byte[0] : BytesUtil.hexString2Bytes(tpdu);
		return new PacketHeaderHandler() {
			@Override
			public byte[] makeHeader() {
				return header;
			}

			@Override
			public byte[] getHeader(byte[] response) {
				return BytesUtil.subBytes(response, 0, header.length);
			}
		};
	}
}
