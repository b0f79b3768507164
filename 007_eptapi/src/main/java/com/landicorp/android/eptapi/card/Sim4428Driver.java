/*
 * Wraps a 4428 contact memory card as synchronous MasterController requests, one request number
 * per operation. Each call obtains a data Parcel, writes the device name as GBK bytes first and
 * its arguments after, sends it, and reads an int status as the first reply value. Extra payload
 * such as the ATR, an error count or a status flag is read only when that status is 0, so output
 * buffers stay untouched on failure. The read and write overloads that take an offset check bounds
 * locally, then delegate to the plain versions.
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
 * SIM4428 卡操作驱动。
 */
public class Sim4428Driver implements InsertDriver {

    /**
     * 0:5V
     */
    public static final int VOL_5 = 0;
    /**
     * 1:3V
     */
    public static final int VOL_3 = 1;
    /**
     * 默认使用的为五伏
     */
    public static final int VOL_DEFAULT = VOL_5;

    /**
     * 开放操作
     */
    public static final int MODE_ENABLE = 0x00;

    /**
     * 禁止修改
     */
    public static final int MODE_DISENABLE = 0x01;


    /**
     * 表示操作成功
     */
    public static final int ERROR_NONE = 0x00;

    /**
     * 操作未成功
     */
    public static final int ERROR_FAILED = 0x01;

    /**
     * 表示无卡
     */
    public static final int ERROR_NOCARD = 0xFB;

    /**
     * 卡类型错误
     */
    public static final int ERROR_ERRTYPE = 0xC2;

    /**
     * 非法参数
     */
    public static final int ERROR_ERRPARAM = 0x8B;

    /**
     * 其它错误，不属于以上错误类型
     */
    public static final int ERROR_OTHER = 0x8F;

    /**
     * 超时
     */
    public static final int ERROR_TIMEOUT = 0x8A;

    /**
     * 卡未上电
     */
    public static final int ERROR_NOPOWER = 0xE3;

    /**
     * 4428 的修改功能未打开
     */
    public static final int ERROR_CHGDISABLE = 0x44;

    /**
     * 未通过验证。
     */
    public static final int ERROR_NOVERIFY = 0xE7;


    /**
     * Set once in a constructor and sent as the first field of every request, so all calls on one
     * instance address the same device.
     */
    private String deviceName;

    /**
     * Defaults to the same device name that RFCpuCardDriver passes to its superclass.
     */
    public Sim4428Driver() {
        this("USERCARD");
    }

    /**
     * Stores the name as given, with no null or format check; it is GBK-encoded again on every
     * request.
     */
    public Sim4428Driver(String suipcCode) {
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
            // A reply int of 1 means a card is present. Any other value, including any other
            // nonzero code, yields false.
            MasterController.getInstance().request(771, data, reply);
            return reply.readInt() == 1;
        } finally {
            data.recycle();
            reply.recycle();
        }

    }

    @Override
    public void halt() throws RequestException {
        Parcel data = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            // Uses the request form without a reply Parcel, so no status is read. Because the
            // method returns void, only a RequestException can report a problem.
            MasterController.getInstance().request(772, data);
        } finally {
            data.recycle();
        }
    }

    @Override
    public String getDriverName() {
        return "INSERT_SIM4428";
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 上电复位
     *
     * @param vol      复位电压，0:5V，1:3V
     * @param response 复位成功后返回的响应信息（ATR）
     * @return 上电是否成功，0为成功，否则是错误码
     */
    public int powerUp(int vol, BytesBuffer response) throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            // vol is passed through unchecked; VOL_5 (0) and VOL_3 (1) are the documented values.
            data.writeInt(vol);
            reply = Parcel.obtain();
            MasterController.getInstance().request(801, data, reply);
            int result = reply.readInt();
            // A nonzero status returns before response is touched, so the caller must check the
            // result before reading it.
            if (result != 0) {
                return result;
            }
            // createByteArray reads the ATR that follows the status in the reply.
            response.setData(reply.createByteArray());
            return result;
        } finally {
            data.recycle();
            reply.recycle();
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
            MasterController.getInstance().request(802, data, reply);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 密码校验
     *
     * @param key        输入的密码
     * @param errorCount 密码错误次数
     * @return 是否验证通过，0为成功，否则是错误码
     */
    public int verify(byte[] key, IntegerBuffer errorCount) throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            // The key bytes go out exactly as supplied, with no length check on this side.
            data.writeByteArray(key);
            reply = Parcel.obtain();
            MasterController.getInstance().request(803, data, reply);
            int result = reply.readInt();
            // errorCount is updated only when the status is 0. A nonzero status leaves it as it
            // was.
            if (result != 0) {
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
     * 修改密码
     *
     * @param newKey 准备修改的密码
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
            MasterController.getInstance().request(804, data, reply);
            // Returns the service status as is; nothing else is read from the reply.
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读取当前密码错误次数
     *
     * @param errorCount 密码错误的次数
     * @return 是否读取成功，0为成功，否则是错误码
     */
    public int readErrorCount(IntegerBuffer errorCount) throws RequestException {
        Parcel data = null;
        Parcel reply = null;
        try {
            data = Parcel.obtain();
            data.writeByteArray(StringUtil.getGBK(deviceName));
            reply = Parcel.obtain();
            MasterController.getInstance().request(805, data, reply);
            int result = reply.readInt();
            if (result != 0) {
                return result;
            }
            // The count is the second int in the reply and is read only after a 0 status.
            errorCount.setData(reply.readInt());
            return result;
        } finally {
            data.recycle();
            reply.recycle();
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
            MasterController.getInstance().request(806, data, reply);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 按字节方式读取应用数据区内容
     *
     * @param addr 开始读取的地址
     * @param len  读取数据长度
     * @param data 用来保存读出的数据
     * @return 读取结果 0成功，否则失败
     */
    public int read(int addr, int len, BytesBuffer data) throws RequestException {
        Parcel d = null;
        Parcel reply = null;
        try {
            d = Parcel.obtain();
            d.writeByteArray(StringUtil.getGBK(deviceName));
            d.writeInt(addr);
            // len is sent as requested. The array stored in data is whatever the reply carries,
            // and its length is not compared with len here.
            d.writeInt(len);
            reply = Parcel.obtain();
            MasterController.getInstance().request(807, d, reply);
            int result = reply.readInt();
            if (result != 0) {
                return result;
            }
            data.setData(reply.createByteArray());
            return result;
        } finally {
            d.recycle();
            reply.recycle();
        }
    }

    /**
     * 按字节方式读取应用数据区内容
     *
     * @param addr  开始读取的地址
     * @param data  用来保存读出的数据
     * @param start 存储在data数组中的开始位置
     * @param len   读取数据长度
     * @return 读取结果 0成功，否则失败
     */
    public int read(int addr, byte[] data, int start, int len) throws RequestException {
        BytesBuffer buffer = new BytesBuffer();
        // The bounds check happens before any request. Example: data.length 16, start 10, len 8
        // gives 18 > 16, so ERROR_ERRPARAM is returned and the card is never read.
        if (data.length < start + len) {
            return ERROR_ERRPARAM;
        }
        int result = read(addr, len, buffer);
        // The copy runs only when the buffer holds an array; the inner read never sets it on a
        // nonzero status. The status is returned either way.
        if (buffer.getData() != null) {
            System.arraycopy(buffer.getData(), 0, data, start, len);
        }
        return result;
    }

    /**
     * 写数据
     *
     * @param attribute 写模式，MODE_ENABLE 或 MODE_DISENABLE
     * @param addr      开始写入的地址
     * @param data      需要写入的数据
     * @return 写数据是否成功
     */
    public int write(int attribute, int addr, byte[] data) throws RequestException {
        Parcel d = null;
        Parcel reply = null;
        try {
            d = Parcel.obtain();
            d.writeByteArray(StringUtil.getGBK(deviceName));
            // Field order is name, attribute, address, data. attribute takes MODE_ENABLE or
            // MODE_DISENABLE and is not validated here.
            d.writeInt(attribute);
            d.writeInt(addr);
            d.writeByteArray(data);
            reply = Parcel.obtain();
            MasterController.getInstance().request(808, d, reply);
            return reply.readInt();
        } finally {
            d.recycle();
            reply.recycle();
        }
    }


    /**
     * 写数据
     *
     * @param attribute 写模式，MODE_ENABLE 或 MODE_DISENABLE
     * @param addr      开始写入的地址
     * @param content   需要写入的数据
     * @param start     从 content 中开始取数据的位置
     * @param len       需要写入的字节个数
     * @return 写数据是否成功
     */
    public int write(int attribute, int addr, byte[] content, int start, int len) throws RequestException {
        // Checked before slicing. Example: content of 10 bytes, start 2, len 4 passes (6 <= 10),
        // and bytes 2 through 5 are sent to write.
        if (content.length < start + len) {
            return ERROR_ERRPARAM;
        }
        return write(attribute, addr, BytesUtil.subBytes(content, start, len));
    }

    /**
     * 读数据指定地址数据的状态
     *
     * @param origin    读取的地址
     * @param isChanged 保存该地址数据是否可修改
     * @return 读取结果
     */
    public int readStatus(int origin, BooleanBuffer isChanged) throws RequestException {
        Parcel d = null;
        Parcel reply = null;
        try {
            d = Parcel.obtain();
            d.writeByteArray(StringUtil.getGBK(deviceName));
            d.writeInt(origin);
            reply = Parcel.obtain();
            MasterController.getInstance().request(809, d, reply);
            int result = reply.readInt();
            if (result != 0) {
                return result;
            }
            // Any nonzero second reply int maps to true.
            isChanged.setData(reply.readInt() != 0);
        } finally {
            d.recycle();
            reply.recycle();
        }
        // Reached only on success; a failure returns its status from inside the try.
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
            // Masking turns the signed byte into 0..255 before it is sent as an int. For example,
            // (byte) 0xA5, which is -91, goes out as 165.
            d.writeInt(what & 0xFF);
            reply = Parcel.obtain();
            MasterController.getInstance().request(810, d, reply);
            return reply.readInt();
        } finally {
            d.recycle();
            reply.recycle();
        }
    }
}
