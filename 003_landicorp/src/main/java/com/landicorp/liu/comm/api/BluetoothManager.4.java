package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bluetooth link manager that opens a connection, optionally bonding first, and unpacks framed
 * data. ConnectStateReceiverRegistered, closeDevice, btDeviceCmp, readBlockFlag and mContext are
 * static, so they are shared by every instance.
 */
@SuppressLint("DefaultLocale") public class BluetoothManager extends CommunicationManagerBase {
    private static final byte STX=0x02;
    private Lock mSendingLock=null;
    private static boolean ConnectStateReceiverRegistered=false;
    private int repeatCount=0;
    private boolean userCloseDevice=false;// has user closed the device

    private boolean isBreakOpenProcess=false;
    private static boolean closeDevice=false;
    private short needPair_adjust=-1;
    private short needPair=-1;
    private int commMode=-1;//default.

    private BluetoothAdapter mBluetoothAdapter=null;

    private static BluetoothDevice btDeviceCmp=null;
    private BluetoothDevice btDevice=null;
    private BluetoothAdapter mBtAdapter;
    private Lock msocketLock=null;

    private Timer mScanTimeoutTimer=null;

    private boolean mOpenState=false;//default state--is connected ?

    private boolean mSendingState=false;

    private boolean mSetupConnectionSuccess=false;
    private ConditionVariable mSetupConnectionCondition=null;
    private SetupConnectionThread mSetupConnectionThread;
    private CtrlThread mCtrlThread=null;
    private UnpackDataThread mUnpackDataThread=null;
    private ConditionVariable mSetupThreadCancelCondition=null;

    private CommFrame commFrame=null;
    private int mDeviceState_temp=-1;
    private boolean isreconnectOpen=false;
    private boolean reconnected=false;
    private int reconnectSendRepeatCount=0;

    private String identifiers=null;
    private int creabBondCount=0;
    private int bondState=0;
    private boolean bondedLastTime=false;
    private boolean openFailedReturned=false;
    private boolean lrcError=false;
    private boolean isSearchComplete=false;
    private boolean lastStateIsConnected=false;
    private boolean isOpenWithPara=false;
    private boolean pairing=false;

    private FrameState curUnpackState=FrameState.STX;
    private ArrayList<Byte> rawDataList=new ArrayList<>();
    private ArrayList<Byte> dataList=new ArrayList<>();
    private byte calcLRC=0;
    private Object unpackObjectLock_data=new Object();

    private static boolean readBlockFlag=false; //true:read block;false:read non-block

    private static Context mContext;// the application context

    private HandlerThread broadcastThread=null;
    private Handler broadcastHandler=null;
    private HandlerThread broadcastThreadConnect=null;
    private Handler broadcastHandlerConnect=null;
    private ConditionVariable sOpenBluetoothCondition=null;
    private boolean sOpenBluetoothSuccess=false;
    private ConditionVariable mSetupBondCondition=null;

    /**
     * Unpacker states, one per frame field from STX to ETX. Each HI/LO pair names the two bytes of
     * a two-byte field, high byte first.
     */
    private enum FrameState {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }

    /**
     * Holds mSendingLock for the whole call, and every return path unlocks it, so any new early
     * return must unlock too. It returns 0 if already open or newly connected, -1 for a malformed
     * address, -3 if the 60 s connect wait ran out, and -2 for any other failure.
     */
    public synchronized int tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam) {
        mSendingLock.lock();
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }

        BluetoothLog.w("BluetoothCommManager","tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");


        BluetoothLog.w("BluetoothCommManager","mac="+identifiers);


        BluetoothLog.w("BluetoothCommManager","commMode = MODE_MASTERSLAVE");
         // Any device search in progress is stopped before the connection attempt begins.
         isSearchComplete=true;
        CommunicationManagerBase.stopSearchDevices();

        this.identifiers=identifiers;
        reconnected=false;
        repeatCount=0;
        reconnectSendRepeatCount=0;
        commMode=0;
        mDeviceState_temp=-1;
        isreconnectOpen=false;
        mSetupBondCondition=new ConditionVariable();
        creabBondCount=0;

        isBreakOpenProcess=false;
        readBlockFlag=false;
        pairing=false;

        msocketLock = new ReentrantLock();
        closeDevice=false;
        openFailedReturned=false;
        lrcError=false;
        lastStateIsConnected=false;
        bondState=0;
        needPair_adjust=-1;

        isOpenWithPara=true;
        if(mScanTimeoutTimer!=null){
            BluetoothLog.w("BluetoothCommManager","tryOpenDevice--cancel mScanTimeoutTimer--2");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer=null;
        }

        // The frame parser is reset under the same lock the unpack code uses, so a partial frame
        // from an earlier session is never continued.
        synchronized(unpackObjectLock_data){
            curUnpackState=FrameState.STX;
            rawDataList.clear();
            dataList.clear();
            commFrame=new CommFrame();
            calcLRC=0;
        }

        // This is the only -1 path. The address must be in the "XX:XX:XX:XX:XX:XX" form with
        // upper-case hex digits. The session fields above have already been reset by the time it
        // is checked.
        if (BluetoothAdapter.checkBluetoothAddress(identifiers) == false) {
            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--bluetooth device is not legal,"+ identifiers);
            mSendingLock.unlock();
            return -1;
        }

        mBtAdapter = mBluetoothAdapter;
        BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
        this.btDevice=btDev;
        btDeviceCmp=btDev;

        if (!mBtAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--Bluetooth is not open,opening now!");
            HandlerThread hdthread=new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd=new Handler(hdthread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e3) {
                e3.printStackTrace();
            }
            try {
            // The state receiver is registered before enable() so the ACTION_STATE_CHANGED
            // broadcast cannot arrive unheard. It runs on its own HandlerThread because this
            // thread blocks below.
            mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),null,hd);
            } catch (IllegalStateException e3) {
                e3.printStackTrace();
                BluetoothLog.e("BluetoothCommManager","tryOpenDevice--IllegalStateException--1-1-");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }
            catch (Exception e3) {
                e3.printStackTrace();
                BluetoothLog.e("BluetoothCommManager","tryOpenDevice--registerReceiver-unknow Exception catched--3--");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }
            if(mBtAdapter.enable()==false)
            {
                BluetoothLog.e("BluetoothCommManager","tryOpenDevice--Bluetooth is opening failed !");
                try{
                    mContext.unregisterReceiver(sBluezStateReceiver);
                }catch(IllegalArgumentException e4){
                    BluetoothLog.w("BluetoothCommManager","tryOpenDevice--IllegalArgumentException");
                }catch (Exception e4) {
                    BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--9--");
                }
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }
            // Waits at most 10 s. Success is then judged only by sOpenBluetoothSuccess, and
            // close() re-arms the condition for the next open.
            sOpenBluetoothCondition.block(10000);
            sOpenBluetoothCondition.close();
            try{
                mContext.unregisterReceiver(sBluezStateReceiver);
            }catch(IllegalArgumentException e4){
                BluetoothLog.w("BluetoothCommManager","tryOpenDevice--IllegalArgumentException");
            }catch (Exception e4) {
                BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--10--");
            }
            // The looper is quit only after unregistering, so no broadcast is dispatched to a dead
            // thread.
            hdthread.quit();
            if(sOpenBluetoothSuccess==false)
            {
                mSendingLock.unlock();
                return -2;
            }
        }


        // Discovery is cancelled before connecting because an active discovery slows down a
        // Bluetooth connection.
        if (mBtAdapter.isDiscovering()) {
            // Is in discovering now ?
            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        broadcastThread=new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler=new Handler(broadcastThread.getLooper());
       IntentFilter filter=new IntentFilter();
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // Maximum priority lets this receiver see the ordered PAIRING_REQUEST broadcast ahead of
        // lower-priority receivers.
        filter.setPriority(Integer.MAX_VALUE);
        try{
            mContext.registerReceiver(bluetoothPairingRequest, filter,null, broadcastHandler);
        }catch (IllegalStateException e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--IllegalStateException--2-1-");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        } catch (Exception e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--registerReceiver-unknow Exception catched--4--");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }
        userCloseDevice=false;//reset userCloseDevice.
        BluetoothLog.w("BluetoothCommManager","tryOpenDevice----ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
        // The flag is static, so it is shared by all instances. Any stale registration is removed
        // first; IllegalArgumentException just means none existed.
        if(ConnectStateReceiverRegistered==false){
            try{
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered=false;
            }catch(IllegalArgumentException e2){
                BluetoothLog.w("BluetoothCommManager","tryOpenDevice--Receiver not registered--7--");
            }catch (Exception e2) {
                BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--11--");
            }
            broadcastThreadConnect=new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect=new Handler(broadcastThreadConnect.getLooper());
            IntentFilter filterConnect=new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
            filterConnect.setPriority(Integer.MAX_VALUE);
            try{
            mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect,null, broadcastHandlerConnect);
            }catch (IllegalStateException e2) {
                e2.printStackTrace();
                BluetoothLog.e("BluetoothCommManager","tryOpenDevice--IllegalStateException--3-1-");
                broadcastThread.quit();
                try{
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                }catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                }catch (Exception e11) {
                    BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception e2) {
                e2.printStackTrace();
                BluetoothLog.e("BluetoothCommManager","tryOpenDevice--registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try{
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                }catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                }catch (Exception e11) {
                    BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered=true;
        }
        // bluetoothParam must be non-null; it is first dereferenced here, after both receivers are
        // registered.
        setTestBluetoothParameter(true,bluetoothParam.bluetoothParamNumber);
        mSetupConnectionSuccess = false;
        // Created here but started in exactly one branch below. Every branch that starts it sets
        // device state 1, failures set 0, and success sets 2.
        mSetupConnectionThread = new SetupConnectionThread(btDev);
        BluetoothLog.w("BluetoothCommManager","tryOpenDevice----cancelDiscovery");
        mBtAdapter.cancelDiscovery();

        BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL);

        // A needPair of 0 skips bonding entirely and connects straight away.
        if(needPair==0)
        {
            BluetoothLog.w("BluetoothCommManager","tryOpenDevice--par file indicate this phone can not pair here.");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();
            setDeviceState(1);
        }else{
            // Only BOND_NONE starts bonding. BOND_BONDING and BOND_BONDED both take the else
            // branch, connect directly and set bondedLastTime to true.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime=false;
                try {
                    // If createBond returns false, the connection is still attempted without
                    // bonding.
                    if (ClsUtils.createBond(btDev.getClass(), btDev) == false) {
                        BluetoothLog.e("BluetoothCommManager","tryOpenDevice--ClsUtils.createBond fail.");
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(1);
                    }else{
                        BluetoothLog.w("BluetoothCommManager","tryOpenDevice----wait pair");
                        // Waits up to 40 s, then reads the bond state again rather than trusting
                        // the wake-up. A timeout and a rejected pairing both land in the
                        // not-bonded branch.
                        mSetupBondCondition.block(40000);
                        mSetupBondCondition.close();
                        mSetupBondCondition=null;
                        if(btDev.getBondState()!=BluetoothDevice.BOND_BONDED)
                        {
                            // Bonding failed before the setup thread was started. Both receivers
                            // and their handler threads are released here, as on the final failure
                            // path.
                            broadcastThread.quit();
                            try{
                                mContext.unregisterReceiver(bluetoothPairingRequest);
                            }catch (IllegalArgumentException e2) {
                                BluetoothLog.e("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                            }catch (Exception e2) {
                                BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--13--");
                            }
                            if (broadcastThreadConnect != null) {
                                broadcastThreadConnect.quit();
                                broadcastThreadConnect = null;
                            } else {
                                BluetoothLog.w("BluetoothCommManager","tryOpenDevice--broadcastThreadConnect=null");
                            }

                            try{
                                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                ConnectStateReceiverRegistered=false;
                            }catch(IllegalArgumentException e2){
                                BluetoothLog.w("BluetoothCommManager","tryOpenDevice--Receiver not registered--133--");
                            }catch (Exception e2) {
                                BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--14--");
                            }

                            setDeviceState(0);
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                                SetupConnectionThread thread_temp = mSetupConnectionThread;
                                try{
                                    thread_temp.interrupt();
                                }catch(Exception e11){
                                    BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+e11);
                                }
                                mSetupConnectionThread = null;
                            }


                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }

                            BluetoothLog.e("BluetoothCommManager","tryOpenDevice----pair timeout or pinCode wrong");
                            mSendingLock.unlock();
                            return -2;
                        }else{//bond success
                            mSetupConnectionThread.setDaemon(true);
                            mSetupConnectionThread.start();
                            setDeviceState(1);
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager","tryOpenDevice--Exception e--ClsUtils.createBond fail.");
                    if (mSetupConnectionThread == null) {
                        BluetoothLog.e("BluetoothCommManager","tryOpenDevice--mSetupConnectionThread=null--1--");
                        broadcastThread.quit();
                        try{
                            mContext.unregisterReceiver(bluetoothPairingRequest);
                        }catch (IllegalArgumentException e1) {
                            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        }catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--13--");
                        }

                        if (broadcastThreadConnect != null) {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager","tryOpenDevice--broadcastThreadConnect=null");
                        }

                        try{
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered=false;
                        }catch(IllegalArgumentException e1){
                            BluetoothLog.w("BluetoothCommManager","tryOpenDevice--Receiver not registered--133--");
                        }catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--14--");
                        }

                        setDeviceState(0);
                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                            SetupConnectionThread thread_temp = mSetupConnectionThread;
                            try{
                                thread_temp.interrupt();
                            }catch(Exception e11){
                                BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+e11);
                            }
                            mSetupConnectionThread = null;
                        }


                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        BluetoothLog.e("BluetoothCommManager","tryOpenDevice----mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    }
                    //start the connect thread anyway
                    mSetupConnectionThread.setDaemon(true);
                    mSetupConnectionThread.start();
                    setDeviceState(1);
                }
            } else {
                bondedLastTime=true;
                BluetoothLog.w("BluetoothCommManager","tryOpenDevice--bonded last time, connect directly");
                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();
                setDeviceState(1);
            }
        }

        // The wait is timed so that a timeout can be told apart from an early failure when the
        // return code is chosen below.
        long tmp_time1 = System.currentTimeMillis();
        mSetupConnectionCondition.block(60000);
        mSetupConnectionCondition.close();
        long tmp_time2 = System.currentTimeMillis();
        long diffTime = tmp_time2 - tmp_time1;

        // The pairing receiver is removed on both outcomes. The ACL_DISCONNECTED receiver stays
        // registered only if the connection succeeded.
        broadcastThread.quit();
        try{
            mContext.unregisterReceiver(bluetoothPairingRequest);
        }catch (IllegalArgumentException e2) {
            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        }catch (Exception e2) {
            BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--15--");
        }

        if (mSetupConnectionSuccess) {
            // A connection that succeeded after the open was broken off is torn down by
            // closeResourceInner and reported as -2.
            if(isBreakOpenProcess)
            {
                BluetoothLog.e("BluetoothCommManager","tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                mSendingLock.unlock();
                return -2;
            }

            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--creat CtrlThread");
            // The control and unpack threads are started before mOpenState becomes true, so both
            // exist by the time the device is reported open.
            mCtrlThread = new CtrlThread();
            mCtrlThread.start();
            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--creat UnpackDataThread");
            mUnpackDataThread = new UnpackDataThread();
            mUnpackDataThread.start();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e4) {
                e4.printStackTrace();
            }

            mOpenState = true;
            mSendingState = false;
            // Only the reference is dropped on success; the setup thread itself is not cancelled.
            mSetupConnectionThread = null;
            setDeviceState(2);
            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--connecting bluetooth success");
            mSendingLock.unlock();
            return 0;
        } else {
            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--mSetupConnectionSuccess="+ mSetupConnectionSuccess);
            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.w("BluetoothCommManager","tryOpenDevice--broadcastThreadConnect=null");
            }

            try{
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered=false;
            }catch(IllegalArgumentException e3){
                BluetoothLog.w("BluetoothCommManager","tryOpenDevice--Receiver not registered--133--");
            }catch (Exception e3) {
                BluetoothLog.w("BluetoothCommManager","tryOpenDevice----unknown Exception catched--16--");
            }


            // Records that this call has already reported the open as failed.
            openFailedReturned = true;

            setDeviceState(0);
            // Cancel runs on its own thread so that a cancel that blocks cannot hold this call for
            // more than 10 s. The setup thread is interrupted and dropped whether or not cancel
            // finished in time.
            if (mSetupConnectionThread != null) {
                // cancel on a separate thread, waiting at most 10 seconds for it
                new Thread(){
                    @Override
                    public void run() {
                        mSetupConnectionThread.cancel();
                        mSetupThreadCancelCondition.open();
                    }
                }.start();
                mSetupThreadCancelCondition.block(10000);
                mSetupThreadCancelCondition.close();
                SetupConnectionThread thread_temp = mSetupConnectionThread;
                try{
                    thread_temp.interrupt();
                }catch(Exception e11){
                    BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+e11);
                }
                mSetupConnectionThread = null;
            }


            try {
                Thread.sleep(100);
            } catch (InterruptedException e3) {
                e3.printStackTrace();
            }

            BluetoothLog.e("BluetoothCommManager","tryOpenDevice--connecting bluetooth failed");
            mSendingLock.unlock();
            // Anything over 59 s is treated as the 60 s wait in block(60000) having expired. For
            // example, a wake-up at 60003 ms gives -3, while a failure signalled after 12000 ms
            // gives -2.
            if (diffTime > 59 * 1000)
                return -3;
            else
                return -2;
        }
    }
}
