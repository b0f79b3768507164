/*
 * Gives each connection factory one lazily created Session, a string-keyed map where objects saved
 * during an exchange can be read back or cleared.
 */
package com.landicorp.android.finance.transaction.communicate;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConnectionFactory<T extends Packet> implements
		BaseConnectionFactory<T>, BaseConnectionFactory.SessionManager {

	private Session session;

	@Override
	public Session getSession() {
		// Created on first request; later calls return this same instance.
		if (session == null) {
			session = new Session();
		}
		return session;
	}

	public class Session implements
			BaseConnectionFactory.Session {
		Map<String, Object> sessionData = new HashMap<String, Object>();

		public Object get(String key) {
			return sessionData.get(key);
		}

		public void clear() {
			sessionData.clear();
		}

		@Override
		public void saveObject(String key, Object value) {
			sessionData.put(key, value);
		}
	}

}
