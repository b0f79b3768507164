/*
 * Drives a line-based display and its indicator lights through MasterController requests. Each
 * call packs its arguments into a data Parcel, sends a numeric request code under the instance's
 * package name, and reads a status int from the reply, where 0 means success. Query calls read
 * further ints after the status. A RequestException is caught and printed, and the call returns
 * false, -1 or null instead. Instances are cached one per package name.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class Digled {
    static final Logger logger = Logger.getLogger(Digled.class);

    public static final int EM_SUCCESS = 0;
    public static final int EM_ERRPARAM = 139;
    public static final int EM_DEVICE_DISABLE = 141;
    public static final int EM_ERROR = 1;
    public static final int EM_digled_NO_DEVICE = 16;
    public static final int EM_digled_OVERFLOW = 17;
    public static final int EM_digled_ERRDATA = 18;
    public static final int OPEN_MODE_DEFAULT = 0;
    public static final int ALIGN_RIGHT = 50;
    public static final int ALIGN_RIGHT_POSITIVE = 178;
    public static final int ALIGN_LEFT = 49;
    public static final int ALIGN_LEFT_POSITIVE = 177;
    public static final int LIGHT_AMOUT = 1;
    public static final int LIGHT_BALANCE = 2;
    public static final int LIGHT_OFF = 0;
    public static final int LIGHT_ON = 1;
    /**
     * These values match the first int that the query methods write as literals: 1 for the line
     * count, 2 for the light count, 3 for a line's maximum and 4 for light types.
     */
    private final int ITEM_LINE_NUMBER = 1;

    private final int ITEM_LIGHT_NUMBER = 2;

    private final int ITEM_LINE_MAX = 3;

    private final int ITEM_LIGHT_TYPE = 4;
    static final String TAG = Digled.class.getSimpleName();

    /**
     * Guarded by its own monitor in getInstance; entries are never removed, so each package name
     * keeps one instance for the life of the process.
     */
    private static Map<String, Digled> sInstances = new HashMap<String, Digled>();

    private String packageName;

    private Digled() {
    }

    public static Digled getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * The first call for a name creates and stores the instance; later calls with that name return
     * the same object.
     */
    public static Digled getInstance(String packageName) {
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                return sInstances.get(packageName);
            }

            final Digled instance = new Digled();
            instance.packageName = packageName;
            sInstances.put(packageName, instance);
            return instance;
        }
    }

    /**
     * Lines are numbered from 1; a number below 1 is refused before any request is made.
     */
    public boolean clearLine(int lineNumber) {
        if (lineNumber < 1) {
            logger.error("line number must >= 1");
            return false;
        }

        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(lineNumber);
            MasterController.getInstance().request(packageName,
                    3589, data, reply);
            int code = reply.readInt();
            return code == 0;
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return false;
    }

    /**
     * The request carries the line, the alignment, the text as GBK bytes and then the float, in
     * that order, so the text and the number always travel together.
     */
    public boolean dispaly(int lineNumber, int align, String text, float number) {
        if (lineNumber < 1) {
            logger.error("line number must >= 1");
            return false;
        }

        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(lineNumber);
            data.writeInt(align);
            data.writeByteArray(StringUtil.getGBK(text));
            data.writeFloat(number);
            MasterController.getInstance().request(packageName,
                    3587, data, reply);
            int code = reply.readInt();
            return code == 0;
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return false;
    }

    public boolean displaySeg(int lineNumber, int align, int[] seg) {
        if (lineNumber < 1) {
            logger.error("line number must >= 1");
            return false;
        }

        if ((seg == null) || (seg.length == 0)) {
            logger.error("seg is empty");
            return false;
        }

        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(lineNumber);
            data.writeInt(align);
            int len = seg.length;
            data.writeInt(seg.length);
            for (int i = 0; i < len; i++) {
                data.writeInt(seg[i]);
            }
            MasterController.getInstance().request(packageName,
                    3588, data, reply);
            int code = reply.readInt();
            return code == 0;
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return false;
    }

    /**
     * Shares request 3592 with the other queries, using the triple (item 1, index 0, count 1). On
     * success the int after the status is skipped; getLightType reads that same position as an
     * element count. The value follows it, and -1 means failure.
     */
    public int getLineNumber() {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(1);
            data.writeInt(0);
            data.writeInt(1);
            MasterController.getInstance().request(packageName,
                    3592, data, reply);
            int code = reply.readInt();
            if (code == 0) {
                reply.readInt();
                return reply.readInt();
            }
            logger.error("fail to get line number, ret:" + code);
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return -1;
    }

    /**
     * Same query shape with item 2; the value is read as the second int after the status.
     */
    public int getLightNumber() {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(2);
            data.writeInt(0);
            data.writeInt(1);
            MasterController.getInstance().request(packageName,
                    3592, data, reply);
            int code = reply.readInt();
            if (code == 0) {
                reply.readInt();
                return reply.readInt();
            }
            logger.error("fail to get light number, ret:" + code);
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return -1;
    }

    /**
     * Uses the requested line as the index in the triple (3, lineNumber, 1); a line below 1
     * returns -1 without a request.
     */
    public int getLineMax(int lineNumber) {
        if (lineNumber < 1) {
            logger.error("line number must >= 1");
            return -1;
        }

        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(3);
            data.writeInt(lineNumber);
            data.writeInt(1);
            MasterController.getInstance().request(packageName,
                    3592, data, reply);
            int code = reply.readInt();
            if (code == 0) {
                reply.readInt();
                return reply.readInt();
            }
            logger.error("fail to get line max light number, ret:" + code);
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return -1;
    }

    /**
     * Makes two requests: getLightNumber first, and then the type query asking for that many
     * entries. A count of 0 or -1 returns null. The array is sized by the count in the reply, not
     * by the count requested, so a reply of 0, 2, a, b gives {a, b}.
     */
    public int[] getLightType() {
        int number = getLightNumber();
        if (number <= 0) {
            logger.error("light number must > 0");
            return null;
        }

        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(4);
            data.writeInt(0);
            data.writeInt(number);
            MasterController.getInstance().request(packageName,
                    3592, data, reply);
            int code = reply.readInt();
            if (code == 0) {
                int len = reply.readInt();
                int[] lightType = new int[len];
                for (int i = 0; i < lightType.length; i++) {
                    lightType[i] = reply.readInt();
                }
                return lightType;
            }
            logger.error("fail to get light type, ret:" + code);
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return null;
    }

    /**
     * Unlike the line methods, the index is sent without a range check. Returns the int after a
     * zero status, or -1 when the status is nonzero or the request fails.
     */
    public int getLightStatus(int lightIndex) {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(lightIndex);
            MasterController.getInstance().request(packageName,
                    3591, data, reply);
            int code = reply.readInt();
            if (code != 0) {
                logger.error("fail to get light status, ret:" + code);
                return -1;
            }
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return -1;
    }

    /**
     * Sends the index and the status as given; true only when the reply status is 0.
     */
    public boolean setLightStatus(int lightIndex, int status) {
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(lightIndex);
            data.writeInt(status);
            MasterController.getInstance().request(packageName,
                    3590, data, reply);
            int code = reply.readInt();
            return code == 0;
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return false;
    }
}
