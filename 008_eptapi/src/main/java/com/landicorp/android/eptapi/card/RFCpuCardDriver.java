/*
 * Drives a contactless CPU card on a named port through the base CpuCardDriver, built with request
 * code 518 and the port. halt and exists each send one numbered request to MasterController. The
 * synchronous exchangeApdu wraps the asynchronous one: it sends the APDU with a listener whose
 * callbacks run on the IPC thread, then blocks on a monitor until a callback marks the exchange
 * done.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

/**
 * 操作CPU卡的driver实现类。RFCpuCardDriver类提供了非接触式基本卡操作接口，包括APDU传输、检卡、关闭等操作.
 */
public class RFCpuCardDriver extends CpuCardDriver<RFCpuCardDriver.OnExchangeListener> implements RFDriver {

	public RFCpuCardDriver() {
		// The default port is "USERCARD".
		super(518, "USERCARD");
	}

	public RFCpuCardDriver(String port) {
		super(518, port);
	}

	@Override
	public void halt() throws RequestException {
		// Listening for exchange results is stopped before request 516 goes to the service.
		stopListenExchange();
		MasterController.getInstance().request(516);
	}

	@Override
	public String getDriverName() {
		return "RF_CPU";
	}

	@Override
	public boolean exists() throws RequestException {
		// The reply Parcel comes from Android's pool and is recycled in finally, even when the
		// request throws; only a reply int of exactly 1 counts as a card being present.
		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(515, null, reply);
			return reply.readInt() == 1;
		} finally {
			reply.recycle();
		}
	}

	public static abstract class OnExchangeListener extends CpuCardDriver.OnExchangeListener {

		public static final int ERROR_NOTAGERR = 2;
		/**
		 * CRC错误
		 */
		public static final int ERROR_CRCERR = 3;
		public static final int ERROR_AUTHERR = 4;
		public static final int ERROR_PARITYERR = 5;
		public static final int ERROR_CODEERR = 6;
		public static final int ERROR_SERNRERR = 7;
		public static final int ERROR_NOTAUTHERR = 8;
		public static final int ERROR_BITCOUNTERR = 9;
		public static final int ERROR_BYTECOUNTERR = 10;
		public static final int ERROR_OVFLERR = 17;
		public static final int ERROR_FRAMINGERR = 18;
		public static final int ERROR_UNKNOWN_COMMAND = 19;
		public static final int ERROR_COLLERR = 20;
		public static final int ERROR_RESETERR = 1;
		public static final int ERROR_INTERFACEERR = 22;
		public static final int ERROR_RECBUF_OVERFLOW = 23;
		public static final int ERROR_VALERR = 24;
		public static final int ERROR_ERRTYPE = 25;
		public static final int ERROR_SWDIFF = 231;
		public static final int ERROR_TRANSERR = 162;
		public static final int ERROR_PROTERR = 163;
		public static final int ERROR_MULTIERR = 164;
		public static final int ERROR_NOCARD = 165;
		public static final int ERROR_CARDEXIST = 166;
		public static final int ERROR_CARDTIMEOUT = 167;
		public static final int ERROR_CARDNOACT = 179;
		/**
		 * 参数错误
		 */
		public static final int ERROR_ERRPARAM = 139;
		/**
		 * 未定义错误
		 */
		public static final int ERROR_FAILED = 143;

		@Override
		public int getEventId() {
			return 771;
		}

		/**
		 * 交易失败时调用此接口
		 * 
		 * @param error
		 *            错误代码
		 * @see RFCpuCardDriver.OnExchangeListener
		 */
		@Override
		public abstract void onFail(int error);

		/**
		 * 交易成功时调用此接口
		 * 
		 * @param data
		 *            CPU卡对APDU响应的数据
		 * @see RFCpuCardDriver.OnExchangeListener
		 */
		@Override
		public abstract void onSuccess(byte[] data);
	}

	/**
	 * 在IPC线程内执行回调的APDU监听器,用于同步APDU传输时释放阻塞锁.
	 */
	private static abstract class InnerOnExchangeListener extends OnExchangeListener {
		/**
		 * Callbacks must run on the IPC thread, because the calling thread sits blocked in wait()
		 * and could never deliver them itself.
		 */
		public InnerOnExchangeListener() {
			setRunOnIPCThread();
		}

	}

	/**
	 * 用于同步非接触式APDU传输
	 * 
	 * @param apdu
	 *            需要传输的apdu
	 * @param responseApdu
	 *            返回的apdu
	 * @return 错误码,成功时为0
	 * @throws RequestException
	 *             EPT服务崩溃时抛出此异常,请停止后续操作.
	 */
	public int exchangeApdu(byte[] apdu, final BytesBuffer responseApdu) throws RequestException {
		// error serves both as the result holder and as the monitor that both sides synchronize
		// on; isDone is the condition the waiter tests, so a notify that comes early or a spurious
		// wakeup does no harm.
		final IntegerBuffer error = new IntegerBuffer();
		final BooleanBuffer isCrash = new BooleanBuffer();
		final BooleanBuffer isDone = new BooleanBuffer();
		InnerOnExchangeListener listener = new InnerOnExchangeListener() {

			@Override
			public void onCrash() {
				// A crash sets both flags, so the wait loop ends and the caller throws
				// RequestException instead of returning a code.
				synchronized (error) {
					isCrash.setData(true);
					isDone.setData(true);
					error.notify();
				}
			}

			@Override
			public void onFail(int errno) {
				// errno is written before the lock is taken; the synchronized block that follows
				// publishes it to the waiting thread.
				error.setData(errno);
				synchronized (error) {
					isDone.setData(true);
					error.notify();
				}
			}

			@Override
			public void onSuccess(byte[] data) {
				responseApdu.setData(data);
				synchronized (error) {
					isDone.setData(true);
					error.notify();
				}
			}

		};
		// The lock is held before the request goes out, so a callback that fires at once blocks
		// until wait() releases the monitor, and its notify cannot be lost.
		synchronized (error) {
			if (isExchangePending()) {
				// No request would go out, and no callback would end the wait.
				return OnExchangeListener.ERROR_FAILED;
			}
			exchangeApdu(apdu, listener);
			try {
				while (!isDone.getData()) {
					error.wait();
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored and ERROR_FAILED is returned without waiting for
				// the callback.
				Thread.currentThread().interrupt();
				return OnExchangeListener.ERROR_FAILED;
			}
		}
		// The crash flag is read only after the monitor is released; a crash wins over any error
		// code.
		if (isCrash.getData()) {
			throw new RequestException();
		}
		return error.getData();

	}

}
