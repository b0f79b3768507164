/*
 * Drives the ID card reader device named by deviceName ("SAMV" by default) through requests to the
 * remote MasterController service. Every request parcel starts with that name as GBK bytes, and
 * most replies start with an int status where 0 means success. searchCard keeps at most one
 * asynchronous OnSearchListener registered at a time: it saves it in ServiceVariable, installs it
 * and sends the search request. Either stopSearch or the listener's own event handling removes it
 * again. readCardInfo turns the reply into an IDCardInfo, whose setData splits a length-prefixed
 * block into text fields, a picture and an optional fingerprint.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

public class IDCardReader {
	public static final int ERROR_NONE = 0;
	public static final int ERROR_TIMEOUT = 161;
	public static final int ERROR_TRANERR = 162;	
	public static final int ERROR_INVALID = 139;
		
	public static final int PARAM_RXCONTROL2 = 2;
	public static final int PARAM_RXTHRESHOLD_A = 3;
	public static final int PARAM_RXTHRESHOLD_B = 4;
	public static final int PARAM_MODCONDUCTANCE = 5;
	public static final int PARAM_RXWAIT_A = 6;
	public static final int PARAM_RXWAIT_B = 7;
	public static final int PARAM_HIGHBAUDRATE_ENABLE = 11;

	/**
	 * Created eagerly and shared by all callers; removeInstance releases the search listener this
	 * instance saved.
	 */
	private static IDCardReader mInstance = new IDCardReader();
	/**
	 * Key returned by ServiceVariable.saveListener for the current search; 0 before the first
	 * search. While it still maps to a listener, a search is pending.
	 */
	private int mOnSearchListenerID = 0;
	private String deviceName;

	public static IDCardReader getInstance() {
		return mInstance;
	}

	/**
	 * Called when a client package quits. Its listeners were detached with it, so the one saved
	 * here no longer marks the reader busy for the next client.
	 */
	public static void removeInstance(String packageName) {
		ServiceVariable.removeListener(mInstance.mOnSearchListenerID);
	}

	private IDCardReader() {
		this("SAMV");
	}

	private IDCardReader(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Sends param and then val as two ints. Returns true only when the reply holds data and its
	 * first int is 0. A RequestException is printed and yields false, the same result as a
	 * rejected value.
	 */
	public boolean setParameter(int param, int val) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInt(param);
			data.writeInt(val);
			MasterController.getInstance().request(527, data, reply);
			// The dataAvail check keeps an empty reply from being counted as success.
			return reply.dataAvail() > 0 && reply.readInt() == 0;
		} catch (RequestException e) {
			e.printStackTrace();
		} finally {
			data.recycle();
			reply.recycle();
		}
		return false;
	}

	/**
	 * Returns without doing anything for a null listener, or while a previous search listener is
	 * still saved.
	 */
	public synchronized void searchCard(OnSearchListener listener) throws RequestException {
		if (listener == null)
			return;

		if (ServiceVariable.getListener(this.mOnSearchListenerID) != null)
			return;

		// The started flag is changed under the listener's own lock, as in onListened and
		// onDetached. A listener that is already bound to a search is rejected, not rebound.
		synchronized (listener) {
			if (listener.isStarted()) {
				throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
			}
			listener.setReader(IDCardReader.this);
			listener.setStarted(true);
		}

		// Saved before the request is sent, so a second searchCard call sees this search as
		// pending at once.
		this.mOnSearchListenerID = ServiceVariable.saveListener(listener);

		MasterController.getInstance().installListener(listener);

		Parcel data = obtainRequestData();
		try {
			MasterController.getInstance().request(1793, data, null, listener);
		} finally {
			data.recycle();
		}
	}

	/**
	 * The stop request goes to the device only when a pending search listener was found and
	 * removed; otherwise nothing is sent.
	 */
	public synchronized void stopSearch() throws RequestException {
		if (stopSearchLocal()) {
			Parcel data = obtainRequestData();
			try {
				MasterController.getInstance().request(1803, data);
			} finally {
				data.recycle();
			}
		}
	}

	/**
	 * Returns false when no listener is saved under the current id, so repeated calls, or a call
	 * after the event has already arrived, do nothing.
	 */
	private synchronized boolean stopSearchLocal() {
		RemoteListener l = ServiceVariable.removeListener(this.mOnSearchListenerID);
		if (l == null)
			return false;
		MasterController.getInstance().uninstallListener(l);
		return true;
	}

	/**
	 * Callers may append more fields after the name and must recycle the parcel they get.
	 */
	private Parcel obtainRequestData() {
		Parcel data = Parcel.obtain();
		data.writeByteArray(StringUtil.getGBK(deviceName));
		return data;
	}

	/**
	 * The reply's first int is returned as the status, and nothing else is read from the reply.
	 */
	public int reset() throws RequestException {
		Parcel data = obtainRequestData();
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(1797, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public int coldReset() throws RequestException {
		Parcel data = obtainRequestData();
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(1798, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * The public form always runs the second request that fetches the picture content.
	 */
	public IDCardInfo readCardInfo() throws RequestException {
		return readCardInfo(true);
	}

	/**
	 * The first request returns a status and then a data block. On status 0 the block is parsed,
	 * and if content is true a second request sends the raw picture bytes from that block. Only
	 * when that reply's status is 0 is the picture replaced by the bytes returned. The error code
	 * stored in info is always the first request's, so a failed second step leaves the status at 0
	 * and the raw picture in place.
	 */
	private IDCardInfo readCardInfo(boolean content) throws RequestException {
		Parcel data = obtainRequestData();
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(1794, data, reply);
			int error = reply.readInt();
			IDCardInfo info = new IDCardInfo();
			if (error == 0) {
				info.setData(reply.createByteArray());
				if (content) {
					// The parcel is rebuilt so the second request carries only the device name
					// followed by the picture bytes.
					data.recycle();
					data = obtainRequestData();
					data.writeByteArray(info.getPicture());
					// Rewinds the reply parcel so it can be reused for the second request.
					reply.setDataPosition(0);
					MasterController.getInstance().request(1805, data, reply);
					if (reply.readInt() == 0) {
						info.setPicture(reply.createByteArray());
					}

				}
			}
			info.setErrorCode(error);
			return info;
		} finally {
			// Recycles whichever data parcel is current: the first one was already recycled if it
			// was replaced.
			data.recycle();
			reply.recycle();
		}
	}

	public int checkStatus() throws RequestException {
		Parcel data = obtainRequestData();
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(1799, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * versionData is filled only when the status is 0; otherwise it is left as it was, and the
	 * status is returned.
	 */
	public int getControlVersion(BytesBuffer versionData) throws RequestException {
		Parcel data = obtainRequestData();
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(1800, data, reply);
			int error = reply.readInt();
			if (error == 0) {
				versionData.setData(reply.createByteArray());
			}
			return error;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Same pattern as getControlVersion: configData changes only on status 0.
	 */
	public int readControlData(BytesBuffer configData) throws RequestException {
		Parcel data = obtainRequestData();
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(1801, data, reply);
			int error = reply.readInt();
			if (error == 0) {
				configData.setData(reply.createByteArray());
			}
			return error;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * info may be null, as the no-argument overload passes. In that case the data after a
	 * successful status is not read.
	 */
	public int selectCard(BytesBuffer info) throws RequestException {
		Parcel data = obtainRequestData();
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(1802, data, reply);
			int error = reply.readInt();
			if (error == 0 && info != null) {
				info.setData(reply.createByteArray());
			}
			return error;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public int selectCard() throws RequestException {
		return selectCard(null);
	}

	/**
	 * Sends the request without a reply parcel, so no status comes back to the caller.
	 */
	public void doFinal() throws RequestException {
		Parcel data = obtainRequestData();
		try {
			MasterController.getInstance().request(1804, data);
		} finally {
			data.recycle();
		}
	}

	/**
	 * Subclasses receive the result of one search. The started flag binds the listener to a single
	 * search at a time. The reader field is set by searchCard so events can be matched to that
	 * reader's device name.
	 */
	abstract public static class OnSearchListener extends RemoteListener {
		public static final int ERROR_TIMEOUT = 138;
		public static final int ERROR_FAILED = 143;
		public static final int ERROR_TRANERR = 162;

		/**
		 * Same value as the request code searchCard sends, so events for that search are routed to
		 * this listener.
		 */
		private static final int ID = 1793;

		private IDCardReader reader;
		private boolean started;

		public OnSearchListener() {
		}

		public OnSearchListener(PausableHandler handler) {
			super(handler);
		}

		public int getEventId() {
			return ID;
		}

		/**
		 * Events for another device name are ignored. For its own device, the listener clears
		 * started and removes itself through stopSearchLocal before it reads the status. As a
		 * result, a new searchCard call made from onCardPass or onFail is not blocked by this
		 * search.
		 */
		protected final void onListened(Parcel data) {
			String name = data.readString();

			if (!name.equals(this.reader.deviceName))
				return;

			IDCardReader reader = this.reader;
			synchronized (this) {
				this.setStarted(false);
			}

			reader.stopSearchLocal();

			int error = data.readInt();
			if (error == 0)
				onCardPass(data.createByteArray());
			else
				onFail(error);
		}

		/**
		 * Clearing started when the listener is detached lets the same instance be passed to
		 * searchCard again.
		 */
		public void onDetached() {
			synchronized (this) {
				this.setStarted(false);
			}
		}

		void setReader(IDCardReader reader) {
			this.reader = reader;
		}

		public IDCardReader getReader() {
			return reader;
		}

		void setStarted(boolean started) {
			this.started = started;
		}

		boolean isStarted() {
			return started;
		}

		abstract public void onCardPass(byte[] cardData);

		abstract public void onFail(int errorCode);
	}

	/**
	 * Only the reader creates instances. isValid reports whether an ID number was parsed, which
	 * happens only when setData ran.
	 */
	public class IDCardInfo {
		private int error;
		private String name, sex, nation, birthday, address, idcode, department, sdate, tdate;
		private byte[] picData;
		private byte[] fingerPrint;

		private IDCardInfo() {
		}

		void setErrorCode(int error) {
			this.error = error;
		}

		public int getErrorCode() {
			return error;
		}

		public boolean isValid() {
			return idcode != null;
		}

		public String getName() {
			return name;
		}

		public String getSex() {
			return sex;
		}

		public String getNation() {
			return nation;
		}

		public String getBirthday() {
			return birthday;
		}

		public String getAddress() {
			return address;
		}

		public String getIdCode() {
			return idcode;
		}

		public String getDepartment() {
			return department;
		}

		public String getSignDate() {
			return sdate;
		}

		public String getExpiredDate() {
			return tdate;
		}

		public byte[] getPicture() {
			return picData;
		}

		public byte[] getFingerPrint() {
			return fingerPrint;
		}

		public boolean hasFingerPrint() {
			return fingerPrint != null;
		}

		void setFingerPrint(byte[] fingerPrint) {
			this.fingerPrint = fingerPrint;
		}

		/**
		 * Layout: two bytes of text length, two bytes of picture length, the text, the picture,
		 * then optionally two bytes of fingerprint length and the fingerprint. For example,
		 * infoLen 256 and picLen 1024 give fpPos 1284. The fingerprint is read only when the block
		 * has at least 1286 bytes and its length is positive.
		 */
		void setData(byte[] data) {

			int infoLen = BytesUtil.bytesToInt(new byte[] { data[0], data[1] });
			int picLen = BytesUtil.bytesToInt(new byte[] { data[2], data[3] });
			setTextInfo(BytesUtil.subBytes(data, 4, infoLen));
			setPicture(BytesUtil.subBytes(data, 4 + infoLen, picLen));

			int fpPos = 4 + infoLen + picLen;
			if (fpPos + 2 > data.length) {
				return;
			}
			int fpLen = BytesUtil.bytesToInt(new byte[] { data[fpPos], data[fpPos + 1] });
			if (fpLen <= 0) {
				return;
			}
			setFingerPrint(BytesUtil.subBytes(data, fpPos + 2, fpLen));

		}

		/**
		 * Fixed character offsets: name 0–14, sex 15, nation 16–17, birthday 18–25, address 26–60,
		 * ID number 61–78, department 79–93, sign date 94–101, and the expiry date from 102. The
		 * expiry date takes 8 characters when the text has at least 220 bytes (102 + 8 = 110
		 * characters), otherwise 4.
		 */
		void setTextInfo(byte[] data) {
			char[] chs = utf16ArrayToCharArray(data);
			name = new String(chs, 0, 15).trim();
			sex = new String(chs, 15, 1);
			nation = new String(chs, 16, 2).trim();
			birthday = new String(chs, 18, 8).trim();
			address = new String(chs, 26, 35).trim();
			idcode = new String(chs, 61, 18).trim();
			department = new String(chs, 79, 15).trim();
			sdate = new String(chs, 94, 8);
			tdate = new String(chs, 102, data.length >= 220 ? 8 : 4);
			// Sex and nation must be decimal digits, or parseInt throws NumberFormatException. An
			// unknown code keeps its digits as the value.
			String temp = convertSex(Integer.parseInt(sex));
			if (temp != null) {
				sex = temp;
			}
			temp = convertNation(Integer.parseInt(nation));
			if (temp != null) {
				nation = temp;
			}
		}

		void setPicture(byte[] data) {
			this.picData = data;
		}

		/**
		 * Two bytes per character, low byte first: bytes 0x31, 0x00 give '1'. An odd trailing byte
		 * is dropped.
		 */
		private char[] utf16ArrayToCharArray(byte[] array) {
			char[] chars = new char[array.length / 2];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (((0xFF & array[2 * i + 1]) << 8) | (0xFF & array[2 * i]));
			}
			return chars;
		}

		/**
		 * Only codes 1, 2 and 9 have a label; any other code returns null, so setTextInfo keeps
		 * the digit.
		 */
		private String convertSex(int sexCode) {
			if (sexCode == 1) {
				return "男";
			} else if (sexCode == 2) {
				return "女";
			} else if (sexCode == 9) {
				return "其他";
			}
			return null;
		}

		/**
		 * Codes 1 through 56 each map to a label; any other code returns null, and the caller
		 * keeps the digits.
		 */
		private String convertNation(int code) {
			String nation = null;
			switch (code) {
			case 1:
				nation = "汉";
				break;
			case 2:
				nation = "蒙古";
				break;
			case 3:
				nation = "回";
				break;
			case 4:
				nation = "藏";
				break;
			case 5:
				nation = "维吾尔";
				break;
			case 6:
				nation = "苗";
				break;
			case 7:
				nation = "彝";
				break;
			case 8:
				nation = "壮";
				break;
			case 9:
				nation = "布依";
				break;
			case 10:
				nation = "朝鲜";
				break;
			case 11:
				nation = "满";
				break;
			case 12:
				nation = "侗";
				break;
			case 13:
				nation = "瑶";
				break;
			case 14:
				nation = "白";
				break;
			case 15:
				nation = "土家";
				break;
			case 16:
				nation = "哈尼";
				break;
			case 17:
				nation = "哈萨克";
				break;
			case 18:
				nation = "傣";
				break;
			case 19:
				nation = "黎";
				break;
			case 20:
				nation = "傈僳";
				break;
			case 21:
				nation = "佤";
				break;
			case 22:
				nation = "畲";
				break;
			case 23:
				nation = "高山";
				break;
			case 24:
				nation = "拉祜";
				break;
			case 25:
				nation = "水";
				break;
			case 26:
				nation = "东乡";
				break;
			case 27:
				nation = "纳西";
				break;
			case 28:
				nation = "景颇";
				break;
			case 29:
				nation = "柯尔克孜";
				break;
			case 30:
				nation = "土";
				break;
			case 31:
				nation = "达斡尔";
				break;
			case 32:
				nation = "仫佬";
				break;
			case 33:
				nation = "羌";
				break;
			case 34:
				nation = "布朗";
				break;
			case 35:
				nation = "撒拉";
				break;
			case 36:
				nation = "毛南";
				break;
			case 37:
				nation = "仡佬";
				break;
			case 38:
				nation = "锡伯";
				break;
			case 39:
				nation = "阿昌";
				break;
			case 40:
				nation = "普米";
				break;
			case 41:
				nation = "塔吉克";
				break;
			case 42:
				nation = "怒";
				break;
			case 43:
				nation = "乌孜别克";
				break;
			case 44:
				nation = "俄罗斯";
				break;
			case 45:
				nation = "鄂温克";
				break;
			case 46:
				nation = "德昂";
				break;
			case 47:
				nation = "保安";
				break;
			case 48:
				nation = "裕固";
				break;
			case 49:
				nation = "京";
				break;
			case 50:
				nation = "塔塔尔";
				break;
			case 51:
				nation = "独龙";
				break;
			case 52:
				nation = "鄂伦春";
				break;
			case 53:
				nation = "赫哲";
				break;
			case 54:
				nation = "门巴";
				break;
			case 55:
				nation = "珞巴";
				break;
			case 56:
				nation = "基诺";
				break;
			}

			return nation;
		}

		/**
		 * Shows only the ID number, which is null when no data was parsed.
		 */
		public String toString() {
			return "IDCardInfo : " + this.idcode;
		}

	}
}
