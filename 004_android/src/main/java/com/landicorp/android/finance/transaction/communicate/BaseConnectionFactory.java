package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.transaction.util.SyncedSettings;

/**
 * 连接工厂，由应用提供<br>
 * Makes the connection, MAC calculator and header handler for one exchange of packets of type T.
 */
public interface BaseConnectionFactory<T extends Packet> {
	Connection createConnection(SyncedSettings commSettings);

	BaseMacCalculator<T> createMacCalculator();

	PacketHeaderHandler createPacketHeaderHandler(SyncedSettings commSettings);

	/**
	 * A factory that also keeps a session lets each transaction store itself and its context there
	 * when it starts.
	 */
	interface SessionManager {
		Session getSession();
	}

	interface Session {
		void saveObject(String key, Object value);
	}
}
