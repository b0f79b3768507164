package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * Manages a Bluetooth RFCOMM link. SetupConnectionThread connects the socket, saves the settings
 * that worked through saveBluetoothCommParameterToFileSystem, and then hands the connected socket
 * to a new ExchangeThread.
 */
public class BluetoothManager_raw extends CommunicationManagerBase {

    /**
     * Result of the last setup attempt. It is always written before mSetupConnectionCondition is
     * opened, so whoever waits on the condition reads the final value.
     */
    private boolean mSetupConnectionSuccess = false;

    private static Context mContext = null;

    /**
     * Opened by SetupConnectionThread when setup ends, whether it succeeded or failed. The
     * openFailedReturned exits are the only ones that return without opening it.
     */
    private ConditionVariable mSetupConnectionCondition = null;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Once set, the setup thread stops at its next check without touching mSetupConnectionSuccess
     * or the condition. It only bumps mOpenFailedBlockCounts.
     */
    private boolean openFailedReturned = false;

    /**
     * Only read when needPair is 1. It picks the first connect delay: 1000 ms if set, 3000 ms if
     * not.
     */
    private boolean bondedLastTime = false;

    /**
     * Socket method to use: 1, 2 or 3. Any other value, including the initial -1, is handled like
     * 1 on the 3 s retry.
     */
    private short rfCommMethod = -1;
    /**
     * The delay that worked last time. 1000 takes the short-delay path with a 3 s retry; any other
     * value, including -1, goes straight to the 3 s path.
     */
    private short sleepTime = -1;
    /**
     * A value of 1 makes the first delay depend on bondedLastTime. Any other value gives a flat
     * 1000 ms.
     */
    private short needPair = -1;
    /**
     * Only the value 0 is ever copied into needPair before saving. Any other value leaves needPair
     * as it was.
     */
    private short needPair_adjust = -1;

    private SetupConnectionThread mSetupConnectionThread;
    private ExchangeThread mExchangeThread;

    private BluetoothCommParam mBluetoothCommParameter = null;

    private boolean isreconnectOpen = false;
    private boolean isOpenWithPara = false;
    
    // controls the setup connection thread
    private boolean isBreakOpenProcess = false;

    private boolean pairing = false;

    private BluetoothSocket mBluetoothSocket;


    /**
     * Set after every successful connect to the number of the first method flag that is set, in
     * the order 1, 2, 3. It stays unchanged if no flag is set.
     */
    private static short TestMode_RfCommMethodNum = -1;//仅测试用，默认值为-1

    private static boolean TestMode_notDelay = false;//仅测试用，默认值为false

    /**
     * Counts setup threads that stopped at an openFailedReturned check.
     */
    private static int mOpenFailedBlockCounts = 0;

    private boolean isCalibrating = false;

    /**
     * Connects btdevice in stages. First the stored socket is tried with the stored delay. If the
     * stored delay was 1 s, a new socket from rfCommMethod is retried after 3 s. After that the
     * fallbacks run in the order method 1, method 3, method 2, each one only if not already tried.
     * The first success ends the chain.
     */
    private class SetupConnectionThread extends Thread {
        private final BluetoothDevice btdevice;
        // 到服务器端的连接的BluetoothSocket

        private BluetoothSocket mmSocket;


        /**
         * RfCommMethodFlag1..3 mark which socket method has already been tried. Each fallback
         * stage runs only while its flag is still 0.
         */
        private int RfCommMethodFlag1 ;

        private int RfCommMethodFlag2 ;

        private int RfCommMethodFlag3 ;

        @Override
        @SuppressLint("NewApi")
        public void run() {

            BluetoothLog.w("BluetoothCommManager_raw", "BEGIN ConnectThread ");

            boolean bConnected = false;

            // Checked before any delay, so an open cancelled at this point costs no sleep time.
            if(isBreakOpenProcess){
                BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--1");
                if(mSetupConnectionThread!=null){
                    mSetupConnectionThread=null;
                }
                mSetupConnectionSuccess = false;
                mSetupConnectionCondition.open();
                return;
            }

            if(mmSocket != null){
                if(sleepTime ==1000){//0,使用参数文件，node=sleepTime值为1000
                    try{
                        BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");

                        if(TestMode_notDelay){
                            BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--1");//不Delay
                        }else {

                            if(needPair==1){//参数文件里needPair=1
                                if(bondedLastTime){//上次连接是配过对的，则Sleep 1000ms后连接；若没配对，则Sleep 3000ms后再连接
                                    BluetoothLog.w("BluetoothCommManager_raw", "par file indicate need pair,bonded Last Time,so sleep 1s");
                                    Thread.sleep(1000);
                                }else{
                                    BluetoothLog.w("BluetoothCommManager_raw", "par file indicate need pair,not bonded Last Time,so sleep 3s");

                                    Thread.sleep(3000);
                                }
                            }else{//参数文件里needPair=0，则Sleep 1000ms后，再连接
                                BluetoothLog.w("BluetoothCommManager_raw", "par file indicate need not pair,so sleep 1s");
                                Thread.sleep(1000);
                            }
                        }

                        BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()");

                        // Blocks until the link is up or throws. Any exception leaves bConnected
                        // false and goes to the retry below.
                        mmSocket.connect();
                        bConnected = true;

                        // The first flag set wins. With no flag set, TestMode_RfCommMethodNum
                        // keeps its old value.
                        if (RfCommMethodFlag1==1) {
                            TestMode_RfCommMethodNum = 1;
                        } else if (RfCommMethodFlag2==1) {
                            TestMode_RfCommMethodNum = 2;
                        } else if (RfCommMethodFlag3==1) {
                            TestMode_RfCommMethodNum = 3;
                        }
                        // Saves 1000 so the next open takes the same short-delay path.
                        sleepTime = 1000;

                        if(needPair_adjust==0){

                            needPair = needPair_adjust;
                        }

                        BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                        // A failed save is only logged. The connection is still used.
                        if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                            BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                        }

                    }catch (IOException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--IOException--message="+e.getMessage());
                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                        }
                        bConnected = false;

                        // This message ends setup at once as a failure, with no retry and no
                        // fallback methods.
                        if(e.getMessage().contains("Host is down")){
                            mSetupConnectionThread=null;
                            mSetupConnectionSuccess=false;
                            mSetupConnectionCondition.open();
                            return;
                        }
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--InterruptedException");
                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                        }
                        bConnected = false;
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                        BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--NullPointerException");
                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                        }
                        bConnected = false;
                    }


                    // No connect attempt starts after this point once openFailedReturned is set.
                    if (openFailedReturned) {
                        BluetoothLog.e("BluetoothCommManager_raw", "openFailedReturned,setup thread now return--1");
                        mOpenFailedBlockCounts++;
                        return;
                    }

                    if(!bConnected) {
                        // In no-delay test mode the 3 s retry in this branch is skipped entirely,
                        // and control goes straight on to the fallback chain.
                        if(TestMode_notDelay){
                            BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no try delay 3s--1");//不delay
                        }else {//0，试过1s,失败后，sleeptime=1s，再试一次
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // Re-checked after the pause, so an abort, calibration,
                            // open-with-parameters or pairing that started meanwhile stops setup
                            // before a new socket is made.
                            if (isBreakOpenProcess || isCalibrating || isOpenWithPara || pairing) {
                                BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--2");
                                BluetoothLog.e("BluetoothCommManager_raw", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);

                                if(mSetupConnectionThread!=null){
                                    mSetupConnectionThread=null;
                                }
                                mSetupConnectionSuccess = false;
                                mSetupConnectionCondition.open();
                                return;
                            }

                            try {
                                BluetoothSocket tmp = null;
                                // Builds a new socket with the stored method and marks that method
                                // as tried, so the matching fallback stage below is skipped. An
                                // unknown method uses method 1 and marks flag 1.
                                if(rfCommMethod==1){
                                    BluetoothLog.w("BluetoothCommManager_raw", "sleep 1s failed,try sleep 3s--RfCommMethod=1");

                                    RfCommMethodFlag1 =1;
                                    tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);
                                }else if(rfCommMethod==2){
                                    BluetoothLog.w("BluetoothCommManager_raw", "sleep 1s failed,try sleep 3s--RfCommMethod=2");

                                    RfCommMethodFlag2 =1;
                                    tmp = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice,6);
                                }else if(rfCommMethod==3){
                                    BluetoothLog.w("BluetoothCommManager_raw", "sleep 1s failed,try sleep 3s--RfCommMethod=3");

                                    RfCommMethodFlag3 =1;
                                    tmp = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
                                }else{
                                    BluetoothLog.w("BluetoothCommManager_raw", "sleep 1s failed,try sleep 3s--RfCommMethod is default");

                                    RfCommMethodFlag1 =1;
                                    tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);
                                }

                                // Replaces the socket that failed. The old one is not reused.
                                mmSocket = tmp;

                                if(mmSocket == null){
                                    BluetoothLog.e("BluetoothCommManager_raw", "mmSocket == null--1--");
                                }else{
                                    Thread.sleep(3000);//0,试过1s,失败后，sleep 3s，再试一次
                                    BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");

                                    mmSocket.connect();
                                    bConnected = true;

                                    if (RfCommMethodFlag1==1) {
                                        TestMode_RfCommMethodNum = 1;
                                    } else if (RfCommMethodFlag2==1) {
                                        TestMode_RfCommMethodNum = 2;
                                    } else if (RfCommMethodFlag3==1) {
                                        TestMode_RfCommMethodNum = 3;
                                    }
                                    // Saves 3000. For example, if the 1 s try fails and this 3 s
                                    // retry succeeds, the next open skips the 1 s try and waits 3
                                    // s straight away.
                                    sleepTime = 3000;

                                    if(needPair_adjust==0){

                                        needPair = needPair_adjust;
                                    }

                                    BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                                    if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                        BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                                    }
                                }

                            } catch (IOException e) {
                                BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--IOException--message="+e.getMessage());
                                if (mSetupConnectionThread != null) {
                                    mSetupConnectionThread.cancel();
                                }
                                bConnected = false;

                                if(e.getMessage().contains("Host is down")){
                                    mSetupConnectionThread=null;
                                    mSetupConnectionSuccess=false;
                                    mSetupConnectionCondition.open();
                                    return;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--InterruptedException");
                                if (mSetupConnectionThread != null) {
                                    mSetupConnectionThread.cancel();
                                }
                                bConnected = false;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                bConnected = false;

                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                                bConnected = false;
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                                bConnected = false;
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();

                                bConnected = false;
                            }catch (NullPointerException e) {
                                e.printStackTrace();
                                BluetoothLog.e("BluetoothCommManager_raw", "connect failed--2--NullPointerException");
                                if (mSetupConnectionThread != null) {
                                    mSetupConnectionThread.cancel();
                                }
                                bConnected = false;
                            }
                        }
                    }
                }else{
                    // Reached for any stored sleepTime other than 1000, including -1.
                    if(!bConnected) {
                        try {
                            if(TestMode_notDelay){
                                BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--2");//不delay
                            }else {//0,使用参数文件，node=sleepTime值为3000
                                Thread.sleep(3000);
                            }

                            BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");

                            mmSocket.connect();
                            bConnected = true;

                            if (RfCommMethodFlag1==1) {
                                TestMode_RfCommMethodNum = 1;
                            } else if (RfCommMethodFlag2==1) {
                                TestMode_RfCommMethodNum = 2;
                            } else if (RfCommMethodFlag3==1) {
                                TestMode_RfCommMethodNum = 3;
                            }
                            sleepTime = 3000;

                            if(needPair_adjust==0){

                                needPair = needPair_adjust;
                            }

                            BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                            if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--IOException--message="+e.getMessage());
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;

                            if(e.getMessage().contains("Host is down")){
                                mSetupConnectionThread=null;
                                mSetupConnectionSuccess=false;
                                mSetupConnectionCondition.open();
                                return;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--InterruptedException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--3--NullPointerException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }
                    }
                }
            }else{
                BluetoothLog.w("BluetoothCommManager_raw", "mmSocket=null--0--");
            }

            // Same stop rule as above, checked again before the fallbacks start.
            if (openFailedReturned) {
                BluetoothLog.e("BluetoothCommManager_raw", "openFailedReturned,setup thread now return--2");
                mOpenFailedBlockCounts++;
                return;
            }

            BluetoothLog.w("BluetoothCommManager_raw", "phone model="+android.os.Build.MODEL);

            // The fallback chain is skipped during a reconnect open, so only the stored settings
            // are tried. This first stage also needs SDK_INT of 10 or more.
            if (!bConnected && !isreconnectOpen && (Build.VERSION.SDK_INT >= 10)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // Besides the abort flags, the fallbacks are also skipped on one specific device
                // model while no-delay test mode is on.
                if (isBreakOpenProcess || isCalibrating || isOpenWithPara  || pairing ||(android.os.Build.MODEL.equals("MX4")&&TestMode_notDelay)) {

                    BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--4");
                    BluetoothLog.e("BluetoothCommManager_raw", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);


                    if(mSetupConnectionThread!=null){
                        mSetupConnectionThread=null;
                    }
                    mSetupConnectionSuccess = false;
                    mSetupConnectionCondition.open();
                    return;
                }

                BluetoothSocket tmp = null;
                // Runs only if method 1 was not already used by the stored-setting retry.
                if (RfCommMethodFlag1==0) {
                    BluetoothLog.w("BluetoothCommManager_raw", "try connect--RfCommMethod=1--sleep 3s ");

                    try {

                        tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(),btdevice, SPP_UUID);

                        mmSocket = tmp;

                        // Marked as soon as the socket is created, so a failed connect still
                        // counts as tried.
                        RfCommMethodFlag1 = 1;

                        try {
                            if(mmSocket == null){
                                BluetoothLog.e("BluetoothCommManager_raw", "mmSocket == null--2--");

                            }else{

                                if(TestMode_notDelay){
                                    BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--3");//不delay
                                }else {
                                    Thread.sleep(3000);
                                }

                                BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()---1 ");

                                mmSocket.connect();
                                bConnected = true;

                                if (RfCommMethodFlag1==1) {
                                    TestMode_RfCommMethodNum = 1;
                                }

                                // On success the chosen method is saved, so the next open starts
                                // with it.
                                rfCommMethod = 1;
                                // The saved delay stays 3000 only if the loaded parameters already
                                // said 3000. Otherwise 1000 is saved, even though this stage
                                // waited 3 s.
                                if(mBluetoothCommParameter.XCP_getSleepTime()==3000){
                                    BluetoothLog.w("BluetoothCommManager_raw", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");

                                    sleepTime = 3000;
                                }else{
                                    sleepTime = 1000;
                                }
                                if(needPair_adjust==0){
                                    needPair = needPair_adjust;
                                }


                                BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                                if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                                }


                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--2--IOException--message="+e.getMessage());
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;

                            // Same rule as the first attempt: a "Host is down" message ends the
                            // whole setup, including the remaining fallbacks.
                            if(e.getMessage().contains("Host is down")){
                                mSetupConnectionThread=null;
                                mSetupConnectionSuccess=false;
                                mSetupConnectionCondition.open();
                                return;
                            }
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--2--InterruptedException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--4--NullPointerException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }

                    } catch (IOException e) {
                        // Failure to create the socket (including the reflection errors below)
                        // leaves bConnected false, so the next fallback stage still runs.
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    } catch (NoSuchMethodException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "NoSuchMethodException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalAccessException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "IllegalAccessException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    } catch (InvocationTargetException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "InvocationTargetException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    }
                }
            }

            // Same stop rule, checked between fallback stages.
            if (openFailedReturned) {
                BluetoothLog.e("BluetoothCommManager_raw", "openFailedReturned,setup thread now return--3");
                mOpenFailedBlockCounts++;
                return;
            }

            // Unlike the method 1 stage, this stage has no SDK_INT check.
            if (!bConnected && !isreconnectOpen) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (isBreakOpenProcess || isCalibrating || isOpenWithPara || pairing ||(android.os.Build.MODEL.equals("MX4")&&TestMode_notDelay) ) {
                    BluetoothLog.e("BluetoothCommManager_raw", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
                    BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--5");

                    if(mSetupConnectionThread!=null){
                        mSetupConnectionThread=null;
                    }
                    mSetupConnectionSuccess = false;
                    mSetupConnectionCondition.open();
                    return;
                }

                BluetoothSocket tmp = null;
                // Method 3 uses the platform's createRfcommSocketToServiceRecord directly.
                if (RfCommMethodFlag3==0)
                {
                    BluetoothLog.w("BluetoothCommManager_raw", "try connect--RfCommMethod=3--sleep 3s ");

                    try {
                        BluetoothLog.w("BluetoothCommManager_raw", "RfCommMethod=3 ");
                        tmp = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);

                        mmSocket = tmp;
                        RfCommMethodFlag3 = 1;

                        try {
                            if(mmSocket == null){
                                BluetoothLog.e("BluetoothCommManager_raw", "mmSocket == null--3--");
                            }else{
                                if(TestMode_notDelay){
                                    BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--4");//不delay

                                }else {
                                    Thread.sleep(3000);
                                }

                                BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()---3 ");

                                mmSocket.connect();
                                bConnected = true;

                                if (RfCommMethodFlag3==1) {
                                    TestMode_RfCommMethodNum = 3;
                                }



                                // Saves method 3 as the one to use first next time.
                                rfCommMethod = 3;
                                if(mBluetoothCommParameter.XCP_getSleepTime()==3000){
                                    BluetoothLog.w("BluetoothCommManager_raw", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");

                                    sleepTime = 3000;
                                }else{
                                    sleepTime = 1000;
                                }

                                if(needPair_adjust==0){

                                    needPair = needPair_adjust;
                                }

                                BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                                if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                                }


                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--4--IOException--message="+e.getMessage());
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;

                            if(e.getMessage().contains("Host is down")){
                                mSetupConnectionThread=null;
                                mSetupConnectionSuccess=false;
                                mSetupConnectionCondition.open();
                                return;
                            }
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--1--InterruptedException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--6--NullPointerException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e("BluetoothCommManager_raw", "IllegalArgumentException-", e);
                        e.printStackTrace();
                        bConnected = false;
                    }
                }
            }


            // Same stop rule, checked before the last fallback stage.
            if (openFailedReturned) {
                BluetoothLog.e("BluetoothCommManager_raw", "openFailedReturned,setup thread now return--4");
                mOpenFailedBlockCounts++;
                return;
            }
            if (!bConnected && !isreconnectOpen) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (isBreakOpenProcess || isCalibrating || isOpenWithPara || pairing ||(android.os.Build.MODEL.equals("MX4")&&TestMode_notDelay) ) {
                    BluetoothLog.e("BluetoothCommManager_raw", "user BreakOpenProcess--6");
                    BluetoothLog.e("BluetoothCommManager_raw", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);

                    if(mSetupConnectionThread!=null){
                        mSetupConnectionThread=null;
                    }
                    mSetupConnectionSuccess = false;
                    mSetupConnectionCondition.open();
                    return;
                }

                BluetoothSocket tmp = null;
                // Method 2 is the last fallback tried.
                if (RfCommMethodFlag2==0) {
                    BluetoothLog.w("BluetoothCommManager_raw", "try connect--RfCommMethod=2--sleep 3s ");

                    try {
                        BluetoothLog.w("BluetoothCommManager_raw", "RfCommMethod=2 ");

                        tmp = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);

                        mmSocket = tmp;

                        RfCommMethodFlag2 =1;

                        try {
                            if(mmSocket == null){
                                BluetoothLog.e("BluetoothCommManager_raw", "mmSocket == null--4--");

                            }else{
                                if(TestMode_notDelay){
                                    BluetoothLog.w("BluetoothCommManager_raw", "user set no delay,so no delay--5");//不delay
                                }else {
                                    Thread.sleep(3000);
                                }

                                BluetoothLog.w("BluetoothCommManager_raw", "BEGIN mmSocket.connect()---2 ");

                                mmSocket.connect();
                                bConnected = true;

                                if (RfCommMethodFlag2==1) {
                                    TestMode_RfCommMethodNum = 2;
                                }

                                if(needPair_adjust==0){


                                    needPair = needPair_adjust;

                                    rfCommMethod = 1;
                                    if(mBluetoothCommParameter.XCP_getSleepTime()==3000){
                                        BluetoothLog.w("BluetoothCommManager_raw", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---3 ");

                                        sleepTime = 3000;
                                    }else{
                                        sleepTime = 1000;
                                    }

                                    BluetoothCommParam bcp_temp= new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
                                    if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
                                        BluetoothLog.e("BluetoothCommManager_raw", "saveBluetoothCommParameterToFileSystem() failed");
                                    }
                                }
                            }
                        } catch (IOException e) {
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--3--IOException--message="+e.getMessage());
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;

                            if(e.getMessage().contains("Host is down")){
                                mSetupConnectionThread=null;
                                mSetupConnectionSuccess=false;
                                mSetupConnectionCondition.open();
                                return;
                            }
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--3--InterruptedException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }catch (NullPointerException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager_raw", "connect failed--7--NullPointerException");
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                            }
                            bConnected = false;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        bConnected = false;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        bConnected = false;
                    }

                }

            }

            // Nothing connected. This reports failure and releases the waiter.
            if (!bConnected) {
                BluetoothLog.e("BluetoothCommManager_raw", "connect failed");
                mSetupConnectionThread = null;
                mSetupConnectionSuccess = false;
                mSetupConnectionCondition.open();
                return;
            }

            BluetoothLog.w("BluetoothCommManager_raw", "connect ok");
            // The socket is published for the rest of the manager only after a successful connect.
            mBluetoothSocket = mmSocket;

            mSetupConnectionThread = null;
            // Any previous ExchangeThread is cancelled first, so only one exchange thread uses a
            // socket at a time.
            if (mExchangeThread != null) {
                mExchangeThread.cancel();
                mExchangeThread = null;
            }


            mExchangeThread = new ExchangeThread(mmSocket);
            mExchangeThread.start();

            try {
                // Gives the new ExchangeThread a 50 ms head start before the waiter is released.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Success must be set before open(), because the waiter reads it as soon as the
            // condition opens.
            mSetupConnectionSuccess = true;
            mSetupConnectionCondition.open();
        }
    }
}
