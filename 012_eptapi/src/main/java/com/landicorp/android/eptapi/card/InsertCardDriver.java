/*
 * Drives an inserted contact card on one named port through the remote service: it powers the card
 * up asynchronously, powers it down, checks for a card and halts it, each by sending a request
 * code with the port name as bytes. Power-up follows a save, install, request pattern: the
 * listener is saved in ServiceVariable and installed on MasterController, and when the event
 * arrives the nested listener unregisters itself through stopListenPowerup before passing the data
 * on. The power-up and power-down codes come from the caller, while presence and halt use the
 * fixed codes 771 and 772.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * 插卡卡驅動
 */
public class InsertCardDriver implements InsertDriver{

    /*******************************************************************************
     **********************************公 共 常 量***********************************
     *******************************************************************************/

    /** 上電電壓：3V */
    public final static int VOL_3 = 1;

    /** 上電電壓：5V */
    public final static int VOL_5 = 2;

    /** 上電電壓：1.8V */
    public final static int VOL_18 = 3;

    /** 上電電壓，默認為5V */
    public final static int VOL_DEFAULT = VOL_5;

    /** 上電模式： EMV協議 */
    public final static int MODE_EMV = 1;

    /** 上電模式： 576BPS協議 */
    public final static int MODE_BPS_576 = 2;

    /** 上電模式： 384BPS協議 */
    public final static int MODE_BPS_384 = 3;

    /** 上電模式： 192BPS協議 */
    public final static int MODE_BPS_192 = 4;

    /** 上電模式：SHB協議 */
    public final static int MODE_SHB = 5;

    /** 上電模式：ISO協議 */
    public final static int MODE_ISO = 6;

    /** 上電模式：TCR協議 */
    public final static int MODE_TCR = 7;

    /** 上電模式，默認為EMV */
    public final static int MODE_DEFAULT = MODE_EMV;


    /*******************************************************************************
     **************************** PRIVATE FIELD ************************************
     *******************************************************************************/

    /** PowerupListener監聽器Id */
    private int mPowerupListenerID = 0;

    /** 上電指令 */
    private int mPowerUpCode = 0;

    /** 下電指令 */
    private int mPowerDownCode = 0;

    /** 上電電壓 */
    private int mPowerupVoltage = 0;

    /** 上電模式 */
    private int mPowerupMode = 0;

    /** 端口號字串 */
    private String mPortName = null;

    /*******************************************************************************
     ***************************** PUBLIC METHOD ***********************************
     *******************************************************************************/

    /**
     * 構造函數
     */
    public InsertCardDriver(String portName, int powerupcode, int powerdowncode){
        // Voltage and mode start at VOL_DEFAULT (2, 5V) and MODE_DEFAULT (1, EMV) until the
        // setters change them.
        mPowerUpCode = powerupcode;
        mPowerDownCode = powerdowncode;
        mPowerupVoltage = VOL_DEFAULT;
        mPowerupMode = MODE_DEFAULT;
        mPortName = portName;
    }

    /**
     * 設置上電電壓<br>
     * 【說明】3V、5v或1.8V
     * @param vol 上電電壓
     */
    public void setPowerupVoltage(int vol){
        // Stored as given with no range check and read only by the next powerup call; the expected
        // values are VOL_3, VOL_5 or VOL_18.
        mPowerupVoltage = vol;
    }

    /**
     * 設置上電模式
     * @param mod 上電模式
     */
    public void setPowerupMode(int mod){
        // Stored as given and sent with the next powerup; the expected values are MODE_EMV through
        // MODE_TCR, 1 to 7.
        mPowerupMode = mod;
    }

    /**
     * 上電
     * @param listener 上電監聽器
     * @throws RequestException 執行遠端請求出錯
     */
    public synchronized void powerup(OnPowerupListener listener) throws RequestException {
        if(listener == null) {
            return;
        }

        // While a power-up listener is still registered a second call returns silently, so only
        // one power-up is pending per driver.
        if (ServiceVariable.getListener(mPowerupListenerID) != null){
            return;
        }

        mPowerupListenerID = ServiceVariable.saveListener(listener);
        Parcel data = Parcel.obtain();
        // Request layout is the port name as bytes in the platform default charset, then the mode,
        // then the voltage.
        data.writeByteArray(mPortName.getBytes());
        data.writeInt(mPowerupMode);
        data.writeInt(mPowerupVoltage);
        listener.setDriver(this);
        MasterController.getInstance().installListener(listener);
        MasterController.getInstance().request(mPowerUpCode, data, listener);
    }

    /**
     * 下電
     */
    public int powerdown() throws RequestException {
        // Synchronous: the service fills reply, and its first int is returned as the result code.
        Parcel data = Parcel.obtain();
        data.writeByteArray(mPortName.getBytes());
        Parcel reply = Parcel.obtain();
        MasterController.getInstance().request(mPowerDownCode, data, reply);
        return reply.readInt();
    }

    /*******************************************************************************
     ********************************* INTERFACE ***********************************
     *******************************************************************************/

    /*******************************************************************************
     *******************************InsertDriver Methods***************************
     ********************************************************************************
     **
     **/

    @Override
    public boolean exists() throws RequestException {
        Parcel data = Parcel.obtain();
        data.writeByteArray(mPortName.getBytes());
        Parcel reply = Parcel.obtain();
        MasterController.getInstance().request(771, data, reply);
        // Only a reply of 1 means a card is present; any other value gives false.
        if(reply.readInt() == 1){
            return true;
        }

        return false;
    }

    @Override
    public void halt() throws RequestException {
        // Unregisters any pending power-up listener first, then sends code 772 with the port name
        // and no reply parcel.
        stopListenPowerup();
        Parcel data = Parcel.obtain();
        data.writeByteArray(mPortName.getBytes());
        MasterController.getInstance().request(772, data);
    }

    @Override
    public String getDriverName() {
        return "INSERT_CARD";
    }

    @Override
    public String getDeviceName() {
        return mPortName;
    }

    /*******************************************************************************
     *************************** PROTECTED METHOD **********************************
     *******************************************************************************/

    /**
     * 停止監聽上電
     */
    protected synchronized void stopListenPowerup(){
        // Removing by ID clears the pending mark checked in powerup and gives back the listener to
        // uninstall; a null result means nothing was pending.
        RemoteListener l = ServiceVariable.removeListener(mPowerupListenerID);
        if(l == null) {
            return;
        }

        MasterController.getInstance().uninstallListener(l);
    }

    /**
     * PowerUp監聽器
     */
    abstract static class OnPowerupListener 
        extends RemoteListener{
        /** InsertCardDriver驅動 */
        InsertCardDriver mDriver = null;

        OnPowerupListener() {
        }

        OnPowerupListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        protected final void onListened(Parcel data) {

            if(mDriver == null){
                return;
            }

            // Unregisters before the callback so onPowerup may call powerup again; the port is not
            // checked here, so subclasses filter by device name.
            mDriver.stopListenPowerup();
            onPowerup(data);
        }

        /** 插卡卡設置驅動 */
        protected final void setDriver(InsertCardDriver driver) {
            mDriver = driver;
        }

        /** 上電回調函數 */
        protected abstract void onPowerup(Parcel data);
    }
}
