/*
 * Wraps a 4442 contact memory card in the same request pattern as the 4428 driver, with its own
 * request number for each operation. Each method writes the GBK-encoded device name and then its
 * arguments into a data Parcel, sends it through MasterController, and takes the first reply int
 * as a status code. Payloads after the status, such as the ATR, the error count or the status
 * flag, are read only on status 0. Writes carry no protection attribute, and every finally block
 * checks each Parcel for null before recycling it.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * SIM4442 卡操作驱动。
 */
public class Sim4442Driver implements InsertDriver {

    /**
     * 0：表示采用5伏。
     */
    public static final int VOL_5 = 0;

    /**
     * 1：表示采用3伏。
     */
    public static final int VOL_3 = 1;


    /**
     * 默认使用的为五伏。
     */
    public static final int VOL_DEFAULT = VOL_5;


    // 错误返回值

    public static final int ERROR_NONE = 0x00;
    /**
     * These codes have the same numeric values as the ones in Sim4428Driver. The offset overloads
     * of read and write also return ERROR_ERRPARAM locally, without sending any request.
     */
    public static final int ERROR_FAILED = 0x01;
    public static final int ERROR_NOCARD = 0xFB;
    public static final int ERROR_ERRTYPE = 0xC2;
    public static final int ERROR_ERRPARAM = 0x8B;
    public static final int ERROR_OTHER = 0x8F;
    public static final int ERROR_TIMEOUT = 0x8A;
    public static final int ERROR_NOPOWER = 0xE3;
    public static final int ERROR_CHGDISABLE = 0x44;
    public static final int ERROR_NOVERIFY = 0xE7;

    /**
     * Sent as the first field of every request and fixed for the life of the instance.
     */
    private String deviceName;

    public Sim4442Driver() {
        this("USERCARD");
    }

    /**
     * Stores the name as given; it is GBK-encoded again on each call.
     */
    public Sim4442Driver(String suipcCode) {
        deviceName = suipcCode;
    }

    @Override
    public boolean exists() throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            reply = Parcel.obtain();
            MasterController.getInstance().request(771, data, reply);
            // Only a reply int of exactly 1 counts as present.
            return reply.readInt() == 1;
        } finally {
            // The null checks let cleanup run even if Parcel.obtain did not complete, so the
            // exception from obtain is the one that propagates.
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    @Override
    public void halt() throws RequestException {
        Parcel data = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            // No reply Parcel is passed, so halt reports nothing back beyond a possible
            // RequestException.
            MasterController.getInstance().request(772, data);
        } finally {
            if (data != null) {
                data.recycle();
            }
        }
    }

    @Override
    public String getDriverName() {
        return "INSERT_SIM4442";
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 上电复位
     *
     * @param vol  复位电压，0:5V，1:3V
     * @param atr  复位成功后返回的响应信息（ATR）
     * @return 上电是否成功，0为成功，否则是错误码
     */
    public int powerUp(int vol, BytesBuffer atr) throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            // vol is forwarded unchecked; VOL_5 and VOL_3 are the documented values.
            data.writeInt(vol);
            reply = Parcel.obtain();
            MasterController.getInstance().request(785, data, reply);
            int result = reply.readInt();
            // A nonzero status returns before atr is written, so a failed power-up leaves atr
            // unchanged.
            if (result != 0) {
                return result;
            }
            atr.setData(reply.createByteArray());
            return result;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * 下电复位
     *
     * @return 下电是否成功，返回错误码
     */
    public int powerDown() throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            reply = Parcel.obtain();
            MasterController.getInstance().request(786, data, reply);
            return reply.readInt();
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * 密码校验
     *
     * @param key  输入的密码
     * @param errorCount  密码错误次数
     * @return 是否验证通过，0为成功，否则是错误码
     */
    public int verify(byte[] key, IntegerBuffer errorCount) throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            // Key bytes are sent as supplied, and their length is not validated on this side.
            data.writeByteArray(key);
            reply = Parcel.obtain();
            MasterController.getInstance().request(787, data, reply);
            int result = reply.readInt();
            // errorCount is set only on a 0 status; on failure it keeps its earlier value.
            if (result != 0) {
                return result;
            }
            errorCount.setData(reply.readInt());
            return result;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * 修改密码
     *
     * @param newKey  准备修改的密码
     * @return 是否修改成功，0为成功，否则是错误码
     */
    public int changeKey(byte[] newKey) throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            data.writeByteArray(newKey);
            reply = Parcel.obtain();
            MasterController.getInstance().request(788, data, reply);
            // Only the status is returned; no other data is read from the reply.
            return reply.readInt();
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * 读取当前密码错误次数
     *
     * @param errorCount  密码错误的次数
     * @return 是否读取成功，0为成功，否则是错误码
     */
    public int readErrorCount(IntegerBuffer errorCount) throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            reply = Parcel.obtain();
            MasterController.getInstance().request(789, data, reply);
            int result = reply.readInt();
            if (result != 0) {
                return result;
            }
            // The error count follows the status as a second int.
            errorCount.setData(reply.readInt());
            return result;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * 禁用加密卡中密码修改功能
     *
     * @return 是否操作成功，0为成功，否则是错误码
     */
    public int lockCard() throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            reply = Parcel.obtain();
            MasterController.getInstance().request(790, data, reply);
            return reply.readInt();
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * 按字节方式读取应用数据区内容
     *
     * @param addr  开始读取的地址
     * @param len  读取数据长度
     * @param data  保存读出的数据
     * @return 读取是否成功，0为成功，否则是错误码
     */
    public int read(int addr, int len, BytesBuffer data) throws RequestException {
        Parcel d = null;
        Parcel reply = null;
        try {
            d = Parcel.obtain();
            d.writeByteArray(StringUtil.getGBK(deviceName));
            d.writeInt(addr);
            // The requested len is sent, but the returned array is stored without comparing its
            // length to len.
            d.writeInt(len);
            reply = Parcel.obtain();
            MasterController.getInstance().request(791, d, reply);
            int result = reply.readInt();
            if (result != 0) {
                return result;
            }
            data.setData(reply.createByteArray());
            return result;
        } finally {
            if (d != null) {
                d.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * 按字节方式读取应用数据区内容
     *
     * @param addr  开始读取的地址
     * @param data  保存读出的数据
     * @param start 存储在data数组中的开始位置
     * @param len 读取数据长度
     * @return 读取是否成功，0为成功，否则是错误码
     */
    public int read(int addr, byte[] data, int start, int len) throws RequestException {
        BytesBuffer buffer = new BytesBuffer();
        // Bounds are checked before any request. Example: data.length 8, start 4, len 4 gives 8,
        // which passes; len 5 gives 9 > 8 and returns ERROR_ERRPARAM.
        if (data.length < start + len) {
            return ERROR_ERRPARAM;
        }
        int result = read(addr, len, buffer);
        // Copies only when the inner read stored an array. The status from that read is returned
        // either way.
        if (buffer.getData() != null) {
            System.arraycopy(buffer.getData(), 0, data, start, len);
        }
        return result;
    }

    /**
     * 写数据
     *
     * @param addr  开始写入的地址
     * @param data  需要写入的数据
     * @return 写数据是否成功，0为成功，否则是错误码
     */
    public int write(int addr, byte[] data) throws RequestException {
        Parcel d = null;
        Parcel reply = null;
        try {
            d = Parcel.obtain();
            d.writeByteArray(StringUtil.getGBK(deviceName));
            // Unlike the 4428 write, no attribute field comes before the address.
            d.writeInt(addr);
            d.writeByteArray(data);
            reply = Parcel.obtain();
            MasterController.getInstance().request(792, d, reply);
            return reply.readInt();
        } finally {
            if (d != null) {
                d.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }


    /**
     * 写数据
     *
     * @param addr  开始写入的地址
     * @param content 需要写入的数据
     * @param offset  从 content 中数据开始取数据的开始位置
     * @param len 需要写入的字节个数
     * @return 写数据是否成功，0：写入成功，否则是错误码
     */
    public int write(int addr, byte[] content, int offset, int len) throws RequestException {
        // Checked before slicing. Example: content of 6 bytes, offset 1, len 5 passes (6 <= 6),
        // and bytes 1 through 5 are sent.
        if (content.length < offset + len) {
            return ERROR_ERRPARAM;
        }
        return write(addr, BytesUtil.subBytes(content, offset, len));
    }

    /**
     * 读数据指定地址数据的状态
     *
     * @param origin   读取的地址
     * @param isChanged 保存该地址数据是否可修改
     * @return 读取数据的状态是否成功，0：成功，否则是错误码
     */
    public int readStatus(int origin, BooleanBuffer isChanged) throws RequestException {
        Parcel d = null;
        Parcel reply = null;
        try {
            d = Parcel.obtain();
            d.writeByteArray(StringUtil.getGBK(deviceName));
            d.writeInt(origin);
            reply = Parcel.obtain();
            MasterController.getInstance().request(793, d, reply);
            int result = reply.readInt();
            if (result != 0) {
                return result;
            }
            // The second reply int is read as a flag, and any nonzero value means true.
            isChanged.setData(reply.readInt() != 0);
        } finally {
            if (d != null) {
                d.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
        // Reached only after a 0 status; any other status returns from within the try.
        return 0;
    }

    /**
     * 检验指定地址的数据
     *
     * @param addr 检查的地址
     * @param what 需要检查的对比数据
     * @return 检验结果
     */
    public int checkData(int addr, byte what) throws RequestException {
        Parcel d = null;
        Parcel reply = null;
        try {
            d = Parcel.obtain();
            d.writeByteArray(StringUtil.getGBK(deviceName));
            d.writeInt(addr);
            // The mask keeps the byte unsigned: (byte) 0xFF is -1 as a signed byte but is sent as
            // 255.
            d.writeInt(what & 0xFF);
            reply = Parcel.obtain();
            MasterController.getInstance().request(794, d, reply);
            // Returns the service's status directly; the comparison itself is not done in this
            // class.
            return reply.readInt();
        } finally {
            if (d != null) {
                d.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }
    }
}
