package com.landicorp.android.eptapi.emv;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BinaryData;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One round trip to the EMV kernel of the device service under one request code (0xFF0002 for
 * EMVL2, 0xFF0003 for EMVL2Process).
 */
public abstract class EmvRequestExecutor {
	private int requestCode;

	public EmvRequestExecutor(int requestCode) {
		this.requestCode = requestCode;
	}

	public abstract void makeRequestData(Parcel data);

	public abstract void handleResponseData(Parcel resp);

	/**
	 * The request parcel starts with the operation code, followed by what makeRequestData adds.
	 * The reply starts with an int status, read before handleResponseData sees the rest; an empty
	 * reply counts as 0 and is still handed on. Both parcels are recycled on every exit.
	 * @return the status, or -1 when the request failed
	 */
	public int execute(int code) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int ret = 0;
		try {
			data.writeInt(code);
			makeRequestData(data);
			MasterController.getInstance().request(requestCode, data, reply);
			if (reply.dataAvail() != 0) {
				ret = reply.readInt();
			}
			handleResponseData(reply);
			return ret;
		} catch (RequestException e) {
			e.printStackTrace();
			return -1;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Reads an int count, then that many byte arrays, each decoded into a new instance of clazz
	 * (which needs a public no-argument constructor), and appends them to list.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getList(Parcel resp, Class<? extends BinaryData> clazz, List list) {
		list.addAll(getList(resp, clazz));
	}

	public static <T extends BinaryData> List<T> getList(Parcel resp, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		int num = resp.readInt();
		while (num-- > 0) {
			try {
				T info = clazz.newInstance();
				info.fromBinary(resp.createByteArray());
				list.add(info);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			} catch (InstantiationException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return list;
	}

	/**
	 * The count, then each element's toBinary as one byte array.
	 */
	public void parcelList(Parcel data, List<? extends BinaryData> list) {
		data.writeInt(list.size());
		for (BinaryData item : list) {
			parcelBinaryData(data, item);
		}
	}

	/**
	 * The count, then each hex string as its bytes: "9F02" goes as 0x9F 0x02.
	 */
	public void parcelStringList(Parcel data, List<String> list) {
		data.writeInt(list.size());
		for (String item : list) {
			data.writeByteArray(BytesUtil.hexString2Bytes(item));
		}
	}

	public void parcelBinaryData(Parcel data, BinaryData binaryData) {
		data.writeByteArray(binaryData.toBinary());
	}

	/**
	 * Fills the given object in place.
	 */
	public void readBinaryDataFromParcel(Parcel resp, BinaryData binaryData) {
		binaryData.fromBinary(resp.createByteArray());
	}
}
