/*
 * Drives a Mifare card through the remote service. Authentication, block read and write, value
 * increase and decrease, and backup and restore of a block each send one request with a fixed
 * code, and the result arrives later through a listener. Each listener-based call installs its
 * listener on MasterController before requesting, and the listener types in MifareInterface
 * uninstall themselves when the result event arrives, then report success or the error code.
 * Presence and halt are sent synchronously and take no listener. No card port is written into any
 * of these requests.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;

/**
 * Mifare卡驅動
 */
public class MifareDriver implements MifareInterface<MifareDriver.OnResultListener, MifareDriver.OnReadListener>,
        RFDriver{

    /*******************************************************************************
     ************************************* CONST ***********************************
     *******************************************************************************/

    /** KEY_A  */
    public final static int KEY_A = 1;
    /** KEY_B  */
    public final static int KEY_B = 2;

    /*******************************************************************************
     ******************************* PRIVATE CONST *********************************
     *******************************************************************************/

    /** 按扇區認證 */
    private static final int AUTH_SECTOR = 1;
    /** 按塊認證 */
    private static final int AUTH_BLOCK = 2;

    /*******************************************************************************
     ******************************* PRIVATE FIELD *********************************
     *******************************************************************************/

    private MasterController mMCtl = MasterController.getInstance();

    /*******************************************************************************
     ******************************* PUBLIC METHOD *********************************
     *******************************************************************************/

    @Override
    public void authBlock(int blockIdx, int key, byte[] pwd, OnResultListener listener)
            throws RequestException{
        // Block authentication sends type AUTH_BLOCK (2); for example authBlock(4, KEY_A, pwd, l)
        // writes 2, 4, 1 and pwd and sends request 519.
        auth(AUTH_BLOCK, blockIdx, key, pwd, listener);
    }

    @Override
    public void authSector(int flashNo, int key, byte[] pwd, OnResultListener listener)
            throws RequestException{
        // Sector authentication shares the request with authBlock and differs only in the type,
        // AUTH_SECTOR (1).
        auth(AUTH_SECTOR, flashNo, key, pwd, listener);

    }

    @Override
    public void readBlock(int blockIdx, OnReadListener listener) throws RequestException{

        // A null listener makes the call a silent no-op: nothing is sent and nothing is thrown,
        // the same as for every listener-based operation here.
        if(listener == null) {
            return;
        }

        // A fresh Parcel holds the request data, and another empty one is passed as the reply
        // alongside the listener that gets the actual result.
        Parcel p = Parcel.obtain();
        p.writeInt(blockIdx);
        // Installed before the request so the result event can reach it; the read listener
        // uninstalls itself once that event arrives.
        mMCtl.installListener(listener);
        // Request 520 carries only the block index; the event brings an error code and, on 0, the
        // block bytes.
        mMCtl.request(520, p, Parcel.obtain(), listener);
    }

    @Override
    public void writeBlock(int blockIdx, byte[] data, OnResultListener listener) throws RequestException{
        if(listener == null) {
            return;
        }

        Parcel p = Parcel.obtain();
        p.writeInt(blockIdx);
        // Request 521 layout is the block index, then the data bytes to write.
        p.writeByteArray(data);
        // Unlike readBlock, the result comes through an OnResultListener: a single error code,
        // with 0 for success.
        mMCtl.installListener(listener);
        mMCtl.request(521, p, Parcel.obtain(), listener);
    }

    @Override
    public void backup(int sourceBlock, OnResultListener listener) throws RequestException{
        if(listener == null) {
            return;
        }

        Parcel p = Parcel.obtain();
        p.writeInt(sourceBlock);
        mMCtl.installListener(listener);
        // Request 522 carries only the source block index.
        mMCtl.request(522, p, Parcel.obtain(), listener);
    }

    @Override
    public void restore(int disBlock, OnResultListener listener) throws RequestException{
        if(listener == null) {
            return;
        }

        Parcel p = Parcel.obtain();
        p.writeInt(disBlock);
        mMCtl.installListener(listener);
        // Request 523 carries only the target block index.
        mMCtl.request(523, p, Parcel.obtain(), listener);
    }

    @Override
    public void increase(int sourceBlock, int value, OnResultListener listener)
            throws RequestException{
        if(listener == null) {
            return;
        }

        Parcel p = Parcel.obtain();
        p.writeInt(sourceBlock);
        // Request 524 layout is the block index, then the value as a 32-bit int; e.g. increase(8,
        // 100, l) writes 8, then 100.
        p.writeInt(value);
        mMCtl.installListener(listener);
        mMCtl.request(524, p, Parcel.obtain(), listener);
    }

    @Override
    public void decrease(int sourceBlock, int value, OnResultListener listener)
            throws RequestException{
        if(listener == null) {
            return;
        }

        Parcel p = Parcel.obtain();
        p.writeInt(sourceBlock);
        p.writeInt(value);
        // Same layout as increase, block index then value, sent as request 525.
        mMCtl.installListener(listener);
        mMCtl.request(525, p, Parcel.obtain(), listener);
    }

    @Override
    public void halt() throws RequestException{
        // Sends request 516 with no data and no reply; no listener is touched.
        mMCtl.request(516);
    }

    @Override
    public boolean exists() throws RequestException{
        Parcel reply = Parcel.obtain();
        // Request 515 has no data; a reply int of 1 means a card is present, and any other value
        // gives false.
        mMCtl.request(515, null, reply);
        if(reply.readInt() == 1){
            return true;
        }

        return false;
    }

    @Override
    public String getDriverName() {
        return "RF_M1";
    }

    /**
     * Mifare requests name no reader, so the terminal's own one serves them.
     */
    @Override
    public String getDeviceName() {
        return "USERCARD";
    }

    /*******************************************************************************
     ***************************** PRIVATE METHOD **********************************
     *******************************************************************************/

    /**
     * 認證
     * @param type 認證類型
     * @param addr 扇區或者塊號
     * @param key 使用的密鑰
     * @param pwd 密碼
     * @param listener 認證結果監聽器
     * @throws RequestException 執行遠端請求出錯
     */
    private void auth(int type, int addr, int key, byte[] pwd, OnResultListener listener)
            throws RequestException{
        // auth treats a null listener as a silent no-op before it checks the key.
        if(listener == null) {
            return;
        }

        // Any key other than KEY_A (1) or KEY_B (2) is dropped with no request and no exception.
        if(key != KEY_A && key != KEY_B){
            return;
        }

        Parcel p = Parcel.obtain();
        // Request 519 layout is the auth type, the sector or block number, the key mode, then the
        // password bytes.
        p.writeInt(type);
        p.writeInt(addr);
        p.writeInt(key);
        p.writeByteArray(pwd);
        MasterController.getInstance().installListener(listener);
        MasterController.getInstance().request(519, p, Parcel.obtain(), listener);
    }

    /*******************************************************************************
     ******************************* INNER CLASS ***********************************
     ******************************************************************************/

    /**
     * 操作結果監聽器
     */
    public abstract static class OnResultListener 
        extends MifareInterface.OnResultListener {

        /** 請求錯 */
        public static final int ERROR_ERRPARAM = 139;
        /** 操作失敗 */
        public static final int ERROR_FAILED = 143;
        /** 接收超時錯誤 */
        public static final int ERROR_NOTAGERR = 2;
        /** 校驗碼錯誤 */
        public static final int ERROR_CRCERR = 3;
        /** 認證失敗 */
        public static final int ERROR_AUTHERR = 4;
        /** 效驗碼錯誤 */
        public static final int ERROR_PARITYERR = 5;
        /** 通訊碼錯誤 */
        public static final int ERROR_CODEERR = 6;
        /** 發送序列號錯誤 */
        public static final int ERROR_SERNRERR = 7;
        /** 認證未通過 */
        public static final int ERROR_NOTAUTHERR = 8;
        /** 寄存器錯誤 */
        public static final int ERROR_BITCOUNTERR = 9;
        /** 數位個數錯誤 */
        public static final int ERROR_BYTECOUNTERR = 10;
        /** 溢出錯誤 */
        public static final int ERROR_OVFLERR = 17;
        /**  幀錯誤 */
        public static final int ERROR_FRAMINGERR = 18;
        /**  傳輸命令錯誤 */
        public static final int ERROR_UNKNOWN_COMMAND = 19;
        /** 衝突錯誤 */
        public static final int ERROR_COLLERR = 20;
        /** 復位錯誤 */
        public static final int ERROR_RESETERR = 1;
        /** 接口錯誤 */
        public static final int ERROR_INTERFACEERR = 22;
        /** 接收緩沖溢出 */
        public static final int ERROR_RECBUF_OVERFLOW = 23;
        /** 值區塊錯誤 */
        public static final int ERROR_VALERR = 24;
        /** 模式錯誤 */
        public static final int ERROR_ERRTYPE = 25;
        /** 狀態錯 */
        public static final int ERROR_SWDIFF = 231;
        /** 接觸式CPU卡傳輸協議錯誤 */
        public static final int ERROR_TRANSERR = 162;
        /** 接觸式CPU卡傳輸協議錯誤 */
        public static final int ERROR_PROTERR = 163;
        /** 接觸式CPU卡多字節初始化錯誤 */
        public static final int ERROR_MULTIERR = 164;
        /** 非接CPU傳輸:放卡錯誤 */
        public static final int ERROR_NOCARD = 165;
        /** 非接CPU傳輸:有多張卡 */
        public static final int ERROR_CARDEXIST = 166;
        /** 非接CPU傳輸:超時錯誤 */
        public static final int ERROR_CARDTIMEOUT = 167;
        /** 非接CPU傳輸:無激活卡錯誤 */
        public static final int ERROR_CARDNOACT = 179;

        /** 操作成功 */
        @Override
        public abstract void onSuccess();

        /** 操作失敗 */
        @Override
        public abstract void onFail(int errcode);

        /**
         * Result events report ID 0.
         */
        @Override
        public final int getEventId(){
            return 0;
        }
    }

    /**
     * 讀取結果監聽器
     */
    public abstract static class OnReadListener 
        extends MifareInterface.OnReadListener {

        /** 請求錯 */
        public static final int ERROR_ERRPARAM = 139;
        /** 操作失敗 */
        public static final int ERROR_FAILED = 143;
        /** 接收超時錯誤 */
        public static final int ERROR_NOTAGERR = 2;
        /** 校驗碼錯誤 */
        public static final int ERROR_CRCERR = 3;
        /** 認證失敗 */
        public static final int ERROR_AUTHERR = 4;
        /** 效驗碼錯誤 */
        public static final int ERROR_PARITYERR = 5;
        /** 通訊碼錯誤 */
        public static final int ERROR_CODEERR = 6;
        /** 發送序列號錯誤 */
        public static final int ERROR_SERNRERR = 7;
        /** 認證未通過 */
        public static final int ERROR_NOTAUTHERR = 8;
        /** 寄存器錯誤 */
        public static final int ERROR_BITCOUNTERR = 9;
        /** 數位個數錯誤 */
        public static final int ERROR_BYTECOUNTERR = 10;
        /** 溢出錯誤 */
        public static final int ERROR_OVFLERR = 17;
        /**  幀錯誤 */
        public static final int ERROR_FRAMINGERR = 18;
        /**  傳輸命令錯誤 */
        public static final int ERROR_UNKNOWN_COMMAND = 19;
        /** 衝突錯誤 */
        public static final int ERROR_COLLERR = 20;
        /** 復位錯誤 */
        public static final int ERROR_RESETERR = 1;
        /** 接口錯誤 */
        public static final int ERROR_INTERFACEERR = 22;
        /** 接收緩沖溢出 */
        public static final int ERROR_RECBUF_OVERFLOW = 23;
        /** 值區塊錯誤 */
        public static final int ERROR_VALERR = 24;
        /** 模式錯誤 */
        public static final int ERROR_ERRTYPE = 25;
        /** 狀態錯 */
        public static final int ERROR_SWDIFF = 231;
        /** 接觸式CPU卡傳輸協議錯誤 */
        public static final int ERROR_TRANSERR = 162;
        /** 接觸式CPU卡傳輸協議錯誤 */
        public static final int ERROR_PROTERR = 163;
        /** 接觸式CPU卡多字節初始化錯誤 */
        public static final int ERROR_MULTIERR = 164;
        /** 非接CPU傳輸:放卡錯誤 */
        public static final int ERROR_NOCARD = 165;
        /** 非接CPU傳輸:有多張卡 */
        public static final int ERROR_CARDEXIST = 166;
        /** 非接CPU傳輸:超時錯誤 */
        public static final int ERROR_CARDTIMEOUT = 167;
        /** 非接CPU傳輸:無激活卡錯誤 */
        public static final int ERROR_CARDNOACT = 179;

        /** 讀取成功 */
        @Override
        public abstract void onSuccess(byte[] data);

        /** 操作失敗 */
        @Override
        public abstract void onFail(int errcode);

        /**
         * Read events also report ID 0, the same as OnResultListener.
         */
        @Override
        public final int getEventId(){
            return 0;
        }
    }

    @Override
    public void restoreRAM(int disBlock, OnResultListener listener) throws RequestException{
        // Sends the same request as backup, 522, with disBlock as the block.
        backup(disBlock, listener);
    }

    @Override
    public void transferRAM(int sourceBlock, OnResultListener listener)
            throws RequestException{
        // Sends the same request as restore, 523, with sourceBlock as the block.
        restore(sourceBlock, listener);
    }
}
