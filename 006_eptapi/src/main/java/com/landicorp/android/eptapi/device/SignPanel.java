/*
 * Drives a signature panel by sending numbered requests (4097 to 4108) through MasterController,
 * each carrying the GBK-encoded device name and, where needed, more fields in an Android Parcel.
 * Instances are cached per package name and device name in a static map, so every caller for the
 * same pair shares one object and its listener id. A signature's pending state is the listener
 * stored in ServiceVariable under mOnSignListenerID: startSign saves and installs it, and
 * OnSignListener.onListened, stopSign, closeDevice or a failed start removes and uninstalls it.
 * endSign and a second startSign look up that stored entry to decide whether a signature is still
 * running.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller of a signature panel device.
 * <p>
 * Usage: openDevice(), startSign() with a listener, endSign() once the
 * signature was confirmed or cancelled, then closeDevice().
 * </p>
 */
public class SignPanel {

    /**
     * Status codes from the service. onListened compares event codes against EM_SUCCESS, EM_CANCEL
     * and EM_TIMEOUT, and the data methods treat only EM_SUCCESS (0) as success.
     */
    public static final int EM_SUCCESS = 0x0000;
    public static final int EM_ERROR = 0x0001;
    public static final int EM_ABOLISH = 0x001b;
    public static final int EM_CANCEL = 0x0032;
    public static final int EM_SIGN_COMMERR = 0x0033;
    public static final int EM_DEVICE_USED = 0x0089;
    public static final int EM_TIMEOUT = 0x008A;
    public static final int EM_ERRPARAM = 0x008B;
    public static final int EM_ERRHANDLE = 0x008C;
    public static final int EM_DEVICE_DISABLE = 0x008D;
    public static final int EM_ALLOCERR = 0x008E;

    /**
     * EM_RECONNECT has the same value, 0xfd81, as OnSignListener.RECONNECT.
     */
    public static final int EM_RECONNECT = 0xfd81;
    public static final int EM_DISCONNECT = 0xfd82;

    /**
     * Bitmap format
     */
    public static final int DATA_TYPE_BMP = 0;
    /**
     * Pbm format
     */
    public static final int DATA_TYPE_PBM = 1;

    /**
     * Set by getInstance right after construction, not by the constructor. It is the application
     * name passed with every request and every listener install or uninstall.
     */
    private String packageName;

    private MasterController mMCtl;

    /**
     * Maps package name to a map of device name to instance. getInstance and removeInstance both
     * lock on this map, so creating and removing entries cannot interleave.
     */
    private static Map<String, Map<String, SignPanel>> sInstances = new HashMap<String, Map<String, SignPanel>>();
    private String deviceName;

    private SignPanel(String deviceName) {
        this.mMCtl = MasterController.getInstance();
        this.deviceName = deviceName;
    }

    /**
     * Uses MasterController's default application name as the package key.
     */
    public static SignPanel getInstance(String deviceName) {
        return getInstance(MasterController.getInstance().getDefaultAppName(),
                deviceName);
    }

    /**
     * Returns the instance for the given package and device, creating it if needed.
     */
    public static SignPanel getInstance(String packageName, String deviceName) {
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                Map<String, SignPanel> instances = sInstances.get(packageName);
                if (instances == null) {
                    instances = new HashMap<String, SignPanel>();
                    SignPanel instance = new SignPanel(deviceName);
                    instance.packageName = packageName;
                    instances.put(deviceName, instance);
                    return instance;
                }
                SignPanel instance = instances.get(deviceName);
                if (instance == null) {
                    instance = new SignPanel(deviceName);
                    instance.packageName = packageName;
                    instances.put(deviceName, instance);
                    return instance;
                }
                return instances.get(deviceName);
            } else {
                // The first request for a package creates both the inner map and the instance and
                // registers the inner map. A later call with the same package and a new device
                // name then adds to that inner map.
                Map<String, SignPanel> instances = new HashMap<String, SignPanel>();
                SignPanel instance = new SignPanel(deviceName);
                instance.packageName = packageName;
                instances.put(deviceName, instance);
                sInstances.put(packageName, instances);
                return instance;
            }
        }
    }

    /**
     * Removes all sign panel instances of a package and uninstalls their listeners.
     */
    public static void removeInstance(String packageName) {

        // Drops the whole package entry. For each instance that still has a listener stored under
        // its id, that listener is uninstalled from the service. A later getInstance for the
        // package builds fresh instances whose id starts at 0 again.
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                Map<String, SignPanel> signPanels = sInstances
                        .remove(packageName);
                for (SignPanel signPanel : signPanels.values()) {
                    if (signPanel != null) {
                        // A null result means nothing was stored under this id, so there is
                        // nothing to uninstall.
                        Integer listener = ServiceVariable
                                .removeListener(signPanel.mOnSignListenerID);
                        if (listener == null)
                            continue;
                        MasterController.getInstance().uninstallListener(
                                packageName, listener);
                    }
                }
            }
        }
    }

    /**
     * @return true on success
     */
    public boolean openDevice() {
        // Request 4097 with the device name. The result is true only if the reply has data and its
        // first int is 0. An empty reply or a RequestException gives false, and the exception is
        // only printed.
        Parcel reply = Parcel.obtain();
        Parcel request = Parcel.obtain();

        boolean result = false;
        try {
            request.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, 4097,
                    request, reply);
            result = reply.dataAvail() > 0 && reply.readInt() == 0;
        } catch (RequestException e) {
            e.printStackTrace();
            result = false;
        } finally {
            request.recycle();
            reply.recycle();
        }
        return result;
    }

    /**
     * Sends 4098 and ignores the reply. It then drops any stored sign listener, so closing during
     * a signature also releases it.
     */
    public void closeDevice() {
        Parcel reply = Parcel.obtain();
        Parcel request = Parcel.obtain();

        try {
            request.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, 4098,
                    request, reply);
            Integer listener = ServiceVariable
                    .removeListener(mOnSignListenerID);
            // Returning here inside try still runs the finally block, so both parcels are
            // recycled.
            if (listener == null)
                return;

            MasterController.getInstance().uninstallListener(packageName,
                    listener);
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            request.recycle();
            reply.recycle();
        }

    }

    /**
     * Key of this panel's listener in ServiceVariable, set by startSign. It stays at 0 until the
     * first startSign, and stopSign, closeDevice and endSign look it up.
     */
    private int mOnSignListenerID = 0;

    /**
     * Starts a signature.
     *
     * @param timeout
     *            negative values are sent as 0
     * @throws RequestException
     *             if the panel is busy or the request failed
     */
    public void startSign(String specialCode, int timeout,
            OnSignListener listener) throws RequestException {
        Precondition.checkNotNull(listener, "sign listener should't be null");
        Precondition.checkNotNull(specialCode, "special code should not be empty!");
		
        // A listener still stored under this panel's id means a signature is running. It is
        // dropped by stopSign, by closeDevice, when a result for this device arrives, or when the
        // start request fails.
        if(null != ServiceVariable.getListener(mOnSignListenerID)) {
        	throw new RequestException("sign panel is busy");
        }
        
        // Locking on the listener keeps two panels from claiming it at once. A listener already
        // started for another panel is rejected, but the same panel may reuse it. Device and
        // package are stored so onListened can match the device name and stopSignLocal can find
        // this panel's id.
        synchronized (listener) {
            if (listener.isStarted()
                    && listener.getSignPanel() != this)
                throw new IllegalArgumentException(
                        "one listener cannot be used to listen two devices!");
            listener.setSignPanel(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }

        // Overwrites the previous id. The busy check above guarantees the old entry is already
        // gone.
        mOnSignListenerID = ServiceVariable.saveListener(listener);

        Parcel request = Parcel.obtain();
        request.writeByteArray(StringUtil.getGBK(deviceName));
        request.writeByteArray(StringUtil.getGBK(specialCode));
        // Example: a timeout of -5 is written as 0, and 30 is sent unchanged.
        request.writeInt(timeout < 0 ? 0 : timeout);
        try {
            // The listener is installed before request 4099 so the service can deliver the result
            // event to it, and the listener itself is passed as the reply target.
            mMCtl.installListener(packageName, listener);
            mMCtl.request(packageName, 4099,
                    request, listener);
        } catch (RequestException e) {
            // Clears the started flag and removes and uninstalls the stored listener before
            // rethrowing, so a failed start does not leave the panel reported as busy.
            listener.stopSignLocal();
            throw e;
        } finally {
            request.recycle();
        }
    }

    /**
     * Aborts a running signature.
     */
    public boolean stopSign() throws RequestException {
        // The local listener is removed and uninstalled before request 4108 is sent. The panel
        // counts as idle even if the service reply reports failure or the request throws.
        Integer listener = ServiceVariable
                .removeListener(mOnSignListenerID);
        if (listener != null)
            MasterController.getInstance().uninstallListener(packageName,
                    listener);
        Parcel request = Parcel.obtain();
        request.writeByteArray(StringUtil.getGBK(deviceName));
        Parcel reply = Parcel.obtain();
        boolean result = false;
        try {
            mMCtl.request(packageName, 4108,
                    request, reply);
            // Success means the reply's first int is 0. A RequestException is printed and gives
            // false.
            result = reply.readInt() == 0;
        } catch (RequestException e) {
            e.printStackTrace();
            result = false;
        } finally {
            request.recycle();
            reply.recycle();
        }

        return result;
    }

    /**
     * Ends the signature; only allowed once no sign listener is pending.
     */
    public void endSign() throws IllegalStateException {
        // Fails while a signature is pending. The listener is cleared by a delivered result for
        // this device, by stopSign, by closeDevice or by a failed start request.
        Integer listener = ServiceVariable
                .getListener(mOnSignListenerID);
        if (listener != null)
            throw new IllegalStateException(
                    "sign panel should be confirmed or canelled before end sign");
        // Request 4100 is sent without a reply parcel. A RequestException is only printed, so the
        // caller cannot tell that ending failed.
        Parcel request = Parcel.obtain();

        request.writeByteArray(StringUtil.getGBK(deviceName));
        try {
            mMCtl.request(packageName, 4100,
                    request);
        } catch (RequestException e) {
        	 e.printStackTrace();
        } finally {
        	 request.recycle();
        }
    }

    /**
     * Sign commands; sent to the service as ordinal + 1.
     */
    public enum SignCmd {

        /**
         * Wire values follow declaration order: CHECKSIGNED is 1, LANGUAGE 2 and so on up to
         * SETPENTHICK 7. Reordering or inserting constants changes what the service receives.
         */
        CHECKSIGNED,

        LANGUAGE,

        DATAFORMAT,
        DEJBIGDATAFMT,
        CALLBRATE,
        STORAGE,
        SETPENTHICK;
    }

    /**
     * @param param
     *            must lie within 0..10, otherwise false is returned
     */
    public boolean setSignParam(SignCmd cmd, int param) {
        // Values outside the 0..10 range, for example 11 or -1, return false before any parcel is
        // obtained or any request is sent.
        if (Precondition.checkNotInRange(param, 0L, 10L))
            return false;

        Parcel reply = Parcel.obtain();
        Parcel request = Parcel.obtain();

        boolean result = false;
        try {
            request.writeByteArray(StringUtil.getGBK(deviceName));
            // Request layout for 4101: device name, command code (ordinal + 1), then the value. A
            // 0 status in the reply means success.
            request.writeInt(cmd.ordinal() + 1);
            request.writeInt(param);
            mMCtl.request(packageName, 4101,
                    request, reply);

            result = reply.readInt() == 0;

        } catch (RequestException e) {
            e.printStackTrace();
            result = false;
        } finally {
            request.recycle();
            reply.recycle();
        }
        return result;
    }

    public boolean getSignParam(SignCmd cmd, IntegerBuffer param) {
        Precondition.checkNotNull(cmd, "cmd should't be null");
        Precondition.checkNotNull(param, "param should't be null");

        Parcel reply = Parcel.obtain();
        Parcel request = Parcel.obtain();

        boolean result = false;

        try {
            request.writeByteArray(StringUtil.getGBK(deviceName));
            request.writeInt(cmd.ordinal() + 1);
            mMCtl.request(packageName, 4102,
                    request, reply);
            // The value follows the status only on success. On any other status param is left
            // untouched and false is returned.
            int ret = reply.readInt();
            if (ret == 0)
                param.setData(reply.readInt());

            result = ret == 0;

        } catch (RequestException e) {
            e.printStackTrace();
            result = false;
        } finally {
            request.recycle();
            reply.recycle();
        }
        return result;
    }

    /**
     * @param signData
     *            receives the signature data
     * @param seqNum
     *            receives the sequence number of the signature data
     */
    public boolean getSignData(BytesBuffer signData, IntegerBuffer seqNum) {
        Precondition.checkNotNull(signData);
        Precondition.checkNotNull(seqNum);
        Parcel reply = Parcel.obtain();
        Parcel request = Parcel.obtain();

        boolean result = false;

        try {
            request.writeByteArray(StringUtil.getGBK(deviceName));
            mMCtl.request(packageName, 4103,
                    request, reply);

            // Reply layout for 4103: status, then on success a sequence number and an optional
            // byte array. If the reply ends after the sequence number, signData keeps its old
            // contents while true is still returned.
            int ret = reply.readInt();
            if (ret == 0) {
                int seq = reply.readInt();
                if (seqNum != null)
                    seqNum.setData(seq);
                if (reply.dataAvail() > 0)
                    signData.setData(reply.createByteArray());
            }

            result = ret == 0;

        } catch (RequestException e) {
            e.printStackTrace();
            result = false;
        } finally {
            request.recycle();
            reply.recycle();
        }
        return result;
    }

    /**
     * @param dataType
     *            receives DATA_TYPE_BMP or DATA_TYPE_PBM
     * @return true on success
     */
    public final boolean jbigCompression(byte[] data,
            BytesBuffer compData, IntegerBuffer dataType) {
        Precondition.checkNotEmpty(data);
        Precondition.checkNotNull(compData);
        Precondition.checkNotNull(dataType);

        Parcel reply = Parcel.obtain();
        Parcel request = Parcel.obtain();

        boolean result = false;

        try {
            // Only the raw data is sent with 4104, not the device name, so the result does not
            // depend on which panel instance is used.
            request.writeByteArray(data);
            mMCtl.request(packageName,
                    4104, request, reply);
            int ret = reply.readInt();
            if (ret == SignPanel.EM_SUCCESS) {
                int type = reply.readInt();
                // A type value other than DATA_TYPE_BMP or DATA_TYPE_PBM leaves dataType as it
                // was. The return value depends only on the status.
                switch (type) {
                case SignPanel.DATA_TYPE_BMP:
                    dataType.setData(SignPanel.DATA_TYPE_BMP);
                    break;
                case SignPanel.DATA_TYPE_PBM:
                    dataType.setData(SignPanel.DATA_TYPE_PBM);
                    break;
                }
                // compData is set only when bytes remain after the type field.
                if (reply.dataAvail() > 0)
                    compData.setData(reply.createByteArray());
            }
            result = ret == SignPanel.EM_SUCCESS;
        } catch (RequestException e) {
            e.printStackTrace();
            result = false;
        } finally {
            request.recycle();
            reply.recycle();
        }
        return result;
    }

    /**
     * @param dataType
     *            DATA_TYPE_BMP or DATA_TYPE_PBM
     * @return true on success
     */
    public final boolean jbigDecompression(byte[] data, int dataType,
            BytesBuffer decompData) {
        Precondition.checkNotEmpty(data);
        Precondition.checkNotNull(decompData);
        // The type is checked before any parcel is obtained, so an illegal value throws without
        // contacting the service.
        if (dataType != DATA_TYPE_BMP && dataType != DATA_TYPE_PBM)
            throw new IllegalArgumentException("dataType illegal");
        Parcel reply = Parcel.obtain();
        Parcel request = Parcel.obtain();
        boolean result = false;

        try {
            // Request layout for 4105: compressed bytes, then the data type. The reply carries a
            // status and, on success, optional decompressed bytes.
            request.writeByteArray(data);
            request.writeInt(dataType);
            mMCtl.request(packageName,
                    4105, request,
                    reply);
            int ret = reply.readInt();
            if (ret == SignPanel.EM_SUCCESS) {
                if (reply.dataAvail() > 0)
                    decompData.setData(reply.createByteArray());
            }
            result = ret == SignPanel.EM_SUCCESS;
        } catch (RequestException e) {
            e.printStackTrace();
            result = false;
        } finally {
            request.recycle();
            reply.recycle();
        }
        return result;
    }

    /**
     * Converts signature image data to printer data.
     *
     * @param printData
     *            receives the print data
     */
    public boolean transBitmapToPrinter(byte[] data,
            BytesBuffer printData) {
        Precondition.checkNotEmpty(data);
        Precondition.checkNotNull(printData);
        Parcel reply = Parcel.obtain();
        Parcel request = Parcel.obtain();

        boolean result = false;
        try {
            // Only the image bytes are sent with 4106. On a 0 status, printData receives the
            // following byte array if there is one.
            request.writeByteArray(data);
            mMCtl.request(packageName,
                    4106, request,
                    reply);
            int ret = reply.readInt();
            if (ret == SignPanel.EM_SUCCESS) {
                if (reply.dataAvail() > 0)
                    printData.setData(reply.createByteArray());
            }
            result = ret == SignPanel.EM_SUCCESS;
        } catch (RequestException e) {
            e.printStackTrace();
            result = false;
        } finally {
            request.recycle();
            reply.recycle();
        }
        return result;
    }

    /**
     * Listener for sign events.
     */
    public static abstract class OnSignListener extends
    RemoteListener {

        /**
         * getEventId returns this value to identify the event this listener handles.
         */
        public static final int ID = 2305;
        static final int RECONNECT = 0xfd81;
        /**
         * Set by startSign. onListened and stopSignLocal dereference it, so events are only
         * expected after the listener was passed to startSign.
         */
        private SignPanel device;

        public void setStarted(boolean isStarted) {
            this.isStarted = isStarted;
        }

        public boolean isStarted() {
            return isStarted;
        }

        /**
         * Written under synchronized(this) in stopSignLocal and onDetached. startSign checks and
         * sets it while holding the same lock.
         */
        private boolean isStarted;
        /**
         * Refers to the incoming parcel only while onListened runs and is set back to null when it
         * returns.
         */
        Parcel dataListened;

        public OnSignListener() {
        }

        public OnSignListener(PausableHandler handler) {
            super(handler);
        }

        public abstract void onSigned();

        public abstract void onCancel();

        public abstract void onTimeout();

        /**
         * @param errorCode
         *            error code of the failed request
         */
        public abstract void onFail(int errorCode);

        @Override
        public final int getEventId() {
            return ID;
        }

        @Override
        protected final void onListened(Parcel in) {
            dataListened = in;
            // Event layout: status int, then optionally the device name. On status 0 a command int
            // and a result int follow. An event with no device name, or with another panel's name,
            // is ignored and does not end this signature.
            int errorCode = in.readInt();
            if (in.dataAvail() > 0) {
                String deviceName = in.readString();
                if (device.deviceName.equals(deviceName)) {
                    // Stopping happens before any callback. The stored listener is already removed
                    // when onSigned or onCancel runs, so a callback may call endSign without
                    // getting IllegalStateException.
                    stopSignLocal();
                    if (errorCode == EM_SUCCESS) {
                        int cmd = in.readInt();
                        int errCode = in.readInt();
                        // only command 1 reports the sign result
                        switch (cmd) {
                        // Example: status 0, matching name, command 1 and result 0x32 call
                        // onCancel. Command 1 with any result other than success, cancel or
                        // timeout, or any other command, ends the signature with no callback.
                        case 1:
                            if (errCode == EM_SUCCESS)
                                onSigned();
                            else if (errCode == EM_CANCEL)
                                onCancel();
                            else if (errCode == EM_TIMEOUT)
                                onTimeout();
                        }
                    } else
                        onFail(errorCode);
                }
            }

            dataListened = null;
        }

        /**
         * Reads the panel through a local copy. It clears the started flag under the listener's
         * lock, then removes the panel's stored id and uninstalls the listener for the panel's
         * package if one was stored. startSign also calls it when the start request fails.
         */
        private void stopSignLocal() {
            SignPanel device = this.device;
            synchronized (this) {
                this.setStarted(false);
            }
            Integer listener = ServiceVariable.removeListener(device.mOnSignListenerID);
            if (listener == null)
                return;
            MasterController.getInstance().uninstallListener(
                    device.packageName,
                    listener);
        }

        public SignPanel getSignPanel() {
            return device;
        }

        void setSignPanel(SignPanel signpanel) {
            this.device = signpanel;
        }

        /**
         * Only the started flag is cleared. The entry in ServiceVariable stays, so the panel keeps
         * counting as busy until stopSign, closeDevice or a delivered result removes it.
         */
        @Override
        public void onDetached() {
            synchronized (this) {
                this.setStarted(false);
            }
        }

    }

    public static enum ESP_RES_CMD {
        START,
        HANDSHAKE,
        NUMS
    }
}
