package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
    /**
     * Runs on the timer's thread when the discovery window expires and only stops the scan.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
            stopDiscovery();
        }
    }


    /**
     * Chooses how the RFCOMM socket is built and creates it, but does not connect it. If creation
     * throws, mmSocket stays null.
     */
    private class SetupConnectionThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice btdevice;
        /**
         * The three flags record which creation method was used; exactly one is set to 1 whenever
         * a branch is reached.
         */
        private int RfCommMethodFlag1 ;
        private int RfCommMethodFlag2 ;
        private int RfCommMethodFlag3 ;

        @SuppressLint("NewApi")
        public SetupConnectionThread(BluetoothDevice device) {

            BluetoothSocket tmp = null;
            btdevice = device;

            RfCommMethodFlag1 = 0;
            RfCommMethodFlag2 = 0;
            RfCommMethodFlag3 = 0;


            // Parameters read from the file system take precedence; the base table is only the
            // fallback when that load returns null.
            BluetoothCommParam bcp = loadBluetoothCommParameterFromFileSystem(mContext);

            if(bcp == null){
                BluetoothLog.w("BluetoothCommManager", "load par from FileSystem failed, load it from base table");
                rfCommMethod = mBluetoothCommParameter.XCP_getRfCommMethod();
                sleepTime   =  mBluetoothCommParameter.XCP_getSleepTime();
                needPair =  mBluetoothCommParameter.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL + ",RfCommMethod=" + rfCommMethod
                        + ",sleepTime="
                        + sleepTime + ",needPair=" + needPair);
            }else{
                BluetoothLog.w("BluetoothCommManager", "load par from FileSystem successful");
                rfCommMethod = bcp.XCP_getRfCommMethod();
                sleepTime   =  bcp.XCP_getSleepTime();
                needPair =  bcp.XCP_getNeedPair();
                BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL + ",RfCommMethod=" + rfCommMethod
                        + ",sleepTime="
                        + sleepTime + ",needPair=" + needPair);
            }


            // Test-mode values override whatever was loaded, but only once: isTestMode is cleared
            // right after.
            if(isTestMode){
                BluetoothLog.w("BluetoothCommManager", "isTestMode-user parameter:needPair=" + TestMode_needPair +
                        ",rfCommMethod=" + TestMode_RfCommMethodNum + ",sleepTime=" + TestMode_SleepTime);
                needPair = TestMode_needPair;
                rfCommMethod = TestMode_RfCommMethodNum;
                sleepTime = TestMode_SleepTime;
            }else{
                BluetoothLog.w("BluetoothCommManager", "is not in TestMode");
            }
            isTestMode = false;
            // The TestMode fields are overwritten with the effective values, so they always hold
            // the parameters of the most recent setup.
            TestMode_needPair = needPair;
            TestMode_SleepTime = sleepTime;
            TestMode_RfCommMethodNum = rfCommMethod;

            BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            // Below API level 10 only method 3 is used, whatever was configured or set for test
            // mode.
            if (Build.VERSION.SDK_INT < 10) {
                BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
                rfCommMethod = 3;
            }

            try {
                if(rfCommMethod == 1){
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod=1,phone model=" + Build.MODEL );
                    RfCommMethodFlag1 = 1;
                    tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, SPP_UUID);
                }else if(rfCommMethod == 2){
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2,phone model=" + Build.MODEL );
                    RfCommMethodFlag2 = 1;
                    tmp = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);
                }else if(rfCommMethod == 3){
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3,phone model=" + Build.MODEL );
                    RfCommMethodFlag3 = 1;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                }else{
                    BluetoothLog.w("BluetoothCommManager", "RfCommMethod is default,phone model=" + Build.MODEL );
                    RfCommMethodFlag3 = 1;
                    rfCommMethod = 3;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "create() failed", e);
            }
            catch (IllegalArgumentException e1) {
                BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e1);
                e1.printStackTrace();
            } catch (NoSuchMethodException e) {
                BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
                e.printStackTrace();
            }
            mmSocket = tmp;
        }



    }

    /**
     * Standard Serial Port Profile UUID, used by methods 1 and 3.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private class ExchangeThread extends Thread {
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private BluetoothSocket mmSocket;

        /**
         * A null socket ends up here as a NullPointerException, leaving both streams null; run()
         * then stops at its mmSocket null check.
         */
        public ExchangeThread(BluetoothSocket socket) {
            BluetoothLog.w("BluetoothCommManager", "create ExchangeThread");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e)
            {
                BluetoothLog.e("BluetoothCommManager", "temp sockets not created", e);
            }
            catch (NullPointerException e)
            {
                BluetoothLog.e("BluetoothCommManager", "ExchangeThread--socket=null,return now", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Polls the input stream every 10 ms instead of blocking on read, so the socket lock is
         * released between polls and cancel() can take it.
         */
        public void run()
        {

            byte[] buffer = new byte[4096];
            int bytes = 0;

            try
            {
                while (true)
                {
                    // Checked before taking the lock, so a user close ends the loop without
                    // signalling a disconnect.
                    if (userCloseDevice == true)
                    {
                        BluetoothLog.w("BluetoothCommManager", "user close device, so exit ExchangeThread");
                        return;
                    }
                    // Held across available() and read(), so cancel() cannot close the socket in
                    // the middle of a poll unless a read is already blocking.
                    msocketLock.lock();
                    if(!mBluetoothAdapter.isEnabled()){
                        BluetoothLog.w("BluetoothCommManager", "BluetoothAdapter is disabled");

                        if (msocketLock != null) {
                            try {
                                msocketLock.unlock();
                            }
                            catch (IllegalMonitorStateException e)
                            {
                                BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock()" +
                                        " in ExchangeThread run()");
                            }
                        }


                        // Only an unexpected loss is reported; a close the user asked for stays
                        // silent.
                        if(!userCloseDevice)
                        {
                            if (mCtrlHandler != null) {
                                Message updateMessage = mCtrlHandler.obtainMessage();
                                // abnormal disconnect
                                updateMessage.arg1 = 20;
                                updateMessage.obj = null;
                                updateMessage.sendToTarget();
                            }
                        }


                        return;
                    }
                    if(mmSocket == null){
                        msocketLock.unlock();
                        return;
                    }

                    if (mmInStream.available() != 0)
                    {
                        BluetoothLog.w("BluetoothCommManager", "begin read");
                        // This static flag tells cancel() that this thread is blocked in read()
                        // while holding the lock, so cancel() must close the socket without
                        // waiting.
                        readBlockFlag = true;
                        BluetoothLog.w("BluetoothCommManager", "begin read------22222");
                        for (int i = 0; i < buffer.length; i++)
                        {
                            buffer[i] = 0;
                        }

                        bytes = mmInStream.read(buffer);
                        readBlockFlag = false;
                        if (bytes > 0)
                        {
                            // Exactly the bytes read are copied. For example, a 37-byte read sends
                            // a 37-byte array with arg1 = 37.
                            byte[] newbuffer = new byte[bytes];
                            System.arraycopy(buffer, 0, newbuffer, 0, bytes);

                            BluetoothLog.e("BluetoothCommManager", "read thread readLen=" + bytes);
                            // The message code is 2, arg1 is the length and arg2 is unused (-1).
                            if (mUnpackDataHandler != null)
                            {
                                // hand the received bytes to the decoder
                                mUnpackDataHandler.obtainMessage(2, bytes, -1, newbuffer).sendToTarget();
                            }
                        }
                    }

                    msocketLock.unlock();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");

                // The exception may have left the lock held, so unlock is tried. If it was not
                // held, the IllegalMonitorStateException is only logged.
                if (msocketLock != null) {
                    try {
                        msocketLock.unlock();
                    }
                    catch (IllegalMonitorStateException e1)
                    {
                        BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock()" +
                                " in ExchangeThread run()");
                    }
                }

                // Same arg1 = 20 notification as the disabled-adapter path, again suppressed after
                // a user close.
                if(!userCloseDevice)
                {
                    if (mCtrlHandler != null) {
                        Message updateMessage = mCtrlHandler.obtainMessage();
                        updateMessage.arg1 = 20;
                        updateMessage.obj = null;
                        updateMessage.sendToTarget();
                    }
                }

            }
            catch (NullPointerException e2) {
                e2.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "NullPointerException in ExchangeThread run()");

                if (msocketLock != null) {
                    try {
                        msocketLock.unlock();
                    }
                    catch (IllegalMonitorStateException e1)
                    {
                        BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock()" +
                                " in ExchangeThread run()");
                    }
                }

            }
            catch (Exception e2) {
                e2.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "unknown Exception in ExchangeThread run()");

                if (msocketLock != null) {
                    try {
                        msocketLock.unlock();
                    }
                    catch (IllegalMonitorStateException e1)
                    {
                        BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock()" +
                                " in ExchangeThread run()");
                    }
                }



            }

        }

        public void write(byte[] buffer)
        {

            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "Exception during write", e);

                // A failed write reports arg1 = 20 even after a user close, since userCloseDevice
                // is not checked here.
                if(mCtrlHandler != null)
                {
                    Message updateMessage = mCtrlHandler.obtainMessage();
                    updateMessage.arg1 = 20;
                    updateMessage.obj = null;
                    updateMessage.sendToTarget();
                }
            }
        }

        public void cancel()
        {
            try
            {

                    BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()");
                    // While run() is blocked in read() it holds the lock, so waiting for it would
                    // stall. Closing the socket aborts the blocking read from this thread.
                    if(readBlockFlag)
                    {
                        BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()" + "--readBlockFlag=" + readBlockFlag);
                        if (mmSocket != null){
                            mmSocket.close();
                            mmSocket = null;
                        }

                    }
                    else
                    {

                        boolean retval = false;

                        try {
                            // Waits at most one second for run() to finish its current poll. The
                            // socket is closed whether or not the lock was obtained.
                            retval = msocketLock.tryLock(1, TimeUnit.SECONDS);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()" + "--get socketObjectLock");
                        if (mmSocket != null){
                            mmSocket.close();
                            mmSocket = null;
                        }

                        // Unlocks only when tryLock succeeded; unlocking a lock this thread does
                        // not hold would throw.
                        if(retval){
                            msocketLock.unlock();
                        }

                    }
            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "close() of connect socket failed", e);
            }
        }
    }




    /**
     * Stays null until assigned elsewhere. run() calls lock() on it without a null check.
     */
    private Lock msocketLock = null;

    private enum DownLoadState
    {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }

    private enum FrameState
    {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    private static Context mContext;
    /**
     * Static, so it is shared by every manager instance and every exchange thread.
     */
    private static boolean readBlockFlag = false;

    /**
     * Each of these is -1 until a SetupConnectionThread fills it from stored or test parameters.
     */
    private short rfCommMethod = -1;
    private short sleepTime = -1;
    private short needPair = -1;

    /**
     * Static, so disconnect notifications go to the handler most recently assigned, across
     * instances.
     */
    private static Handler mCtrlHandler = null;
    private Handler mUnpackDataHandler = null;
    private BluetoothCommParam mBluetoothCommParameter = null;
    private boolean userCloseDevice = false;

    public interface PasskeyCallBack {
        public void onPasskey(int passkey);
    }


    /**
     * Static, so test parameters set before a connection apply to the next SetupConnectionThread
     * created by any instance.
     */
    private static boolean isTestMode = false;
    private static short TestMode_RfCommMethodNum = -1;
    private static short TestMode_needPair = -1;
    private static short TestMode_SleepTime = -1;


    private BluetoothAdapter mBluetoothAdapter = null;





}
