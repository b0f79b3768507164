/*
 * Drives an inserted-card reader through the shared MasterController. searchCard saves the
 * listener in ServiceVariable, installs it, and sends request 769 with the device name as GBK
 * bytes; stopSearch and isCardExists send 770 and 771 with the same payload. The saved listener ID
 * acts as the busy marker: while ServiceVariable still returns a listener for it, a new search
 * returns silently. When the event arrives, OnSearchListener.onListened clears its started flag
 * and removes itself through stopSearchLocal, then reports onCardInsert for code 0 or onFail
 * otherwise. The default singleton serves "USERCARD", and getOtherInstance builds readers for
 * other device names.
 */
package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Manage IC card.<br>
 * 管理IC卡读卡器。
 */
public class InsertCardReader {
    /**
     * ID of the pending search listener in ServiceVariable. It keeps its last value after removal,
     * so the busy check depends on the lookup returning null.
     */
    private int mOnSearchListenerID = 0;
    private MasterController mMCtl = MasterController.getInstance();
    private String deviceName;

    private static InsertCardReader mInstance = new InsertCardReader();

    /**
     * Created lazily under the class lock; each getOtherInstance call replaces the entry for its
     * name with a fresh reader.
     */
    private static Map<String, InsertCardReader> mOtherInstance;
    public static final String MASTER_CARD_READER = "MASTERCARD";

    public static InsertCardReader getInstance() {
        return mInstance;
    }

    /**
     * Called when a client package quits. Its listeners were detached with it, so the one saved
     * here no longer marks the reader busy for the next client.
     */
    public static void removeInstance(String packageName) {
        // Clears only the default singleton's saved listener; readers made by getOtherInstance are
        // not touched here.
        ServiceVariable.removeListener(mInstance.mOnSearchListenerID);
    }

    public static synchronized InsertCardReader getOtherInstance(String deviceName) {
        if (mOtherInstance == null)
            mOtherInstance = new HashMap<String, InsertCardReader>();
        // A new reader on every call, so two calls with the same name give separate readers with
        // independent listener IDs.
        InsertCardReader temp = new InsertCardReader(deviceName);
        mOtherInstance.put(deviceName, temp);
        return temp;
    }

    private InsertCardReader() {
        this("USERCARD");
    }

    private InsertCardReader(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Search the card.<br>
     * 搜寻IC卡
     *
     * @param listener Listener to receive the result.<br>事件监听器。
     * @throws RequestException If the insertCardReader has not been closed.<br>IC卡已经启用 等其他原因
     */
    public synchronized void searchCard(Activity a, OnSearchListener listener) throws RequestException {
        if (listener == null) return;
        // A search already pending makes this call return without error, and the new listener is
        // never called.
        if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
            return;
        }
        // Locks the same monitor that onListened and onDetached use for the started flag. A
        // listener may be restarted on the reader it already belongs to, but not on a second
        // reader while it is started.
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this)
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            listener.setReader(this);
            listener.setStarted(true);
        }
        // Saved before the request so that stopSearchLocal, run from onListened, finds it. If the
        // request throws, the listener stays saved and the reader stays busy until stopSearch.
        mOnSearchListenerID = ServiceVariable.saveListener(listener);
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        try {
            mMCtl.installListener(listener);
            // Binds the request to the given activity; the overload without an activity passes -1.
            mMCtl.setTaskID(a);
            mMCtl.request(769, data, listener);
        } finally {
            // The parcel is recycled even when the request throws.
            data.recycle();
        }
    }

    /**
     * Search the card.<br>
     * 搜寻IC卡
     *
     * @param listener Listener to receive the result.<br>事件监听器。
     * @throws RequestException If the insertCardReader has not been closed.<br>IC卡已经启用 等其他原因
     */
    public synchronized void searchCard(OnSearchListener listener) throws RequestException {
        if (listener == null) return;
        if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
            return;
        }
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this)
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            listener.setReader(this);
            listener.setStarted(true);
        }
        mOnSearchListenerID = ServiceVariable.saveListener(listener);
        Parcel data = Parcel.obtain();
        data.writeByteArray(StringUtil.getGBK(deviceName));
        try {
            mMCtl.installListener(listener);
            mMCtl.setTaskID(-1);
            mMCtl.request(769, data, null, listener);
        } finally {
            data.recycle();
        }
    }

    /**
     * Stop search.<br>
     * 停止搜寻IC卡。
     *
     * @throws RequestException If the insertCardReader has not been closed.<br>IC卡已经启用 等其他原因
     */
    public synchronized void stopSearch() throws RequestException {
        // Request 770 is sent only when a listener was actually pending, so stopping an idle
        // reader makes no remote call.
        if (stopSearchLocal()) {
            Parcel data = Parcel.obtain();
            try {
                data.writeByteArray(StringUtil.getGBK(deviceName));
                mMCtl.request(770, data);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Determine whether the card exists or not.<br>
     * 是否已经插入IC卡。
     *
     * @throws RequestException If the insertCardReader has not been closed.<br>IC卡已经启用 等其他原因
     */
    public boolean isCardExists() throws RequestException {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(771,data,reply);
            // The reply's first int must be exactly 1 for true; any other value means no card.
            return reply.readInt() == 1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public InsertDriver getDriver(String driverName) {
        // The driver is created for this reader's device name, not the default one.
        return CardDriverFactory.getInstance().createInsertCardDriver(deviceName, driverName);
    }

    private synchronized boolean stopSearchLocal() {
        RemoteListener l = ServiceVariable.removeListener(mOnSearchListenerID);
        // Nothing was saved under the current ID, so there is nothing to uninstall.
        if (l == null) return false;
        mMCtl.uninstallListener(l);
        return true;
    }

    /**
     * {@link #searchCard(com.landicorp.android.eptapi.device.InsertCardReader.OnSearchListener)}
     */
    public static abstract class OnSearchListener extends RemoteListener {
        /**
         * Codes that onFail may receive.
         */
        public static final int ERROR_TIMEOUT = 138;
        public static final int ERROR_FAILED = 143;
        private InsertCardReader reader;
        private boolean started;

        public OnSearchListener() {
        }

        public OnSearchListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        protected final void onListened(Parcel data) {
            InsertCardReader reader = this.reader;
            synchronized (this) {
                // Clearing the flag lets this listener be passed to a search on another reader
                // afterwards.
                setStarted(false);

            }
            // Frees the reader before the callbacks run, so onCardInsert or onFail can start a new
            // search at once.
            reader.stopSearchLocal();
            // The first int is the result code; 0 means a card was inserted.
            int errcode = data.readInt();
            if (errcode == 0) {
                onCardInsert();
            } else {
                onFail(errcode);
            }
        }

        void setReader(InsertCardReader reader) {
            this.reader = reader;
        }

        public InsertCardReader getReader() {
            return reader;
        }

        void setStarted(boolean started) {
            this.started = started;
        }

        boolean isStarted() {
            return started;
        }

        /**
         * The Card has been inserted successfully.<br>
         * IC卡插入成功。
         */
        public abstract void onCardInsert();

        /**
         * failed.<br>
         * 搜寻IC卡失败。
         *
         * @param errcode see {@link #ERROR_TIMEOUT} {@link #ERROR_FAILED}
         */
        public abstract void onFail(int errcode);

        /**
         * Event ID returned by getEventId for this listener.
         */
        private static final int ID = 0x401;

        @Override
        public int getEventId() {
            return ID;
        }

        @Override
        public void onDetached() {
            // Only the flag is cleared here; the saved listener stays in ServiceVariable until
            // stopSearch or removeInstance removes it.
            synchronized (this) {
                setStarted(false);
            }
        }
    }

}
