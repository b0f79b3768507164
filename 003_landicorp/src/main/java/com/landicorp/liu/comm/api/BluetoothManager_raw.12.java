package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public class BluetoothManager_raw extends CommunicationManagerBase {

    /**
     * This is the standard Serial Port Profile UUID, used by methods 1 and 3.
     */
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * This is shared by all instances. It must be set before a SetupConnectionThread is
     * constructed, because loading the saved parameters calls getFilesDir on it.
     */
    private static Context mContext = null;

    // 设置串口连接通道方式
    // 根据各手机适配情况，baseTable中的默认RfCommMethod在某型号上不能被连接时，
    // 需在SetupConnectionThread中设置这个变量
    private short rfCommMethod = -1;
    // 设置socket连接失败后的sleep时间
    // 根据各手机适配情况，baseTable中的默认SleepTime在某型号上不能被连接时，
    // 需在SetupConnectionThread中设置这个变量
    private short sleepTime = -1;
    // 设置手机是否需要提前对蓝牙进行配对
    // 根据各手机适配情况，baseTable中的默认needPair在某型号上不能被连接时，需在
    // SetupConnectionThread中设置这个变量
    private short needPair = -1;

    // base table中的BluetoothCommParam
    private BluetoothCommParam mBluetoothCommParameter = null;

    // 是否使用测试模式
    private static boolean isTestMode = false;

    // 测试模式的参数
    private static short TestMode_RfCommMethodNum = -1; // rf选择通道
    private static short TestMode_needPair = -1; // 是否配对
    private static short TestMode_SleepTime = -1; // 休眠时间

    /**
     * 保存蓝牙CommParameter信息到本地文件系统
     *
     * @return 成功保存返回true，否则返回false
     */
    private boolean saveBluetoothCommParameterToFileSystem(Context ctx,
                                                           BluetoothCommParam bcp) {
        CommParameter commP = new CommParameter(bcp);

        BluetoothLog
                .w("BluetoothCommManager_raw",
                        "save par to filesystem,BluetoothCommParam.rfCommMethod="
                                + bcp.XCP_getRfCommMethod()
                                + ",BluetoothCommParam.sleepTime="
                                + bcp.XCP_getSleepTime()
                                + ",BluetoothCommParam.needPair="
                                + bcp.XCP_getNeedPair());

        File extDir = ctx.getFilesDir();
        // This path must match the one built in loadBluetoothCommParameterFromFileSystem: files
        // directory, then btCommParam, then btCommParams.xml.
        File btComParDir = new File(extDir.getPath() + File.separator
                + "btCommParam");
        File btComParFile = new File(extDir.getPath() + File.separator
                + "btCommParam" + File.separator + "btCommParams.xml");

        // The file is only created together with a missing directory. If the directory already
        // exists, writing the file is left to commP.save.
        if (!btComParDir.exists()) {
            btComParDir.mkdirs();
            try {
                btComParFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothLog
                        .w("BluetoothCommManager_raw",
                                "save--btComParFile.createNewFile() failure!---IOException");
                return false;
            }
        }

        BluetoothLog.w("BluetoothCommManager_raw", "save path = "
                + btComParFile.getAbsolutePath());
        if (commP.save(btComParFile.getAbsolutePath())) {
            BluetoothLog
                    .w("BluetoothCommManager_raw", "save path success!");
            return true;
        } else {
            BluetoothLog.w("BluetoothCommManager_raw", "save path failure!");
            return false;
        }

    }

    /**
     * 从本地文件系统中取出蓝牙CommParameter
     */
    private BluetoothCommParam loadBluetoothCommParameterFromFileSystem(
            Context ctx) {
        CommParameter cp = new CommParameter();
        File extDir = ctx.getFilesDir();
        // Same layout as the save path. btComParDir is built here but only the file is checked.
        File btComParDir = new File(extDir.getPath() + File.separator
                + "btCommParam");
        File btComParFile = new File(extDir.getPath() + File.separator
                + "btCommParam" + File.separator + "btCommParams.xml");
        // A missing file and a failed load both return null, which the connection thread treats as
        // a signal to use the base table.
        if (btComParFile.exists()) {
            BluetoothLog.w("BluetoothCommManager_raw", "Load path = "
                    + btComParFile.getAbsolutePath());
            if (cp.load(btComParFile.getAbsolutePath())) {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "load path success!");
            } else {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "load--load path failure!");
                return null;
            }
        } else {
            BluetoothLog.w("BluetoothCommManager_raw", "load-- "
                    + btComParFile.toString() + ",not exist ");
            return null;
        }

        BluetoothLog.w("BluetoothCommManager_raw", "load--commparams = "
                + cp.getBluetoothCommParam().toString());

        return cp.getBluetoothCommParam();
    }

    /**
     * This reads the connection parameters and creates the socket in the constructor, before the
     * thread is started.
     */
    private class SetupConnectionThread extends Thread {   // 连接线程
        private final BluetoothDevice btdevice;
        private BluetoothSocket mmSocket;

        /**
         * Exactly one flag is set to 1 for the chosen method. The default branch sets flag 3,
         * matching its fallback.
         */
        private int RfCommMethodFlag1;
        private int RfCommMethodFlag2;
        private int RfCommMethodFlag3;

        @SuppressLint("NewApi")
        public SetupConnectionThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            btdevice = device;
            RfCommMethodFlag1 = 0;
            RfCommMethodFlag2 = 0;
            RfCommMethodFlag3 = 0;

            // 根据rfCommMethod选择建立socket的方式：
            // 1：反射调用createInsecureRfcommSocketToServiceRecord(UUID)
            // 2：反射调用createInsecureRfcommSocket，端口6
            // 3及其他：createRfcommSocketToServiceRecord(UUID)
            BluetoothCommParam bcp = loadBluetoothCommParameterFromFileSystem(mContext);
            // With no usable saved file, the base-table parameters are used, so
            // mBluetoothCommParameter must be set before this thread is constructed.
            if (bcp == null) {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "load par from FileSystem failed, load it from base table");
                rfCommMethod = mBluetoothCommParameter.XCP_getRfCommMethod();
                sleepTime = mBluetoothCommParameter.XCP_getSleepTime();
                needPair = mBluetoothCommParameter.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager_raw", "phone model="
                        + Build.MODEL + ",RfCommMethod=" + rfCommMethod
                        + ",sleepTime=" + sleepTime + ",needPair=" + needPair);
            } else {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "load par from FileSystem successful");
                rfCommMethod = bcp.XCP_getRfCommMethod();
                sleepTime = bcp.XCP_getSleepTime();
                needPair = bcp.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager_raw", "phone model="
                        + Build.MODEL + ",RfCommMethod=" + rfCommMethod
                        + ",sleepTime=" + sleepTime + ",needPair=" + needPair);
            }

            // 测试模式，以用户参数为准
            if (isTestMode) {
                // Test mode replaces all three values, including with -1 when the test fields were
                // never set.
                BluetoothLog.w("BluetoothCommManager_raw",
                        "isTestMode-user parameter:needPair=" + TestMode_needPair
                                + ",rfCommMethod=" + TestMode_RfCommMethodNum
                                + ",sleepTime=" + TestMode_SleepTime);
                needPair = TestMode_needPair;
                rfCommMethod = TestMode_RfCommMethodNum;
                sleepTime = TestMode_SleepTime;
            } else {
                BluetoothLog.w("BluetoothCommManager_raw",
                        "is not in TestMode");
            }
            // 测试模式只生效一次
            isTestMode = false;
            // 把当前使用的参数记入测试模式变量
            TestMode_needPair = needPair;
            TestMode_SleepTime = sleepTime;
            TestMode_RfCommMethodNum = rfCommMethod;

            // The test-mode fields now hold the parameters this connection used, so a later
            // test-mode run without new values repeats them.
            BluetoothLog.w("BluetoothCommManager_raw",
                    "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            // SDK_INT<10时，固定使用方式3
            if (Build.VERSION.SDK_INT < 10) {
                BluetoothLog
                        .w("BluetoothCommManager_raw",
                                "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
                // This runs after the values were copied back into the test-mode fields, so on
                // SDK_INT below 10 those fields keep the pre-override method while the socket uses
                // method 3. It also overrides a method set in test mode.
                rfCommMethod = 3;
            }

            // Creation failures are only logged here. The constructor never throws for them.
            try {
                if (rfCommMethod == 1) {
                    BluetoothLog.w("BluetoothCommManager_raw",
                            "RfCommMethod=1,phone model=" + Build.MODEL);
                    RfCommMethodFlag1 = 1;
                    tmp = ClsUtils
                            .createInsecureRfcommSocketToServiceRecord(device
                                            .getClass(), device, SPP_UUID
                    );
                } else if (rfCommMethod == 2) {
                    BluetoothLog.w("BluetoothCommManager_raw",
                            "RfCommMethod=2,phone model=" + Build.MODEL);
                    RfCommMethodFlag2 = 1;
                    // Channel 6 is passed as a fixed number, so this method depends on the device
                    // offering the service on that channel.
                    tmp = ClsUtils.createInsecureRfcommSocket(device.getClass(),
                            device, 6);
                } else if (rfCommMethod == 3) {
                    BluetoothLog.w("BluetoothCommManager_raw",
                            "RfCommMethod=3,phone model=" + Build.MODEL);
                    RfCommMethodFlag3 = 1;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else { // 异常情况，用默认
                    // Any value other than 1, 2 or 3, including the initial -1, falls back to
                    // method 3, and rfCommMethod is rewritten so later reads see 3.
                    BluetoothLog.w("BluetoothCommManager_raw",
                            "RfCommMethod is default,phone model=" + Build.MODEL);
                    RfCommMethodFlag3 = 1;
                    rfCommMethod = 3;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager_raw", "create() failed", e);
            }catch (IllegalArgumentException e) {
                BluetoothLog.e("BluetoothCommManager_raw",
                        "IllegalArgumentException-", e);
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                BluetoothLog.e("BluetoothCommManager_raw",
                        "NoSuchMethodException-", e);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                BluetoothLog.e("BluetoothCommManager_raw",
                        "IllegalAccessException-", e);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                BluetoothLog.e("BluetoothCommManager_raw",
                        "InvocationTargetException-", e);
                e.printStackTrace();
            }
            // tmp stays null when any of the catches above ran, so mmSocket is null after a failed
            // creation and the constructor still returns normally.
            mmSocket = tmp;
        }

    }
}
