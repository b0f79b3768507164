/*
 * Keeps an app-owned APN row in the telephony carriers provider, named after the package, and
 * makes it the preferred APN when a caller changes the APN name or the login for mobile data.
 * Every provider query goes through the ContentResolver that init stores, so init must run before
 * any other call. setApn and setAuthInfo first compare against the current preferred APN, then
 * load or create the app row, switch the preferred APN to it while remembering the previous id,
 * and update the row; restore switches back and drops the cached row. Mobile data is turned on and
 * off by reflective calls on ConnectivityManager. Data-connection events from TelephonyManager
 * become listener states, and a connected report is held back after an APN switch until a
 * disconnect has been seen and an IPv4 address exists.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.landicorp.android.eptapi.utils.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * A single shared instance holds all state; only listenState and stopListen are synchronized, so
 * the cached row and saved id are plain fields shared between calls.
 */
public class Wireless implements CommunicationDevice {
    private static final Uri APN_LIST_URI = Uri
            .parse("content://telephony/carriers");
    private static final Uri PREFERRED_APN_URI = Uri
            .parse("content://telephony/carriers/preferapn");
    private final static String TAG = "Wireless";
    /**
     * Created when the class loads, before any Context exists, so the resolver and managers stay
     * null until init runs.
     */
    private static Wireless instance = new Wireless();
    /**
     * Cached app APN row: null means not loaded yet. initAppAPNInfo returns early once it is set,
     * restore clears it, and setApn and setAuthInfo re-read it after each update.
     */
    private WirelessInfo lastInfo;
    private ContentResolver resolver;
    private TelephonyManager tm;
    /**
     * Set by every preferred-APN write, even a failed one, and cleared by the next disconnect
     * event; while it is set, connected events are dropped.
     */
    private boolean isApnChanged;
    /**
     * Package name, used as the value of the name column that finds the app's own row.
     */
    private String apnConfigName;
    private OnStateChangeListener onStateChangelistener;

    public static Wireless getInstance() {
        return instance;
    }

    /**
     * Preferred APN id saved before switching to the app row; -1 means there is nothing for
     * restore to put back.
     */
    private int defaultApnId = -1;
    private ConnectivityManager cm;

    private Wireless() {
    }

    public void init(Context context) {
        this.resolver = context.getContentResolver();
        this.tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.apnConfigName = context.getPackageName();
    }

    /**
     * Returns true once a valid app row is cached or found. If the lookup yields nothing,
     * including when getInfo has just deleted a row for another SIM, it creates the row and reads
     * it again.
     */
    private boolean initAppAPNInfo() {
        if (lastInfo != null) {
            return true;
        }
        this.lastInfo = getInfo();
        if (lastInfo == null || !(lastInfo.isValid())) {
            if (createApn()) {
                this.lastInfo = getInfo();
            } else {
                Log.w(TAG,
                        String.format(
                                "----------------------create apn fail-[%s]---------------------",
                                this.apnConfigName));
            }
        }
        return !(lastInfo == null || !lastInfo.isValid());

    }

    /**
     * Needs lastInfo. If the app row is already preferred, it returns true and leaves defaultApnId
     * as it is; otherwise it saves the current preferred id for restore before writing the app
     * row's id.
     */
    private boolean switchToCurrentAppAPN() {
        if (lastInfo != null) {
            int defaultId = getDefaultApn();
            if (lastInfo.getId() == defaultId) {
                return true;
            }
            this.defaultApnId = defaultId;
            if (lastInfo.isValid()) {
                return setDefaultApnId(lastInfo.getId());
            }
        }
        return false;
    }

    /**
     * Reads the row of the current preferred APN. It returns null when there is no preferred APN,
     * the row is missing, or its numeric code differs from the SIM operator code. Unlike getInfo,
     * it never deletes the row.
     */
    private WirelessInfo getDefaultApnInfo() {
        int defaultApnId = this.getDefaultApn();
        if (defaultApnId == -1) {
            return null;
        }
        Cursor c = this.resolver
                .query(APN_LIST_URI, new String[] { "_id", "name", "apn",
                        "numeric", "user", "password" }, "_id = " + defaultApnId,
                        null, null);
        if (c != null && c.moveToFirst()) {
            WirelessInfo info = new WirelessInfo();
            int apnId = c.getShort(c.getColumnIndex("_id"));
            String simNumeric = c.getString(c.getColumnIndex("numeric"));
            if (simNumeric != null && simNumeric.equals(this.getSimInfo())) {
                info.setApn(c.getString(c.getColumnIndex("apn")));
                info.setUser(c.getString(c.getColumnIndex("user")));
                info.setPassword(c.getString(c.getColumnIndex("password")));
                info.setId(apnId);
                c.close();
                return info;
            } else {
                c.close();
                Log.w(TAG, "getDefaultApnInfo fail ! numeric=" + simNumeric);
                return null;
            }
        } else {
            if (c != null) {
                c.close();
            }
            Log.w(TAG, "getDefaultApnInfo fail !");
        }
        return null;
    }

    /**
     * Checks only that a row with the app's name exists, without comparing it to the SIM, so
     * apnChanged can tell "no row" apart from "unusable row".
     */
    private boolean appApnExists() {
        Cursor c = this.resolver.query(APN_LIST_URI, new String[] { "_id",
                "name", "apn", "numeric", "user", "password" },
                "name = '" + this.apnConfigName + "'", null, null);

        if (c != null && c.moveToFirst()) {
            c.close();
            return true;
        }
        if (c != null) {
            c.close();
        }
        return false;
    }

    /**
     * Uses the first row whose name matches. A matching row whose numeric code differs from the
     * current SIM operator is deleted, so after this call the app has no row for that SIM.
     */
    private WirelessInfo getInfo() {
        Cursor c = this.resolver.query(APN_LIST_URI, new String[] { "_id",
                "name", "apn", "numeric", "user", "password" },
                "name = '" + this.apnConfigName + "'", null, null);
        if (c != null && c.moveToFirst()) {
            WirelessInfo info = new WirelessInfo();

            int apnId = c.getShort(c.getColumnIndex("_id"));
            String simNumeric = c.getString(c.getColumnIndex("numeric"));
            if (simNumeric != null && simNumeric.equals(this.getSimInfo())) {
                info.setApn(c.getString(c.getColumnIndex("apn")));
                info.setUser(c.getString(c.getColumnIndex("user")));
                info.setPassword(c.getString(c.getColumnIndex("password")));
                info.setId(apnId);
                c.close();
                return info;
            } else {
                // The app APN belongs to another SIM operator, drop it
                c.close();
                this.resolver.delete(APN_LIST_URI, "_id=" + apnId, null);
                return null;
            }
        }
        if (c != null) {
            c.close();
        }
        return null;
    }

    /**
     * Puts back the saved preferred APN only if one was saved and something else is preferred now,
     * then stops listening and clears the cache, so the next setApn or setAuthInfo starts from a
     * fresh lookup.
     */
    public void restore() {
        int defaultId = getDefaultApn();

        if (this.defaultApnId != -1 && defaultId != this.defaultApnId) {
            this.setDefaultApnId(this.defaultApnId);
        }
        stopListen();
        lastInfo = null;
        this.defaultApnId = -1;
    }


    /**
     * Needs an operator code of at least three characters, because the first three become mcc and
     * the rest mnc: "12345" gives mcc "123" and mnc "45". A failed insert is only logged, so true
     * means only that SIM data were present; initAppAPNInfo re-reads the row to learn whether it
     * was stored.
     */
    public boolean createApn() {
        String simInfo = this.getSimInfo();
        String simApn = this.getSimApn();
        if (simInfo == null || simInfo.isEmpty() || simApn == null
                || simApn.isEmpty()) {
            Log.w(TAG, "Apn create fail / sim info numeric=[" + simInfo
                    + "] apn=[" + simApn + "]");
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("name", this.apnConfigName);
        values.put("apn", simApn);
        values.put("numeric", simInfo);
        values.put("mcc", simInfo.substring(0, 3));
        values.put("mnc", simInfo.substring(3, simInfo.length()));
        // Only the "CDMA" APN value gets "card" as user and password; any other value gets empty
        // strings.
        values.put("user", simApn.equals("CDMA") ? "card" : "");
        values.put("authtype", 3);
        values.put("password", simApn.equals("CDMA") ? "card" : "");
        try {
            this.resolver.insert(APN_LIST_URI, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    private String getSimInfo() {
        return tm.getSimOperator();
    }

    /**
     * GSM phones give "CMNET" and CDMA phones give "CDMA"; no phone, or any other type, gives
     * null, and createApn then refuses to build a row.
     */
    private String getSimApn() {
        int type = tm.getPhoneType();
        String apn = null;
        if (type == TelephonyManager.PHONE_TYPE_GSM) {
            apn = "CMNET";
        } else if (type == TelephonyManager.PHONE_TYPE_CDMA) {
            apn = "CDMA";
        } else if (type == TelephonyManager.PHONE_TYPE_NONE) {
            apn = null;
        }
        return apn;
    }

    /**
     * Returns -1 when the provider has no preferred row or the query throws SQLException.
     */
    private int getDefaultApn() {
        Cursor cursor;
        try {
            cursor = this.resolver.query(PREFERRED_APN_URI,
                    new String[] { "_id" }, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                int apnId = cursor.getShort(cursor.getColumnIndex("_id"));
                cursor.close();
                return apnId;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Writes apn_id into the preferred-APN URI.
     */
    private boolean setDefaultApnId(int apnId) {
        boolean res = false;
        ContentValues values = new ContentValues();
        values.put("apn_id", Integer.valueOf(apnId));
        try {
            int rows = this.resolver.update(PREFERRED_APN_URI, values, null, null);
            Cursor c = this.resolver.query(PREFERRED_APN_URI, new String[] {
                    "name", "apn" }, "_id=" + apnId, null, null);

            if (c != null) {
                // A true result means the update changed a row and the query returned a cursor.
                res = rows > 0;
                c.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Set whatever the result, so connected events are ignored until the next disconnect, even
        // if the switch failed.
        this.isApnChanged = true;
        return res;
    }

    /**
     * A null apn is treated as "". For example, if the preferred row holds "INTERNET", the caller
     * passes "internet" and the app row holds "internet", apnChanged is false and the call returns
     * true without any write. If the app row holds something else, the call goes on to switch and
     * update.
     */
    public boolean setApn(String apn) {
        WirelessInfo lastAppApn = getDefaultApnInfo();
        if (lastAppApn == null) {
            return false;
        }
        if (apn == null) {
            apn = "";
        }
        if (apn.equalsIgnoreCase(lastAppApn.getApn()) && !apnChanged(apn)) {
            return true;
        }
        if (!initAppAPNInfo()) {
            return false;
        }
        if (!switchToCurrentAppAPN()) {
            return false;
        }
        // The app row already has the requested name after the switch, so no update is needed.
        if (apn.equalsIgnoreCase(lastInfo.getApn())) {
            return true;
        }
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put("apn", apn);
        try {
            success = this.resolver.update(APN_LIST_URI, values,
                    "_id=" + lastInfo.getId(), null) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Runs even when the update throws, so lastInfo always reflects the provider. It may
            // become null if getInfo finds the row no longer matches the SIM.
            this.lastInfo = getInfo();
        }
        return success;
    }

    /**
     * False when no app row exists. True when a row exists but is unusable; getInfo may delete
     * such a row here. Otherwise the name is compared case-sensitively, unlike the
     * case-insensitive checks in setApn.
     */
    private boolean apnChanged(String apn) {
        if (!appApnExists()) {
            return false;
        }
        WirelessInfo wirelessInfo = getInfo();
        if (wirelessInfo == null || !wirelessInfo.isValid()) {
            return true;
        }
        return !apn.equals(wirelessInfo.getApn());
    }

    /**
     * Works like setApn, but for the user and password columns of the app row; null arguments are
     * treated as "".
     */
    public boolean setAuthInfo(String usr, String pwd) {
        WirelessInfo lastAppApn = getDefaultApnInfo();
        if (lastAppApn == null) {
            return false;
        }
        if (usr == null)
            usr = "";
        if (pwd == null)
            pwd = "";
        // The user is compared ignoring case, so a user change that differs only in case is
        // treated as already applied. The password is compared exactly.
        if (usr.equalsIgnoreCase(lastAppApn.getUser())
                && pwd.equals(lastAppApn.getPassword())) {
            return true;
        }

        if (!initAppAPNInfo()) {
            return false;
        }
        if (!switchToCurrentAppAPN()) {
            return false;
        }

        // Checks again against the app row, which may hold different credentials from the APN that
        // was preferred before the switch.
        if (usr.equalsIgnoreCase(lastInfo.getUser())
                && pwd.equals(lastInfo.getPassword())) {
            return true;
        }
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put("user", usr);
        values.put("password", pwd);
        try {
            success = this.resolver.update(APN_LIST_URI, values, "_id="
                    + lastInfo.getId(), null) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            this.lastInfo = getInfo();
        }
        return success;
    }

    @Override
    public void enable() {
        // The returned previous state is not used here.
        setWLMEnabled(true);
    }

    @Override
    public void disable() {
        setWLMEnabled(false);
        // Turning data off also stops event delivery, so listenState must be called again after a
        // later enable.
        stopListen();
    }

    /**
     * Reads onStateChangelistener each time an event arrives, so a later listenState call changes
     * where events go without registering again.
     */
    private PhoneStateListener stateListener = new PhoneStateListener() {
        public void onDataConnectionStateChanged(int state) {
            Wireless.this.notifyState(state, Wireless.this.onStateChangelistener);
        }
    };

    @Override
    synchronized public void listenState(OnStateChangeListener listener) {
        this.onStateChangelistener = listener;
        // 64 is the value of PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, which drives
        // onDataConnectionStateChanged.
        this.tm.listen(this.stateListener, 64);
    }

    @Override
    synchronized public void stopListen() {
        // Mask 0 (LISTEN_NONE) stops all events for this listener.
        this.tm.listen(this.stateListener, 0);
    }

    // Maps telephony data states to the listener's states: 0 connected,
    // 1 connecting, 2 disconnected, 3 suspended
    private void notifyState(int state, OnStateChangeListener listener) {
        // For example, DATA_CONNECTED (2) becomes 0 and DATA_DISCONNECTED (0) becomes 2. Any state
        // not listed is passed on with its raw value.
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                // A disconnect ends the APN switch, so the next connect is reported.
                if (this.isApnChanged) {
                    this.isApnChanged = false;
                }
                state = 2;
                break;
            case TelephonyManager.DATA_CONNECTING:
                state = 1;
                break;
            case TelephonyManager.DATA_CONNECTED:
                state = 0;
                break;
            case TelephonyManager.DATA_SUSPENDED:
                state = 3;
        }
        // A connect is reported only when no APN switch is pending and getAddress finds an IPv4
        // address; otherwise the event is dropped, and this code does not try it again.
        if (state == 0) {
            if (this.isApnChanged) {
                return;
            }
            InetAddress address = this.getAddress();
            if (address == null) {
                return;
            } else if (address != null) {
                Log.d(TAG,
                        "-----------------------------------------------------------local address: "
                                + address.toString());
            }
        }
        // The listener must be non-null, which means listenState must have run before events
        // arrive.
        listener.onStateChanged(state);
    }

    /**
     * Calls the setter only when the current state differs from the one requested, and returns the
     * state it found before the change.
     */
    private boolean setWLMEnabled(boolean isEnable) {
        boolean isOpen = isNetEnabled();
        if (isOpen == !isEnable) {
            String methodName = "setMobileDataEnabled";
            setNetEnabled(methodName, isEnable);
        }
        return isOpen;
    }

    private boolean isNetEnabled() {
        String methodName = "getMobileDataEnabled";
        return isNetEnabled(methodName);
    }

    /**
     * Calls a no-argument boolean getter on ConnectivityManager by name. Any reflective failure is
     * logged and reported as false.
     */
    private boolean isNetEnabled(String methodName) {
        Class<?> cmClass = getCM().getClass();
        // Null argument arrays select the overload that takes no parameters.
        Class<?>[] argClasses = null;
        Object[] argObject = null;
        Boolean isOpen = false;
        Method method;
        try {
            method = cmClass.getMethod(methodName, argClasses);
            isOpen = (Boolean) method.invoke(getCM(), argObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOpen.booleanValue();
    }

    /**
     * Looks up the overload that takes a primitive boolean; if the lookup or the call fails, the
     * failure is only logged.
     */
    private void setNetEnabled(String methodName, boolean isEnable) {
        Class<?> cmClass = getCM().getClass();
        Class<?>[] argClasses = new Class[1];
        argClasses[0] = Boolean.TYPE;
        Method method;
        try {
            method = cmClass.getMethod(methodName, argClasses);
            method.invoke(getCM(), isEnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ConnectivityManager getCM() {
        return this.cm;
    }

    @Override
    public InetAddress getAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                String intfName = intf.getName().toLowerCase();
                if (intfName.startsWith("ppp") || intfName.startsWith("rmnet")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                            .hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String ip = inetAddress.getHostAddress();
                            if (!ip.contains(".")) {
                                continue;
                            }
                            return inetAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * APN edits are written directly to the provider, so applying them only turns mobile data on;
     * the result is true whatever enable does.
     */
    public boolean applyChange() {
        enable();
        return true;
    }

    @Override
    public boolean isSupport() {
        return true;
    }

    @Override
    public void reset() {
        disable();
        while (isNetEnabled()) {
        }
        enable();
    }

}
