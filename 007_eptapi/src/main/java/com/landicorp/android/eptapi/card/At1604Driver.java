/*
 * Drives an inserted 1604 card through a remote service. Each public operation packs the device
 * name as GBK bytes plus its arguments into a Parcel, sends it with a fixed request code through
 * the MasterController singleton, and unpacks the reply. Every reply that carries a result starts
 * with an int status. Extra payload such as the ATR, a count or read data is read only when that
 * status is ERROR_NONE, and it is handed back through caller-supplied BytesBuffer or IntegerBuffer
 * holders, which stay untouched on failure. The card type given at construction is sent only with
 * the key operations, and the offset-based read and write overloads check array bounds locally
 * before delegating to the plain forms.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * 1604卡的API
 */
public class At1604Driver implements InsertDriver{


    //响应码
    public final static int ERROR_NONE = 0;// 操作成功
    /**
     * Status codes that the operations below return as ints; any other value the service sends is
     * passed back to the caller unchanged.
     */
    public final static int ERROR_NOPOWER = 0xE3;// 未上电
    public final static int ERROR_NOCARD = 0xFB;// 未检测到卡
    public final static int ERROR_FAILED = 1;// 操作失败
    public final static int ERROR_ERRPARAM = 0x8B;// 参数错误
    public final static int ERROR_OTHER = 0x8F;// 其它错误
    public final static int ERROR_ERRTYPE = 0xC2;// 错误的卡类型
    public final static int ERROR_NOVERIFY = 0xE7;// 未校验

    //卡类型
    public final static int CARDTYPE_102_CARD = 4;

    /**
     * Key selector sent as keyType by verify, changeKey and readErrorCount; the driver does not
     * check it, so any int reaches the service.
     */
    public final static int KEYTYPE_1604_SC = 0;//用户密码
    public final static int KEYTYPE_1604_EZ1 = 3;//EZ1 密码
    public final static int KEYTYPE_1604_EZ2 = 5;//EZ2 密码

    //电压
    public final static int VOL_5 = 0; // 5伏
    /**
     * Voltage selector for powerUp, written to the request as given with no range check.
     */
    public final static int VOL_3 = 1; // 3伏

    /**
     * Device name sent GBK-encoded as the first field of every request; both fields are fixed at
     * construction and never change afterwards.
     */
    private String deviceName;
    private int cardType;

    /**
     * 使用默认设备"USERCARD"创建该类的实例
     */
    public At1604Driver(int cardType) {
        this(cardType, "USERCARD");
    }

    public At1604Driver(int cardType, String cardName) {
        deviceName = cardName;
        this.cardType = cardType;
    }



    @Override
    public boolean exists() throws RequestException {
        // The first reply int is compared to 1: 1 means a card is present, and 0 or any other
        // value, including an error status, yields false.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            MasterController.getInstance().request(771, data, reply);

            int result = reply.readInt();
            return result == 1;

        } finally {
            // Both parcels come from the Parcel pool and are returned in finally, so they are
            // released even when request throws.
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public void halt() throws RequestException {
        Parcel data = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // One-way request with no reply parcel, so halt cannot report a status; a failure
            // shows up only as a RequestException.
            MasterController.getInstance().request(772, data);

        } finally {
            data.recycle();
        }
    }

    @Override
    public String getDriverName() {
        // Fixed driver identifier, independent of the device name passed to the constructor.
        return "INSERT_AT1604";
    }

    @Override
    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * 处理上电，成功则返回ATR。
     *
     * @param vol 上电电压（VOL_5 或 VOL_3）
     * @param atr 获取上电后的返回信息
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int powerUp(int vol, BytesBuffer atr) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            // Fields go in the order name, then voltage; reordering or adding writes would shift
            // every field after them in the request.
            data.writeByteArray(StringUtil.getGBK(deviceName));

            data.writeInt(vol);

            MasterController.getInstance().request(817, data, reply);

            int result = reply.readInt();

            // On a non-zero status atr keeps its old contents, so callers must check the return
            // value before using it.
            if (result != ERROR_NONE) {
                return result;
            }
            atr.setData(reply.createByteArray());
            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }


    /**
     * 处理下电
     *
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int powerDown() throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            MasterController.getInstance().request(818, data, reply);

            int result = reply.readInt();

            // Nothing beyond the status is read from the reply.
            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }


    /**
     * 处理校验密码
     *
     * @param keyType    密码类型（KEYTYPE_1604_SC、KEYTYPE_1604_EZ1 或 KEYTYPE_1604_EZ2）
     * @param pwd        需校验的密码
     * @param errorCount 成功时获取服务返回的计数
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int verify(int keyType, byte[] pwd, IntegerBuffer errorCount) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // Unlike the power and data operations, key operations also send the cardType chosen
            // at construction, between the name and the key type.
            data.writeInt(cardType);

            data.writeInt(keyType);

            data.writeByteArray(pwd);

            MasterController.getInstance().request(819, data, reply);

            int result = reply.readInt();

            // On failure errorCount is not written; on success the count is the int that follows
            // the status.
            if (result != ERROR_NONE) {

                return result;

            }

            errorCount.setData(reply.readInt());

            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }


    /**
     * 处理修改密码
     *
     * @param keyType 密码类型（KEYTYPE_1604_SC、KEYTYPE_1604_EZ1 或 KEYTYPE_1604_EZ2）
     * @param pwd     新的密码字节流
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int changeKey(int keyType, byte[] pwd) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            data.writeInt(cardType);

            data.writeInt(keyType);

            data.writeByteArray(pwd);

            MasterController.getInstance().request(820, data, reply);

            // Only the status comes back; unlike verify, no count is read.
            return reply.readInt();

        } finally {
            data.recycle();
            reply.recycle();
        }
    }


    /**
     * 读取密码错误计数
     *
     * @param keyType    密码类型
     * @param errorCount 密码错误计数（本方法不写入该参数）
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int readErrorCount(int keyType, IntegerBuffer errorCount) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            data.writeInt(cardType);

            data.writeInt(keyType);

            MasterController.getInstance().request(821, data, reply);

            int result = reply.readInt();

            if (result != ERROR_NONE) {

                return result;

            }

            // On ERROR_NONE the second reply int is stored into errorCount; any other status
            // leaves it untouched.
            errorCount.setData(reply.readInt());

            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }


    /**
     * 读卡：从卡的adr 开始读取len 个字节。
     *
     * @param adr       读取的地址
     * @param len       读取的长度
     * @param receiveBB 获取卡片信息数据
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int read(int adr, int len, BytesBuffer receiveBB) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // Address and length are sent as given; the returned array's size is whatever the
            // service sends and is not compared with len here.
            data.writeInt(adr);

            data.writeInt(len);

            MasterController.getInstance().request(822, data, reply);

            int result = reply.readInt();

            if (result != ERROR_NONE) {

                return result;

            }

            receiveBB.setData(reply.createByteArray());

            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读卡指定长度到receive的offsetOfData位置
     *
     * @param adr          读取的地址
     * @param receive      接收数据的数组
     * @param offsetOfData 数组中的起始位置
     * @param lengthToRead 读取的长度
     * @return ERROR_NONE：成功；数组空间不足时返回ERROR_ERRPARAM；否则为错误码
     */
    public int read(int adr, byte[] receive, int offsetOfData, int lengthToRead) throws RequestException {
        BytesBuffer receiveBB = new BytesBuffer();
        // Bounds check before any request: receive length 10, offset 4, length 8 gives 12 > 10, so
        // ERROR_ERRPARAM is returned and the card is never read.
        if (receive.length < offsetOfData + lengthToRead) {
            return ERROR_ERRPARAM;
        }
        int apiResult = read(adr, lengthToRead, receiveBB);
        // receiveBB is filled only when the inner read succeeds; the copy then takes lengthToRead
        // bytes from its start into receive at offsetOfData, and the inner status is returned
        // either way.
        if (receiveBB.getData() != null) {
            System.arraycopy(receiveBB.getData(), 0, receive, offsetOfData, lengthToRead);
        }
        return apiResult;
    }


    /**
     * 写入卡：从卡的adr 开始写入sendData 内容。
     *
     * @param adr      写入开始的地址
     * @param sendData 写入的数据
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int write(int adr, byte[] sendData) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            data.writeInt(adr);

            // The request is name, address, then data bytes; the write length is the length of
            // sendData.
            data.writeByteArray(sendData);

            MasterController.getInstance().request(823, data, reply);

            return reply.readInt();

        } finally {
            data.recycle();
            reply.recycle();
        }
    }


    /**
     * 写指定长度到卡
     *
     * @param adr           写入开始的地址
     * @param send          数据来源数组
     * @param offsetOfData  数组中的起始位置
     * @param lengthToWrite 写入的长度
     * @return ERROR_NONE：成功；数组长度不足时返回ERROR_ERRPARAM；否则为错误码
     */
    public int write(int adr, byte[] send, int offsetOfData, int lengthToWrite) throws RequestException {
        // Same bound as the read overload: send length 6, offset 2, length 4 gives 6 and passes,
        // while length 5 gives 7 and returns ERROR_ERRPARAM.
        if (send.length < offsetOfData + lengthToWrite) {
            return ERROR_ERRPARAM;
        }
        // The slice from BytesUtil.subBytes is passed to the plain write, which sends it after the
        // address.
        return write(adr, BytesUtil.subBytes(send, offsetOfData, lengthToWrite));
    }

}
