package com.landicorp.host;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.landicorp.host.ShadowISO8583Config.FieldDef;
import com.landicorp.host.ShadowISO8583Config.Layout;

/**
 * Stand-in for the field values of one packet in the native ISO8583 packer finance_jni
 * (ISO8583Config.PacketData): values are checked against, packed and unpacked with the config
 * made current by the last apply() or applyForResponse(); see ShadowISO8583Config.
 */
@Implements(className = "com.landicorp.android.finance.packet.ISO8583Config$PacketData", isInAndroidSdk = false)
public class ShadowISO8583PacketData {
	private static final Map<Integer, TreeMap<Integer, byte[]>> DATA = new HashMap<Integer, TreeMap<Integer, byte[]>>();
	private static int nextHandle = 1;

	@RealObject
	private Object realData;

	@Implementation
	protected static synchronized int createInnerObject() {
		DATA.put(nextHandle, new TreeMap<Integer, byte[]>());
		return nextHandle++;
	}

	@Implementation
	protected static synchronized void destroyInnerObject(int innerObject) {
		DATA.remove(innerObject);
	}

	private TreeMap<Integer, byte[]> fields() {
		synchronized (ShadowISO8583PacketData.class) {
			return DATA.get((Integer) ReflectionHelpers.getField(realData, "innerObject"));
		}
	}

	/**
	 * False when the current config has no such field or the value does not fit its type. The
	 * bitmap (field 1) is accepted and ignored: packing makes it anew.
	 */
	@Implementation
	protected boolean setField(int index, byte[] value) {
		Layout l = ShadowISO8583Config.current;
		if (index == 1) {
			return true;
		}
		FieldDef d = l == null || value == null ? null : l.def(index, ShadowISO8583Config.currentForResponse);
		if (d == null || !ShadowISO8583Config.accepts(l, d, value)) {
			return false;
		}
		fields().put(index, value.clone());
		return true;
	}

	@Implementation
	protected byte[] getField(int index) {
		byte[] v = fields().get(index);
		return v == null ? null : v.clone();
	}

	@Implementation
	protected byte[] toBinary() {
		return ShadowISO8583Config.pack(ShadowISO8583Config.current, ShadowISO8583Config.currentForResponse, fields());
	}

	@Implementation
	protected int fromBinary(byte[] buffer) {
		TreeMap<Integer, byte[]> f = fields();
		f.clear();
		int ret = ShadowISO8583Config.unpack(ShadowISO8583Config.current, ShadowISO8583Config.currentForResponse,
				buffer, f);
		if (ret != 0) {
			f.clear();
		}
		return ret;
	}
}
