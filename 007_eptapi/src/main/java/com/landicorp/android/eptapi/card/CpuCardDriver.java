/*
 * Base for CPU card drivers whose APDU exchanges are asynchronous. exchangeApdu registers the
 * caller's listener in ServiceVariable, installs it with MasterController, and sends the device
 * name and command under the request code the subclass supplies. The reply arrives later through
 * the listener's onListened, which ignores replies for other ports, ends the exchange through
 * stopListenExchange, and then decodes status and response into onSuccess or onFail. The stored
 * listener ID acts as the pending flag, so each driver allows one exchange at a time.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.StringUtil;

public abstract class CpuCardDriver<T extends CpuCardDriver.OnExchangeListener> implements CpuCardInterface<T> {
	private	int mExchangeCode = 0;
	private String mPort = null;
	private int mOnExchangeListenerID = 0;

	abstract static class OnExchangeListener extends CpuCardInterface.OnExchangeListener {
		private CpuCardDriver<? extends OnExchangeListener> mDriver = null;
		private String mPortName = null;

		@Override
		protected final void onListened(Parcel data) {
			// A listener that exchangeApdu has not yet attached to a driver ignores every reply.
			if(null == mDriver) {
				return ;
			}
			// A reply for another port is left to that port's listener; listening goes on.
			int pos = data.dataPosition();
			String portName = data.readString();
			data.setDataPosition(pos);
			if(!portName.equals(mPortName)) {
				return ;
			}
			// The exchange is ended before the callbacks run, so onSuccess or onFail are called
			// after the listener is removed and uninstalled.
			mDriver.stopListenExchange();
			onResponse(data);
		}

		protected void setDriver(CpuCardDriver<? extends OnExchangeListener> d) {
			mDriver = d;
		}

		protected final void onResponse(Parcel data) {
			final String portName = data.readString();
			if(!portName.equals(mPortName)) {
				return;
			}

			// Reply layout is port name, int status, then response bytes; the bytes are read only
			// when checkResult accepts the status.
			final int errCode = data.readInt();
			if(checkResult(errCode)) {
				final byte[] rspData = data.createByteArray();
				onSuccess(rspData);
			} else {
				onFail(errCode);
			}
		}

		protected final void setPortName(String port) {
			mPortName = port;
		}

		protected boolean checkResult(int result) {
			// By default only 0 counts as success; subclasses may override this to accept other
			// codes.
			if(0 == result) {
				return true;
			}
			return false;
		}

		protected abstract void onSuccess(byte[] respond);
		protected abstract void onFail(int errCode);
	}

    protected CpuCardDriver(int exchangeCode, String port) {
		mExchangeCode = exchangeCode;
		mPort = port;
    }

	/** 获取读卡器设备名 */
	public String getDeviceName() {
		return mPort;
	}

	@Override
	public synchronized void exchangeApdu(byte[] apduCommand, T l) throws RequestException  {
		if(null == l) {
			return ;
		}
		// A second call while a reply is still pending returns silently without sending anything,
		// so that call's listener never fires.
		if(ServiceVariable.getListener(mOnExchangeListenerID) != null) {
			//上一次监听没结束，不允许多次监听
			return ;
		}
		mOnExchangeListenerID = ServiceVariable.saveListener(l);

		Parcel data = Parcel.obtain();
		data.writeByteArray(StringUtil.getGBK(mPort));
		data.writeByteArray(apduCommand);
		l.setDriver(this);
		l.setPortName(mPort);
		MasterController.getInstance().installListener(l);
		try {
			MasterController.getInstance().request(mExchangeCode, data, l);
		} catch (RequestException e) {
			// On a failed send the listener is removed and uninstalled again before the exception
			// propagates, so it is not left waiting for a reply.
			stopListenExchange();
			throw e;
		} finally {
			data.recycle();
		}
	}

	/** Whether an earlier exchange still waits for its reply; exchangeApdu sends nothing meanwhile. */
	protected synchronized boolean isExchangePending() {
		return ServiceVariable.getListener(mOnExchangeListenerID) != null;
	}

	protected synchronized void stopListenExchange() {
		RemoteListener l = ServiceVariable.removeListener(mOnExchangeListenerID);
		// When nothing is registered under the ID, nothing is uninstalled, so calling this again
		// after an exchange has ended does nothing.
		if(l == null) {
			return ;
		}
 		MasterController.getInstance().uninstallListener(l);
	}
}
