package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * 操作CPU卡的driver实现类。InsertCpuCardDriver类提供了接触式
 * 基本卡操作接口,包括上电复位、APDU传输、下电等操作.
 * <ul>
 * <li>调用{@link #powerup(OnPowerupListener)}上电</li>
 * <li>调用{@link #powerdown()}下电</li>
 * <li>调用{@link #halt()}关闭</li>
 * </ul>
 */
public class InsertCpuCardDriver extends CpuCardDriver<InsertCpuCardDriver.OnExchangeListener> implements
		InsertDriver {

	/**
	 * 供电电压的常量：3V
	 */
	public static final int VOL_3 = 1;

	/**
	 * 供电电压的常量：5V
	 */
	public static final int VOL_5 = 2;

	/**
	 * 供电电压的常量：1.8V
	 */
	public static final int VOL_18 = 3;

	/**
	 * 默认供电电压
	 */
	public static final int VOL_DEFAULT = VOL_5;
	/**
	 * 上电模式的常量：EMV模式
	 */
	public static final int MODE_EMV = 1;

	/**
	 * 上电模式的常量：设置波特率
	 */
	public static final int MODE_BPS_576 = 2;

	/**
	 * 上电模式的常量：设置波特率为38400 bps
	 */
	public static final int MODE_BPS_384 = 3;

	/**
	 * 上电模式的常量：设置波特率
	 */
	public static final int MODE_BPS_192 = 4;

	/**
	 * 上电模式的常量：SHB模式
	 */
	public static final int MODE_SHB = 5;

	/**
	 * 上电模式的常量：标准ISO7816模式
	 */
	public static final int MODE_ISO = 6;

	/**
	 * 上电模式的常量：TCR模式
	 */
	public static final int MODE_TCR = 7;

	/**
	 * 默认上电模式
	 */
	public static final int MODE_DEFAULT = MODE_EMV;

	/**
	 * 端口名称
	 */
	private String mPort = null;
	/**
	 * Handles voltage, mode, power-up, power-down, presence and halt for this port. Only APDU
	 * exchange goes through the base class.
	 */
	private InsertCardDriver mCardDriver = null;

	/**
	 * 构造函数，构造InsertCpuCardDriver对象，默认端口为"USERCARD"
	 */
	public InsertCpuCardDriver() {
		this("USERCARD");
	}

	/**
	 * 构造函数，构造InsertCpuCardDriver对象
	 * 
	 * @param port
	 *            端口名称
	 */
	public InsertCpuCardDriver(String port) {
		super(775, port);
		mPort = port;
		mCardDriver = new InsertCardDriver(port, 773, 774);
	}

	/**
	 * 设置上电电压,上电前应调用,默认为5v.
	 * 
	 * @param vol
	 *            上电电压类型，取值如下：
	 *            <ul>
	 *            <li><code>{@link #VOL_3}</code>&nbsp;&nbsp; 上电电压3v</li>
	 *            <li><code>{@link #VOL_5}</code>&nbsp;&nbsp; 上电电压5v</li>
	 *            <li><code>{@link #VOL_18}</code>&nbsp;&nbsp; 上电电压1.8v</li>
	 *            </ul>
	 */
	public void setPowerupVoltage(int vol) {
		mCardDriver.setPowerupVoltage(vol);
	}

	/**
	 * 设置上电参数,上电前应调用,默认为{@link #MODE_EMV}
	 * 
	 * @param mode
	 *            上电模式
	 */
	public void setPowerupMode(int mode) {
		mCardDriver.setPowerupMode(mode);
	}

	/**
	 * 接触式上电操作,结果经监听器返回.
	 * 
	 * @see InsertCpuCardDriver.OnPowerupListener
	 * @see OnPowerupListener#onFail(int)
	 * @see OnPowerupListener#onPowerup(int, byte[])
	 * 
	 * @param listener
	 *            上电结果监听器
	 * @throws RequestException
	 *             请求EPT服务可能抛出的异常,请停止后续操作.
	 */
	public void powerup(OnPowerupListener listener) throws RequestException {
		// The port name must be set before the request. onPowerup(Parcel) drops every event whose
		// device name differs from it.
		listener.setPortName(mPort);
		mCardDriver.powerup(listener);

	}

	/**
	 * 在IPC线程内执行回调的上电监听器,用于同步上电时释放阻塞锁.
	 */
	private static abstract class InnerOnPowerupListener extends OnPowerupListener {
		public InnerOnPowerupListener() {
			// Callbacks of this listener run on the IPC thread. That thread is what wakes the
			// caller blocked in the synchronous powerup below.
			setRunOnIPCThread();
		}
	}

	/**
	 * Same as InnerOnPowerupListener, but for the synchronous exchangeApdu. Its callbacks run on
	 * the IPC thread so they can wake the waiting caller.
	 */
	private static abstract class InnerOnExchangeListener extends OnExchangeListener {
		public InnerOnExchangeListener() {
			setRunOnIPCThread();
		}

	}

	/**
	 * 同步APDU命令执行接口.
	 * 
	 * @param apdu
	 *            APDU命令
	 * @param responseApdu
	 *            响应的APDU
	 * @return 错误码,成功时为0
	 * @throws RequestException
	 *             EPT服务崩溃时抛出此异常,请停止后续操作.
	 */
	public int exchangeApdu(byte[] apdu, final BytesBuffer responseApdu) throws RequestException {
		// error serves both as the monitor and as the result holder. A successful exchange never
		// writes it, so the method then returns its initial value.
		final IntegerBuffer error = new IntegerBuffer();
		final BooleanBuffer isCrash = new BooleanBuffer();
		final BooleanBuffer isDone = new BooleanBuffer();
		OnExchangeListener listener = new InnerOnExchangeListener() {

			@Override
			public void onCrash() {
				// A crash carries no error code. The flag makes the caller throw instead of
				// returning a code.
				synchronized (error) {
					isCrash.setData(true);
					isDone.setData(true);
					error.notify();
				}

			}

			@Override
			public void onFail(int errno) {
				// The code is written before notify. The waiter can only read it after regaining
				// the lock, so it sees this value.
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
		// The request is sent while holding the lock on error. A callback must take that lock to
		// notify, so it cannot run before wait() releases it, and the wake-up cannot be missed.
		synchronized (error) {
			if (isExchangePending()) {
				// No request would go out, and no callback would end the wait.
				return OnPowerupListener.ERROR_FAILED;
			}
			exchangeApdu(apdu, listener);
			waitUntilDone(error, isDone);
		}
		// Checked after the lock is released. A crash takes priority over any error code.
		if (isCrash.getData()) {
			throw new RequestException();
		}
		return error.getData();

	}

	/**
	 * Waits on lock, which the caller holds, until a callback sets done. An interrupt does not end
	 * the wait; it is set again on the thread once the callback came.
	 */
	private static void waitUntilDone(Object lock, BooleanBuffer done) {
		boolean interrupted = false;
		while (!done.getData()) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 用于同步接触式上电操作
	 * 
	 * @param atr
	 *            复位数据(ATR),可为null
	 * @param protocol
	 *            协议类型,可为null
	 * @return 错误码,成功时为0
	 * @throws RequestException
	 *             EPT服务崩溃时抛出此异常,请停止后续操作.
	 */
	public int powerup(final BytesBuffer atr, final IntegerBuffer protocol) throws RequestException {
		final IntegerBuffer error = new IntegerBuffer();
		final BooleanBuffer isCrash = new BooleanBuffer();
		final BooleanBuffer isDone = new BooleanBuffer();
		OnPowerupListener listener = new InnerOnPowerupListener() {

			@Override
			public void onCrash() {
				synchronized (error) {
					isCrash.setData(true);
					isDone.setData(true);
					error.notify();
				}
			}

			@Override
			public void onPowerup(int procoltype, byte[] atrdata) {
				// Either buffer may be null, in which case that value is dropped.
				if (atr != null) {
					atr.setData(atrdata);
				}

				if (protocol != null) {
					protocol.setData(procoltype);
				}
				synchronized (error) {
					isDone.setData(true);
					error.notify();
				}
			}

			@Override
			public void onFail(int error_code) {
				error.setData(error_code);
				synchronized (error) {
					isDone.setData(true);
					error.notify();

				}

			}
		};
		// Same ordering as in exchangeApdu: the request goes out under the lock, so the callback's
		// notify cannot come before wait().
		synchronized (error) {
			powerup(listener);
			waitUntilDone(error, isDone);
		}
		if (isCrash.getData()) {
			throw new RequestException();
		}
		return error.getData();
	}

	/**
	 * 下电
	 * 
	 * @return 下电结果,<b>true</b>-下电成功
	 * @throws RequestException
	 *             请求EPT服务可能抛出的异常,请停止后续操作.
	 */
	public boolean powerdown() throws RequestException {
		// Any nonzero code becomes false, and the code itself is not passed on.
		int result = mCardDriver.powerdown();
		if (result == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 用于异步接触式APDU传输
	 * 
	 * @param data
	 *            需要传输的APDU命令
	 * @param listener
	 *            交易结果的监听器，执行结果经此监听器返回，取值参考{@link OnExchangeListener}
	 * @see OnExchangeListener#onFail(int)
	 * @see OnExchangeListener#onSuccess(byte[])
	 * @throws RequestException
	 *             请求EPT服务可能抛出的异常,请停止后续操作.
	 */
	@Override
	public void exchangeApdu(byte[] data, InsertCpuCardDriver.OnExchangeListener listener) throws RequestException {
		// Tags the listener with this driver's port before handing it to the base class.
		listener.setPortName(mPort);
		super.exchangeApdu(data, listener);
	}

	/**
	 * 获取卡片是否存在
	 * 
	 * @return <b>true</b>-存在,<b>false</b>-不存在
	 * @throws RequestException
	 *             请求EPT服务可能抛出的异常,请停止后续操作.
	 */
	@Override
	public boolean exists() throws RequestException {
		return this.mCardDriver.exists();
	}

	/**
	 * 停止APDU监听并关闭给定端口的卡
	 * 
	 * @throws RequestException
	 *             请求EPT服务可能抛出的异常,请停止后续操作.
	 */
	@Override
	public void halt() throws RequestException {
		// Exchange listening is stopped first, then the card on this port is closed.
		stopListenExchange();
		mCardDriver.halt();
	}

	@Override
	public String getDriverName() {
		return "INSERT_CPU";
	}

	/**
	 * 停止上电监听
	 */
	protected void stopListenPowerup() {
		mCardDriver.stopListenPowerup();
	}

	@Override
	public String getDeviceName() {
		return this.mCardDriver.getDeviceName();
	}

	/**
	 * 上电结果监听器<br>
	 * <ul>
	 * <li>成功时,调用{@link OnPowerupListener#onPowerup(int, byte[])}回调函数</li>
	 * <li>失败时,调用{@link OnPowerupListener#onFail(int)}回调函数</li>
	 * </ul>
	 * 只处理与本监听器端口名称相同的设备事件.
	 */
	public static abstract class OnPowerupListener extends InsertCardDriver.OnPowerupListener {

		/** 请求金融卡设备上电前需要先上电,此异常表示上电失败. */
		public static final int ERROR_NOPOWER = 227;
		/** CPU无卡上电结果,不支持的卡片 */
		public static final int ERROR_ATRERR = 162;
		/** 不支持的或者不是sam卡 */
		public static final int ERROR_ATRERR_S = 178;
		/** 未放卡 */
		public static final int ERROR_NOCARD = 251;
		/** 未定义错误 */
		public static final int ERROR_FAILED = 143;
		/** 参数错误 */
		public static final int ERROR_ERRTYPE = 194;
		/** 超时 */
		public static final int ERROR_TIMEOUT = 138;

		/**
		 * 继承InsertCpuCardDriver.OnPowerupListener的公共构造函数
		 * <p>
		 * 此构造函数在子类中会被隐式调用
		 */
		public OnPowerupListener() {

		}

		/**
		 * 使用指定的handler生成InsertCpuCardDriver.OnPowerupListener对象
		 * 
		 * @param handler
		 *            对外部应用生成的handler对象的封装类
		 * @see PausableHandler
		 */
		public OnPowerupListener(PausableHandler handler) {
			super(handler);
		}

		@Override
		protected final void onPowerup(Parcel data) {
			// Parcel layout is: device name, error code, then protocol and ATR only when the code
			// is 0. Reads must follow this order. Events for another port stop after the name and
			// leave the rest unread.
			String name = data.readString();
			Log.i("print", "onPowerup 132 deviceName is " + name + " and mPortName is " + mPortName);

			// mPortName is set by powerup(OnPowerupListener). A listener never passed there holds
			// null and matches no event.
			if (name.equals(mPortName)) {
				int err = data.readInt();
				if (err == 0) {
					int protocol = data.readInt();
					byte[] atr = data.createByteArray();
					onPowerup(protocol, atr);
				} else {
					onFail(err);
				}
			}
		}

		public abstract void onPowerup(int protocol, byte[] atr);

		public abstract void onFail(int error);

		@Override
		public final int getEventId() {
			return 1027;
		}
		/**
		 * 端口名称
		 */
		private String mPortName = null;

		protected final void setPortName(String portName) {
			mPortName = portName;
		}

	}

	public static abstract class OnExchangeListener extends CpuCardDriver.OnExchangeListener {

		/**
		 * 请求时,data为null<br>
		 * 响应时,数据长度异常
		 */
		public static final int ERROR_DATAERR = 226;
		/**
		 * 接触式卡类:CPU无卡,TCR无电
		 */
		public static final int ERROR_NOPOWER = 227;
		/**
		 * 接触式卡类:卡未掉电不在位
		 */
		public static final int ERROR_NOCARD = 251;
		/**
		 * 接触式卡类:期望响应时，收到错误响应
		 */
		public static final int ERROR_FORRESP = 230;
		/**
		 * 接触式卡类:CPU卡T=0使用：接收的SW12与发送的不一样
		 */
		public static final int ERROR_SWDIFF = 231;
		/**
		 * 未定义错误
		 */
		public static final int ERROR_FAILED = 143;
		/**
		 * 接口函数内部错误，在设置端口时，输入参数接口类型错误
		 */
		public static final int ERROR_ERRTYPE = 194;
		/**
		 * 超时
		 */
		public static final int ERROR_TIMEOUT = 138;

		@Override
		public final int getEventId() {
			return 1026;
		}

		/**
		 * 结果为0或{@link #ERROR_SWDIFF}时视为成功
		 */
		@Override
		public boolean checkResult(int err_code) {
			boolean err_code_T0 = false;
			// Under T=0 a received SW12 that differs from the sent one (231) is accepted like 0.
			// Every other code counts as failure.
			if ((err_code == 0) || (err_code == ERROR_SWDIFF)) {
				err_code_T0 = true;
			} else {
				err_code_T0 = false;
			}
			return err_code_T0;
		}

		/**
		 * 交易失败时调用此接口
		 * 
		 * @param error
		 *            错误代码
		 * @see InsertCpuCardDriver.OnExchangeListener
		 */
		@Override
		public abstract void onFail(int error);

		/**
		 * 交易成功时调用此接口
		 * 
		 * @param data
		 *            CPU卡对APDU响应的数据
		 * @see InsertCpuCardDriver.OnExchangeListener
		 */
		@Override
		public abstract void onSuccess(byte[] data);
	}
}
