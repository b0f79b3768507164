/*
 * Drives an inserted 1608 card with the same remote-service pattern. Each operation writes the GBK
 * device name and its arguments into a Parcel, sends it under its own request code through the
 * MasterController singleton, and reads an int status first from the reply. Payloads such as the
 * ATR, counts, access status, fuse value or authentication data are read only after ERROR_NONE and
 * returned through caller-supplied holders, which stay untouched otherwise. Authentication runs as
 * two requests around a caller-supplied GcCalculator: the card's NC is fetched, the caller turns
 * the key and NC into a GC, and the GC is sent back. Unlike the 1604 driver, no card type is kept
 * or sent.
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
 * 1608卡的API
 */
public class At1608Driver implements InsertDriver{

    //响应码
    public final static int ERROR_NONE = 0;// 操作成功
    /**
     * Several codes share a value: 0x8F stands for ERROR_OTHER, ERROR_OPERATIONFAIL, ERROR_RSTERR,
     * ERROR_VERIFYFAIL and ERROR_AUTHERR, and 0x51 for ERROR_READFAIL and ERROR_READFUSEFAIL, so a
     * returned status cannot tell these cases apart.
     */
    public final static int ERROR_NOPOWER = 0xE3;// 未上电
    public final static int ERROR_NOCARD = 0xFB;// 未检测到卡
    public final static int ERROR_FAILED = 1;// 操作失败
    public final static int ERROR_ERRPARAM = 0x8B;// 参数错误
    public final static int ERROR_OTHER = 0x8F;// 其它错误
    public final static int ERROR_ERRTYPE = 0xC2;// 错误的卡类型
    public final static int ERROR_WRITEFAIL = 0x50;// 写卡失败
    public final static int ERROR_READFAIL = 0x51;// 读卡失败
    public final static int ERROR_OPERATIONFAIL = 0x8F;// 操作失败
    public final static int ERROR_OPERAFORBID = 0x53;// 禁止操作
    public final static int ERROR_FUSEDONE = 0x54;// Fuse已经熔断
    public final static int ERROR_SECCODE_UNVERI = 0x55;// 安全码未校验
    public final static int ERROR_NOVERIFY = 0xE7;// 未校验

    /**
     * No method here maps or checks these codes; callers compare the returned int against them.
     */
    public final static int ERROR_TIMEOUT = 209;// 超时
    public final static int ERROR_ACKERR = 210;// 发送应答错误
    public final static int ERROR_RSTERR = 0x8F;// 卡复位错误
    public final static int ERROR_READARERR = 212;// 读卡状态AR错误
    public final static int ERROR_READPACERR = 213;// 读卡状态 PAC 错误
    public final static int ERROR_VERCOUNTOVL = 214;// 校验次数超限
    public final static int ERROR_VERIFYFAIL = 0x8F;// 校验失败
    public final static int ERROR_READFUSEFAIL = 0x51;// 读Fuse错误
    public final static int ERROR_USERZONENOTSET = 217;// 用户区未设置
    public final static int ERROR_NOAUTH = 218;// 未认证
    public final static int ERROR_READAACERR = 219;// AAC未准备好
    public final static int ERROR_INITAUTHERR = 220;// 初始化认证错误
    public final static int ERROR_READONLY = 221;// 卡已使能设置为只读
    public final static int ERROR_READNCERR = 222;// 读卡片NC错误
    public final static int ERROR_READCIERR = 223;// AAC运算结果CI错误
    public final static int ERROR_AUTHERR = 0x8F;// 认证失败


    //电压
    public final static int VOL_5 = 0; // 5伏
    /**
     * Voltage selector for powerUp, sent with no check.
     */
    public final static int VOL_3 = 1; // 3伏

    //用户区密码
    public final static int FLAG_SCVERFIY = 2; // 校验安全码
    public final static int FLAG_READPWD = 1; // 校验/修改用户区读密码
    public final static int FLAG_WRITEPWD = 0; // 校验/修改用户区写密码

    /**
     * The driver's only state is this name, sent GBK-encoded as the first field of every request.
     */
    private String deviceName;

    /**
     * 使用默认设备"USERCARD"创建该类的实例
     */
    public At1608Driver() {
        this("USERCARD");
    }

    public At1608Driver(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public boolean exists() throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // Uses the same request code 771 as At1604Driver.exists; only a first reply int of 1
            // yields true.
            MasterController.getInstance().request(771, data, reply);

            int result = reply.readInt();
            return result == 1;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public void halt() throws RequestException {
        Parcel data = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // There is no reply parcel, so halt reports nothing and failures surface only as
            // RequestException.
            MasterController.getInstance().request(772, data);

        } finally {
            data.recycle();
        }
    }

    @Override
    public String getDriverName() {
        // Fixed identifier that tells this driver apart from the 1604 one, whatever device name is
        // used.
        return "INSERT_AT1608";
    }

    @Override
    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * 处理上电，成功则返回ATR。
     *
     * @param vol 上电电压（VOL_5 或 VOL_3）
     * @param atr 复位信息
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int powerUp(int vol, BytesBuffer atr) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            data.writeInt(vol);

            // Power requests use this driver's own codes, 849 and 850, with the same field layout
            // as the 1604 driver.
            MasterController.getInstance().request(849, data, reply);

            int result = reply.readInt();

            // atr stays untouched unless the status is ERROR_NONE.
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

            MasterController.getInstance().request(850, data, reply);

            int result = reply.readInt();

            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 处理校验密码
     *
     * @param flag       校验类型（FLAG_WRITEPWD、FLAG_READPWD 或 FLAG_SCVERFIY）
     * @param pwd        需校验的密码
     * @param errorCount 成功时获取服务返回的计数
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int verify(int flag, byte[] pwd, IntegerBuffer errorCount) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // The request is name, flag, then password; no card type is inserted, unlike
            // At1604Driver.verify.
            data.writeInt(flag);

            data.writeByteArray(pwd);
            MasterController.getInstance().request(851, data, reply);

            int result = reply.readInt();

            if (result != ERROR_NONE) {

                return result;

            }

            // The count after the status is stored only on ERROR_NONE.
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
     * @param pwdType 修改密码的类型（FLAG_WRITEPWD 或 FLAG_READPWD）
     * @param pwd     新密码
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int changeKey(int pwdType, byte[] pwd) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            data.writeInt(pwdType);
            data.writeByteArray(pwd);

            MasterController.getInstance().request(852, data, reply);

            // Only the status comes back; no retry count is read here.
            return reply.readInt();

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读取密码错误计数
     *
     * @param pwdType    密码类型
     * @param errorCount 错误计数（本方法不写入该参数）
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int readErrorCount(int pwdType, IntegerBuffer errorCount) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            data.writeInt(pwdType);
            MasterController.getInstance().request(853, data, reply);

            int result = reply.readInt();

            if (result != ERROR_NONE) {

                return result;

            }

            // On ERROR_NONE the second reply int is stored into errorCount; other statuses leave
            // it untouched.
            errorCount.setData(reply.readInt());

            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读卡：从卡的adr 开始读取receiveLen 个字节。
     *
     * @param adr        读卡地址
     * @param receiveLen 读卡长度
     * @param receiveBB  获取数据
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int read(int adr, int receiveLen, BytesBuffer receiveBB) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            data.writeInt(adr);
            // receiveLen is passed to the service with no check; on success the holder gets
            // whatever array the reply carries.
            data.writeInt(receiveLen);

            MasterController.getInstance().request(854, data, reply);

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
     * @param adr          读卡地址
     * @param receive      接收数据的数组
     * @param offsetOfData 数组中的起始位置
     * @param lengthToRead 读取的长度
     * @return ERROR_NONE：成功；数组空间不足时返回ERROR_ERRPARAM；否则为错误码
     */
    public int read(int adr, byte[] receive, int offsetOfData, int lengthToRead) throws RequestException {
        BytesBuffer data = new BytesBuffer();
        // Checked before any request: receive length 16, offset 8, length 8 gives 16 and passes,
        // while length 9 gives 17 and returns ERROR_ERRPARAM without reading.
        if (receive.length < offsetOfData + lengthToRead) {
            return ERROR_ERRPARAM;
        }
        int apiResult = read(adr, lengthToRead, data);
        // data is filled only by a successful read, so on failure nothing is copied and the
        // service status is returned; on success lengthToRead bytes from its start are copied into
        // receive at offsetOfData.
        if (data.getData() != null) {
            System.arraycopy(data.getData(), 0, receive, offsetOfData, lengthToRead);
        }
        return apiResult;
    }

    /**
     * 写入卡：从卡的adr 开始写入sendData 内容。
     *
     * @param adr      写入的地址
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

            data.writeByteArray(sendData);

            MasterController.getInstance().request(855, data, reply);

            return reply.readInt();

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 写指定长度到卡
     *
     * @param adr           写入的地址
     * @param data          数据来源数组
     * @param offsetOfData  数组中的起始位置
     * @param lengthToWrite 写入的长度
     * @return ERROR_NONE：成功；数组长度不足时返回ERROR_ERRPARAM；否则为错误码
     */
    public int write(int adr, byte[] data, int offsetOfData, int lengthToWrite) throws RequestException {
        // Same bound as the read overload, after which the slice is sent through the plain write.
        if (data.length < offsetOfData + lengthToWrite) {
            return ERROR_ERRPARAM;
        }
        return write(adr, BytesUtil.subBytes(data, offsetOfData, lengthToWrite));
    }

    /**
     * 读卡状态
     *
     * @param sacBB 获取读卡状态
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int readAccessStatus(IntegerBuffer sacBB) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            MasterController.getInstance().request(856, data, reply);

            int result = reply.readInt();

            if (result != ERROR_NONE) {

                return result;

            }

            // The access status is the int after the status code, and it is stored only on
            // success.
            sacBB.setData(reply.readInt());

            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 改变卡状态
     *
     * @param status 状态
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int changeAccessStatus(int status) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // status is sent as given; this driver gives it no meaning and does not check it.
            data.writeInt(status);
            MasterController.getInstance().request(857, data, reply);

            return reply.readInt();

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 设置用户区
     *
     * @param limit 用户区参数
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int setUserZone(int limit) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // limit is sent as is, with no local range check.
            data.writeInt(limit);

            MasterController.getInstance().request(858, data, reply);

            return reply.readInt();

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读保险丝（Fuse）
     *
     * @param fuse 获取当前Fuse的值
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int readFuse(IntegerBuffer fuse) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            MasterController.getInstance().request(859, data, reply);

            int result = reply.readInt();

            if (result != ERROR_NONE) {

                return result;

            }

            // The fuse value is the int after the status and is stored only on ERROR_NONE.
            fuse.setData(reply.readInt());
            return result;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 写保险丝（Fuse）
     *
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int writeFuse() throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // The device name is the only field sent, and only the status is read back.
            MasterController.getInstance().request(860, data, reply);

            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 认证卡片
     * <p>
     * 先从卡片读取NC，再由calculator根据key和NC计算出GC，最后将GC写入卡片。
     *
     * @param key        密钥
     * @param calculator GC的计算实现
     * @param errorCount 成功时获取服务返回的计数
     * @return ERROR_NONE：成功；calculator返回null时返回ERROR_ERRPARAM；否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int authentication(byte[] key, GcCalculator calculator, IntegerBuffer errorCount) throws RequestException {

        // A fresh holder for the NC; it is filled only if step 1 succeeds.
        BytesBuffer ncBB = new BytesBuffer();

        int result = authenticationStep1(ncBB);

        // A failed step 1 returns its status at once: no GC is computed and step 2 is never sent.
        if (result != ERROR_NONE) {

            return result;

        }
        // The calculator runs synchronously in the caller's thread between the two requests; it
        // gets the key unchanged and the NC bytes from the card.
        byte[] gc = calculator.onCalculate(key, ncBB.getData());

        // A null GC ends authentication with ERROR_ERRPARAM before step 2, so the card never
        // receives a GC.
        if (gc == null) {
            return ERROR_ERRPARAM;
        }
        // Step 2's status is the method's result, and errorCount is written only if that status is
        // ERROR_NONE.
        return authenticationStep2(gc, errorCount);
    }

    /**
     * First authentication request: it sends only the device name and, on success, takes the NC as
     * the byte array after the status.
     */
    private int authenticationStep1(BytesBuffer ncBB) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            MasterController.getInstance().request(861, data, reply);

            int result = reply.readInt();

            if (result != ERROR_NONE) {

                return result;

            }

            ncBB.setData(reply.createByteArray());

            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Second authentication request: it sends the GC after the device name and, on success, reads
     * the int after the status into numOfRetry, which authentication passes in as errorCount.
     */
    private int authenticationStep2(byte[] gc, IntegerBuffer numOfRetry) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));
            data.writeByteArray(gc);
            MasterController.getInstance().request(862, data, reply);

            int result = reply.readInt();

            if (result != ERROR_NONE) {

                return result;

            }

            numOfRetry.setData(reply.readInt());

            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读取认证信息AAC和NC
     *
     * @param aac 获取AAC
     * @param nc  获取NC数据
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int readAuthInfo(IntegerBuffer aac, BytesBuffer nc) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            MasterController.getInstance().request(863, data, reply);

            int result = reply.readInt();

            if (result != ERROR_NONE) {

                return result;

            }
            // On success the reply holds the status, then the AAC int, then the NC bytes; the
            // reads must follow that order, and neither holder is written on failure.
            aac.setData(reply.readInt());
            nc.setData(reply.createByteArray());
            return result;

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 写认证信息AAC、NC和GC
     *
     * @param aac AAC
     * @param nc  卡片新的NC
     * @param gc  应用计算得到的GC
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int writeAuthInfo(int aac, byte[] nc, byte[] gc) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // After the name the fields go AAC, NC, then GC; unlike authenticationStep2, nothing
            // but the status is read back.
            data.writeInt(aac);
            data.writeByteArray(nc);
            data.writeByteArray(gc);

            MasterController.getInstance().request(864, data, reply);

            return reply.readInt();

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * IO测试函数
     *
     * @return ERROR_NONE：成功，否则为错误码
     * @throws RequestException 服务抛出的异常
     */
    public int ioTest() throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {

            data.writeByteArray(StringUtil.getGBK(deviceName));

            // Only the name is sent and only the status is returned.
            MasterController.getInstance().request(865, data, reply);

            return reply.readInt();

        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 认证中的GC算法实现接口
     */
    public interface GcCalculator {
        /**
         * 根据密钥和卡片NC计算GC
         *
         * @param key 密钥
         * @param nc  卡片NC
         * @return 计算得到的GC，返回null表示失败
         */
        byte[] onCalculate(byte[] key, byte[] nc);
    }

}
