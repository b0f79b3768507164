package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs Bluetooth device discovery and reports each found device to a DeviceSearchListener once per
 * search. It then reports completion when discovery finishes.
 */
public class BluetoothManager_raw extends CommunicationManagerBase {
	private enum BluezSearchDeviceState {
		NOTSTART,  // 初始状态/未开搜
		START,  // 已开搜
		FINISHED  // 已搜完
	}
	private boolean isSearchComplete = false;
	
	private Timer mScanTimeoutTimer = null;
    
    private Set<BluetoothDevice> bondedDevices=null ; 
	
	private static boolean isTestMode = false;// 是否为测试模式扫描标志位

	// 搜索设备相关参数
	private DeviceSearchListener sDeviceSearchListener = null; // 设备搜索监听
	
	/**
	 * 蓝牙MAC地址映射的参数。key=设备名,value=MAC地址。该变量是为了避免多次上报同一台蓝牙设备
	 */
	private Map<String, String> sBtDevMap = null; // find Device-->bluetooth device mac
	/**
	 * 是否开蓝牙成功
	 */
	private boolean sOpenBluetoothSuccess = false;

	private ConditionVariable sOpenBluetoothCondition = null;
	/**
	 * 搜索设备上下文
	 */
	private Context sSearchDeviceContext = null;

	/**
	 * Only the DISCOVERY_STARTED broadcast moves this to START. Stopping, restarting or a finished
	 * broadcast moves it back to NOTSTART.
	 */
	private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;

	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Bound to the main looper, so its messages are handled on the main thread whatever thread
	 * calls stopDiscovery.
	 */
	private bluetoothSearchHandler btSearchHandler=new bluetoothSearchHandler(Looper.getMainLooper());// 搜索状态消息的处理者，运行在主线程
	
	/**
	 * 扫描timer 时间到任务
	 */
	private class ScanTimeoutTask extends TimerTask {

		/**
		 * This runs on the Timer's own thread. Because stopDiscovery is synchronized, a timeout
		 * cannot interleave with a running startDiscovery.
		 */
		@Override
		public void run() {
			// scanning is finished 
			BluetoothLog.e("BluetoothCommManager_raw","ScanTimeoutTask--run()");
			stopDiscovery();
		}
		
	}

    /**
     * 开始搜索
     */
    public synchronized int startDiscovery(DeviceSearchListener dsl, long timeout, Context ctx) {
        Log.d("BluetoothCommManager_raw","startDiscovery() begin");
        if (ctx == null || dsl == null) {
            Log.e("BluetoothCommManager_raw", "startDiscovery--ctx==null||dsl==null");
            return -4;
        }
        // 如果状态不是未开始，则先停止上一次搜索
        if (sSearchState != BluezSearchDeviceState.NOTSTART) {
            // Resetting the state first makes the receiver ignore results until the new search's
            // DISCOVERY_STARTED arrives.
            sSearchState=BluezSearchDeviceState.NOTSTART;

            if(sSearchDeviceContext==null){
                BluetoothLog.e("BluetoothCommManager_raw","startDiscovery()-1-sSearchDeviceContext==null");
            }else{
                try{
                    sSearchDeviceContext.unregisterReceiver(
                            sReceiver);
                }catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--2--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--2--");
                }
            }
        }
        sSearchDeviceContext = ctx;
        sDeviceSearchListener = dsl;
        // A fresh map per call means each device can be reported again in a new search, but only
        // once within one search.
        sBtDevMap = new HashMap<String, String>();

        // Guards discoverComplete so it fires at most once per search.
        isSearchComplete = false;

        if (mBluetoothAdapter == null)
            return -1;
        // Paired status is taken from this snapshot at search start. Bonds made during the search
        // are not reflected.
        bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice btd: bondedDevices) {
            BluetoothLog.w("BluetoothCommManager_raw","bondedDevice:name="+btd.getName()+",address="+btd.getAddress());
        }

        if (!mBluetoothAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");

            // 在独立线程上接收蓝牙状态变化的广播
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try{
                Thread.sleep(200);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            try{
                sSearchDeviceContext.registerReceiver(sBluezStateReceiver,new IntentFilter(
                        BluetoothAdapter.ACTION_STATE_CHANGED),null,hd);

            }catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager_raw", "startDiscovery-IllegalStateException--4-1-");
                hdthread.quit();
                return -3;
            } catch (Exception e) {
                BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--1--");
                hdthread.quit();
                return -3;
            }


            // If enable() refuses at once, the state receiver and its thread are torn down and -2
            // is returned without waiting.
            if (!mBluetoothAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager_raw", "Bluetooth is opening failed !");
                try{
                    sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);

                }catch(IllegalArgumentException e){
                    BluetoothLog.w("BluetoothCommManager_raw","IllegalArgumentException");
                }catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--3--");
                }
                hdthread.quit();
                return -2;
            }


            // 等待蓝牙打开，最多10秒
            sOpenBluetoothCondition.block(10000);
            sOpenBluetoothCondition.close();

            hdthread.quit();
            try{
                sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);

            }catch(IllegalArgumentException e){
                BluetoothLog.w("BluetoothCommManager_raw","IllegalArgumentException");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--4--");
            }
            // -2 means Bluetooth was not reported ON within the wait.
            if (!sOpenBluetoothSuccess) {
                return -2;
            }

        }
        // A search already in progress is cancelled so the new one starts from scratch.
        if (mBluetoothAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager_raw", "startDiscovery()--is discovering, cancelDisCovery");
            mBluetoothAdapter.cancelDiscovery();
        }


        // Unregister before registering the three filters. This keeps a receiver left over from an
        // earlier call from getting each broadcast twice.
        try {
            sSearchDeviceContext.unregisterReceiver(sReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--3--");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--5--");
        }
        try {
            sSearchDeviceContext.registerReceiver(sReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_FOUND));
            sSearchDeviceContext.registerReceiver(sReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            sSearchDeviceContext.registerReceiver(sReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager_raw", "startDiscovery-IllegalStateException--4-2-");
            return -3;
        } catch (Exception e) {
            BluetoothLog.e("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--2--");
            return -3;
        }

        try{
            Thread.sleep(100);
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        BluetoothLog.w("BluetoothCommManager_raw","Scanning timeout="+timeout);

        // The timeout is in milliseconds, with a floor of 2000. For example, 500 becomes 2000 and
        // 8000 stays 8000.
        if(timeout<2000){
            timeout=2000;  // 扫描时间最少2秒
        }
        // The previous timer is cancelled so its task cannot stop this new search early.
        if(mScanTimeoutTimer != null){
            BluetoothLog.w("BluetoothCommManager_raw","cancel mScanTimeoutTimer--1");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }
        mScanTimeoutTimer = new Timer();
        mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);// 扫描限时，到时停止搜索

        // If the adapter refuses to start, the search receivers are unregistered and -3 is
        // returned.
        if (!mBluetoothAdapter.startDiscovery()) {
            BluetoothLog.e("BluetoothCommManager_raw", "mBluetoothAdapter.startDiscovery() failed");
            // 注销
            if(sSearchDeviceContext==null){
                BluetoothLog.e("BluetoothCommManager_raw","startDiscovery()-2-sSearchDeviceContext==null");
            }else{
                try{
                    sSearchDeviceContext.unregisterReceiver(
                            sReceiver);
                }catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--4--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--6--");
                }
            }
            return -3;
        }

        return 0;
    }

    /**
     * 停止搜索
     */
    public synchronized void stopDiscovery() {
        BluetoothLog.w("BluetoothCommManager_raw","stopDiscovery()--begin--");
        BluetoothLog.w("BluetoothCommManager_raw","sSearchState="+sSearchState);
        if (sSearchState != BluezSearchDeviceState.NOTSTART) {
            if (mBluetoothAdapter!=null&&mBluetoothAdapter.isDiscovering()) {
                BluetoothLog.e("BluetoothCommManager_raw", "stopDiscovery()--is discovering, cancelDisCovery");
                // Cancelling discovery can still raise DISCOVERY_FINISHED later. Since the state
                // is set to NOTSTART and the receiver is unregistered, that broadcast does not
                // call discoverComplete through this path.
                mBluetoothAdapter.cancelDiscovery();
            }
            sSearchState=BluezSearchDeviceState.NOTSTART;


            if(sSearchDeviceContext==null){
                BluetoothLog.e("BluetoothCommManager_raw","stopDiscovery()--sSearchDeviceContext==null");
            }else{
                try{
                    sSearchDeviceContext.unregisterReceiver(sReceiver);
                }catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--5--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--7--");
                }
            }
        }
        // Message 1 is posted to the main-thread handler on every call, even when no search was
        // running.
        btSearchHandler.obtainMessage(1).sendToTarget();
    }


    // The BroadcastReceiver that listens for discovered devices and
    // for the start and end of discovery
    private final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Found devices are ignored until a DISCOVERY_STARTED broadcast sets START. Late
            // results from a search that was already stopped or restarted are dropped this way.
            if (sSearchState == BluezSearchDeviceState.START && BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothLog.w("BluetoothCommManager_raw", "find Device:"+device.getName()+",address:"+device.getAddress());
                int deviceType=0;
                // getType() exists only from API 18. Older systems take the plain path and report
                // every device type.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
                    // android 4.3及以上才有get type api
                    BluetoothLog.w("BluetoothCommManager_raw"," api level>=18,level=:"+android.os.Build.VERSION.SDK_INT);
                    deviceType=device.getType();
                    BluetoothLog.w("BluetoothCommManager_raw"," device type:"+deviceType);

                    // 非UNKNOWN/CLASSIC/DUAL类型的设备只在测试模式下上报
                    if (deviceType!=BluetoothDevice.DEVICE_TYPE_UNKNOWN
                            &&deviceType!=BluetoothDevice.DEVICE_TYPE_CLASSIC
                            &&deviceType!=BluetoothDevice.DEVICE_TYPE_DUAL
                            ) {

                        BluetoothLog.w("BluetoothCommManager_raw", "isTestMode="+isTestMode);
                        if (isTestMode) { //测试模式
                            String devName_temp = "";
                            // The suffix keeps an LE entry from sharing a map key with a classic
                            // device of the same name. For example, "POS" becomes "POS-LE-4.0".
                            devName_temp += device.getName() + "-LE-4.0";
                            BluetoothLog.w("BluetoothCommManager_raw", "find Device:"+devName_temp+",address:"+device.getAddress());
                            // Devices are deduplicated by name, not by address. Two devices with
                            // the same name are reported once per search. Nameless devices share
                            // the key null here, or the string "null-LE-4.0" in test mode.
                            if (!sBtDevMap.containsKey(devName_temp)) {
                                if (sDeviceSearchListener != null) {
                                    DeviceInfo devInfo = new DeviceInfo();
                                    devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                                    devInfo.setName(devName_temp);
                                    devInfo.setIdentifier(device.getAddress());
                                    //----------------配对状态设置--开始 --
                                    if (bondedDevices != null) {
                                        if (bondedDevices.contains(device)) {
                                            devInfo.setBtPairedStatus(true);

                                            BluetoothLog.d("BluetoothCommManager_raw","this device paired");
                                        }
                                        else {
                                            devInfo.setBtPairedStatus(false);
                                            BluetoothLog.d("BluetoothCommManager_raw","this device not paired");

                                        }
                                    }else{
                                        BluetoothLog.d("BluetoothCommManager_raw","bondedDevices=null");
                                    }
                                    //------------------配对状态设置  end -----------------------------
                                    sDeviceSearchListener.discoverOneDevice(devInfo);
                                    sBtDevMap.put(devName_temp, device.getAddress());
                                }
                            } else {
                                BluetoothLog.e("BluetoothCommManager_raw", "Repeat find Device:"+devName_temp);
                            }
                        }

                    }else if (!sBtDevMap.containsKey(device.getName())) {
                        // 普通代码处理
                        if (sDeviceSearchListener != null) {
                            DeviceInfo devInfo = new DeviceInfo();
                            devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                            devInfo.setName(device.getName());
                            devInfo.setIdentifier(device.getAddress());
                            //----------------配对状态设置--开始 --
                            if (bondedDevices != null) {
                                if (bondedDevices.contains(device)) {
                                    devInfo.setBtPairedStatus(true);

                                    BluetoothLog.d("BluetoothCommManager_raw", "this device paired");
                                }
                                else {
                                    devInfo.setBtPairedStatus(false);
                                    BluetoothLog.d("BluetoothCommManager_raw", "this device not paired");

                                }
                            }else{
                                BluetoothLog.d("BluetoothCommManager_raw","bondedDevices=null");
                            }
                            //------------------配对状态设置  end -----------------------------
                            sDeviceSearchListener.discoverOneDevice(devInfo);
                            // The name is recorded only after a report. With no listener, nothing
                            // is recorded.
                            sBtDevMap.put(device.getName(), device.getAddress());
                        }
                    } else {
                        BluetoothLog.e("BluetoothCommManager_raw","Repeat find Device:"+device.getName());
                    }
                }else{
                    BluetoothLog.w("BluetoothCommManager_raw"," api level<18,level=:"+android.os.Build.VERSION.SDK_INT);
                    // 普通代码处理
                    if (!sBtDevMap.containsKey(device.getName())) {
                        if (sDeviceSearchListener != null) {
                            DeviceInfo devInfo = new DeviceInfo();
                            devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                            devInfo.setName(device.getName());
                            devInfo.setIdentifier(device.getAddress());
                            //----------------配对状态设置--开始 --
                            if (bondedDevices != null) {
                                if (bondedDevices.contains(device)) {
                                    devInfo.setBtPairedStatus(true);

                                    BluetoothLog.d("BluetoothCommManager_raw", "this device paired");
                                }
                                else {
                                    devInfo.setBtPairedStatus(false);
                                    BluetoothLog.d("BluetoothCommManager_raw", "this device not paired");

                                }
                            }else{
                                BluetoothLog.d("BluetoothCommManager_raw","bondedDevices=null");
                            }
                            //------------------配对状态设置  end -----------------------------
                            sDeviceSearchListener.discoverOneDevice(devInfo);
                            sBtDevMap.put(device.getName(), device.getAddress());
                        }
                    } else {
                        BluetoothLog.e("BluetoothCommManager_raw","Repeat find Device:"+device.getName());
                    }
                }
            }else if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
                BluetoothLog.e("BluetoothCommManager_raw","start search!");
                sSearchState = BluezSearchDeviceState.START;
            }else if (sSearchState == BluezSearchDeviceState.START&&"android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {

                BluetoothLog.e("BluetoothCommManager_raw","BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");

                // Back to NOTSTART, so a repeated finished broadcast is ignored.
                sSearchState=BluezSearchDeviceState.NOTSTART;

                if(sDeviceSearchListener!=null&&!isSearchComplete){
                    BluetoothLog.e("BluetoothCommManager_raw","complete search!");
                    sDeviceSearchListener.discoverComplete();
                    isSearchComplete = true;
                }
                if(sSearchDeviceContext==null){
                    BluetoothLog.e("BluetoothCommManager_raw","BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
                }else{
                    try{
                        // The receiver unregisters itself when discovery ends. A later
                        // stopDiscovery only logs the not-registered case.
                        sSearchDeviceContext.unregisterReceiver(sReceiver);
                    }catch (IllegalArgumentException e) {
                        BluetoothLog.w("BluetoothCommManager_raw","Receiver not registered--6--");
                    } catch (Exception e) {
                        BluetoothLog.w("BluetoothCommManager_raw","--unknown Exception catched--8--");
                    }
                }
            }
        }

    };


    /**
     * Used only while startDiscovery waits for Bluetooth to switch on. Only STATE_ON changes
     * anything.
     */
    private final BroadcastReceiver sBluezStateReceiver = new BroadcastReceiver() {
        public  void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_ON");
                        sOpenBluetoothSuccess = true;
                        sOpenBluetoothCondition.open();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

}
