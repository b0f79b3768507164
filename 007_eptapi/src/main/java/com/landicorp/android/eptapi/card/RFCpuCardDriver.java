/*
 * Drives a contactless CPU card through CpuCardDriver and adds a blocking exchangeApdu that turns
 * the asynchronous exchange into a return value. It builds a one-off listener whose callbacks
 * write into local buffers and notify a shared monitor. It then starts the exchange and waits on
 * that monitor until a callback marks it done. A crash callback surfaces as RequestException, a
 * failure comes back as the listener's error code, and halt and exists go straight to
 * MasterController requests.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

/**
 * RF模块，提供对非接CPU卡的操作的驱动
 */
public class RFCpuCardDriver extends CpuCardDriver<RFCpuCardDriver.OnExchangeListener> implements RFDriver {

    public RFCpuCardDriver() {
        super(518, "USERCARD");
    }

    /**
     * Reports 771 from getEventId. The ERROR_ constants list the codes onFail may receive, and
     * exchangeApdu also returns ERROR_FAILED directly when an exchange is already pending.
     */
    public abstract static class OnExchangeListener extends CpuCardDriver.OnExchangeListener {
        public static final int ERROR_NOTAGERR = 0x02;
        public static final int ERROR_CRCERR = 0x03;
        public static final int ERROR_AUTHERR = 0x04;
        public static final int ERROR_PARITYERR = 0x05;
        public static final int ERROR_CODEERR = 0x06;
        public static final int ERROR_SERNRERR = 0x07;
        public static final int ERROR_NOTAUTHERR = 0x08;
        public static final int ERROR_BITCOUNTERR = 0x09;
        public static final int ERROR_BYTECOUNTERR = 0x0A;
        public static final int ERROR_OVFLERR = 0x11;
        public static final int ERROR_FRAMINGERR = 0x12;
        public static final int ERROR_UNKNOWN_COMMAND = 0x13;
        public static final int ERROR_COLLERR = 0x14;
        public static final int ERROR_RESETERR = 0x01;
        public static final int ERROR_INTERFACEERR = 0x16;
        public static final int ERROR_RECBUF_OVERFLOW = 0x17;
        public static final int ERROR_VALERR = 0x18;
        public static final int ERROR_ERRTYPE = 0x19;
        public static final int ERROR_ERRPARAM = 139;
        public static final int ERROR_SWDIFF = 231;
        public static final int ERROR_FAILED = 143;

        public static final int ERROR_TRANSERR = 162;
        public static final int ERROR_PROTERR = 163;
        public static final int ERROR_MULTIERR = 164;
        public static final int ERROR_NOCARD = 165;
        public static final int ERROR_CARDEXIST = 166;
        public static final int ERROR_CARDTIMEOUT = 167;
        public static final int ERROR_CARDNOACT = 179;

        @Override
        public int getEventId() {
            return 771;
        }

        @Override
        public abstract void onFail(int errorCode);

        @Override
        public abstract void onSuccess(byte[] responseApdu);

    }

    /**
     * Calls setRunOnIPCThread on construction. exchangeApdu blocks its own thread in wait, so the
     * callbacks must arrive on some other thread to be able to notify it.
     */
    private abstract static class InnerOnExchangeListener extends OnExchangeListener {
        public InnerOnExchangeListener() {
            setRunOnIPCThread();
        }
    }

    public int exchangeApdu(byte[] requestApdu, final BytesBuffer responseApdu) throws RequestException {
        final IntegerBuffer error = new IntegerBuffer();
        final BooleanBuffer isCrash = new BooleanBuffer();
        final BooleanBuffer isDone = new BooleanBuffer();
        // All three callbacks use the error buffer as the monitor and set isDone while holding it;
        // isDone is the condition the waiting loop checks.
        InnerOnExchangeListener listener = new InnerOnExchangeListener() {
            @Override
            public void onFail(int errorCode) {
                // Written before taking the lock. Releasing the monitor after setting isDone makes
                // this value visible once the waiter reacquires it.
                error.setData(errorCode);
                synchronized (error) {
                    isDone.setData(true);
                    error.notify();
                }
            }

            @Override
            public void onSuccess(byte[] responseData) {
                // On success only responseApdu is filled and error is never written, so the return
                // value is whatever a fresh IntegerBuffer holds.
                responseApdu.setData(responseData);
                synchronized (error) {
                    isDone.setData(true);
                    error.notify();
                }
            }

            @Override
            public void onCrash() {
                synchronized (error) {
                    // isCrash is set together with isDone, so the waiter wakes and then throws
                    // instead of returning a code.
                    isCrash.setData(true);
                    isDone.setData(true);
                    error.notify();
                }
            }
        };

        if (isExchangePending()) {
            // No request would go out, and no callback would end the wait.
            return OnExchangeListener.ERROR_FAILED;
        }
        exchangeApdu(requestApdu, listener);
        // Block until the listener reports a result
        synchronized (error) {
            try {
                // Looping on isDone covers a callback that fired before wait began, in which case
                // no wait happens at all. It also covers spurious wakeups.
                while (!isDone.getData()) {
                    error.wait();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into
                // RequestException, so callers higher up can still see it.
                Thread.currentThread().interrupt();
                throw new RequestException();
            }
        }
        if (isCrash.getData()) {
            throw new RequestException();
        }
        return error.getData();
    }


    @Override
    public void halt() throws RequestException {
        // Stops listening for exchange results before the halt request is sent.
        stopListenExchange();
        MasterController.getInstance().request(516);
    }

    @Override
    public String getDriverName() {
        return "RF_CPU";
    }

    @Override
    public boolean exists() throws RequestException {
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(515, null, reply);
            // Request 515 is sent with no data parcel. A reply int of 1 means present, and any
            // other value means absent.
            return reply.readInt() == 1;
        } finally {
            reply.recycle();
        }
    }
}
