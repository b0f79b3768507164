/*
 * Controls a digital tube display and its indicator lights by sending requests through
 * MasterController. Each public method fills a data Parcel with integers, or with GBK bytes for a
 * format string, and sends it under a fixed request code with the package name the instance was
 * created for. It then reads an integer status from the reply, where only EM_SUCCESS counts as
 * success. The query methods share request code 3592 with three arguments (an item code, a line
 * slot and a count) and read values that follow a status and a count. getLightType calls
 * getLightNumber first to learn how many values to ask for, and one instance is cached per package
 * name.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 数码管显示
 */
public class Digled {

    static final Logger logger = Logger.getLogger(Digled.class);

    /**
     * 操作成功
     */
    public static final int EM_SUCCESS = 0;

    /**
     * 参数错误
     */
    public static final int EM_ERRPARAM = 0x8B;

    /**
     * 设备处于 禁用状态
     */
    public static final int EM_DEVICE_DISABLE = 0x8D;

    /**
     * 通用错误码
     */
    public static final int EM_ERROR = 1;
    /**
     * 设备不存在
     */
    public static final int EM_digled_NO_DEVICE = 16;
    /**
     * 地址越界
     */
    public static final int EM_digled_OVERFLOW = 17;
    /**
     * 数据错误
     */
    public static final int EM_digled_ERRDATA = 18;
    /**
     * 默认显示模式
     */
    public static final int OPEN_MODE_DEFAULT = 0;
    /**
     * 右对齐显示
     */
    public static final int ALIGN_RIGHT = 0x32;
    /**
     * 右对齐显示（正数）
     */
    public static final int ALIGN_RIGHT_POSITIVE = 0xB2;
    /**
     * 左对齐显示
     */
    public static final int ALIGN_LEFT = 0x31;
    /**
     * 左对齐显示（正数）
     */
    public static final int ALIGN_LEFT_POSITIVE = 0xB1;

    /**
     * No method of this class refers to these two values.
     */
    public static final int LIGHT_AMOUT = 0x01;
    public static final int LIGHT_BALANCE = 0x02;
    /**
     * 熄灭 状态
     */
    public static final int LIGHT_OFF = 0x00;
    /**
     * 点亮 状态
     */
    public static final int LIGHT_ON = 0x01;

    /**
     * 获取当前数码管的行数
     */
    private final int ITEM_LINE_NUMBER = 1;
    /**
     * 获取当前数码管的标签数
     */
    private final int ITEM_LIGHT_NUMBER = 2;
    /**
     * 获取指定行的最大位数
     */
    private final int ITEM_LINE_MAX = 3;
    /**
     * 获取当前所有的标签属性
     */
    private final int ITEM_LIGHT_TYPE = 4;

    /**
     * Guarded by synchronizing on the map itself in getInstance; entries are never removed, so
     * each caller with the same package name gets the same object for the life of the class.
     */
    private static Map<String, Digled> sInstances = new HashMap<String, Digled>();

    private String packageName;

    private Digled() {

    }

    /**
     * Uses MasterController's default app name, so it returns the same cached object as
     * getInstance called with that name.
     */
    public static Digled getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static Digled getInstance(String packageName) {
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                return sInstances.get(packageName);
            }
            // Created and stored inside the lock, so concurrent callers with one name share a
            // single object.
            Digled instance = new Digled();
            instance.packageName = packageName;
            sInstances.put(packageName, instance);
            return instance;
        }
    }


    /**
     * 清空对应行的显示
     *
     * @param line 指定行号码
     * @return 是否设置成功
     */
    public boolean clearLine(int line) {
        // Lines are numbered from 1; smaller values are rejected before any request is made.
        if (line < 1) {
            logger.error("line number must >= 1");
            return false;
        }
        // Both Parcels are recycled in finally, whether the status is success, a failure or a
        // RequestException is thrown.
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(line);
            // Request 3589 takes only the line number; a nonzero status in the reply returns
            // false.
            MasterController.getInstance().request(packageName, 3589, data, reply);
            int ret = reply.readInt();
            if (ret != EM_SUCCESS) {
                return false;
            }
            return true;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 按指定格式显示数值
     *
     * @param line   指定当前行号
     * @param align  显示模式：
     *               {@link #ALIGN_RIGHT}、{@link #ALIGN_RIGHT_POSITIVE}、
     *               {@link #ALIGN_LEFT}、{@link #ALIGN_LEFT_POSITIVE}
     * @param format 格式化字符串，以GBK编码传输
     * @param number 指定数值
     * @return 是否设置成功
     */
    public boolean dispaly(int line, int align, String format, float number) {
        if (line < 1) {
            logger.error("line number must >= 1");
            return false;
        }
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            // Written in the order line, align, format bytes, number for request 3587, and the
            // receiver reads them in that order.
            data.writeInt(line);
            data.writeInt(align);
            data.writeByteArray(StringUtil.getGBK(format));
            data.writeFloat(number);

            MasterController.getInstance().request(packageName, 3587, data, reply);
            int ret = reply.readInt();
            if (ret != EM_SUCCESS) {
                return false;
            }
            return true;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 按段码显示
     *
     * @param line  指定行号
     * @param align 显示模式：
     *              {@link #ALIGN_RIGHT}、{@link #ALIGN_RIGHT_POSITIVE}、
     *              {@link #ALIGN_LEFT}、{@link #ALIGN_LEFT_POSITIVE}
     * @param seg   各位的段码，不能为空
     * @return 是否设置成功
     */
    public boolean displaySeg(int line, int align, int[] seg) {
        if (line < 1) {
            logger.error("line number must >= 1");
            return false;
        }
        // At least one segment code is needed. The count is written before the codes so the
        // receiver knows how many ints follow: seg {1, 2} sends 2, 1, 2 after line and align.
        if (seg == null || seg.length == 0) {
            logger.error("seg is empty");
            return false;
        }
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(line);
            data.writeInt(align);
            int length = seg.length;
            data.writeInt(length);
            for (int i = 0; i < length; i++) {
                data.writeInt(seg[i]);
            }
            MasterController.getInstance().request(packageName, 3588, data, reply);
            int ret = reply.readInt();
            if (ret != EM_SUCCESS) {
                return false;
            }
            return true;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 获取当前数码管的行数
     */
    public int getLineNumber() {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            // Query layout for request 3592: the item code, then 0 in the line slot, then a count
            // of 1.
            data.writeInt(ITEM_LINE_NUMBER);
            data.writeInt(0);
            data.writeInt(1);
            MasterController.getInstance().request(packageName, 3592, data, reply);
            int ret = reply.readInt();
            if (ret != EM_SUCCESS) {
                logger.error("fail to get line number, ret:" + ret);
                return -1;
            }
            // The reply holds the status, then a count, then the values; the count is skipped and
            // the single value after it is returned.
            reply.readInt();
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
            return -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 获取当前数码管的标签个数
     */
    public int getLightNumber() {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            // Same request and reply layout as getLineNumber; only the item code differs.
            data.writeInt(ITEM_LIGHT_NUMBER);
            data.writeInt(0);
            data.writeInt(1);
            MasterController.getInstance().request(packageName, 3592, data, reply);
            int ret = reply.readInt();
            if (ret != EM_SUCCESS) {
                logger.error("fail to get light number, ret:" + ret);
                return -1;
            }
            reply.readInt();
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
            return -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 获取指定行的最大位数
     */
    public int getLineMax(int line) {
        if (line < 1) {
            logger.error("line number must >= 1");
            return -1;
        }
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(ITEM_LINE_MAX);
            // The line goes in the second slot, where the other queries send 0.
            data.writeInt(line);
            data.writeInt(1);
            MasterController.getInstance().request(packageName, 3592, data, reply);
            int ret = reply.readInt();
            if (ret != EM_SUCCESS) {
                logger.error("fail to get line max light number, ret:" + ret);
                return -1;
            }
            reply.readInt();
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
            return -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 获取所有标签的类型
     *
     * @return 各标签的类型，失败返回null
     */
    public int[] getLightType() {
        // The light count sets how many values are requested, so a count of zero or a -1 failure
        // returns null before any type request is sent.
        int length = getLightNumber();
        if (length <= 0) {
            logger.error("light number must > 0");
            return null;
        }
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(ITEM_LIGHT_TYPE);
            data.writeInt(0);
            data.writeInt(length);
            MasterController.getInstance().request(packageName, 3592, data, reply);
            int ret = reply.readInt();
            if (ret != EM_SUCCESS) {
                logger.error("fail to get light type, ret:" + ret);
                return null;
            }
            // The array is sized from the count in the reply, not from the requested length, so a
            // reply count of 3 yields three values even when 4 were asked for.
            int retLen = reply.readInt();
            int[] retValue = new int[retLen];
            for (int i = 0; i < retLen; i++) {
                retValue[i] = reply.readInt();
            }
            return retValue;
        } catch (RequestException e) {
            e.printStackTrace();
            return null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 获取指定标签的灯状态
     *
     * @param lightName 标签名称
     * @return 灯状态，失败返回-1
     */
    public int getLightStatus(int lightName) {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            // Request 3591 takes the light name alone and the state follows the status in the
            // reply; the -1 failure value stays distinct from LIGHT_OFF and LIGHT_ON.
            data.writeInt(lightName);
            MasterController.getInstance().request(packageName, 3591, data, reply);
            int ret = reply.readInt();
            if (ret != EM_SUCCESS) {
                logger.error("fail to get light status, ret:" + ret);
                return -1;
            }
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
            return -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 设置对应标签状态
     *
     * @param lightName   标签名称
     * @param lightEffect 标签灯状态 {@link #LIGHT_OFF} 或者 {@link #LIGHT_ON}
     * @return 是否设置成功
     */
    public boolean setLightStatus(int lightName, int lightEffect) {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            // Request 3590 takes the light name and then the effect; the effect is passed through
            // without checking that it is LIGHT_OFF or LIGHT_ON.
            data.writeInt(lightName);
            data.writeInt(lightEffect);
            MasterController.getInstance().request(packageName, 3590, data, reply);
            int ret = reply.readInt();
            if (ret != EM_SUCCESS) {
                return false;
            }
            return true;
        } catch (RequestException e) {
            e.printStackTrace();
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

}
