package com.landicorp.android.eptapi.utils;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;

import java.util.ArrayList;

/**
 * ISO8583 packing done by the device service, which holds the field configuration of each
 * application and area. A packet travels in both directions as XML:
 * &lt;Packet&gt;&lt;field id="n" value="v"/&gt;...&lt;/Packet&gt;.
 */
public class PacketUtil {

	/**
	 * Request: the XML. Reply: int result, then the packed bytes when the result is 0, which are
	 * added to result.
	 * @return 0 on success, else the service's error code
	 */
	public static int pack(String xml, ArrayList<Object> result) throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeString(xml);
			MasterController.getInstance().request(MasterController.PACKET_MAKE_PACK, data, reply);
			reply.setDataPosition(0);
			int ret = reply.readInt();
			if (ret == 0) {
				result.add(reply.createByteArray());
			}
			return ret;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Request: the packet bytes, the version, then the count of args and each as a string (the
	 * application name, then the area). Reply: int result, then the XML when the result is 0,
	 * which is appended to xml.
	 * @return 0 on success, else the service's error code
	 */
	public static int unpack(byte[] packet, String version, ArrayList<Object> args, StringBuilder xml)
			throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(packet);
			data.writeString(version);
			data.writeInt(args.size());
			for (Object arg : args) {
				data.writeString(arg == null ? null : arg.toString());
			}
			MasterController.getInstance().request(MasterController.PACKET_UNPACK, data, reply);
			reply.setDataPosition(0);
			int ret = reply.readInt();
			if (ret == 0) {
				xml.append(reply.readString());
			}
			return ret;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
}
