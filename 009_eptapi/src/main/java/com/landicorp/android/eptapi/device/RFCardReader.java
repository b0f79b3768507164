/*
 * Drives a contactless card reader through MasterController: each call packs its arguments and the
 * reader's device name (as GBK bytes) into a Parcel and sends it with a numeric request code. It
 * then either reads an int status from a reply Parcel or hands over a RemoteListener that receives
 * events later. Readers come from a default singleton named "USERCARD" or from a per-name cache.
 * Search and activation each keep one saved listener ID in ServiceVariable; while that ID still
 * resolves, a new search or activate call returns without doing anything. The nested listener
 * classes parse event Parcels, drop events meant for another device name, release the saved ID,
 * and then dispatch to abstract callbacks.
 */
package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class RFCardReader {
	public static final int PARAM_RXCONTROL2 = 2;
	public static final int PARAM_RXTHRESHOLD_A = 3;
	public static final int PARAM_RXTHRESHOLD_B = 4;
	public static final int PARAM_MODCONDUCTANCE = 5;
	public static final int PARAM_RXWAIT_A = 6;
	public static final int PARAM_RXWAIT_B = 7;
	public static final int PARAM_HIGHBAUDRATE_ENABLE = 11;
	public static final String EXTRFCOM_READER_PREFIX = "EXTRFCOM";
	
	/**
	 * ID from ServiceVariable.saveListener for the pending search listener. All three search
	 * methods share it, and each uses it as the busy flag: while it resolves to a listener, no new
	 * search starts.
	 */
	private int mOnSearchListenerID = 0;
	/**
	 * Same role as mOnSearchListenerID, but for the asynchronous activate call; because it is kept
	 * separately, an activation is not blocked by a pending search.
	 */
	private int mOnActivateListenerID = 0;
	/**
	 * Sent with every request and compared with the name carried in incoming events, so several
	 * readers can share the listener machinery.
	 */
	private String deviceName = "USERCARD";
	
	public static final int LED_YELLOW = 0;
	public static final int LED_BLUE = 1;
	public static final int LED_GREEN = 2;
	public static final int LED_RED = 3;
	
	private MasterController mMCtl;
	public RFCardReader(){
		mMCtl = MasterController.getInstance();
	}
	/**
	 * Created at class load with the default name and never put into mOtherInstance, so
	 * getOtherInstance("USERCARD") returns a different object with its own listener IDs.
	 */
	private static RFCardReader mInstance = new RFCardReader();
	
	public static RFCardReader getInstance(){
		return mInstance;
	}

	/**
	 * Called when a client package quits. Its listeners were detached with it, so the one saved
	 * here no longer marks the reader busy for the next client.
	 */
	public static void removeInstance(String packageName) {
		// Only the default instance's two IDs are removed here, and the listeners are not
		// uninstalled from MasterController as stopSearchLocal does; readers from getOtherInstance
		// keep their IDs.
		ServiceVariable.removeListener(mInstance.mOnSearchListenerID);
		ServiceVariable.removeListener(mInstance.mOnActivateListenerID);
	}
	
    private static Map<String, RFCardReader> mOtherInstance;

    /**
     * Lazily creates the map and caches one reader per name, so repeated calls with the same name
     * share busy state. The class-level lock also means no caller can see a cached reader before
     * its deviceName is set.
     */
    public synchronized static RFCardReader getOtherInstance(
            String deviceName) {
        if (null == mOtherInstance) {
            mOtherInstance = new HashMap<String, RFCardReader>();
        }
        RFCardReader device = mOtherInstance.get(deviceName);
        if (null == device) {
            device = new RFCardReader();
            mOtherInstance.put(deviceName,
                    device);
            device.deviceName = deviceName;
        }
        return device;
    }
	
	/**
	 * 设置读卡器参数<br>
	 * @param paramName 参数名目前只有<br>
	 * {@link #PARAM_RXCONTROL2}<br>
	 * {@link #PARAM_RXTHRESHOLD_A}<br>
	 * {@link #PARAM_RXTHRESHOLD_B}<br>
	 * {@link #PARAM_MODCONDUCTANCE}<br>
	 * {@link #PARAM_RXWAIT_A}<br>
	 * {@link #PARAM_RXWAIT_B}<br>
	 * {@link #PARAM_HIGHBAUDRATE_ENABLE}<br>
	 * @param value 参数值，对应每个参数值有所差异
	 * @return 是否设置成功
	 */
	public boolean setParameter(int paramName, int value) {
		// Writes parameter id, value and device name in that order. Any failure, whether a
		// RequestException or an empty reply, comes back as false instead of an exception.
		Parcel data = Parcel.obtain();
		Parcel reply  = Parcel.obtain();
		try {
			data.writeInt(paramName);
			data.writeInt(value);
			data.writeByteArray(StringUtil.getGBK(deviceName));
			mMCtl.request(527, data, reply );
			// A status of 0 means success; a reply with no data counts as failure and is not read.
			return reply.dataAvail()>0?(reply.readInt() == 0):false;
		} catch (RequestException e) {
			e.printStackTrace();
		} finally {
			data.recycle();
			reply.recycle();
		}
		return false;
	}
	/**
	 * 开始感应读卡(监听器将置保存方式，持续监听感应事件)<br>
	 * 如果寻卡时蜂鸣器是关闭状态，开始寻卡时蜂鸣器会短响一声<br>
	 * 如果寻卡时蜂鸣器是打开状态，开始寻卡时蜂鸣器不会短响一声<br>
	 * 当寻到卡片的时候，如果激活过程已经执行成功，信息将通过监听器返回<br>
	 * 当寻到卡片的时候，如果激活环节发生失败，将关闭读卡器电场<br>
	 * 当寻到卡片的时候，如果激活环节还没有执行，仅仅快寻到卡片<br>
	 * @param act 调用寻卡的activity，传null表示在应用程序后台运行
	 * @param listener 监听器将置保存方式，持续监听感应事件
	 * @exception RequestException 请求偶然过程失败，请勿随意捕获，尽量到抛出
	 */
	public synchronized void searchCard(Activity act,OnSearchListener listener) throws RequestException{
		// A null listener is ignored silently, as is a call made while an earlier search listener
		// is still saved; call stopSearch first to start over.
		if(listener == null)
			return;
		if(ServiceVariable.getListener(mOnSearchListenerID)!=null)
			return;
		// Locks the listener so the started/reader check and the update are atomic with respect to
		// onListened and onDetached, which clear started under the same lock.
		synchronized (listener) {
			// A listener already started on this same reader passes; only reuse across two readers
			// is rejected.
			if(listener.isStarted() && listener.getReader() != this){
				throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
			}
			listener.setReader(this);
			listener.setStarted(true);
		}
		
		// Saved before the request is sent, so stopSearchLocal, which runs when the event arrives,
		// can find and remove it.
		mOnSearchListenerID = ServiceVariable.saveListener(listener);
		Parcel data = Parcel.obtain();
		data.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			// Installed before the request so the event for this search has a receiver when it
			// comes back.
			mMCtl.installListener(listener);
			// The Activity is passed through as the task; per the javadoc, null means the search
			// runs in the background.
			mMCtl.setTaskID(act);
			mMCtl.request(513, data, listener);
		} finally {
			data.recycle();
		}
	}
	
	/**
	 * 激活并开始感应读卡(监听器将置保存方式，持续监听感应事件)<br>
	 * 如果寻卡时蜂鸣器是关闭状态，开始寻卡时蜂鸣器会短响一声<br>
	 * 如果寻卡时蜂鸣器是打开状态，开始寻卡时蜂鸣器不会短响一声<br>
	 * 如果寻到ISO14443A类型的卡，将优先按照此类型的卡片激活，即PRO、S50、S70、CPU卡<br>
	 * 激活顺序依次为S50、S70、PRO、CPU；如果寻到ISO14443B类型的卡，将只激活CPU卡<br>
	 * @param listener 监听器将置保存方式，持续监听感应事件
	 * @exception RequestException 请求偶然过程失败，请勿随意捕获，尽量到抛出
	 */
	public synchronized void searchCardAndActivate(OnSearchAndActivateListener listener) throws RequestException {
		if(listener == null)
			return;
		if(ServiceVariable.getListener(mOnSearchListenerID)!=null)
			return;
		synchronized (listener) {
			if(listener.isStarted() && listener.getReader() != this){
				throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
			}
			listener.setReader(this);
			listener.setStarted(true);
		}
		mOnSearchListenerID = ServiceVariable.saveListener(listener);
		
		// 每项为 {卡片类型, 激活使用的驱动类型}
		int[][] cards = new int[][]{
				{OnSearchListener.S50_CARD,0},
				{OnSearchListener.S70_CARD,1},
				{OnSearchListener.S50_PRO_CARD,2},
				{OnSearchListener.S70_PRO_CARD,2},
				{OnSearchListener.PRO_CARD,2},
				{OnSearchListener.CPU_CARD,5}
		};
		Parcel data = Parcel.obtain();
		data.writeByteArray(StringUtil.getGBK(deviceName));
		data.writeInt(cards.length);
		for(int i=0;i<cards.length;i++){
			data.writeInt(cards[i][0]);
			data.writeInt(cards[i][1]);
		}
		// Unlike the two searchCard overloads, no task ID is set before this request.
		try {
			mMCtl.installListener(listener);
			mMCtl.request(513,data,listener);
		} finally{
			data.recycle();
		}
	}
	
	/**
	 * 开始感应读卡(监听器将置保存方式，持续监听感应事件)<br>
	 * 如果寻卡时蜂鸣器是关闭状态，开始寻卡时蜂鸣器会短响一声<br>
	 * 如果寻卡时蜂鸣器是打开状态，开始寻卡时蜂鸣器不会短响一声<br>
	 * @param listener 监听器将置保存方式，持续监听感应事件
	 * @exception RequestException 请求偶然过程失败，请勿随意捕获，尽量到抛出
	 */
	public synchronized void searchCard(OnSearchListener listener) throws RequestException {
		if(listener == null)
			return;
		if(ServiceVariable.getListener(mOnSearchListenerID)!=null)
			return;
		synchronized (listener) {
			if(listener.isStarted() && listener.getReader() != this){
				throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
			}
			listener.setReader(this);
			listener.setStarted(true);
		}
		mOnSearchListenerID = ServiceVariable.saveListener(listener);
		Parcel data = Parcel.obtain();
		data.writeByteArray(StringUtil.getGBK(deviceName));		
		try {
			mMCtl.installListener(listener);
			// Uses -1 as the task ID, where the other overload passes an Activity.
			mMCtl.setTaskID(-1);
			mMCtl.request(513, data, listener);
		} finally {
			data.recycle();
		}
		
	}
	
	/**
	 * 点亮读卡器灯
	 * @param byIndex 被点亮的灯<br>
	 * {@link #LED_YELLOW},{@link #LED_BLUE},{@link #LED_GREEN},{@link #LED_RED}
	 * @return 是否成功
	 */
    public boolean turnOnLed(int byIndex) {
        // The first int selects the action, 1 here and 0 in turnOffLed, and both use the same
        // request code. Example: turnOnLed(LED_RED) writes 1, 3 and then the name.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(1);
            data.writeInt(byIndex);
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(526, data, reply);
            return reply.dataAvail() > 0 ? (reply.readInt() == 0) : false;
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return false;
    }
    
    /**
	 * 点亮读卡器灯
	 * @param byIndex 被点亮的灯<br>
	 * {@link #LED_YELLOW},{@link #LED_BLUE},{@link #LED_GREEN},{@link #LED_RED}
	 * @return 是否成功
     * @deprecated 请使用{@link #turnOnLed(int)}
	 */
    public boolean trunOnLed(int byIndex) {
        // Kept as an alias that forwards to turnOnLed.
        return turnOnLed(byIndex);
    }
	
    /**
     * 熄灭读卡器灯
     * @param byIndex 被熄灭的灯<br>
     * {@link #LED_YELLOW},{@link #LED_BLUE},{@link #LED_GREEN},{@link #LED_RED}
     * @return 是否成功
     */
    public boolean turnOffLed(int byIndex) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(0);
            data.writeInt(byIndex);
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(526, data, reply);
            return reply.dataAvail() > 0 ? (reply.readInt() == 0) : false;
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return false;
    }
	
    /**
     * 熄灭读卡器灯
     * @param byIndex 被熄灭的灯<br>
     * {@link #LED_YELLOW},{@link #LED_BLUE},{@link #LED_GREEN},{@link #LED_RED}<br>
     * @return 是否成功
     * @deprecated 请使用 {@link #turnOffLed(int)}
     */
    public boolean trunOffLed(int byIndex) {
        // Kept as an alias that forwards to turnOffLed.
        return turnOffLed(byIndex);
    }
    
	/**
	 * 停止感应读卡
	 * @exception RequestException 请求偶然过程失败，请勿随意捕获，尽量到抛出
	 */
	public synchronized void stopSearch() throws RequestException {
		// The stop request is sent only if a search listener was still saved. After the listener
		// has received its event it has already removed itself, so nothing is sent. The activation
		// listener is left as it is.
		if (stopSearchLocal()) {
			Parcel data = Parcel.obtain();
			try {
				data.writeByteArray(StringUtil.getGBK(deviceName));
				mMCtl.request(514, data);
			} finally {
				data.recycle();
			}
		}
	}
	/**
	 * 读卡器设备是否存在
	 * @return 是否存在
	 * @exception RequestException 请求偶然过程失败，请勿随意捕获，尽量到抛出
	 */
    public boolean exists() throws RequestException {
        // Unlike setParameter, this lets RequestException escape and reads the reply without
        // checking dataAvail; only a value of exactly 1 means present.
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(515, data, reply);
            return reply.readInt() == 1;
	} finally {
		data.recycle();
		reply.recycle();
	}
    }
	
    /**
	* 得到驱动(该函数不会上传上层应用，对性能没有过大影响）<br>
	* 卡片已激活时可以通过使用本函数片刻返回到应用层，以方便操作<br>
	* @param driverName 驱动名<br>
	* {@link RFDriver#S50},{@link RFDriver#S70},{@link RFDriver#PRO},{@link RFDriver#CPU},
	* {@link RFDriver#ID},{@link RFDriver#FELICA}
	* @return 支持，返回驱动;不支持，返回null
	*/
	public RFDriver getDriver(String driverName ){
		// The driver is built for this reader's device name, so drivers from different readers are
		// kept apart; a null result means the name is unsupported.
		return CardDriverFactory.getInstance().createRFCardDriver(deviceName,driverName);
	}
    
    /**
     * 同步架购
     * 注：该方法和 activate(String driverName, OnActiveListener listener)和含义有很大不同，请区分开来使用<br>
     * 开始激活搜索到的卡，在卡激活后会停止感应读卡<br>
     * 调用本方法时必须已完成搜卡操作<br>
     * 即调用本方法时卡必须已在感应区<br>
     * 即不能在调用本方法前使用{@link #stopSearch}停止搜索<br>
     * @param driverName 驱动名<br>
     * {@link RFDriver#S50} -激活搜索到的S50<br>
     * {@link RFDriver#S70} -激活搜索到的S70<br>
     * {@link RFDriver#PRO} -激活搜索到的PRO<br>
     * {@link RFDriver#CPU} -激活搜索到的CPU<br>
     * 上述不得自由组合<br>
     * @param responseData 上一次应答数据
     * @return 激活后的返回参数
     * @exception RequestException 请求偶然过程失败，请勿随意捕获，尽量到抛出
     */
    public int activate(String driverName, BytesBuffer responseData) throws RequestException {
        // Here the driver name is written before the device name. The reply holds an int result
        // and then a byte array, and the array is copied into responseData even when the result is
        // nonzero; responseData must not be null.
        Parcel data = Parcel.obtain();
	Parcel reply = Parcel.obtain();
        try {
	    data.writeByteArray(StringUtil.getGBK(driverName));
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(528, data, reply);
            int r = reply.readInt();
	    responseData.setData(reply.createByteArray());
	    return r;
        } finally {
            data.recycle();
	    reply.recycle();
        }
    }
	
    /**
     * 开始激活搜索到的卡（当nType=ID或者FELICA时，采用按次扫描模式，扫描一次后自动退出扫描）<br>
     * 调用本方法时激活时，如果电源没有打开，将自动打开电场<br>
     * 如果调用了本方法，应当在{@link #stopSearch()}后方才能调用本方法<br>
     * @param driverName 激活卡的驱动名 
     * @param listener 监听器将置保存方式，持续监听激活事件
     * @throws RequestException 请求偶然过程失败，请勿随意捕获，尽量到抛出
     */
	public synchronized void activate(String driverName, OnActiveListener listener) throws RequestException {
		// The order of checks matters. A null listener is ignored. An unsupported driver is
		// reported through notifyUnsupport even while another activation is pending. Only after
		// that does the busy check on the activate ID run.
		if (listener == null) {
			return;
		}
		RFDriver driver = getDriver(driverName);
		if(driver == null){
			listener.notifyUnsupport(driverName);
			return;
		}
		if(ServiceVariable.getListener(mOnActivateListenerID)!=null)
			return;
		synchronized (listener) {
			if (listener.isStarted() && listener.getReader() != this) {
				throw new IllegalArgumentException(
						"one listener cannot be used to listen two devices!");
			}
			listener.setReader(this);
			listener.setStarted(true);
		}
		mOnActivateListenerID = ServiceVariable.saveListener(listener);
		
		// Stored on the listener so onListened can hand it to onCardActivate when the event
		// arrives.
		listener.setDriver(driver);
		mMCtl.installListener(listener);
		
		Parcel data = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(driverName));
			data.writeByteArray(StringUtil.getGBK(deviceName));
			mMCtl.request(517, data, listener);
		} finally{
			data.recycle();
		}
	}
	
	/**
	 * Returns whether a search listener was still saved. It is reached both from stopSearch and
	 * from the listener's own event handling, and the removal happens only once.
	 */
	private synchronized boolean stopSearchLocal(){
		RemoteListener listener = ServiceVariable.removeListener(mOnSearchListenerID);
		if (listener == null)
			return false;
		mMCtl.uninstallListener(listener);
		return true;
	}
	
	/**
	 * Activation counterpart of stopSearchLocal; it is called only from OnActiveListener once a
	 * matching event arrives.
	 */
	private synchronized void stopActivate(){
		RemoteListener listener = ServiceVariable.removeListener(mOnActivateListenerID);
		if (listener == null)
			return;
		mMCtl.uninstallListener(listener);
    }

	
	/**
	 * Same values as the card-type constants in OnSearchListener. They are used in
	 * OnSearchAndActivateListener.onCardPass, which maps 0, 1, 2 and 5 to drivers and leaves 3 and
	 * 4 unmapped.
	 */
	private static final int CARDTYPE_S50_CARD = 0;
	private static final int CARDTYPE_S70_CARD = 1;
	private static final int CARDTYPE_PRO_CARD = 2;
	private static final int CARDTYPE_S50_PRO_CARD = 3;
	private static final int CARDTYPE_S70_PRO_CARD = 4;
	private static final int CARDTYPE_CPU_CARD = 5;
	
	public static abstract class OnSearchListener extends RemoteListener {
		private RFCardReader reader;
		private boolean isStarted;
		public OnSearchListener() {
			super();
		}

		public void setStarted(boolean started) {
			isStarted = started;
		}

		public boolean isStarted() {
			return isStarted;
		}

		public OnSearchListener(PausableHandler h) {
			super(h);
		}

		/**
		 * Holds the event Parcel while the callbacks run, so a subclass's onCardPass can read the
		 * fields that follow the card type.
		 */
		Parcel dataListened;
		@Override
		protected final void onListened(Parcel data) {
			dataListened = data;
			// The event layout is an int result; on 0 it is followed by an int card type and an
			// optional device name.
			int nRet = data.readInt();
			if (nRet == 0) {
				// 取出卡片类型
				int nCardType = data.readInt();
				if(data.dataAvail()>0){
					// 取出设备名称
					String name = data.readString();
					// An event naming another reader is ignored before anything changes, so this
					// search stays saved and active.
					if(!name.equals(reader.deviceName)){
						return;
					}
				}
				// 停止感应读卡器
				stopSearchLocal();

				// The search was released just above, before this callback, so the callback itself
				// may call searchCard again without hitting the busy check.
				onCardPass(nCardType);
			} else {
				// 停止感应读卡器
				stopSearchLocal();

				// 返回错误码
				onFail(nRet);
			}
			dataListened = null;
		}
		/**
		 * Started is cleared under the listener lock, and that lock is released before calling the
		 * reader's synchronized method. searchCard takes the reader lock first and then the
		 * listener lock, so holding them in the opposite order could deadlock.
		 */
		private void stopSearchLocal(){
			RFCardReader reader = this.reader;
			synchronized (this) {
				setStarted(false);
			}
			reader.stopSearchLocal();
		}
		/**
		 * 成功
		 * @param cardType 卡片类型
		 * <br>
		 * {@link #S50_CARD}-S50<br>
		 * {@link #S50_PRO_CARD}-S50和PRO混合卡<br>
		 * {@link #S70_CARD}-S70<br>
		 * {@link #PRO_CARD}-PRO<br>
		 * {@link #S70_PRO_CARD}-S70和PRO混合卡<br>
		 * {@link #CPU_CARD}-CPU<br>
		 */
		public abstract void onCardPass(int cardType);

		/***
		 * 失败
		 * @param nErrorCode 错误信息<br>
		 * {@link #ERROR_TRANSERR}-通讯错误<br>
		 * {@link #ERROR_PROTERR}-协议错误<br>
		 * {@link #ERROR_MULTIERR}-卡片冲突<br>
		 * {@link #ERROR_CARDTIMEOUT}-操作超时<br>
		 * {@link #ERROR_CARDNOACT}-卡未激活<br>
		 * */
		public abstract void onFail(int nErrorCode);

		public static final int ID = 0x301;
		public static final int S50_CARD = 0;
		public static final int S70_CARD = 1;
		public static final int PRO_CARD = 2;
		public static final int S50_PRO_CARD = 3;
		public static final int S70_PRO_CARD = 4;
		public static final int CPU_CARD = 5;
		public static final int ERROR_TRANSERR = 0xA2;
		public static final int ERROR_PROTERR = 0xA3;
		public static final int ERROR_MULTIERR = 0xA4;
		/**
		 * Same value as ERROR_MULTIERR under a second name, so callers matching either one see the
		 * same code.
		 */
		public static final int ERROR_MUTILERR = ERROR_MULTIERR;
		public static final int ERROR_CARDTIMEOUT = 0xA7;
		public static final int ERROR_CARDNOACT = 0xB3;

		@Override
		public final int getEventId() {
			return ID;
		}


		/**
		 * 获取和本监听器相关的读卡器
		 * @return 读卡器
		 */
		public RFCardReader getReader() {
			return reader;
		}

		/**
		 * Package-private, so only the reader can bind a listener, inside searchCard or
		 * searchCardAndActivate.
		 */
		void setReader(RFCardReader reader) {
			this.reader = reader;
		}
		@Override
		public void onDetached() {
			// Only the started flag is cleared; the ID stays saved in ServiceVariable until
			// stopSearch, an event or removeInstance removes it.
			synchronized (this) {
				setStarted(false);
			}
		}
	}

	// 寻卡并在寻到卡后激活的监听器
	public static abstract class OnSearchAndActivateListener extends OnSearchListener{
		boolean forSearch = true;
		/**
		 * When runOnUi is false, setRunOnIPCThread is called; the no-argument constructor takes
		 * this path.
		 */
		public OnSearchAndActivateListener(boolean runOnUi) {
			if (!runOnUi) {
				setRunOnIPCThread();
			}
		}
		public OnSearchAndActivateListener() {
			this(false);
		}
		/**
		 * 成功
		 * @param cardType 卡片类型
		 * <br>
		 * {@link #S50_CARD}-S50<br>
		 *  {@link #S50_PRO_CARD}-S50和PRO混合卡<br>
		 *  {@link #S70_CARD}-S70<br>
		 *  {@link #PRO_CARD}-PRO<br>
		 *  {@link #S70_PRO_CARD}-S70和PRO混合卡<br>
		 *  {@link #CPU_CARD}-CPU<br>
		 */
		@Override
		public final void onCardPass(int cardType)
		{
			// Extra activation data follows the device name: an int activation result, an int card
			// type and a byte array of the response. If there is none, the card was only found and
			// onActivateUnsupport is reported.
			if(dataListened.dataAvail() > 0)
			{
				// Activation data carries its own result, so the next onFail is still routed to
				// onSearchFail.
				forSearch = true;
				//取出激活成功/失败标志
				int nRet = dataListened.readInt();
				int nCardType = dataListened.readInt();
				byte[] outBuffer = dataListened.createByteArray();
				RFDriver driver = null;
				if(nRet != 0)
				{
					// On a nonzero result the card type and buffer are read but not used.
					onActivateFail(nRet);
				}else
				{
					// Example: with result 0 and card type 4 (S70 with PRO), no case matches,
					// driver stays null and onActivateUnsupport is called instead of onSuccess.
					switch(nCardType)
					{
					case CARDTYPE_S50_CARD:
						driver = getReader().getDriver("S50");
						break;
					case CARDTYPE_S70_CARD:
						driver = getReader().getDriver("S70");
						break;
					case CARDTYPE_PRO_CARD:
						driver = getReader().getDriver("PRO");
						break;
					case CARDTYPE_CPU_CARD:
						driver = getReader().getDriver("CPU");
						break;
					default:
						break;
					}
					if(driver == null){
						onActivateUnsupport();
					}else{
						onSuccess(driver, outBuffer);
					}
				}

			}else{
				onActivateUnsupport();
			}
		}
		/**
		 * 成功
		 * @param driver 卡操作句柄
		 * @param responseData 激活应答数据
		 */
		public abstract void onSuccess(RFDriver driver, byte[] responseData);

		/***
		 * 失败
		 * @param nErrorCode 错误信息<br>
		 */
		@Override
		public final void onFail(int nErrorCode){

			if(forSearch)
			{
				onSearchFail(nErrorCode);
			}else
			{
				forSearch = true;
				onActivateFail(nErrorCode);
			}
		}

		/**
		 * 激活卡失败回调 
		 * @param errCode 错误码
		 */
		public abstract void onActivateFail(int errCode);
		/**
		 * 搜卡失败回调 
		 * @param errCode 错误码
		 */
		public abstract void onSearchFail(int errCode);


		/***
		 * 不支持激活操作返回<br>
		 * 当从OnSearchListener调用（即采用OnSearchListener搜卡）时，不能调用本函数<br>
		 * 当采用OnSearchAndActivateListener搜卡时，卡类型是ID或FELICA时注意提醒应用层调用该函数，该函数调用后RF自动停止搜卡<br>
		 */
		public void onActivateUnsupport(){

		}
	}


	public static abstract class OnActiveListener extends RemoteListener {
		private RFCardReader reader = null;
		private boolean started;
		void setReader(RFCardReader reader) {
			this.reader = reader;
		}

		public void setStarted(boolean started) {
			this.started = started;
		}

		public boolean isStarted() {
			return started;
		}

		public RFCardReader getReader() {
			return reader;
		}

		public OnActiveListener(PausableHandler h) {
			super(h);
		}

		public OnActiveListener() {
			super();
		}

		/**
		 * The last activation response. It is replaced on every matching event, and set to null
		 * when the result is nonzero, so after a failed activation getLastCardSerialNo throws.
		 */
		private byte[] outData;

		@Override
		protected final void onListened(Parcel data) {
			// The event layout is an int result, a byte array only when the result is 0, and then
			// an optional device name.
			int nRet = data.readInt();

			byte[] outData = null;
			if (nRet == 0) {
				outData = data.createByteArray();
			}
			RFCardReader reader = this.reader;
			if (data.dataAvail() > 0) {
				String deviceName = data.readString();
				// A missing or empty name is treated as this reader's event; only a differing
				// non-empty name is ignored, and in that case the activation stays saved.
				if (deviceName != null && !deviceName.isEmpty()
						&& !reader.deviceName.equals(deviceName)) {
					return;
				}
			}
			// The started flag and the saved ID are released before the callbacks, so
			// onCardActivate or onActivateError can start a new activation.
			synchronized (this) {
				setStarted(false);
			}
			stopActivateHere(reader);
			this.outData = outData;
			if(nRet != 0){
				onActivateError(nRet);
			}else{
				// mDriver is the driver that activate resolved and stored through setDriver before
				// the request.
				onCardActivate(mDriver);
			}
		}

		private void stopActivateHere(RFCardReader reader) {
			// The reader is null only if this listener was never passed to activate.
			if (reader != null) {
				reader.stopActivate();
			}
		}
		/**
		 * 激活/同步架购结束,此时卡不能再往卡片里面写命令了
		 * @param driver 卡操作句柄
		 */
		public abstract void onCardActivate(RFDriver driver);

		/**
		 * 激活、同步架购失败
		 * @param errorCode 错误码<br>
		 * {@link #ERROR_TRANSERR}-通讯错误<br>
		 * {@link #ERROR_PROTERR}-协议错误<br>
		 * {@link #ERROR_CARDTIMEOUT}-操作超时<br>
		 */
		public abstract void onActivateError(int errorCode);

		/**
		 * 当不支持的驱动类型（参见类RFDriver）
		 * @param driverName 不支持的驱动名<br>
		 * {@link RFDriver}-驱动类型<br>
		 */
		public abstract void onUnsupport(String driverName);
		/**
		 * 激活失败，返回错误码
		 */
		public static final int ERROR_TRANSERR = 0xA2;
		public static final int ERROR_PROTERR = 0xA3;

		public static final int ERROR_CARDTIMEOUT = 0xA7;
		private static final int ID = 0x302;

		@Override
		public final int getEventId() {
			return ID;
		}

		/**
		 * Responses under 8 bytes give null. Otherwise the first 2 bytes are skipped and each full
		 * 6-byte block contributes its first 4 bytes. Example: a length of 14 gives two blocks, at
		 * offsets 2 and 8, 4 bytes each. A length of 11 gives one block at offset 2 and then a
		 * trailing part from offset 8, passed with length -1.
		 */
		public byte[] getLastCardSerialNo() {
			if (null == outData) {
				throw new IllegalStateException("the card has not activated");
			} else if (outData.length < 8) {
				return null;
			} else {
				int uidclCount = (outData.length - 2) / 6;

				int count = uidclCount
						+ (((outData.length - 2) % 6 == 0) ? 0 : 1);
				byte[][] uids = new byte[count][];
				for (int i = 0; i < uidclCount; i++) {
					uids[i] = BytesUtil.subBytes(outData, 2 + i * 6, 4);
				}
				if (count > uidclCount) {
					uids[uidclCount] = BytesUtil.subBytes(outData, 2
							+ uidclCount * 6, -1);
				}
				return BytesUtil.merage(uids);
			}
		}

		/**
		 * 获取卡上次应答内容
		 * @return 卡上次应答内容
		 */
		public byte[] getLastResponseData() {
			return outData;
		}

		private RFDriver mDriver = null;
		/**
		 * onUnsupport is wrapped in a Runnable and handed to post rather than called directly from
		 * activate.
		 */
		protected final void notifyUnsupport(final String driverName) {
            post(new Runnable() {
                @Override
                public void run() {
                    onUnsupport(driverName);
                }
            });
		}

		protected final void setDriver(RFDriver driver) {
			mDriver = driver;
		}

		@Override
		public void onDetached() {
			synchronized (this) {
				setStarted(false);
			}
		}

	}
}
