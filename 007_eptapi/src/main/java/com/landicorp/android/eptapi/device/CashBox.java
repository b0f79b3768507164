/*
 * Asks the remote service, through MasterController, to open a cash box, and reports the outcome
 * later to an OnBoxOpenListener. openBox sends its request with no input data and passes whatever
 * listener setOnBoxOpenListener stored last. When the event arrives, the listener's onListened
 * reads one int and calls onBoxOpened when it is 0, otherwise onBoxOpenFail with that value.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.PausableHandler;

public class CashBox {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAIL = 1;
    public static final int ERROR_IS_ALEADY_OPEN = 137;
    public static final int ERROR_DEVICE_NOT_EXIST = 141;
    private OnBoxOpenListener listener;
    private String port;

    public CashBox(String port) {
        this.port = port;
    }

    public void setOnBoxOpenListener(OnBoxOpenListener listener){
        this.listener = listener;
    }

    public void openBox() throws RequestException {
        Parcel out = Parcel.obtain();
        try {
            // The listener must be set before this call, because it is read here; if none was set,
            // null goes to the request as the callback.
            MasterController.getInstance().request(1025, null, out, listener);
        }finally {
            out.recycle();
        }
    }

    abstract public static class OnBoxOpenListener extends RemoteListener {
        public static final int ERROR_COMMERR = 1;
        public static final int ERROR_TIMEOUT = 2;
        public static final int ERROR_FAIL = 3;

        public OnBoxOpenListener(){}

        public OnBoxOpenListener(PausableHandler handler) {
            super(handler);
        }

        /**
         * Final, so a subclass cannot move this listener to another event id.
         */
        public final int getEventId() {
            return 0;
        }

        protected final void onListened(Parcel data) {
            int ret = data.readInt();
            if (ret == 0)
                onBoxOpened();
            else
                onBoxOpenFail(ret);
        }

        abstract public void onBoxOpened();

        abstract public void onBoxOpenFail(int error);
    }
}
