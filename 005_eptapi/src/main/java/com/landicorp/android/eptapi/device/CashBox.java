/*
 * Controls a cash box through MasterController requests made under a package name, which defaults
 * to the controller's default app name. openBox passes the registered listener along with its
 * request, and the outcome comes back later through OnBoxOpenListener.onListened. setCashBoxKey is
 * a direct request whose first reply int is the result.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.PausableHandler;

public class CashBox {
    private OnBoxOpenListener listener;
    private String port;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_IS_ALEADY_OPEN = 137;
    public static final int ERROR_DEVICE_NOT_EXIST = 141;
    public static final int ERROR_FAIL = 1;

    private String packageName;

    public CashBox(String port) {
        this.port = port;
        packageName = MasterController.getInstance().getDefaultAppName();
    }

    public CashBox(String packageName, String port) {
        this.port = port;
        this.packageName = packageName;
    }

    public void setOnBoxOpenListener(OnBoxOpenListener listener) {
        this.listener = listener;
    }

    /**
     * Sends no data parcel, and the reply is recycled as soon as the request returns. The listener
     * set at call time is passed along, or null if none was set. A RequestException reaches the
     * caller instead of being caught.
     */
    public void openBox() throws RequestException {
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(this.packageName,
                    1025, null, reply, this.listener);
        } finally {
            reply.recycle();
        }
    }

    /**
     * Sends 1 for inLock and 0 otherwise. Returns true only when the first reply int is 0; a
     * RequestException is printed and gives false.
     */
    public boolean setCashBoxKey(boolean inLock) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(inLock ? 1 : 0);
            MasterController.getInstance().request(this.packageName,
                    1026, data, reply);
            int ret = reply.readInt();
            return ret == 0;
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return false;
    }

    public static abstract class OnBoxOpenListener extends RemoteListener {
        public static final int ERROR_COMMERR = 1;
        public static final int ERROR_TIMEOUT = 2;
        public static final int ERROR_FAIL = 3;

        public OnBoxOpenListener() {
            super();
        }

        public OnBoxOpenListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        public final int getEventId() {
            return 0;
        }

        /**
         * A result of 0 calls onBoxOpened; any other int is passed unchanged to onBoxOpenFail.
         */
        @Override
        protected final void onListened(Parcel data) {
            int ret = data.readInt();
            if (ret == 0)
                onBoxOpened();
            else
                onBoxOpenFail(ret);
        }

        public abstract void onBoxOpened();

        public abstract void onBoxOpenFail(int error);
    }
}
