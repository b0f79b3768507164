package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import android.util.Log;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import android.content.IntentFilter;
import com.landicorp.utils.Util;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.File;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.tms_for_noack.L_CommData;
import com.landicorp.tms_for_noack.L_CommFrame;
import com.landicorp.tms_for_noack.L_DownloadCallback;
import com.landicorp.tms_for_noack.L_ResultCode;


/**
 * Bluetooth communication manager.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	private static final String DEBUG_TAG = "BluetoothCommManager";

	private static String libManagerVersion = "1.5.25.0402";

	
	private boolean bAbroadVersion = false;


    private static BluetoothManager mBtCommManager = null;

	private BluetoothAdapter mBtAdapter;

	/**
	 * Static, so every construction overwrites the Context shared by all instances.
	 */
	private static Context mContext = null;


	private Lock mSendingLock = null;

	private java.util.concurrent.locks.Lock msocketLock = null;

	private boolean mOpenState = false;

	private boolean mSendingState = false;

	private boolean mTimeoutAvailable = false;

	private boolean mSetupConnectionSuccess = false;

	private ConditionVariable mSetupConnectionCondition = null;

	private ConditionVariable mSetupBondCondition = null;

	/**
	 * Unlike the other conditions, this one is static and created once. It is shared by the static
	 * connection-state receiver and every use of the manager.
	 */
	private static ConditionVariable mCloseDeviceCondition = new ConditionVariable();

	private ConditionVariable mShutDownCondition = null;

	private int mCancelCount = 0;

	private int mShutDownCount = 0;

	private long mAckTimeout = 1000;

	private long mDataTimeout = 5000;

	private CommunicationCallBack mCallback = null;

	/**
	 * This is the standard Serial Port Profile service UUID, used for RFCOMM connections to the
	 * device.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * This is the same action string as BluetoothDevice.ACTION_PAIRING_REQUEST.
	 */
	private static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";


    private HandlerThread broadcastThread = null;

    private Handler broadcastHandler = null;


	/**
	 * This is the same action string as BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.
	 */
	private static final String CONNECT_STATE_REQUEST = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";

	private HandlerThread broadcastThreadConnect = null;
//用于广播接受的线程，与DISCONNECT广播相关
	private Handler broadcastHandlerConnect = null;
//与广播接受的线程对应
	private static boolean ConnectStateReceiverRegistered = false;

	private static boolean readBlockFlag = false;

	private boolean openFailedReturned = false;

	private boolean bondedLastTime = false;

	private boolean lrcError = false;
//用于检测协议解析时，lrc是否出错，判断是否出错
	private boolean isSearchComplete = false;

	private boolean lastStateIsConnected = false;
//用于标示上一次在设备状态广播中的状态是否为连接状态
	private static final String TAG_BLUETOOTH_STRING = "bluetooth";

	private static final String PATH_RESOURCE_STRING = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";


	private short rfCommMethod = -1;

	private short sleepTime = -1;

	// 0 = connect without pairing
	private short needPair = -1;

	private short needPair_adjust = -1;


	private SetupConnectionThread mSetupConnectionThread = null;

	private ExchangeThread mExchangeThread = null;

	private CtrlThread mCtrlThread = null;

	private static Handler mCtrlHandler = null;


	private UnpackDataThread mUnpackDataThread = null;

	private Handler mUnpackDataHandler = null;

	private ConditionVariable mSetupThreadCancelCondition = null;

	private BluetoothCommParam mBluetoothCommParameter = null;
//公共变量，因为在多线程中都用到
	private int repeatCount = 0;

	private int repeatCount_wrongACK = 0;

	private ConditionVariable mSendFrameBlockConditione = null;

	private static final int REPEAT_TIMES_MAX = 3;

	private L_CommData commdata = null;
 // 保存上次时发送的commdata

    /**
     * 65536 + 10000 = 75536 lies above 65535, the highest frame number the ACK check handles. So
     * before the first data frame arrives, no received number can match and be dropped as a
     * repeat.
     */
    private int mRcvDataFrameNumNow = 65536 + 10000;
// 马上要接收的数据帧帧序号

    /**
     * A received data frame whose number equals this one is a repeat. It is acknowledged again but
     * not delivered.
     */
    private int mRcvDataFrameNumLast = 65536 + 10000;
//接收帧的序号，最旧
	private String pinCode = "0000";
// 配对过程中的密码
	private boolean needSetpin = false;

	private boolean defaultNeedSetpin = false;
//是否需要配对的值，默认是“0000”,当defaultNeedSetpin为true为手动输入密码
	private String identifiers = null;

	private boolean reconnected = false;

	private int reconnectSendRepeatCount = 0;
 // 在设备状态由断开到连接的广播中，替代repeatCount，仅用于标志发送发生超时
	private boolean userCloseDevice = false;
 // 用于标识是否是用户通过close函数而掉线
	private static boolean closeDevice = false;
 // 用于标识是否是用户自行关闭连接
	private Timer mWaitAckTimeoutTimer = null;

	private Timer mWaitDataTimeoutTimer = null;

	private long mTransferTimeStart = 0;
// 该值作为传输文件中提供进度条的依据之一
	private int commMode = -1;

	public static final int MODE_MASTERSLAVE = 0;

	public static final int MODE_DUPLEX = 1;

	private boolean isExchanging = false;

	
	
	private boolean isreconnectOpen = false;
// 用于在打开设备不成功，重连时的标志
	private BluetoothDevice btDevice = null;
// 用于暂存，重连的BluetoothDevice
	/**
	 * This is static because the static connection-state receiver compares each broadcast's device
	 * against it.
	 */
	private static BluetoothDevice btDeviceCmp = null;
// 最终比较的BluetoothDevice
	private int creabBondCount = 0;
// 用于调用android.bluetooth.BluetoothDevice的方法时的重试标志
	private int bondState = 0;
// 用于标识的配对状态
	private boolean isOpenWithPara = false;
// 用于标识是否是带参数打开openWithPara
	private Timer mScanTimeoutTimer = null;

    private Set<BluetoothDevice> bondedDevices = null;

	
    /**
     * Frame fields in wire order: STX, type, a two-byte number and a two-byte length (each high
     * byte first), data, LRC, then ETX.
     */
    private enum FrameState {

        STX , FRAMETYPE , FRAMENUMBER_HI, FRAMENUMBER_LO,
        FRAMELENGTH_HI , FRAMELENGTH_LO ,FRAMEDATA , FRAMELRC,
        FRAMEETX
    }


	// inputStream 接收数据用
	private FrameState curUnpackState = FrameState.STX;

					/**
					 * This buffer holds bytes before protocol parsing. dataList holds only the
					 * data body of a parsed frame.
					 */
					private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
//未经协议解析的接收到的原始数据容器：
					private ArrayList<Byte> dataList = new ArrayList<Byte>();
	
	private L_CommFrame commFrame = null;

	private byte calcLRC = (byte) 0;
//用于计算指定数据的LRC
	    //-----------------------协议解析相关变量结束-------------------------------------------------------------				
		    		
		    		private Object unpackObjectLock_data = new Object();
 // 启动对象等待线程
		    		private Object reconnectObjectLock = new Object();

	private boolean needWaitDataTimeout = true;


	// 主要用于在close中断open的执行流程的标志
	private boolean isBreakOpenProcess = false;
//用于标识中断“打开过程”
					private boolean pairing = false;

					
					public static final int MESSAGE_READ = 2;

					
					private static final byte STX = 0x02;
// 报文STX标志
					private static final byte ETX = 0x03;
// 报文ETX标志
					private static final byte ETB = 0x17;
// 报文ETB标志				
					
					/**
					 * Frame errors are negative, while FRAME_NOT_OVER, FRAME_REPEAT and FRAME_SUB
					 * are positive, so the sign alone separates failures from these statuses.
					 */
					public static final int FRAME_STX_ERROR = -1;

					public static final int FRAME_LENGTH_ERROR = -2;

					public static final int FRAME_TYPE_ERROR = -3;

					public static final int FRAME_LRC_ERROR = -4;

					public static final int FRAME_ETX_ERROR = -5;

					public static final int FRAME_IGNORE_ERROR = -11;

					public static final int FRAME_NUMBER_ERROR = -12;

					public static final int FRAME_PROTOCOL_ERROR = -13;

					public static final int FRAME_DATA_ERROR = -14;

					
					public static final int FRAME_NOT_OVER = 1;

					public static final int FRAME_REPEAT  = 11;

					public static final int FRAME_SUB = 12;

					
					//-----------已知蓝牙模块的个性化回来的东西-------------------
						private static boolean isTestMode = false;
//用于暂时记录是蓝牙模块是否测试模式
						private static  int mOpenFailedBlockCounts = 0;

    private static short TestMode_RfCommMethodNum = -1;

    private static short TestMode_needPair = -1;

    private static short TestMode_SleepTime = -1;

    private static boolean TestMode_notDelay = false;
//为true时，初始化delay不启动	
			//-----------已知蓝牙模块的个性化回来的东西结束-------------------
					
					private int mDeviceState;

					private int mDeviceState_temp = -1;
 // 用于跟踪当前状态
					
					private static final int STATE_DISCONNECT = 0;

					private static final int STATE_CONNECTING = 1;

					private static final int STATE_CONNECTED = 2;

					private static final int STATE_SENDING = 3;

					private static final int STATE_RECVING = 4;

					private static final int STATE_CANCEL = 5;

					private static final int STATE_CLOSING = 6;

    private CommunicationManagerBase.DeviceSearchListener sDeviceSearchListener = null;

					private Map<String, String> sBtDevMap = null;

					/**
					 * This is set only when ACTION_STATE_CHANGED reports STATE_ON, just before
					 * sOpenBluetoothCondition is opened.
					 */
					private boolean sOpenBluetoothSuccess = false;

					private ConditionVariable sOpenBluetoothCondition = null;

					private Context sSearchDeviceContext = null;

					private static enum BluezSearchDeviceState {NOTSTART, START, FINISHED};

					private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;
 
				
					public interface PasskeyCallBack
					{

        public void onPasskey(int passkey);
}

				  	
					public static PasskeyCallBack passkeyCb = null;

					public static int mPassKey = 0;

					//-----------------------后来增加的AI部分 搜索设备相关结束-------------------------------------------------------------
					
				  	//-----------------------Handler 相关-------------------------------------------------------------
				  	private static final int MSGWHAT_BLUETOOTHADAPTER = 1;

				  	private BluetoothAdapter mBluetoothAdapter = null;

				  	/**
				  	 * Bound to the main looper, so handleMessage runs on the main thread whichever
				  	 * thread sends the message.
				  	 */
				  	private bluetoothAdapterHandler btaHandler = new bluetoothAdapterHandler(Looper.getMainLooper());

				  	private Object btaObjectLock = new Object();
 
				  	
				  	/**
				  	 * This is static, so its value is shared by every BluetoothManager instance.
				  	 */
				  	private static boolean bNoWaitAclDisconnectBroadcast = false;
//是否无需等待ACL_DISCONNECT广播
				  	
				  	/**
				  	 * This has the same value as MSGWHAT_BLUETOOTHADAPTER. The two are told apart
				  	 * only by the handler the message is sent to.
				  	 */
				  	private static final int MSGWHAT_SEARCH_COMPLETE = 1;

    /**
     * Bound to the main looper, so its messages are handled on the main thread whatever thread
     * posts them.
     */
    private bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(
            Looper.getMainLooper());

					private Object btSearchObjectLock = new Object();
	
					//-----------------------Handler 相关结束-------------------------------------------------------------
						
	
					private class bluetoothAdapterHandler extends Handler
					{

				  		public bluetoothAdapterHandler(Looper looper)
				  		{
					  		super(looper);
				  		}

				  		
				  		public void handleMessage(Message msg) 
				  		{
							// The adapter is fetched on the main looper and assigned while
							// btaObjectLock is held. A thread waiting on that lock sees the new
							// value after notify.
							synchronized(btaObjectLock)
					  		{
						  		if(msg.what == MSGWHAT_BLUETOOTHADAPTER)
						  		{
									mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
									btaObjectLock.notify();
						  		}
					  		}
				  		}
};

					
					/**
					 * This is an inner non-static class, so each instance holds a reference to
					 * this BluetoothManager.
					 */
					@SuppressLint("HandlerLeak") private class bluetoothSearchHandler extends Handler
					{

		@SuppressLint("HandlerLeak")
		public bluetoothSearchHandler(Looper looper) {
			super(looper);
		}

				  		
				  		public void handleMessage(Message msg) 
				  		{
							synchronized(btSearchObjectLock)
					  		{
						  		if(msg.what == MSGWHAT_SEARCH_COMPLETE && sDeviceSearchListener != null)
						  		{
						  			BluetoothLog.w(DEBUG_TAG, "complete search because stopDiscovery or timeout");
						  			// isSearchComplete makes discoverComplete fire at most once.
						  			// This holds whether the end comes from this message
						  			// (stopDiscovery or timeout) or from ACTION_DISCOVERY_FINISHED
						  			// in sReceiver.
						  			if(isSearchComplete != true)
						  			{
						  				sDeviceSearchListener.discoverComplete();
						  				isSearchComplete = true;
						  			}
						  		}
					  		}
				  		}
};

				  	//--------------搜设备扫描功能，广播注册处理-----------------------------------------------------------------
					private final BroadcastReceiver sReceiver = new BroadcastReceiver() {
						public void onReceive(Context context, Intent intent)
						{
							String action = intent.getAction();
							// Found devices are reported only after ACTION_DISCOVERY_STARTED has
							// set sSearchState to START in this receiver. A found broadcast that
							// arrives before the started broadcast, or after the finished one, is
							// dropped.
							if (sSearchState == BluezSearchDeviceState.START && BluetoothDevice.ACTION_FOUND.equals(action))
							{
								BluetoothDevice device = intent
										.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);		
								// getName() can return null, in which case the log shows "null".
								BluetoothLog.w(DEBUG_TAG, "find Device:"+device.getName()+",address:"+device.getAddress());		
								int deviceType=0;
								
								// getType() exists only from API level 18. Below that, every found
								// device is handled as classic.
								if(Build.VERSION.SDK_INT >=18)//只有>=API Level 18才有device.getType()方法
								{
									BluetoothLog.w(DEBUG_TAG, " api level>=18,level=:"+Build.VERSION.SDK_INT);	
									deviceType=device.getType();
									BluetoothLog.w(DEBUG_TAG, " device type:"+deviceType);								
									
									/*以下常量的值：
									 * public static final int DEVICE_TYPE_CLASSIC = 1;
									 * public static final int DEVICE_TYPE_LE = 2;
									 * public static final int DEVICE_TYPE_DUAL = 3;
									 * public static final int DEVICE_TYPE_UNKNOWN = 0;
									 */
									
									if (deviceType != BluetoothDevice.DEVICE_TYPE_UNKNOWN &&
										deviceType != BluetoothDevice.DEVICE_TYPE_CLASSIC &&
										deviceType != BluetoothDevice.DEVICE_TYPE_DUAL)
									{
										//Device-type:1 classic,2 le(ble),3 Dual
										//添加测试模式识别
										BluetoothLog.w(DEBUG_TAG, "isTestMode="+isTestMode);
										//仅4.0设备识别
										if(isTestMode)
										{
											// LE-only devices, meaning any type other than
											// unknown, classic or dual, are reported only in test
											// mode. Their name gets a suffix so they are not
											// confused with a classic entry of the same name.
											String devName_temp="";
											// String concatenation turns a null name into "null",
											// so a nameless device appears as "null-LE-4.0".
											devName_temp=devName_temp+device.getName()+"-LE-4.0";//以区分
											BluetoothLog.w(DEBUG_TAG, "find Device:"+devName_temp+",address:"+device.getAddress());		
											// Duplicates are detected by address among the map
											// values, but the map is keyed by name. Two devices
											// with the same name share one key, so the later put
											// replaces the earlier address in the map.
											if (!sBtDevMap.containsValue(device.getAddress()))
											{
												// When no listener is set, the device is not
												// recorded in sBtDevMap either. A later broadcast
												// for it can still be reported once a listener
												// exists.
												if(sDeviceSearchListener != null)
												{
													DeviceInfo devInfo = new DeviceInfo();
													devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
													devInfo.setName(devName_temp);
													devInfo.setIdentifier(device.getAddress());
													// When bondedDevices is null, the paired status is
													// never set and DeviceInfo keeps its own default.
													if(bondedDevices != null)
													{
														if(bondedDevices.contains(device))
														{
															devInfo.setBtPairedStatus(true);//查询后，已经配对了
															BluetoothLog.d(DEBUG_TAG, "this device paired");
														}
														else
														{
															devInfo.setBtPairedStatus(false);
															BluetoothLog.d(DEBUG_TAG, "this device not paired");
														}
													}
													else
													{
														BluetoothLog.d(DEBUG_TAG, "bondedDevices=null");
													}
													sDeviceSearchListener.discoverOneDevice(devInfo);
													sBtDevMap.put(devName_temp, device.getAddress());
												}									
											}
											else
											{
												BluetoothLog.e(DEBUG_TAG, "Repeat find Device:"+devName_temp);
											}
										}
									}
									else
									{
										if (!sBtDevMap.containsValue(device.getAddress()))
										{
											if(sDeviceSearchListener != null)
											{
												DeviceInfo devInfo = new DeviceInfo();
												devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
												devInfo.setName(device.getName());
												devInfo.setIdentifier(device.getAddress());
												if(bondedDevices != null)
												{
													if(bondedDevices.contains(device))
													{
														devInfo.setBtPairedStatus(true);//查询后，已经配对了
														BluetoothLog.d(DEBUG_TAG, "this device paired");
													}	
													else
													{
														devInfo.setBtPairedStatus(false);
														BluetoothLog.d(DEBUG_TAG, "this device not paired");
													}
												}
												else
												{
													BluetoothLog.d(DEBUG_TAG, "bondedDevices=null");
												}
												sDeviceSearchListener.discoverOneDevice(devInfo);
												sBtDevMap.put(device.getName(), device.getAddress());
											}									
										}
										else
										{
											BluetoothLog.e(DEBUG_TAG, "Repeat find Device:"+device.getName());
										}
									}
								}
								else
								{
									BluetoothLog.w(DEBUG_TAG, " api level<18,level=:"+Build.VERSION.SDK_INT);	
									//安卓API Level低于18时，按经典蓝牙处理
									if (!sBtDevMap.containsValue(device.getAddress()))
									{
										if(sDeviceSearchListener != null)
										{
											DeviceInfo devInfo = new DeviceInfo();
											devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
											devInfo.setName(device.getName());
											devInfo.setIdentifier(device.getAddress());
											if(bondedDevices != null)
											{
												if(bondedDevices.contains(device))
												{
													devInfo.setBtPairedStatus(true);//查询后，已经配对了
													BluetoothLog.d(DEBUG_TAG, "this device paired");
												}
												else
												{
													devInfo.setBtPairedStatus(false);
													BluetoothLog.d(DEBUG_TAG, "this device not paired");
												}
											}
											else
											{
												BluetoothLog.d(DEBUG_TAG, "bondedDevices=null");
											}
											sDeviceSearchListener.discoverOneDevice(devInfo);
											sBtDevMap.put(device.getName(), device.getAddress());
										}									
									}
									else
									{
										BluetoothLog.e(DEBUG_TAG, "Repeat find Device:"+device.getName());
									}
								}
							}
							else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
									.equals(action))
							{
								BluetoothLog.e(DEBUG_TAG, "start search!");
								sSearchState = BluezSearchDeviceState.START;
							}
							else if (sSearchState == BluezSearchDeviceState.START &&
									BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
							{
								BluetoothLog.e(DEBUG_TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
								// Resetting to NOTSTART makes later ACTION_FOUND broadcasts
								// ignored until the next ACTION_DISCOVERY_STARTED.
								sSearchState = BluezSearchDeviceState.NOTSTART;
								
								if(sDeviceSearchListener != null)
								{
									// The same once-only guard as in bluetoothSearchHandler, so
									// the timeout path and the finished broadcast do not both
									// report completion.
									if(isSearchComplete != true)
									{
										BluetoothLog.e(DEBUG_TAG, "complete search!");
										sDeviceSearchListener.discoverComplete();
										isSearchComplete = true;
									}
								}		
								
								if (sSearchDeviceContext == null)
								{
									BluetoothLog.e(DEBUG_TAG, "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
								}
								else
								{
								 	try 
									{
										// The receiver unregisters itself once discovery ends.
										// Unregistering a receiver that is already unregistered
										// throws IllegalArgumentException, which is only logged
										// here.
										sSearchDeviceContext.unregisterReceiver(sReceiver);	
									}
									catch(IllegalArgumentException e)
									{
										BluetoothLog.w(DEBUG_TAG, "Receiver not registered--6--");
									}
									catch(Exception e)
									{
										BluetoothLog.w(DEBUG_TAG, "--unknown Exception catched--8--");
									}
								}						
							}
						}
					};

				//--------------------------------------------------------------------------------------------------				
				  	private final BroadcastReceiver sBluezStateReceiver = 
				  	  new BroadcastReceiver() {
						public void onReceive(Context context, Intent intent) {
				  		String action = intent.getAction();
				  		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				  			// BluetoothAdapter.ERROR is returned when the extra is absent. It
				  			// matches no case, so nothing happens.
				  			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				  			switch (state) {
				  			case BluetoothAdapter.STATE_OFF:
				  				BluetoothLog.e(DEBUG_TAG, "STATE_OFF");
				  				break;
				  			case BluetoothAdapter.STATE_TURNING_OFF:
				  				BluetoothLog.e(DEBUG_TAG, "STATE_TURNING_OFF");
				  				break;
				  			case BluetoothAdapter.STATE_ON:
				  				BluetoothLog.e(DEBUG_TAG, "STATE_ON");
				  				sOpenBluetoothSuccess = true;
				  				// open() releases every thread blocked on the condition and leaves
				  				// it open until close() is called. sOpenBluetoothSuccess is set
				  				// before it so that woken threads read true.
				  				sOpenBluetoothCondition.open();
				  				break;
				  			case BluetoothAdapter.STATE_TURNING_ON:
				  				BluetoothLog.e(DEBUG_TAG, "STATE_TURNING_ON");
				  				break;
				  			}
				  		}
				  	}
				  	};
	

		//------------设备连接状态广播接收-------------------------
				  	
				  	
				  	private static BroadcastReceiver   bluetoothConnectStateRequest =     
				  		    new BroadcastReceiver() {
				  		  				
				  		  @Override
				  		  public void onReceive(Context context, Intent intent) {
				  		    //接收设备连接状态的监听
				  			  BluetoothLog.e(DEBUG_TAG,"receive disconnect state change broadcast:"+intent.getAction());
				  			  
				  			  BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				  			  if(device == null)
				  			  {
				  				  BluetoothLog.w(DEBUG_TAG, "device is null");
				  				  return;
				  			  }
				  			  
				  			  BluetoothLog.e(DEBUG_TAG, "BluetoothDevice="+device);
				  			  BluetoothLog.e(DEBUG_TAG, "btDeviceCmp="+btDeviceCmp);
				  			  // A null btDeviceCmp is taken to mean the user closed the link, so
				  			  // every connection broadcast is ignored. Broadcasts for any device
				  			  // other than btDeviceCmp are ignored as well.
				  			  if(btDeviceCmp == null)
				  			  {
				  				  BluetoothLog.e(DEBUG_TAG, "btDeviceCmp==null,user close, so exit");
				  				  return;
				  			  }
				  			  if(btDeviceCmp.equals(device) != true)
				  			  {
				  				  BluetoothLog.e(DEBUG_TAG, "BluetoothDevice is not equal last,exit");
				  				  return;
				  			  }
				  			  BluetoothLog.w(DEBUG_TAG, "BluetoothDevice equal last,coutinue...");
				  			  
				  			if (intent.getAction().equals(CONNECT_STATE_REQUEST))   //收到ACTION_CONNECTION_STATE_CHANGED消息
				  			{
				  				// If the extra is missing, the value is Integer.MIN_VALUE, which
				  				// matches no case and is ignored.
				  				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
				  				BluetoothLog.w(DEBUG_TAG,"ACTION_CONNECTION_STATE_CHANGED state ="+state);
				  				switch(state) 
				  				{
				  				case BluetoothAdapter.STATE_CONNECTING:
				  				//连接中，未额外处理
							  		BluetoothLog.e(DEBUG_TAG, "STATE_CONNECTING");
				  				break;
				  				case BluetoothAdapter.STATE_CONNECTED://2
				  					BluetoothLog.e(DEBUG_TAG, "STATE_CONNECTED");
				  				break;
				  				case BluetoothAdapter.STATE_DISCONNECTING://3
				  					BluetoothLog.e(DEBUG_TAG, "STATE_DISCONNECTING");
				  				break;
				  				case BluetoothAdapter.STATE_DISCONNECTED://0x00000000
				  					BluetoothLog.e(DEBUG_TAG, "disconnect state change--STATE_DISCONNECTED");
				  					
				  					// 设置设备状态复位信号给mCtrlHandler，进行其的处理
				  					if(mCtrlHandler != null)
									{
				  						Message updateMessage=mCtrlHandler.obtainMessage();
										// Both STATE_DISCONNECTED and ACTION_ACL_DISCONNECTED post
										// this same arg1=20 reset message. A single disconnect
										// that raises both broadcasts therefore reaches
										// mCtrlHandler twice. If mCtrlHandler is null, the signal
										// is dropped.
										updateMessage.arg1=20;
										updateMessage.obj=null;		
										updateMessage.sendToTarget();
									}
				  				break;
				  				default:
				  				}
				  			}
				  			
				  			// This is a separate if rather than an else-if. An intent carries only
				  			// one action, so at most one of the two branches runs per broadcast.
				  			if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
				  			{
				  				BluetoothLog.w(DEBUG_TAG,"receive disconnect state change broadcast:"+BluetoothDevice.ACTION_ACL_DISCONNECTED);
				  				
				  				if(mCtrlHandler != null)
								{
			  						Message updateMessage=mCtrlHandler.obtainMessage();
									updateMessage.arg1=20;
									updateMessage.obj=null;		
									updateMessage.sendToTarget();
								}	
				  				
				  				// The closing thread is woken only while closeDevice is set. An
				  				// ACL disconnect that the user did not cause resets the state but
				  				// leaves mCloseDeviceCondition as it is. Once opened, the
				  				// ConditionVariable stays open until something calls close() on
				  				// it.
				  				if (closeDevice && mCloseDeviceCondition !=null)
				  				{
				  					BluetoothLog.w(DEBUG_TAG, "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
				  					mCloseDeviceCondition.open();// 唤醒正在执行设备状态复位的线程
				  				}
				  			} 	
				  		  }
				  		};


	// 监听配对广播
	@SuppressLint("DefaultLocale")
	private BroadcastReceiver bluetoothPairingRequest = new BroadcastReceiver() {
		@SuppressLint("DefaultLocale")
		public void onReceive(Context context, Intent intent) {

			BluetoothLog.e("BluetoothCommManager",
					"receive PairingRequest Broadcast:" + intent.getAction());
			BluetoothDevice device = intent
					.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			if (device == null) {
				BluetoothLog.w("BluetoothCommManager", "device is null");
				return;
			}
			BluetoothLog.e("BluetoothCommManager", "BluetoothDevice=" + device);
			BluetoothLog.e("BluetoothCommManager", "btDeviceCmp="
					+ btDeviceCmp);

			// 排除手动test等特殊情况，防止刚close或还没open，后面又来确认
			if (btDeviceCmp == null) {
				BluetoothLog
						.e("BluetoothCommManager",
								"btDeviceCmp==null,user close, so exit");
				return;
			}

			// BluetoothDevice.equals compares hardware addresses, so a different device object for
			// the same address still matches.
			if (!btDeviceCmp.equals(device)) {
				BluetoothLog
						.e("BluetoothCommManager",
								"BluetoothDevice is not equal last,exit");
				return;
			}
			BluetoothLog.w("BluetoothCommManager",
					"BluetoothDevice equal last,coutinue...");

			// 手机与蓝牙设备配对
			if (intent.getAction().equals(
					"android.bluetooth.device.action.PAIRING_REQUEST")) {
				BluetoothLog.w("BluetoothCommManager", "PairingRequest");
				BluetoothManager.this.pairing = true;
				int type = intent.getIntExtra(
						"android.bluetooth.device.extra.PAIRING_VARIANT",
						Integer.MIN_VALUE);
				BluetoothLog.w("BluetoothCommManager", "Pair type=" + type);
				// Type 4 is included here only so its passkey reaches the callback. The reply
				// chains below send nothing for type 4.
				if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION
						|| type == 4) {
					// 获得配件的配对确认密钥密码
					int passkey = 0;
					// Get the ConfirmationPasskey from the intent.
					passkey = intent
							.getIntExtra(
									"android.bluetooth.device.extra.PASSKEY",
									Integer.MIN_VALUE);
					// Integer.MIN_VALUE marks a missing extra. The passkey is read first from
					// EXTRA_PASSKEY and then from the PAIRING_KEY extra. If both are missing, no
					// callback is made.
					if (passkey == Integer.MIN_VALUE) {
						BluetoothLog
								.w("BluetoothCommManager",
										"android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
						passkey = intent
								.getIntExtra(
										"android.bluetooth.device.extra.PAIRING_KEY",
										Integer.MIN_VALUE);
						if (passkey == Integer.MIN_VALUE) {
							BluetoothLog
									.w("BluetoothCommManager",
											"android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
						} else {
							// Pads to six digits for logging, so a passkey of 1234 is logged as
							// "001234". The callback still receives the int.
							String strPasskey = String.format("%06d", passkey);

							BluetoothLog.w("BluetoothCommManager",
									"strPasskey=" + strPasskey);
							if (passkeyCb != null) {

								mPassKey = passkey;
								// The callback runs on its own thread so onReceive returns without
								// waiting for it. The thread reads the static mPassKey when it
								// runs, not when it is created.
								Thread cbThread = new Thread() {
									public void run() {
										passkeyCb.onPasskey(mPassKey);
									}
								};
								cbThread.start();
							} else {
								BluetoothLog.w("BluetoothCommManager",
										"passkeyCb=null");
							}
						}
					} else {
						String strPasskey = String.format("%06d", passkey);

						BluetoothLog.w("BluetoothCommManager", "strPasskey="
								+ strPasskey);
						if (passkeyCb != null) {

							mPassKey = passkey;
							Thread cbThread = new Thread() {
								public void run() {
									passkeyCb.onPasskey(mPassKey);
								}
							};
							cbThread.start();
						} else {
							BluetoothLog.w("BluetoothCommManager",
									"passkeyCb=null");
						}
					}

				}
				try {

					// needSetpin takes precedence over defaultNeedSetpin. The user PIN defaults to
					// "0000".
					if (needSetpin) {
						String pswString = pinCode;

						BluetoothLog
								.w("BluetoothCommManager",
										"needSetpin=true--user ready setpin");
						if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
							boolean result = ClsUtils.setPin(device.getClass(),
									device, pswString); // 手机和蓝牙采用pin配对
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPin fail");

						} else if (type == 1) {
							boolean result = ClsUtils.setPasskey(
									device.getClass(), device, pswString); // 手机和蓝牙采用pin配对
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPasskey fail");

						} else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
							// 配对过程中，该参数赋值在setPairingConfirmation
							// 输入
							// true或者false，指定是否使用该passkey.代表用户是否接受该passkey

							boolean result = ClsUtils
									.setPairingConfirmation(device.getClass(),
											device, true);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");

						} else if (type == 3) {
							boolean result = ClsUtils
									.setPairingConfirmation(device.getClass(),
											device, true);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");

						} else if (type == 4) {

						} else if (type == 5) {
							// 带外数据配对消息
							boolean result = ClsUtils.setRemoteOutOfBandData(
									device.getClass(), device, pswString);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setRemoteOutOfBandData fail");

						} else {
							BluetoothLog.e("BluetoothCommManager",
									"Incorrect pairing type received");
						}

					} else if (defaultNeedSetpin) {
						// Uses the last four characters of the device name as the PIN, so
						// "ABCD1234" gives "1234". A name shorter than four characters, or a null
						// name, throws. The catch below logs that throw as a pairing failure.
						String pswString = device.getName().substring(
								device.getName().length() - 4); // 取后四位为密码

						BluetoothLog.w("BluetoothCommManager",
								"defaultNeedSetpin=true--ready setpin");
						if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
							boolean result = ClsUtils.setPin(device.getClass(),
									device, pswString); // 手机和蓝牙采用pin配对
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPin fail");

						} else if (type == 1) {
							boolean result = ClsUtils.setPasskey(
									device.getClass(), device, pswString); // 手机和蓝牙采用pin配对
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPasskey fail");

						} else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
							boolean result = ClsUtils
									.setPairingConfirmation(device.getClass(),
											device, true);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");

						} else if (type == 3) {
							boolean result = ClsUtils
									.setPairingConfirmation(device.getClass(),
											device, true);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setPairingConfirmation fail");

						} else if (type == 4) {

						} else if (type == 5) {
							boolean result = ClsUtils.setRemoteOutOfBandData(
									device.getClass(), device, pswString);
							if (!result)
								BluetoothLog.e("BluetoothCommManager",
										"setRemoteOutOfBandData fail");

						} else {
							BluetoothLog.e("BluetoothCommManager",
									"Incorrect pairing type received");
						}
					} else {
						// 不需要setpin方式
						BluetoothLog.w("BluetoothCommManager",
								"defaultNeedSetpin=false--not setpin");
					}
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "PAIRING failed");
					e.printStackTrace();
				}
			} else if (intent.getAction().equals(
					"android.bluetooth.device.action.BOND_STATE_CHANGED")) {
				BluetoothLog
						.w("BluetoothCommManager",
								"ACTION_BOND_STATE_CHANGED--device.getBondState()="
										+ device.getBondState());
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
					BluetoothLog.w("BluetoothCommManager",
							"BOND_BONDING--is bonding......");
					bondState = BluetoothDevice.BOND_BONDING;
					break;
				case BluetoothDevice.BOND_BONDED:
					BluetoothLog.w("BluetoothCommManager",
							"BOND_BONDED--finish bonding");
					bondState = BluetoothDevice.BOND_BONDED;
					// Releases the thread waiting for bonding. mSetupBondCondition is not created
					// in this constructor, so it may still be null here.
					if (mSetupBondCondition != null) {
						mSetupBondCondition.open();
						BluetoothLog.w("BluetoothCommManager",
								"BOND_BONDED--mSetupBondCondition.open");
					}

					break;
				case BluetoothDevice.BOND_NONE:
					BluetoothLog.w("BluetoothCommManager",
							"BOND_NONE--no bonded");
					bondState = BluetoothDevice.BOND_NONE;
					// When close has interrupted open, BOND_NONE releases the waiter at once, with
					// no retry.
					if (isBreakOpenProcess) {

						// 上次Open被Close中断时，直接解除condition保护

						BluetoothLog.w("BluetoothCommManager",
								"BOND_NONE--no bonded--isBreakOpenProcess="
										+ isBreakOpenProcess);

						if (mSetupBondCondition != null) {
							mSetupBondCondition.open(); // 解除condition保护
							BluetoothLog.w("BluetoothCommManager",
									"BOND_NONE--mSetupBondCondition.open");
						}
					} else {
						// 未收到配对请求就回到NONE状态时，重新发起配对

						try {
							// Waits one second on the receiving thread before checking pairing and
							// choosing between a retry and giving up.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						BluetoothLog
								.w("BluetoothCommManager",
										"BOND_NONE--no bonded--pairing="
												+ pairing);
						// pairing is set only when a PAIRING_REQUEST for this device has arrived.
						// A BOND_NONE after such a request ends the wait instead of starting
						// another createBond.
						if (!pairing) {

							BluetoothLog
									.w("BluetoothCommManager",
											"BOND_NONE--no bonded--creatBondCount="
													+ creabBondCount);

							// Allows at most 6 extra createBond attempts, one per BOND_NONE
							// broadcast. Once the counter reaches 6, the next BOND_NONE opens
							// mSetupBondCondition instead, so the waiting open does not stay
							// blocked.
							if (creabBondCount < 6) {
								try {
									BluetoothLog
											.w("BluetoothCommManager",
													"BOND_NONE--no bonded--createBond again...");
									creabBondCount++;
									boolean result = ClsUtils
											.createBond(btDevice.getClass(),
													btDevice);
									if (!result)
										BluetoothLog
												.e("BluetoothCommManager",
														"ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
								} catch (Exception e) {
									e.printStackTrace();
									BluetoothLog
											.e("BluetoothCommManager",
													"BOND_NONE--no bonded--ClsUtils.createBond Exception e");
								}
							} else {
								if (mSetupBondCondition != null) {
									mSetupBondCondition.open(); // 解除condition保护
									BluetoothLog
											.w("BluetoothCommManager",
													"BOND_NONE--mSetupBondCondition.open");
								}
							}
						} else {
							BluetoothLog
									.w("BluetoothCommManager",
											"BOND_NONE--no bonded--pairing, no createBond again");
							if (mSetupBondCondition != null) {
								mSetupBondCondition.open(); // 解除condition保护
								BluetoothLog.w("BluetoothCommManager",
										"BOND_NONE--mSetupBondCondition.open");
							}
						}

					}
					break;
				default:
					break;
				}

			}
		}

	};


	/**
	 * @param ctx
	 *            上下文
	 */
	private BluetoothManager(Context ctx){
		Log.w("BluetoothCommManager",
				"BluetoothManager version=" + libManagerVersion);
		setContext(ctx);
		// Reentrant, so the thread holding it may lock again without blocking itself.
		mSendingLock = new ReentrantLock();
		sOpenBluetoothCondition = new ConditionVariable();
		mSetupConnectionCondition = new ConditionVariable();
		mSetupThreadCancelCondition = new ConditionVariable();
		mShutDownCondition = new ConditionVariable();
		sOpenBluetoothSuccess = false;
		mOpenState = false;
		mSendingState = false;
		// The parser state, both byte lists and the running LRC are reset together, so the next
		// frame starts with empty buffers.
		curUnpackState = FrameState.STX;
		rawDataList.clear();
		dataList.clear();
		calcLRC = 0x00;
		CommParamLoader<BluetoothCommParam> cpl = new CommParamLoader<BluetoothCommParam>(
				"bluetooth");
		mBluetoothCommParameter = cpl
				.LoadFromResource("com/landicorp/liu/comm/api/BluetoothCommParams.xml");

		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL +
						",rfCommMethod=" + mBluetoothCommParameter.XCP_getRfCommMethod() +
						",SleepTime=" + mBluetoothCommParameter.XCP_getSleepTime() +
						",needPair=" + mBluetoothCommParameter.XCP_getNeedPair());

		mSendFrameBlockConditione = new ConditionVariable();
		try {
			// Random.nextInt() can be negative, so the remainder lies in -255..255 and the byte
			// cast keeps only the low 8 bits. For example, 200 becomes -56 and -1 becomes 0xFF.
			Random mRandom = new Random();
			byte framNum = (byte)(mRandom.nextInt() % 256);
			BluetoothLog.w("BluetoothCommManager", "creator fun--framNum =" + framNum);
			FrameUtil.init(0x800, framNum, (short) 0, (byte) 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// mBluetoothAdapter is always fetched on the main thread. Other callers post message 1 and
		// block on btaObjectLock until the handler notifies it. An interrupt ends the wait early,
		// and the constructor then continues.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			// 在主线程中获取BluetoothAdapter，并等待完成
			synchronized (btaObjectLock) {
				btaHandler.obtainMessage(1).sendToTarget();
				try {
					btaObjectLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * 
	 * 设置Context.
	 * 
	 * @param ctx
	 *            要设置的Context
	 */
	private void setContext(Context ctx) {
		mContext = ctx;
	}


	/**
	 * 
	 * 返回Context.
	 * 
	 * @return 返回Context。
	 */
	private Context getContext() {
		return mContext;
	}


	public static String getLibVersion() {
		return libManagerVersion;
	}


	/**
	 * One sector holds four bulks: 4096 / 1024 = 4.
	 */
	private final int SECTOR_SIZE = 4096;
 // 每个扇区4K
	private final int BULK_SIZE = 1024;
 // 分帧后最大长度
	private final int DOWNLOAD_VENDOR_LANDI = 0;

	private final int DOWNLOAD_VENDOR_NEWLAND = 1;
//is wait receice data or not 
	
	@SuppressWarnings("unused")
	private int downloadVendor = 0;


	private List<Byte> dataArray = new ArrayList<Byte>();


	private ConditionVariable mDownLoadCondition = null;
 // 数据交换存在错误时通知

    /**
     * 512 bytes at first; it grows when a received frame is larger.
     */
    private byte[] downloadRcvData = new byte[0x200];

	private int downloadRcvLen = 0;

	private boolean downloadFlag = false;

	private boolean downloadSendFramFlag = false;

	private L_DownloadCallback dlCallback = null;

	private L_DownloadCallback dlCallback_temp = null;

	private int AllFileTotalFrame = 0;

	private int currentDownloadFrame = 0;

	private boolean isUnsFileDownload = false;


	private boolean bDownloadSuspend = false;

	private boolean bDownloadClear = false;


	private byte[] downloadFinishData = { (byte) 0x60,
			(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55 };


	/**
	 * File type codes are 0..9, with 50 and 51 kept apart. The download error codes below are all
	 * negative, so they never clash with a type.
	 */
	public static final int CTRL = 0;

	public static final int USER = 1;

	public static final int PARA = 2;

	public static final int UNS = 3;

	public static final int FONT = 4;

	public static final int USCFG = 5;

	public static final int DBCFG = 6;

	public static final int PROMPT = 7;

	public static final int BTFW = 8;

	public static final int GM = 9;

	public static final int NEWLAND = 50;

	public static final int NO_SUPPORT = 51;

	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;

	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;

	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;

	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;

	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;

	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;

	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;

	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;

	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;

	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;

	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;

	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;

	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;

	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;

	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;

	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;

	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;

	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;

	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;


    /**
     * 下载过程中的状态
     *
     */
    private static enum DownLoadState {
        /**
         * The control thread stores one of these before opening mDownLoadCondition, so a woken
         * waiter finds the outcome already set.
         */
        DOWNLOAD_START, // 数据下载开始
        DOWNLOAD_END, // 数据下载结束
        DOWNLOAD_SEND_OK, // 发送数据OK
        DOWNLOAD_RECEIVE, // 接收到数据
        DOWNLOAD_TIMEOUT, // 通信超时
        DOWNLOAD_ERROR; // 通信错误
    }


	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	private short frameLength = 0;
// 帧总长度
	private int frameNumber = 0;
// 文件分帧后帧号
	
	// *********校准
	private CalibrateParamCallback mCpCallback = null;

	private String mCpCallbackInfo = null;

	private double mCpCallbackProgress = 0;

	private double mCpCallbackSum = 0;


	private BluetoothCommParam mBluetoothCommParam = null;

	private boolean isCalibrating = false;
 // for Calibrate PARA ONLY!!!
	private boolean isStopCalibrate = false;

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
     * Keeps one shared instance. A call with a different Context moves the instance to it and
     * first drops the connect-state receiver from the old context.
     */
    public static synchronized BluetoothManager getInstance(Context ctx) {
        BluetoothLog.w("BluetoothCommManager", "getInstance(Context ctx) begin!Context=" + ctx);
        Log.w("BluetoothCommManager", "BluetoothManager version=" + libManagerVersion);

        if (mBtCommManager == null) {
            BluetoothLog.w("BluetoothCommManager", "mBtCommManager == null, creat a new mBtCommManager!");
            mBtCommManager = new BluetoothManager(ctx);
        } else if (ctx != mBtCommManager.getContext()) {
            BluetoothLog.w("BluetoothCommManager", "context is not equal last, refresh it!");
            BluetoothLog.w(
                    "BluetoothCommManager",
                    "getInstance()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
            if (ConnectStateReceiverRegistered
                    && bluetoothConnectStateRequest != null) {
                BluetoothLog.w("BluetoothCommManager",
                        "unregister bluetoothConnectStateRequest Receiver");
                try {
                    // This unregisters from mContext, the context held so far, before
                    // setContext(ctx) runs. The flag is cleared only on success.
                    // IllegalArgumentException means the receiver was not registered there.
                    mContext.unregisterReceiver(bluetoothConnectStateRequest);
                    ConnectStateReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "Receiver not registered--1--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--1--");
                }
            }
            mBtCommManager.setContext(ctx);
        }
        return mBtCommManager;
    }


    /**
     * Returns null until getInstance(Context) has run once. It never creates the instance.
     */
    public static BluetoothManager getInstance() {
        BluetoothLog.w("BluetoothCommManager", "getInstance() begin!");
        Log.w("BluetoothCommManager", "BluetoothManager version=" + libManagerVersion);

        if (mBtCommManager == null) {
            return null;
        } else {
            return mBtCommManager;
        }
    }


    public static short getRfCommMethodNum() {
        return TestMode_RfCommMethodNum;
    }


    public static short getNeedPair() {
        return TestMode_needPair;
    }


    public static short getSleepTime() {
        return TestMode_SleepTime;
    }


    /**
     * Only stores the count. It is read back through getOpenFailedBlockCounts.
     */
    public static void initOpenFailedBlockCounts(int OpenFailedBlockCounts) {
        mOpenFailedBlockCounts = OpenFailedBlockCounts;
    }


    public static int getOpenFailedBlockCounts() {
        return mOpenFailedBlockCounts;
    }


    public static boolean getTestMode() {
        return isTestMode;
    }


    public static void setTestBluetoothParameter(boolean testMode, short para) {
        BluetoothLog.w("BluetoothCommManager", "setTestBluetoothParameter:testMode="
                + testMode + ",para=" + para);
        // When testMode is false, or para turns it off, the earlier TestMode_* values are left as
        // they were. The getters keep returning them.
        isTestMode = testMode;
        if (isTestMode) {
            // Cases 1..12 form a table. Every four cases share RfCommMethodNum: 1-4 use 3, 5-8 use
            // 1, 9-12 use 2. Within each four, the first two set needPair 0 and the last two set
            // 1. Odd cases sleep 3000 and even cases 1000. For example, 6 gives needPair 0, method
            // 1, sleep 1000. The values 0, 13 and anything else turn test mode off again.
            switch (para) {
                case 0:
                    isTestMode = false;
                    break;
                case 1:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 3000;
                    break;
                case 2:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 1000;
                    break;
                case 3:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 3000;
                    break;
                case 4:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 1000;
                    break;
                case 5:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 3000;
                    break;
                case 6:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 1000;
                    break;
                case 7:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 3000;
                    break;
                case 8:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 1000;
                    break;
                case 9:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 3000;
                    break;
                case 10:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 1000;
                    break;
                case 11:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 3000;
                    break;
                case 12:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 1000;
                    break;
                case 13:
                    isTestMode = false;
                    // TestMode_notDelay is only ever set to true here and nothing shown clears it.
                    // Once para 13 is passed it stays on for the process.
                    TestMode_notDelay = true;
                    BluetoothLog.w("BluetoothCommManager",
                            "setTestBluetoothParameter--user set no delay");
                    break;
                default:
                    isTestMode = false;
                    break;
            }
            BluetoothLog.w("BluetoothCommManager", "user set btParameter:needPair="
                    + TestMode_needPair + ",RfCommMethodNum="
                    + TestMode_RfCommMethodNum + ",SleepTime="
                    + TestMode_SleepTime);
        }
    }


    /**
     * Only stores the flag for later reads.
     */
    public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable) {
        BluetoothLog.w(
                "BluetoothCommManager",
                "setCloseNoWaitAclDisconnectBroadcast--enable=" + enable);
        bNoWaitAclDisconnectBroadcast = enable;
    }


    /**
     * Held statically, so the last callback set applies to every use of the manager.
     */
    public static void setPasskeyCallback(PasskeyCallBack cb) {
        BluetoothLog.w("BluetoothCommManager", "setPasskeyCallback--CallBack=" + cb);
        passkeyCb = cb;
    }


    private int getDeviceState() {
        return mDeviceState;
    }


    private void setDeviceState(int state) {
        this.mDeviceState = state;
    }


    @Override
    public synchronized ArrayList<DeviceInfo> getBondedDevices() {
        BluetoothLog.w("BluetoothCommManager", "getBondedDevices() begin!");
        if (mContext == null) {
            BluetoothLog.w("BluetoothCommManager", "ctx==null");
            return null;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
            // While the adapter is off, this method turns it on and waits. The state receiver runs
            // on its own HandlerThread so its callbacks are not queued behind this blocked thread.
            // Were this called on the main thread with a main-looper receiver, the wait could only
            // end by timeout.
            HandlerThread hdthread = new HandlerThread(
                    "getBondedDevices-BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
                        "android.bluetooth.adapter.action.STATE_CHANGED"), null,
                        hd);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "getBondedDevices-IllegalStateException--4-1-");
                hdthread.quit();
                return null;
            } catch (Exception e1) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "registerReceiver-unknow Exception catched--1--");
                hdthread.quit();
                return null;
            }

            sOpenBluetoothSuccess = false;
            if (!mBluetoothAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager",
                            "--unknown Exception catched--3--");
                }
                hdthread.quit();
                return null;
            } else {
                // Waits at most 10 s for the condition to open. close() re-arms it, so the next
                // enable attempt blocks again instead of passing through at once.
                sOpenBluetoothCondition.block(10000);
                sOpenBluetoothCondition.close();
                hdthread.quit();
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager",
                            "--unknown Exception catched--4--");
                }

                // A wait that ends without sOpenBluetoothSuccess set is treated as a failure to
                // turn the adapter on.
                if (sOpenBluetoothSuccess != true) {
                    return null;
                }
            }
        }

        ArrayList<DeviceInfo> ListDeviceInfo = new ArrayList<DeviceInfo>();
        Set<BluetoothDevice> Devices = null;
        Devices = mBluetoothAdapter.getBondedDevices();
        if (Devices == null) {
            BluetoothLog.w("BluetoothCommManager",
                    "system method getBondedDevices() return is null");
            return null;
        }

        Iterator<BluetoothDevice> it = Devices.iterator();

        while (it.hasNext()) {
            BluetoothDevice btd = it.next();
            BluetoothLog.w("BluetoothCommManager", "bondedDevice:name=" + btd.getName()
                    + ",address=" + btd.getAddress());

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setName(btd.getName());
            deviceInfo.setIdentifier(btd.getAddress());
            // Every entry comes from the bonded set, so each is marked as paired.
            deviceInfo.setBtPairedStatus(true);
            deviceInfo
                    .setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
            ListDeviceInfo.add(deviceInfo);
        }

        return ListDeviceInfo;
    }


    /**
     * Result codes: -4 for a null ctx or listener, -1 when there is no adapter, -2 when the
     * adapter cannot be turned on, -3 when receiver registration or the platform startDiscovery
     * fails, and 0 when the scan has started.
     */
    public synchronized int startDiscovery(
            CommunicationManagerBase.DeviceSearchListener dsl, long timeout,
            Context ctx) {
        Log.d("BluetoothCommManager", Util.getMethodLine() + "begin");
        if ((ctx == null) || (dsl == null)) {
            Log.e("BluetoothCommManager", "startDiscovery--ctx==null||dsl==null");
            return -4;
        }

        // A search left running is torn down first. Its receiver must come off the context it was
        // registered on before sSearchDeviceContext is replaced below.
        if ((sSearchState != BluezSearchDeviceState.NOTSTART)) {
            sSearchState = BluezSearchDeviceState.NOTSTART;
            if (sSearchDeviceContext == null) {
                BluetoothLog.e("BluetoothCommManager",
                        "startDiscovery()-1-sSearchDeviceContext==null");
            } else {
                try {
                    sSearchDeviceContext.unregisterReceiver(sReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "Receiver not registered--2--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--2--");
                }
            }
        }

        // Context, listener and a fresh device map are stored before any early return. After -1,
        // -2 or -3, the new listener and an empty map stay in place.
        sSearchDeviceContext = ctx;
        sDeviceSearchListener = dsl;
        sBtDevMap = new HashMap<String, String>();
        isSearchComplete = false;

        if (mBluetoothAdapter == null) {
            return -1;
        }

        if (mBluetoothAdapter.isEnabled() == false) {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            try {
                sSearchDeviceContext.registerReceiver(sBluezStateReceiver,
                        new IntentFilter(
                                "android.bluetooth.adapter.action.STATE_CHANGED"),
                        null, hd);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "startDiscovery-IllegalStateException--4-1-");
                hdthread.quit();
                return -3;
            } catch (Exception e1) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "registerReceiver-unknow Exception catched--1--");
                hdthread.quit();
                return -3;
            }

            sOpenBluetoothSuccess = false;
            if (mBluetoothAdapter.enable() == false) {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                try {
                    sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager",
                            "--unknown Exception catched--3--");
                }
                hdthread.quit();
                return -2;
            } else {
                sOpenBluetoothCondition.block(10000);
                // close() re-arms the condition for the next attempt.
                sOpenBluetoothCondition.close();
                hdthread.quit();
                try {
                    sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager",
                            "--unknown Exception catched--4--");
                }

                // Same rule as in getBondedDevices: no success flag after the wait means -2.
                if (sOpenBluetoothSuccess != true) {
                    return -2;
                }
            }
        }

        // The bonded set is kept in the field and, here, only logged.
        bondedDevices = mBluetoothAdapter.getBondedDevices();
        Iterator<BluetoothDevice> it = bondedDevices.iterator();
        while (it.hasNext()) {
            BluetoothDevice btd = it.next();
            BluetoothLog.w("BluetoothCommManager", "bondedDevice:name=" + btd.getName()
                    + ",address=" + btd.getAddress());
        }

        // An ongoing discovery is cancelled before the receivers are re-registered and a new one
        // begins.
        if (mBluetoothAdapter.isDiscovering()) {
            BluetoothLog
                    .e("BluetoothCommManager", "startDiscovery()--is discovering, cancelDisCovery");
            mBluetoothAdapter.cancelDiscovery();
        }

        // Removing sReceiver before registering keeps it from being registered twice.
        // unregisterReceiver drops every filter added for that receiver, so one call clears all
        // three below. IllegalArgumentException here just means it was not registered.
        try {
            sSearchDeviceContext.unregisterReceiver(sReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog.w("BluetoothCommManager", "Receiver not registered--3--");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--5--");
        }

        // One receiver object takes three separate filters: device found, discovery started and
        // discovery finished.
        try {
            sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
                    BluetoothDevice.ACTION_FOUND));
            sSearchDeviceContext.registerReceiver(
                    sReceiver,
                    new IntentFilter(
                            BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            sSearchDeviceContext.registerReceiver(
                    sReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    "startDiscovery-IllegalStateException--4-2-");
            return -3;
        } catch (Exception e) {
            BluetoothLog.e("BluetoothCommManager",
                    "registerReceiver-unknow Exception catched--2--");
            return -3;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BluetoothLog.w("BluetoothCommManager", "Scanning timeout=" + timeout);
        // Floors the scan time at 2000 ms, so 500 becomes 2000 and 0 or a negative value also
        // becomes 2000. This also keeps Timer.schedule from getting a negative delay, which it
        // rejects.
        if (timeout < 2000) {
            timeout = 2000;
        }

        // Only one scan timer exists at a time. An older one is cancelled so it cannot stop the
        // scan started now.
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--1");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        mScanTimeoutTimer = new Timer();
        // ScanTimeoutTask runs on the Timer's own thread. It calls the synchronized stopDiscovery,
        // so it waits for any startDiscovery still in progress.
        mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);

        // If the platform refuses to start discovery, the receivers registered above are removed
        // again before returning -3.
        if (!mBluetoothAdapter.startDiscovery()) {
            BluetoothLog.e("BluetoothCommManager",
                    "mBluetoothAdapter.startDiscovery() failed");

            if (sSearchDeviceContext == null) {
                BluetoothLog.e("BluetoothCommManager",
                        "startDiscovery()-2-sSearchDeviceContext==null");
            } else {
                try {
                    sSearchDeviceContext.unregisterReceiver(sReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w("BluetoothCommManager", "Receiver not registered--4--");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--6--");
                }
            }
            return -3;
        }

        return 0;
    }


    /**
     * Teardown happens only when sSearchState is not NOTSTART. Message 1 is posted to
     * btSearchHandler on every call, whether or not a search was running.
     */
    public synchronized void stopDiscovery() {
        BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
        BluetoothLog.w("BluetoothCommManager", "sSearchState=" + sSearchState);
        if ((sSearchState != BluezSearchDeviceState.NOTSTART)) {
            if (mBluetoothAdapter != null
                    && mBluetoothAdapter.isDiscovering()) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "stopDiscovery()--is discovering, cancelDisCovery");
                mBluetoothAdapter.cancelDiscovery();
            }
            sSearchState = BluezSearchDeviceState.NOTSTART;
            if (sSearchDeviceContext == null) {
                BluetoothLog
                        .e("BluetoothCommManager",
                                "stopDiscovery()--sSearchDeviceContext==null");
            } else {
                try {
                    sSearchDeviceContext.unregisterReceiver(sReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w("BluetoothCommManager", "Receiver not registered--5--");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--7--");
                }
            }
        }

        btSearchHandler.obtainMessage(1).sendToTarget();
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
        commMode=MODE_MASTERSLAVE;
        mDeviceState_temp=-1;
        needSetpin = false;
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
            commFrame=new L_CommFrame();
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
            sOpenBluetoothSuccess = false;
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
            setDeviceState(STATE_CONNECTING);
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
                        setDeviceState(STATE_CONNECTING);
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

                            setDeviceState(STATE_DISCONNECT);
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
                            setDeviceState(STATE_CONNECTING);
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

                        setDeviceState(STATE_DISCONNECT);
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
                    setDeviceState(STATE_CONNECTING);
                }
            } else {
                bondedLastTime=true;
                BluetoothLog.w("BluetoothCommManager","tryOpenDevice--bonded last time, connect directly");
                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();
                setDeviceState(STATE_CONNECTING);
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
            setDeviceState(STATE_CONNECTED);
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

            setDeviceState(STATE_DISCONNECT);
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

	
	/**
	 * Opens the link to the device at the given address. It returns 0 on success or when already
	 * open, -1 for an invalid address, -3 for an unknown mode or when the connect wait ran out,
	 * and -2 for any other failure. mSendingLock is held for the whole call, and every return path
	 * unlocks it first.
	 */
	public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam, CommunicationCallBack cb,CommunicationManagerBase.CommunicationMode mode){
		mSendingLock.lock();
		// An open link is kept as is. The new mode, callback and parameters are ignored.
		if (mOpenState){
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager","tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
		BluetoothLog.w("BluetoothCommManager","mac="+identifiers);
		
		// Any mode other than the two supported ones is rejected with -3 before any state is
		// changed.
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}
		// The search is marked complete before it is stopped, and before any connect step.
		isSearchComplete = true;
		stopSearchDevices();
		
		this.identifiers = identifiers;
		mCallback = cb;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		mDeviceState_temp = -1;
		needSetpin = false;
		isreconnectOpen = false;
		// This is a new condition for each open, because the bond wait below sets the field to
		// null.
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		// Each open gets a new socket lock.
		msocketLock = new ReentrantLock();
		closeDevice = false;
        openFailedReturned = false;
        lrcError = false;
        lastStateIsConnected = false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = true;
		
		if(mScanTimeoutTimer!=null){
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer=null;
		}
		// The unpack state is reset under the same lock the unpacker uses, so it never sees a
		// half-cleared frame. Each open starts again at STX with an empty buffer and zero LRC.
		synchronized(unpackObjectLock_data){
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();// clear the data buffer
			commFrame = new L_CommFrame();// reset the data frame
			calcLRC = 0;
		}
		// An invalid address returns before any receiver or thread is created, so nothing needs
		// undoing.
		if (!mBtAdapter.checkBluetoothAddress(identifiers)){
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;
		if (!mBtAdapter.isEnabled()){
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is not open,opening now!");
			// The state receiver is registered before enable() so the STATE_CHANGED broadcast
			// cannot be missed. It runs on its own looper because this thread is about to block
			// waiting for it.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try{
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),null,hd);
			}catch(IllegalStateException e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--1-5-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}catch(Exception e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			sOpenBluetoothSuccess = false;
			if (!mBtAdapter.enable()){
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is opening failed !");
				try{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}catch(IllegalArgumentException e){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--41--");
				}
				hdthread.quit();
				mSendingLock.unlock();			
				return -2;
			}else{
				// wait up to 10s for the adapter state broadcast
				sOpenBluetoothCondition.block(10000);
				sOpenBluetoothCondition.close();
				try{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}catch(IllegalArgumentException e){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
				}catch(Exception e){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--42--");
				}
				hdthread.quit();
				if(!sOpenBluetoothSuccess){
					mSendingLock.unlock();
					return -2;
				}
			}
		}
		// An active discovery scan slows or disturbs RFCOMM connects, so it is stopped before
		// connecting.
		if (mBtAdapter.isDiscovering()){//If it's still discovering, cancel.
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

	    // PAIRING_REQUEST is an ordered broadcast, so the highest priority lets this receiver
	    // handle it before other receivers.
	    filter.setPriority(Integer.MAX_VALUE);
		try{
			mContext.registerReceiver(bluetoothPairingRequest, filter,null,broadcastHandler);
		}catch(IllegalStateException e){
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--2-5-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}catch(Exception e){
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The flag is static, so it is shared by all instances. Any stale registration is removed
		// first, and IllegalArgumentException just means there was none.
		if(!ConnectStateReceiverRegistered){
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered=false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--8--");
			}catch(Exception e){
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--43--");
			}
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		    filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect,null,broadcastHandlerConnect);
			} catch(IllegalStateException e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--3-5-");
				// Undoes the earlier pairing receiver and its thread so a failed registration
				// leaves nothing registered.
				broadcastThread.quit();
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}catch(IllegalArgumentException e1){
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}catch(Exception e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}catch(IllegalArgumentException e1){
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered=true;
		}
		
		BluetoothLog.w("BluetoothCommManager", "user indicate para:RfCommMethod="+bluetoothParam.XCP_getRfCommMethod()+",SleepTime="+bluetoothParam.XCP_getSleepTime()+",NeedPair="+bluetoothParam.XCP_getNeedPair());
		BluetoothCommParam btcp = new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(), bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair());
		setTestBluetoothParameter(true, btcp.bluetoothParamNumber);
				
		mSetupConnectionSuccess = false;
		// The thread is created before pairing so every cleanup path can cancel it. It is started
		// only on the paths that go on to connect.
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		// stop scanning before connecting
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback----cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		if (needPair == 0){
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);
		}else{
			if(btDev.getBondState()==BluetoothDevice.BOND_NONE){
				bondedLastTime = false;
				try{
					// not bonded yet: pair first, then connect
					if (ClsUtils.createBond(btDev.getClass(), btDev)) {
						// wait for the pairing broadcast
						BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--wait pair");
						// Waits up to 40 s for the bond receiver. ret is false on timeout. The
						// condition is dropped afterwards, and each open creates a new one.
						boolean ret = mSetupBondCondition.block(40000);
						mSetupBondCondition.close();
						mSetupBondCondition = null;
						if(btDev.getBondState() == BluetoothDevice.BOND_BONDED){
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(STATE_CONNECTING);
						}else{
							BluetoothLog.d("BluetoothCommManager", "pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
							// No pairing broadcast came and the 40 s wait timed out. The device is
							// then treated as needing no pairing (needPair_adjust = 0) and the
							// connection goes ahead.
							if(!pairing && !ret ){// no pairing broadcast arrived
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(STATE_CONNECTING);
							}else if(pairing || creabBondCount<6){
								broadcastThread.quit();
								try{
									mContext.unregisterReceiver(bluetoothPairingRequest);
								}catch(IllegalArgumentException e){
									BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
								}catch(Exception e){
									BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
								}
								if(broadcastThreadConnect !=null){
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}else{
									BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
								}
								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered=false;
								} catch (IllegalArgumentException e) {
									BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
								}catch(Exception e){
									BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--46--");
								}
								setDeviceState(STATE_DISCONNECT);
								// pairing timed out or the PIN was wrong: clean up
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try{
										thread_temp.interrupt();
									}catch(Exception e){
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
									}
									mSetupConnectionThread = null;
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							}else{
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(STATE_CONNECTING);
							}
						}
					} else {
						// createBond reported failure. The connection is tried anyway, without
						// waiting for a bond.
						BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(STATE_CONNECTING);
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
					// The thread is assigned before this try, so it is normally non-null here. The
					// connection then proceeds despite the exception.
					if(mSetupConnectionThread == null){
						BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
						broadcastThread.quit();
						try{
							mContext.unregisterReceiver(bluetoothPairingRequest);
						}catch(IllegalArgumentException e1){
							BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						}catch(Exception e1){
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
						}
						if(broadcastThreadConnect != null){
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}else{
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
						}
						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered=false;
						} catch (IllegalArgumentException ex) {
							BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
						}catch(Exception ex){
							BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--46--");
						}
						setDeviceState(STATE_DISCONNECT);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							SetupConnectionThread thread_temp = mSetupConnectionThread;
							try{
								thread_temp.interrupt();
							}catch(Exception ex){
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex);
							}
							mSetupConnectionThread = null;
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -2;
					}else{
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(STATE_CONNECTING);
					}
				}
			}else{// already bonded: connect directly
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(STATE_CONNECTING);
			}
		}
		
		long tmp_time1 = System.currentTimeMillis();
		// The setup thread is expected to open this condition. After a timeout,
		// mSetupConnectionSuccess stays false and the failure path runs.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime=tmp_time2-tmp_time1;

		// The pairing receiver is removed on both success and failure. The ACL-disconnect receiver
		// stays registered only on success.
		broadcastThread.quit();
		try{
			mContext.unregisterReceiver(bluetoothPairingRequest);
		}catch(IllegalArgumentException e){
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		}catch(Exception e){
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--47--");
		}

		if (mSetupConnectionSuccess){//success
			// A connection that succeeded after the user abandoned the open is closed again and
			// reported as -2.
			if(isBreakOpenProcess){
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// mOpenState becomes true only after both worker threads have been started. The early
			// return at the top relies on this flag.
			mOpenState = true;
			mSendingState = false;
			setDeviceState(STATE_CONNECTED);
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionSuccess="+mSetupConnectionSuccess);
		if(broadcastThreadConnect !=null){
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}else{
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
		}
		try {
			mContext.unregisterReceiver(bluetoothConnectStateRequest);
			ConnectStateReceiverRegistered=false;
		} catch (IllegalArgumentException ex) {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
		}catch(Exception ex){
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--48--");
		}
		// This is set before the setup thread is cancelled, so the failure is already recorded
		// while the thread is being torn down.
		openFailedReturned = true;
		setDeviceState(STATE_DISCONNECT);
		if (mSetupConnectionThread != null) {
			// cancel() runs on a throwaway thread so that a cancel that blocks cannot hold this
			// caller longer than the 10 s wait. The thread is interrupted and dropped whether or
			// not the cancel finished.
			new Thread(){
				@Override
				public void run(){
					mSetupConnectionThread.cancel();
					mSetupThreadCancelCondition.open();
				}
			}.start();
			mSetupThreadCancelCondition.block(10000);//wait 10s, or auto return
			mSetupThreadCancelCondition.close();
			
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			try{
				thread_temp.interrupt();
			}catch(Exception e){
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
			}
			mSetupConnectionThread = null;
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed");
		mSendingLock.unlock();
		// waiting for the connection timed out
		if(diffTime>59000){
			return -3;
		}
		return -2;
		
	}


	/**
	 * Opens a link to the device whose MAC is given and blocks until it is connected or the
	 * attempt fails. Returns 0 if it is connected or already open, -1 for a malformed address, -3
	 * if the full 60 s connect wait ran out, and -2 for every other failure. The whole call holds
	 * mSendingLock, so sends wait for up to about 110 s (10 s adapter wait, 40 s bond wait, 60 s
	 * connect wait). Every return path must unlock it.
	 */
	@Override
	public synchronized int openDevice(String identifiers) {
		mSendingLock.lock();

		// The early return relies on mOpenState, which is set only after the worker threads have
		// started (see below).
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		this.identifiers = identifiers;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		commMode = MODE_MASTERSLAVE;

		mDeviceState_temp = -1;

		needSetpin = false;
		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		// Each open creates a new socket lock, so no lock state carries over from a previous link.
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;

		lastStateIsConnected = false;
		bondState = 0;

		needPair_adjust = -1;

		isOpenWithPara = false;
	
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// Each new link must start parsing at STX with empty buffers and a zero LRC. Leftover
		// bytes from the previous link would otherwise corrupt the first frame.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new L_CommFrame();
			calcLRC = 0;
		}

		// Android accepts only upper-case "AA:BB:CC:DD:EE:FF" here, so a lower-case MAC returns
		// -1. No receiver or thread exists yet, so only the lock needs releasing.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}

		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;

		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			// The state receiver runs on its own looper. The STATE_CHANGED callback can then be
			// delivered while this thread waits on sOpenBluetoothCondition.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}

			try {
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, hd);
			} catch (IllegalStateException e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");

				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--3--");

				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			sOpenBluetoothSuccess = false;
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException iae) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e4) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--9--");
				}

				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// wait up to 10 s for the adapter to report that it is on
			sOpenBluetoothCondition.block((long) 10 * 1000);
			// Reset so that the next open waits again instead of passing straight through.
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException iae) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--10--");
			}
			hdthread.quit();
			// This is false both when the adapter reported failure and when the 10 s wait timed
			// out.
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}

		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		// 注册蓝牙配对receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Highest priority, so this receiver sees the ordered PAIRING_REQUEST broadcast before
		// other apps.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");

			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		// 用户没有调用closeDevice
		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		// The flag is static and shared by all instances. Any stale registration is removed first.
		// IllegalArgumentException here only means nothing was registered.
		if (!ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException iae) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--7--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--11--");
			}

			// 注册蓝牙连接断开receiver
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

			IntentFilter filterConnect = new IntentFilter();
			// Only ACL_DISCONNECTED is watched. This receiver stays registered after a successful
			// open, so link loss is reported while the device is open.
			filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");

				// A failed registration undoes the pairing receiver and both handler threads, so
				// no half-registered state is left behind.
				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException iae) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
				}

				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");

				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException iae) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
				}

				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}

			ConnectStateReceiverRegistered = true;
		}

		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		// Discovery is cancelled again right before connecting.
		mBtAdapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);

		// When needPair is 0, bonding is skipped and the socket setup starts at once.
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();

			setDeviceState(STATE_CONNECTING);

		}else {
			// Only an unbonded device goes through createBond and the 40 s wait. A bonded one
			// connects directly.
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {
					boolean ret = false;
					if (ClsUtils.createBond(btDev.getClass(), btDev)) {
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// false when the 40 s wait for the bond result timed out
						ret = mSetupBondCondition.block((long) 40 * 1000);
						mSetupBondCondition.close();
						mSetupBondCondition = null;

						if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();

							setDeviceState(STATE_CONNECTING);
						}else {
							BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount=" + creabBondCount);

							// The device is still not bonded. If no pairing dialog was seen and
							// the wait timed out, the connect is tried anyway with needPair_adjust
							// = 0.
							if (!pairing && !ret) {
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();

								setDeviceState(STATE_CONNECTING);
							}else if (pairing || creabBondCount < 6) {

								broadcastThread.quit();

								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException iae) {
									BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
								} catch (Exception e2) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
								}

								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}else {
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}

								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException iae) {
									BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
								} catch (Exception e2) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
								}

								setDeviceState(STATE_DISCONNECT);

								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();// 蓝牙建立连接失败后,调用该方法,停止蓝牙connect的传输
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try {
										thread_temp.interrupt();
									} catch (Exception e2) {
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e2);
									}
									mSetupConnectionThread = null;
								}

								try {
									Thread.sleep(100);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}

								BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							}else {
								// Once 6 or more bond attempts are counted, the connect is tried
								// without a bond.
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();

								setDeviceState(STATE_CONNECTING);
							}
						}
					}else {
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();

						setDeviceState(STATE_CONNECTING);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");

					// An exception from createBond only fails the open if the setup thread is
					// missing. Otherwise the connect still proceeds.
					if (mSetupConnectionThread == null) {

						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--1--");

						broadcastThread.quit();

						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException iae) {
							BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
						}

						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}else {
							BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}

						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException iae) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
						} catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
						}

						setDeviceState(STATE_DISCONNECT);

						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();// 蓝牙建立连接失败后,调用该方法,停止蓝牙connect的传输
							SetupConnectionThread thread_temp = mSetupConnectionThread;
							try {
								thread_temp.interrupt();
							} catch (Exception e1) {
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e1);
							}
							mSetupConnectionThread = null;
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -2;
					}
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();

					setDeviceState(STATE_CONNECTING);
				}
			}else {
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();

				setDeviceState(STATE_CONNECTING);
			}

		}
		long tmp_time1 = System.currentTimeMillis();
		// The setup thread is expected to set mSetupConnectionSuccess and open this condition. The
		// wait returns after at most 60 s either way.
		mSetupConnectionCondition.block((long) 60*1000);
		mSetupConnectionCondition.close();

		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;

		TestMode_notDelay = false;

		// The pairing receiver is removed on both outcomes. The connect-state receiver is removed
		// only on failure.
		broadcastThread.quit();

		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException iae) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e2) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--15--");
		}

		if (mSetupConnectionSuccess) {
			// A break request raised during the wait aborts the open, even when the socket did
			// connect.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				closeResourceInner();
				mSendingLock.unlock();

				return -2;
			}

			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}

			// The open flag is set only after the control and unpack threads are running.
			mOpenState = true;
			mSendingState = false;
			mSetupConnectionThread = null;

			// Device state follows 1 while connecting, 2 once connected, and 0 after a failed
			// attempt.
			setDeviceState(STATE_CONNECTED);

			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}else {

			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + mSetupConnectionSuccess);

			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException iae) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--16--");
			}

			// Set before the state drops to 0, so code that checks the flag can tell that this
			// failure was already returned to the caller.
			openFailedReturned = true;

			setDeviceState(STATE_DISCONNECT);

			if (mSetupConnectionThread != null) {
				new Thread() // 在单独线程中取消，最多等待10秒
				{
					@Override
					public void run() {
						mSetupConnectionThread.cancel();// 蓝牙建立连接失败后,调用该方法,停止蓝牙connect的传输
						mSetupThreadCancelCondition.open();
					}
				}.start();

				// A cancel that hangs for more than 10 s is left behind. The thread is interrupted
				// and dropped anyway.
				mSetupThreadCancelCondition.block((long) 10 * 1000);
				mSetupThreadCancelCondition.close();

				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
				}
				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			mSendingLock.unlock();
			// the full 60 s wait elapsed: report a timeout
			if (diffTime > (59 * 1000)) {
				return -3;
			}else {
				return -2;
			}
		}
	}


	// returns 0 when opened, -1 for an invalid address, -2 on failure, -3 when the connection wait timed out
	@Override
	public synchronized int openDevice(String identifiers, CommunicationCallBack cb) {
		// Held for the whole open so no send can interleave with it. A second call on an open link
		// returns 0 at once.
		mSendingLock.lock();
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb)");
		

		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");

		// Any device search is stopped before connecting.
		isSearchComplete = true;		
		CommunicationManagerBase.stopSearchDevices();

		this.identifiers = identifiers;
		mCallback = cb;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;

		commMode = MODE_DUPLEX;
		mDeviceState_temp = -1;

		needSetpin = false;
		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();

		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		msocketLock=new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		lastStateIsConnected = false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = false;

		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		
		// Resets the unpacker under its lock so no half-parsed bytes from an earlier link carry
		// into this one.
		synchronized (unpackObjectLock_data) {		
			curUnpackState = FrameState.STX;	
			rawDataList.clear();
			dataList.clear();
			commFrame = new L_CommFrame();
			calcLRC = 0;
		}

		// These resets run before the address check, so even a rejected address clears the
		// previous session's state.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			// 不合法的mac
			BluetoothLog.e("BluetoothCommManager",
					"bluetooth device is not legal," + identifiers);

			mSendingLock.unlock();
			return -1;
		}

		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter
				.getRemoteDevice(identifiers);
		btDevice = btDev;

		btDeviceCmp = btDev;

		if (!mBtAdapter.isEnabled()) {// 蓝牙没有打开
			BluetoothLog.e("BluetoothCommManager",
					"Bluetooth is not open,opening now!");
			// The state receiver runs on a throwaway looper thread, so the wait below does not
			// block its own callback.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "IllegalStateException--1-2-");
				hdthread.quit();

				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--6--");
				hdthread.quit();

				mSendingLock.unlock();
				return -2;
			}

			sOpenBluetoothSuccess = false;
			// If enable() refuses, the state receiver and its thread are removed before returning.
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog
							.w("BluetoothCommManager", "--unknown Exception catched--17--");
				}
				hdthread.quit();

				mSendingLock.unlock();
				return -2;
			}
			// A 10 s limit. If the adapter has not reported on by then, sOpenBluetoothSuccess
			// decides the result.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();

			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--18--");
			}
			hdthread.quit();
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}
		// Discovery is cancelled here and again before connecting.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Highest priority, so this receiver gets ordered pairing broadcasts before other
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter,
					null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog
					.e("BluetoothCommManager", "IllegalStateException--2-2-");
			broadcastThread.quit();

			mSendingLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"registerReceiver-unknow Exception catched--7--");
			broadcastThread.quit();

			mSendingLock.unlock();
			return -2;
		}

		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager",
				"opendevice()--ConnectStateReceiverRegistered="
						+ ConnectStateReceiverRegistered);

		// Unregisters first to clear any stale registration. IllegalArgumentException only means
		// there was none.
		if (ConnectStateReceiverRegistered == false) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--8--");
			} catch (Exception e) {
				BluetoothLog
						.w("BluetoothCommManager", "--unknown Exception catched--19--");
			}

			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(
					broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest,
						filterConnect,
						null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--3-2-");
				// If the disconnect receiver cannot be registered, the pairing receiver and both
				// threads are torn down so nothing from this open stays registered.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--20--");
				}
				broadcastThreadConnect.quit();

				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--8--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--20--");
				}
				broadcastThreadConnect.quit();

				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;
		}

		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);

		// no duplicated connection
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager",
				"phone model=" + Build.MODEL);
		// needPair of 0 skips bonding and goes straight to connecting.
		if (needPair == 0) {// par file indicates this phone can't pair bluetooth
			// devices
			BluetoothLog.w("BluetoothCommManager",
					"par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);
		} else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {

			bondedLastTime = false;
			boolean ret;
			try {
					ret = ClsUtils.createBond(btDev.getClass(), btDev);
				// A refused bond request still goes on to the connection attempt.
				if (!ret) {// 配对失败，还是走连接流程
					BluetoothLog.e("BluetoothCommManager",
							"ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(STATE_CONNECTING);
				} else {
					BluetoothLog.w("BluetoothCommManager",
							"opendevice()--wait pair");
					// Waits up to 40 s for pairing. ret2 is true only if the condition was opened
					// before the timeout.
					boolean ret2 = mSetupBondCondition.block(40000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;
					// 判断是否配对成功
					if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
						setDeviceState(STATE_CONNECTING);
					} else {
						BluetoothLog.d("BluetoothCommManager",
								"pairing=" + pairing + ",block ret=" + ret2
										+ ",creabBondCount=" + creabBondCount);
						// Aborts with -2 if pairing was still in progress, or if the wait was
						// signalled with fewer than 6 bond attempts. In every other case it
						// connects anyway with needPair_adjust set to 0.
						if (pairing || (ret2 && creabBondCount < 6)) {
							broadcastThread.quit();
							try {
								mContext
										.unregisterReceiver(bluetoothPairingRequest);
							} catch (IllegalArgumentException e1) {
								BluetoothLog
										.e("BluetoothCommManager",
												"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
							} catch (Exception e1) {
								BluetoothLog.w("BluetoothCommManager",
										"--unknown Exception catched--21--");
							}
							if (broadcastThreadConnect != null) {
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							} else {
								BluetoothLog.w("BluetoothCommManager",
										"broadcastThreadConnect=null");
							}
							try {
								mContext
										.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e1) {
								BluetoothLog.w("BluetoothCommManager",
										"Receiver not registered--133--");
							} catch (Exception e1) {
								BluetoothLog
										.w("BluetoothCommManager", "--unknown Exception catched--22--");
							}
							// This teardown mirrors the failed-connection path below, minus the
							// timed cancel.
							setDeviceState(STATE_DISCONNECT);
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								SetupConnectionThread thread_temp = null;
								thread_temp = mSetupConnectionThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e11) {
									BluetoothLog.w("BluetoothCommManager",
											"Exception-1-thread_temp.interrupt Exception:"
													+ e11);
								}
								mSetupConnectionThread = null;
							}

							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							BluetoothLog
									.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
							mSendingLock.unlock();
							return -2;

						} else {
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(STATE_CONNECTING);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"Exception e--ClsUtils.createBond fail.");
				// Any exception while bonding falls through to the connection attempt whenever a
				// setup thread exists.
				if (mSetupConnectionThread == null) {
					BluetoothLog.e("BluetoothCommManager",
							"mSetupConnectionThread=null--2--");

					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e1) {
						BluetoothLog
								.e("BluetoothCommManager",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--21--");
					}
					if (broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"broadcastThreadConnect=null");
					}
					try {
						mContext
								.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager",
								"Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog
								.w("BluetoothCommManager", "--unknown Exception catched--22--");
					}
					setDeviceState(STATE_DISCONNECT);
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel();
						SetupConnectionThread thread_temp = null;
						thread_temp = mSetupConnectionThread;
						try {
							thread_temp.interrupt();
						} catch (Exception e11) {
							BluetoothLog.w("BluetoothCommManager",
									"Exception-1-thread_temp.interrupt Exception:"
											+ e11);
						}
						mSetupConnectionThread = null;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLog
							.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock();
					return -2;

				} else {
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(STATE_CONNECTING);
				}
			}

		} else {
			// An already bonded device is connected without a bond request.
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager",
					"bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);
		}

		long tmp_time1 = System.currentTimeMillis();
		// Up to 60 s for the setup thread's result. The elapsed time measured here separates a
		// timeout from an early failure.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long connectCostTime = (System.currentTimeMillis() - tmp_time1);

		TestMode_notDelay = false;
		// The pairing receiver is dropped whatever the outcome. On success the disconnect receiver
		// stays registered so a later link drop is still seen.
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e1) {
			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
		} catch (Exception e1) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--23--");
		}
		if (mSetupConnectionSuccess) {
			// A connection that succeeds after the open was told to break off is closed again and
			// reported as -2.
			if (isBreakOpenProcess) {
				BluetoothLog
						.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}

			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager",
					"creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();

			// mOpenState turns true only after both worker threads are started and a 100 ms pause
			// has passed.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			mOpenState = true;
			mSendingState = false;
			setDeviceState(STATE_CONNECTED);

			// The setup thread's reference is dropped once the link is open.
			mSetupConnectionThread = null;

			BluetoothLog
					.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		}
		else {// 连接失败，去掉广播
			BluetoothLog.e("BluetoothCommManager",
					"mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager",
						"broadcastThreadConnect=null");
			}
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--133--");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--24--");
			}
			// Marks that this open has already returned a failure.
			openFailedReturned = true;
			setDeviceState(STATE_DISCONNECT);

			if (mSetupConnectionThread != null) {
				// cancel() runs on a helper thread, so a blocking cancel holds this open for at
				// most 10 s before the thread is interrupted.
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();
				SetupConnectionThread thread_temp = null;
				thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e11) {
					BluetoothLog.w("BluetoothCommManager",
							"Exception-1-thread_temp.interrupt Exception:"
									+ e11);
				}
				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			mSendingLock.unlock();
			// Example: a full 60 s wait measures at least 60000 ms, which is over 59000 and gives
			// -3. A failure signalled after 12000 ms gives -2.
			if (connectCostTime > 59000) {
				return -3;
			} else {
				return -2;
			}
		}
	}


    /**
     * 以指定 pin 码配对并连接蓝牙设备（双向通讯模式）
     *
     * @return 0 成功，-1 地址不合法，-2 打开失败，-3 连接超时
     */
    @Override
    public synchronized int
    openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb) {
        // The method is synchronized and also holds mSendingLock for the whole open. Every return
        // path below must unlock it before returning.
        mSendingLock.lock();

        // If the device is already open, the call returns 0 without resetting any state, so
        // repeated calls do not disturb a live connection.
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");
        isSearchComplete = true;

        stopSearchDevices();

        needSetpin = true;
        this.pinCode = pinCode;
        this.identifiers = identifiers;
        mCallback = cb;
        reconnected = false;
        repeatCount = 0;
        reconnectSendRepeatCount = 0;
        commMode = MODE_DUPLEX;
        mDeviceState_temp = -1;
        isreconnectOpen = false;
        // Each open gets a fresh bond condition and socket lock, so nothing left over from an
        // earlier open is reused.
        mSetupBondCondition = new ConditionVariable();
        creabBondCount = 0;
        isBreakOpenProcess = false;
        readBlockFlag = false;
        pairing = false;
        msocketLock = new ReentrantLock();
        closeDevice = false;
        openFailedReturned = false;
        lrcError = false;
        lastStateIsConnected = false;
        bondState = 0;
        needPair_adjust = -1;
        isOpenWithPara = false;

        // The scan timer is cancelled so it cannot fire in the middle of the connect.
        if (mScanTimeoutTimer != null) {  //如果此定时器没被Cancel，则 cancel 之
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--4");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // The frame parser is reset under unpackObjectLock_data so that no reader sees
        // half-cleared buffers. Parsing restarts at STX with an empty buffer and an LRC of 0.
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;
            rawDataList.clear();
            dataList.clear();
            commFrame = new L_CommFrame();
            calcLRC = 0x0;
        }

        // The address is checked first because getRemoteDevice throws IllegalArgumentException for
        // a malformed address.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            // 该MAC地址不合法
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }

        // mBluetoothAdapter and the static mContext must be set before this call. Neither is
        // assigned here.
        mBtAdapter = mBluetoothAdapter;
        BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
        btDevice = btDev;
        btDeviceCmp = btDev;

        if (mBtAdapter.isEnabled() == false) {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

            // The state receiver runs on its own looper, so the block() on this thread does not
            // stop the state broadcast from being delivered.
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            final Handler hd = new Handler(hdthread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            try {
                mContext.registerReceiver(sBluezStateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                        null, hd);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-3-");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--9--");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }

            // enable() only starts turning the adapter on. The result is read from
            // sOpenBluetoothSuccess after waiting up to 10 s, and a timeout is treated as a
            // failure to open.
            sOpenBluetoothSuccess = false;
            if (mBtAdapter.enable() == true) {
                sOpenBluetoothCondition.block(10000);
                sOpenBluetoothCondition.close();

                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);  //取消蓝牙状态改变广播接收器监听
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--26--");
                }

                // This looper exists only for the state receiver, so it is quit on every branch
                // once the receiver is removed.
                hdthread.quit();

                if (!sOpenBluetoothSuccess) {
                    mSendingLock.unlock();
                    return -2;
                }

            } else {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");

                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);  //取消蓝牙状态改变广播接收器监听
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--25--");
                }

                hdthread.quit();

                mSendingLock.unlock();
                return -2;
            }

        }

        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        //启动配对请求接收广播
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // With the highest priority, this receiver comes first among ordered receivers of pairing
        // and bond-state broadcasts.
        filter.setPriority(Integer.MAX_VALUE);  //设置最高的优先级
        try {
            mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-3-");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--10--");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }

        userCloseDevice = false;

        BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" +
                ConnectStateReceiverRegistered);

        // ConnectStateReceiverRegistered is static, so the disconnect receiver is registered once
        // and shared across instances. Any leftover registration is removed first. An
        // IllegalArgumentException there only means it was not registered.
        if (!ConnectStateReceiverRegistered) {
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--27--");
            }

            //启动连接状态接收广播
            broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
            IntentFilter filterConnect = new IntentFilter();
            filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filterConnect.setPriority(Integer.MAX_VALUE);  //设置最高的优先级
            // 注册上蓝牙连接状态接收广播
            try {
                mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null,
                        broadcastHandlerConnect);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-3-");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered = true;
        }
        mSetupConnectionSuccess = false;
        mSetupConnectionThread = new SetupConnectionThread(btDev);

        BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
        mBtAdapter.cancelDiscovery();
        BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
        // When needPair is 0, bonding is skipped and the connection is tried directly. needPair
        // starts at -1 and is not changed here.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();
            setDeviceState(STATE_CONNECTING);
        } else {
            // Only a device with no bond goes through createBond. Any other bond state connects
            // directly and sets bondedLastTime.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                try {
                    // 通过工具类ClsUtils,调用createBond方法
                    if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
                        BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(STATE_CONNECTING);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
                        // This waits up to 40 s for the bond outcome. ret is false when the wait
                        // ran out without open() being called. The condition is dropped
                        // afterwards, so it lives only for this one bond attempt.
                        boolean ret = mSetupBondCondition.block(40000);
                        mSetupBondCondition.close();
                        mSetupBondCondition = null;
                        if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                            mSetupConnectionThread.setDaemon(true);
                            mSetupConnectionThread.start();
                            setDeviceState(STATE_CONNECTING);
                        } else {
                            BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + ret +
                                    ",creabBondCount=" + creabBondCount);

                            // The 40 s wait timed out and no pairing was in progress, so the
                            // connection is tried without a bond and needPair_adjust is set to 0.
                            if (!pairing && !ret) {
                                //调用配对超时
                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(STATE_CONNECTING);
                            } else {
                                // A bond that is still pairing, or a creabBondCount under 6, is
                                // treated as a pairing timeout or a wrong pin. All receivers and
                                // threads are torn down and -2 is returned. Any other case goes on
                                // to connect with needPair_adjust = 0.
                                if (pairing || creabBondCount < 6) {  //配对超时或输错pincode
                                    broadcastThread.quit();
                                    try {
                                        mContext.unregisterReceiver(bluetoothPairingRequest);
                                    } catch (IllegalArgumentException e1) {
                                        BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                                    } catch (Exception e1) {
                                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
                                    }
                                    if (broadcastThreadConnect != null) {
                                        broadcastThreadConnect.quit();
                                        broadcastThreadConnect = null;
                                    } else {
                                        BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                                    }

                                    try {
                                        mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                        ConnectStateReceiverRegistered = false;
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                                    } catch (Exception e1) {
                                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
                                    }


                                    // In this method, state 1 means connecting, 2 means connected
                                    // and 0 means failed. Every failure path sets it to 0 before
                                    // returning.
                                    setDeviceState(STATE_DISCONNECT);

                                    if (mSetupConnectionThread != null) {
                                        // The setup thread is cancelled first and then
                                        // interrupted, so it stops even if it is blocked.
                                        mSetupConnectionThread.cancel();
                                        SetupConnectionThread thread_temp = mSetupConnectionThread;
                                        try {
                                            thread_temp.interrupt();
                                        } catch (Exception e) {
                                            BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
                                        }
                                        mSetupConnectionThread = null;
                                    }

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                                    mSendingLock.unlock();
                                    return -2;
                                }
                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(STATE_CONNECTING);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception thrown while bonding or waiting still falls through to a
                    // connection attempt.
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
                    if (mSetupConnectionThread == null) {
                        BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--3--");
                        broadcastThread.quit();
                        try {
                            mContext.unregisterReceiver(bluetoothPairingRequest);
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
                        }
                        if (broadcastThreadConnect != null) {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                        }

                        try {
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered = false;
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
                        }

                        setDeviceState(STATE_DISCONNECT);

                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                            SetupConnectionThread thread_temp = mSetupConnectionThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e1) {
                                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e1);
                            }
                            mSetupConnectionThread = null;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    }
                    mSetupConnectionThread.setDaemon(true);
                    mSetupConnectionThread.start();
                    setDeviceState(STATE_CONNECTING);
                }

            } else {
                bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");

                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();
                setDeviceState(STATE_CONNECTING);
            }
        }
        long tmp_time1 = System.currentTimeMillis();
        // This waits up to 60 s for the setup thread. The outcome is read from
        // mSetupConnectionSuccess, not from block()'s return value. The elapsed time measured
        // around this call decides between -3 and -2 at the end.
        mSetupConnectionCondition.block(60000);
        // Closing resets the condition, so the next open blocks again instead of passing straight
        // through on a stale open().
        mSetupConnectionCondition.close();
        long tmp_time2 = System.currentTimeMillis();
        long diffTime = tmp_time2 - tmp_time1;
        TestMode_notDelay = false;

        broadcastThread.quit();
        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
        } catch (Exception e) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--31--");
        }

        if (mSetupConnectionSuccess) {
            // The connection came up, but the user broke off the open, so the attached resources
            // are released and -2 is returned.
            if (isBreakOpenProcess) {
                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
                closeResourceInner();  //释放通讯相关附属资源
                mSendingLock.unlock();
                return -2;
            }

            BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
            // The control and receive threads start before mOpenState is set, and the 100 ms pause
            // lets them run before the device reports as open.
            mCtrlThread = new CtrlThread();
            mCtrlThread.start(); // ctrl thread

            BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
            mUnpackDataThread = new UnpackDataThread();
            mUnpackDataThread.start(); // receive thread

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // This is the only place mOpenState becomes true. From then on, the guard at the top
            // of the method returns 0.
            mOpenState = true;
            mSendingState = false;

            setDeviceState(STATE_CONNECTED);
            // After success the setup thread is no longer referenced, so the failure cleanup below
            // cannot cancel it.
            mSetupConnectionThread = null;
            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
            mSendingLock.unlock();
            return 0;
        } else {
            BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + mSetupConnectionSuccess);
            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
            }

            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--32--");
            }
        }
        // This marks that a failure result has been handed back for this open attempt.
        openFailedReturned = true;

        setDeviceState(STATE_DISCONNECT);

        if (mSetupConnectionThread != null) {
            // cancel() runs on its own thread, and the wait for it is bounded to 10 s, so a cancel
            // that hangs cannot stall this method. mSetupThreadCancelCondition must already exist,
            // because it is not created here.
            Thread tmp_close_thread = new Thread() {
                @Override
                public void run() {
                    mSetupConnectionThread.cancel();
                    mSetupThreadCancelCondition.open();
                }
            };
            tmp_close_thread.start();
            mSetupThreadCancelCondition.block(10000);
            mSetupThreadCancelCondition.close();

            SetupConnectionThread thread_temp = mSetupConnectionThread;
            try {
                thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            mSetupConnectionThread = null;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");

        mSendingLock.unlock();

        // The wait at the top can last at most 60000 ms, so any elapsed time over 59000 ms counts
        // as a timeout and returns -3. Failures reported earlier return -2. For example, a wait of
        // 59800 ms returns -3, while a failure reported after 12000 ms returns -2.
        if (diffTime > 60000 - 1000) {
            return -3;
        } else {
            return -2;
        }

    }


	/**
	 * Opens the link to the device at the given address, pairing first if needed, and blocks until
	 * the connection succeeds, fails or times out. Returns 0 on success or when already open, -1
	 * for a malformed address, -2 for a failed open, and -3 for an unknown mode or a setup wait of
	 * over 59 s. mSendingLock, mContext, mBluetoothAdapter and the condition variables must
	 * already be set, or this throws. Every return path releases mSendingLock, so any new early
	 * return must unlock it too.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers,
			String pinCode, CommunicationCallBack cb,
			CommunicationMode mode) {
		mSendingLock.lock();

		if (mOpenState) {
			mSendingLock.unlock();
			return -0x00;
		}
		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
		if(mode == CommunicationMode.MODE_DUPLEX){
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		}
		else if(mode == CommunicationMode.MODE_MASTERSLAVE){
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		else{
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			mSendingLock.unlock();
			return -0x03;
		}

		// bluetooth openings and setups, and bondState

		isSearchComplete = true;
		// Any running search is stopped before connecting, and isSearchComplete is marked true
		// first.
		CommunicationManagerBase.stopSearchDevices();

		needSetpin = true;
		this.pinCode = pinCode;

		this.identifiers = identifiers;
		mCallback = cb;
		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;

		mDeviceState_temp = -1;

		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();
		creabBondCount = 0;
		isBreakOpenProcess = false;

		readBlockFlag = false;

		pairing = false;

		// A new socket lock is created for every open.
		msocketLock = new ReentrantLock();

		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		lastStateIsConnected = false;
		bondState = 0;
		needPair_adjust = -1;

		isOpenWithPara = false;
		// A scan timer left from an earlier search is cancelled so it cannot fire during this
		// open.
		if(mScanTimeoutTimer != null)
		{
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		//unpackDataInit
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new L_CommFrame();
			calcLRC = 0x00;
		}

		//openDevice
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"
					+ identifiers);
			mSendingLock.unlock();
			return -0x01;
		}
		mBtAdapter = mBluetoothAdapter;
		// Fails with an exception if mBluetoothAdapter was never set.
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;

		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// State broadcasts are delivered on a separate HandlerThread, because the calling
				// thread is blocked on the condition below.
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
                        BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-4-");
				hdthread.quit();
				mSendingLock.unlock();
				return -0x02;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
				hdthread.quit();
				mSendingLock.unlock();
				return -0x02;
			}

			sOpenBluetoothSuccess = false;
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--33--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -0x02;
			}

			// Waits up to 10 s for the adapter-state condition. close() resets it so the next open
			// blocks again.
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--34--");
			}
			hdthread.quit();

			// If the adapter did not report a successful enable within the wait, the open fails
			// with -2.
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -0x02;
			}
		}

		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			// Discovery is cancelled here and again right before the setup thread starts.
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest receiver priority is requested so that pairing and bond broadcasts arrive
		// before other ordered receivers.
		filter.setPriority(Integer.MAX_VALUE);

		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-4-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -0x02;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--12--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -0x02;
		}

		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);

		// The static flag makes sure only one ACL receiver registration is active. Any leftover
		// registration is removed first, and IllegalArgumentException is expected when there is
		// none.
		if(!ConnectStateReceiverRegistered)
		{
			try{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			}catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
			}catch (Exception e){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--35--");
			}

			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);

			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-4-");
				// The pairing receiver registered just above is undone here too, so that a failed
				// open leaves no receiver behind.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e1){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -0x02;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--14--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e1){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -0x02;
			}

			ConnectStateReceiverRegistered = true;
		}

		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
		// needPair of 0 skips bonding entirely and goes straight to the connection attempt.
		if(needPair == 0)
		{
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			// State 1 is set each time the setup thread is started, state 2 on success, and state
			// 0 on every failure after this point.
			setDeviceState(STATE_CONNECTING);
		}
		else
		{
			// Only BOND_NONE starts a bond. BOND_BONDING and BOND_BONDED go to the else branch and
			// connect directly.
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE)// 如果蓝牙设备还没有bond，则进行bond
			{
				bondedLastTime = false;
				boolean ret = false;
				try {
					if(ClsUtils.createBond(btDev.getClass(), btDev)) {
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// Waits at most 40 s for the bond condition to be opened. ret is false
						// only when the full 40 s pass.
						ret = mSetupBondCondition.block(40000);//是否超时

						mSetupBondCondition.close();
						// The bond condition is discarded after one use, and each open creates a
						// new one.
						mSetupBondCondition = null;
						if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
								BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing + ",block ret="+ret+",creabBondCount=" + creabBondCount);
							    // Still not bonded after the wait. If pairing is in progress, or
							    // the condition was opened with creabBondCount below 6, the open
							    // is aborted and everything registered so far is released.
							    // Otherwise, including when the 40 s wait ran out with ret false,
							    // the device is treated as needing no pairing and a connection is
							    // tried anyway.
							    if(pairing || (ret && creabBondCount < 6))
								{
									broadcastThread.quit();
									try {
										mContext.unregisterReceiver(bluetoothPairingRequest);
									} catch (IllegalArgumentException e1) {
										BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
									} catch (Exception e1){
										BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--37--");
									}
									if(broadcastThreadConnect != null)
									{
										broadcastThreadConnect.quit();
										broadcastThreadConnect = null;
									}
									else
									{
										BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
									}
									try{
										mContext.unregisterReceiver(bluetoothConnectStateRequest);
										ConnectStateReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
									} catch (Exception e2){
										BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--38--");
									}

									setDeviceState(STATE_DISCONNECT);
									if(mSetupConnectionThread != null){
										mSetupConnectionThread.cancel();

										SetupConnectionThread thread_temp = mSetupConnectionThread;
										try{
											thread_temp.interrupt();
										}catch (Exception e2){
											BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
										}

										mSetupConnectionThread = null;
									}

									try {
										Thread.sleep(100);
									} catch (InterruptedException e2) {
										e2.printStackTrace();
									}
									BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
									mSendingLock.unlock();
									return -0x02;
								}
								else{
									needPair_adjust = 0;
									mSetupConnectionThread.setDaemon(true);
									mSetupConnectionThread.start();
									setDeviceState(STATE_CONNECTING);
								}
						}
						else{
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(STATE_CONNECTING);
						}
					}else{
						// A failed or throwing createBond does not end the open, and the
						// connection is still attempted.
						BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(STATE_CONNECTING);
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
					if(mSetupConnectionThread != null)
					{
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(STATE_CONNECTING);
					}
					else
					{
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--4--");
						broadcastThread.quit();
						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e1) {
							BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
						} catch (Exception e1){
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--37--");
						}
						if(broadcastThreadConnect != null)
						{
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						}
						else
						{
							BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
						}
						try{
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException f) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
						} catch (Exception f){
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--38--");
						}

						setDeviceState(STATE_DISCONNECT);
						if(mSetupConnectionThread != null){
							mSetupConnectionThread.cancel();

							SetupConnectionThread thread_temp = mSetupConnectionThread;

							try{
								thread_temp.interrupt();
							}catch (Exception f){
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+f);
							}

							mSetupConnectionThread = null;
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException f) {
							f.printStackTrace();
						}
						BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -0x02;
					}
				}
			} else {
				bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(STATE_CONNECTING);
			}
		}

		long tmp_time1 = System.currentTimeMillis();

		// Waits at most 60 s for the setup thread's result. Without the following close(), a later
		// block() would return immediately.
		mSetupConnectionCondition.block(60000); // wait for setup connect result
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;

		TestMode_notDelay = false;

		// The pairing receiver is always dropped once the connect wait ends. The ACL receiver
		// stays registered only when the open succeeds.
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e1) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
		} catch (Exception e1){
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--39--");
		}

		if (mSetupConnectionSuccess) {
			// The connection was made, but the open was broken off by the user, so the new
			// resources are released and -2 is returned.
			if(isBreakOpenProcess)
			{
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
				closeResourceInner();
				mSendingLock.unlock();
				return -0x02;
			}

			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();

			// mOpenState becomes true only after both worker threads have been started and 100 ms
			// have passed.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mOpenState = true;
			mSendingState = false;
			setDeviceState(STATE_CONNECTED);
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();

			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="
					+ mSetupConnectionSuccess);
			if(broadcastThreadConnect != null)
			{
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
			try{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException f) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception f){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--40--");
			}

			// Marks that this open has already returned a failure, before state 0 is reported.
			openFailedReturned = true;
			setDeviceState(STATE_DISCONNECT);
			if(mSetupConnectionThread != null){

				// cancel() runs on its own thread and is waited on for at most 10 s. If cancel
				// hangs, open still returns, and the setup thread is interrupted afterwards either
				// way.
				new Thread() {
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
				}catch (Exception f){
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+f);
				}

				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			mSendingLock.unlock();
			// The setup wait above is capped at 60000 ms. A failure after more than 59000 ms is
			// treated as a timeout and returns -3, while a quicker failure returns -2.
			if(diffTime > 59000L)
			{
				return -0x03;
			}
			else
			{
				return -0x02;
			}
		}
	}


	/**
	 * Open a bluetooth device.
	 * The called of the openDevice() will be blocked, until time out or connected successfully.
	 * The client can also know the openning result from the application layer event.
	 * @param identifiers, the bluetooth device's MAC address
	 * @param cb, the callback will be used to get the local method[onEvent()] be called
	 * @param mode, the CommunicationMode, could be MODE_DUPLEX or MODE_MASTERSLAVE
	 * @return 0 for success, positive is warning, negative means error
	 */   
	@Override
	public synchronized int openDevice(String identifiers, CommunicationCallBack cb, CommunicationMode mode) {
		// Held for the whole open, so sends cannot start on a half-built link. Every return path
		// below must unlock it first, or later opens and sends will block forever.
		mSendingLock.lock();
		
		// Already open: the new address, callback and mode are ignored.
		if(mOpenState){
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac="+identifiers);
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		}
		else if (mode == CommunicationMode.MODE_MASTERSLAVE){
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		else{
			// Rejected before any state is reset or any receiver is registered.
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}
		// Per-open state is reset so flags from an earlier attempt cannot carry over.
		isSearchComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		this.identifiers = identifiers;
		mCallback = cb;
		this.reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0; 	
		mDeviceState_temp = -1;
		needSetpin = false;
		isreconnectOpen = false;
		
		mSetupBondCondition = new ConditionVariable();
		creabBondCount=0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		this.lastStateIsConnected = false;
		bondState=0;
		this.needPair_adjust = -1;
		isOpenWithPara = false;
		if(this.mScanTimeoutTimer != null){
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
			this.mScanTimeoutTimer.cancel();
			this.mScanTimeoutTimer = null;
		}
		
		// Reset under the unpack lock so a parse never sees a half-cleared frame buffer.
		synchronized ( unpackObjectLock_data ) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new L_CommFrame();
			calcLRC = (byte) 0;
		}
		
		// Android accepts only uppercase colon form, e.g. "00:11:22:AA:BB:CC"; lowercase fails.
		// Nothing is registered yet, so returning needs no cleanup.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager","bluetooth device is not legal,"+identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;

		//get the remote BT device
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		this.btDevice = btDev;
		this.btDeviceCmp =btDev;

		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException ei) {
				ei.printStackTrace();
			}
			
			try{
				// Registered before enable() so the state-change broadcast cannot arrive unheard.
				// It is delivered on hdthread, not the blocked caller thread.
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED),null,hd);
			}
			catch(IllegalStateException ei){
				ei.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--1-5-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch(Exception e1){
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--15--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			sOpenBluetoothSuccess = false;
			// Enable refused: the state receiver and its thread are released before returning.
			if (!mBtAdapter.enable()) {	//打开蓝牙
				BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");

				try{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}catch(IllegalArgumentException e1){
					BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
				}catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--41--");
				}

				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			sOpenBluetoothCondition.block( 10 * 1000 );
			// close() re-arms the condition so the next open blocks again.
			sOpenBluetoothCondition.close();	//Block the caller thread and wait 10 seconds for opening bluetooth complete
			
			try{
				mContext.unregisterReceiver(sBluezStateReceiver);
			}catch(IllegalArgumentException e1){
				BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
			}catch(Exception e1){
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--42--");
			}
			
			hdthread.quit();
			
			// The receiver's result decides the outcome, not block()'s return value. A 10 s
			// timeout and an explicit failure both give -2.
			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}
		
		/* 
		 * cancel discover if it's activated
		 * 
		 */
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		
		
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority puts this receiver ahead of others for the ordered pairing broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		
		try{
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		}
		catch(IllegalStateException ei){
			ei.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","IllegalStateException--2-5-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		catch(Exception e1){
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;
		
		
		// 注册远程连接请求监听 
		BluetoothLog.w("BluetoothCommManager","opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// The flag is static and shared across instances. A stale registration is removed first;
		// IllegalArgumentException is expected when nothing was registered.
		if(!ConnectStateReceiverRegistered){
			try{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered=false;
			} catch(IllegalArgumentException e1){
				BluetoothLog.w("BluetoothCommManager","Receiver not registered--8--");
			}catch(Exception e1){
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--43--");
			}
			
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			
			try{
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			}
			catch(IllegalStateException ei){
				ei.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--3-5-");
				// This failure comes after the pairing receiver was registered, so that
				// registration is undone as well.
				broadcastThread.quit();
				
				try{
					mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
				}
				catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}
				catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--44--");
				}
				
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch(Exception e2){
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();

				try{
					mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
				}
				catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}
				catch(Exception e1){
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--44--");
				}

				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			
			ConnectStateReceiverRegistered=true;
		}
		
		
		mSetupConnectionSuccess = false;

		mSetupConnectionThread = new SetupConnectionThread(btDev); 
		
		BluetoothLog.w("BluetoothCommManager","opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		
		BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL);
		// needPair == 0 skips bonding and connects directly.
		if (needPair == 0) {
			BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start(); 
			setDeviceState(STATE_CONNECTING);
		} else {
			// Only unbonded devices go through createBond; bonded ones connect at once.
			if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
				this.bondedLastTime = false;
				try {
					if (!ClsUtils.createBond(btDev.getClass(), btDev)) //完成配对请求 
					{
						BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(STATE_CONNECTING);
					} 
					else {
						BluetoothLog.w("BluetoothCommManager","opendevice()--wait pair");
						// Waits up to 40 s for the bond receiver to open the condition. ret is
						// false on timeout.
						boolean ret =mSetupBondCondition.block( 40*1000 );
						mSetupBondCondition.close();
						// Dropped after the wait; the next open creates a fresh condition.
						mSetupBondCondition = null;
						
						if(btDev.getBondState() == BluetoothDevice.BOND_BONDED){
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(STATE_CONNECTING);
						}else{
							BluetoothLog.d("BluetoothCommManager","pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
							// This reduces to pairing || (ret && creabBondCount < 6). For example,
							// pairing=false, ret=true and count=2 aborts with -2. pairing=false
							// with ret=false, or count of 6 or more, falls through and connects
							// without a bond.
							if(!(!pairing&&!ret) &&(pairing || creabBondCount < 6)){
								broadcastThread.quit();
								try{
									mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
								}
								catch (IllegalArgumentException e) {
									BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
								}
								catch(Exception e1){
									BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--45--");
								}
								
								if (broadcastThreadConnect != null) { //注销断开连接监听 
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else {
									BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
								}
								 
								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest); //复位断开连接监听信号 
									ConnectStateReceiverRegistered=false;
								} catch(IllegalArgumentException ei){
									BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
								} catch(Exception e1){
									BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--46--");
								}
								
								// Device state 0 is reported only after both listeners are
								// released.
								setDeviceState(STATE_DISCONNECT);
								
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try {
										thread_temp.interrupt();
									}
									catch (Exception e) {
										BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+e);
									}
									mSetupConnectionThread = null;
								}
								
								try {
									Thread.sleep(100);
								} catch (InterruptedException e2) {
									e2.printStackTrace();
								}
								BluetoothLog.e("BluetoothCommManager","opendevice--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							}else{
								this.needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(STATE_CONNECTING);
							}
						}
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","Exception e--ClsUtils.createBond fail.");
					
					if(this.mSetupConnectionThread == null){
						BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--5--");
						broadcastThread.quit();
						try{
							mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
						}
						catch (IllegalArgumentException e1) {
							BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						}
						catch(Exception e1){
							BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--45--");
						}
						
						if (broadcastThreadConnect != null) { //注销断开连接监听 
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						} else {
							BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
						}
						 
						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest); //复位断开连接监听信号 
							ConnectStateReceiverRegistered=false;
						} catch(IllegalArgumentException ei){
							BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
						} catch(Exception e1){
							BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--46--");
						}
						
						setDeviceState(STATE_DISCONNECT);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							SetupConnectionThread thread_temp = mSetupConnectionThread;
							try {
								thread_temp.interrupt();
							}
							catch (Exception e1) {
								BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+e1);
							}
							mSetupConnectionThread = null;
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						BluetoothLog.e("BluetoothCommManager","opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -2;
					}
					this.mSetupConnectionThread.setDaemon(true);
					this.mSetupConnectionThread.start();
					setDeviceState(STATE_CONNECTING);
				}
			} else {
				// Already bonded: no pairing wait.
				this.bondedLastTime = true;
				BluetoothLog.w("BluetoothCommManager","bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(STATE_CONNECTING);
			}

		}

		long tmp_time1 = System.currentTimeMillis();
		// Waits up to 60 s for the setup thread to open the condition. The elapsed time is kept to
		// choose between -2 and -3.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;
		
		TestMode_notDelay = false;
		
		// The pairing receiver is removed on both outcomes. The ACL-disconnect receiver stays
		// registered only on success.
		broadcastThread.quit();
		try{
			mContext.unregisterReceiver(bluetoothPairingRequest); //取消配对监听 
		}
		catch (IllegalArgumentException e1) {
			BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		}
		catch(Exception e1){
			BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--47--");
		}
		
		if (mSetupConnectionSuccess) {
			
			// A break requested during the connect wins over a successful link: resources are
			// closed and -2 is returned.
			if(isBreakOpenProcess == true){
				BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			
			BluetoothLog.e("BluetoothCommManager","creat CtrlThread");
			this.mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			
			BluetoothLog.e("BluetoothCommManager","creat UnpackDataThread");
			this.mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			
			// Set only after both worker threads are running, so the early return at the top never
			// sees an open link without them.
			mOpenState = true;
			mSendingState = false;
			setDeviceState(STATE_CONNECTED);
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
			
			mSendingLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager","mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			if (broadcastThreadConnect != null) { //注销断开连接监听 
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
			}
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest); //复位断开连接监听信号 
				ConnectStateReceiverRegistered=false;
			} catch(IllegalArgumentException e3){
				BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
			} catch(Exception e3){
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--48--");
			}
			
			// Set before the state drops to 0.
			openFailedReturned = true;
			setDeviceState(STATE_DISCONNECT);
			
			if (mSetupConnectionThread != null) {
				// cancel() runs on its own thread, so a cancel that never returns holds the caller
				// for at most 10 s.
				Thread simpleThread = new Thread()
				{
					@Override
					public void run() {

						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				};
				
				simpleThread.start();
				mSetupThreadCancelCondition.block(10 * 1000 );
				mSetupThreadCancelCondition.close();   
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				}
				catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+e1);
				}
				mSetupConnectionThread = null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			
			BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed");
			mSendingLock.unlock();
			
			// Tells a wait that used up its 60 s from an early failure. For example, 59500 ms
			// returns -3 and 12000 ms returns -2. The same -3 is also returned for an unsupported
			// mode.
			if(diffTime>59000) //>59s 
				return -3;
			else 
				return -2;
		}

	}


	/**
	 * Reopens the connection to the given device address.
	 * Returns 0 on success, -1 for an illegal address, -3 when the
	 * connection setup timed out and -2 on any other failure.
	 */
	private synchronized int openDeviceForReconnect(String identifiers) {
		// Held from entry to every return: each exit path below unlocks it before returning, so a
		// new return must do the same.
		mSendingLock.lock();

		// An open connection is reported as success without reconnecting or touching any state.
		if (mOpenState == true) {
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager",
				"openDeviceForReconnect(String identifiers)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

		// Restart the frame parser from STX with empty buffers and a zero LRC, so bytes from an
		// earlier link are never joined to a new frame.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new L_CommFrame();
			calcLRC = 0;
		}

		mDeviceState_temp = -1;
		isreconnectOpen = true;
		readBlockFlag = false;
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = false;

		// The per-open flags above are reset even when the address is rejected here.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager",
					"bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;
		final BluetoothDevice btDev = mBtAdapter
				.getRemoteDevice(identifiers);
		btDeviceCmp = btDev;

		if (mBtAdapter.isEnabled() == false) {
			BluetoothLog
					.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

			// State broadcasts go to this separate looper because the calling thread is about to
			// block on sOpenBluetoothCondition and could not handle them itself.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			try {
				// Registered before enable() so the STATE_CHANGED broadcast cannot arrive before
				// anyone is listening.
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED), null,
						hd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--1-6-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager",
								"registerReceiver-unknow Exception catched--18--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			sOpenBluetoothSuccess = false;
			if (mBtAdapter.enable() == false) {

				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e3) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--49--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// wait up to 10s for the adapter to report STATE_ON
			sOpenBluetoothCondition.block(10000);
			// close() re-arms the condition, so the next wait blocks again instead of passing at
			// once.
			sOpenBluetoothCondition.close();
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--50--");
			}
			hdthread.quit();

			// If the 10s wait ends without the flag being set, this counts as a failure and
			// returns -2.
			if (sOpenBluetoothSuccess == false) {
				mSendingLock.unlock();
				return -2;
			}
		}
		// Discovery is cancelled before connecting because a running discovery slows down
		// connections.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

		// Highest priority so this receiver is among the first to get the ordered pairing-request
		// broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null,
					broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"IllegalStateException--2-6-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog
					.e("BluetoothCommManager",
							"registerReceiver-unknow Exception catched--19--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager",
				"opendeviceForReconnect()--ConnectStateReceiverRegistered="
						+ ConnectStateReceiverRegistered);

		// The flag is static, so it is shared by every instance. Unregistering first clears any
		// leftover registration; an IllegalArgumentException only means none existed.
		if (ConnectStateReceiverRegistered != true) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--10--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--51--");
			}
			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(
					broadcastThreadConnect.getLooper());
			
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest,
						filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--3-6-");
				// Undo everything registered so far, the pairing receiver and both handler
				// threads, before failing.
				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e3) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--52--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager",
								"registerReceiver-unknow Exception catched--20--");
				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e3) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--52--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}

			ConnectStateReceiverRegistered = true;
		}
		// Cleared before the setup thread starts so a result from an earlier attempt cannot be
		// read as this one's.
		mSetupConnectionSuccess = false;

		mSetupConnectionThread = new SetupConnectionThread(btDev);
		mSetupConnectionThread.setDaemon(true);
		mSetupConnectionThread.start();

		// connecting
		setDeviceState(STATE_CONNECTING);
		long tmp_time1 = System.currentTimeMillis();
		// The wait ends when the condition opens or after 60000 ms. The elapsed time is measured
		// to tell a timeout from an early failure.
		mSetupConnectionCondition.block(60000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;
		// The pairing receiver is only needed while the connection is being set up.
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e4) {
			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		} catch (Exception e4) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--53--");
		}
		// Both worker threads are started, with 100 ms for them to get going, before mOpenState
		// marks the device usable.
		if (mSetupConnectionSuccess) {
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();

			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}
			mOpenState = true;
			mSendingState = false;

			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			// connected
			setDeviceState(STATE_CONNECTED);
			mSendingLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager",
					"mSetupConnectionSuccess=" + mSetupConnectionSuccess);

			// On failure the disconnect receiver and its thread are removed too, so a later open
			// registers them again from scratch.
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else
				BluetoothLog.w("BluetoothCommManager",
						"broadcastThreadConnect=null");
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--133--");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--54--");
			}

			openFailedReturned = true;
			// no connection
			setDeviceState(STATE_DISCONNECT);
			if (mSetupConnectionThread != null) {
				// cancel the setup thread asynchronously, waiting at most 10s
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10000);
				mSetupThreadCancelCondition.close();
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e4) {
					BluetoothLog
							.w("BluetoothCommManager",
									"Exception-1-thread_temp.interrupt Exception:"
											+ e4);
				}
				mSetupConnectionThread = null;
			}

			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			// For example, a wait that returned after 59500 ms is over 59000 and counts as a
			// timeout (-3). One that returned after 3000 ms gives -2.
			mSendingLock.unlock();
			// the setup wait ran (nearly) into its 60s timeout
			if (diffTime > 59000)
				return -3;
			else
				return -2;

		}

	}


	private static final String TAG = "BluetoothCommManager";



	@Override
	public void downLoad(String path, L_DownloadCallback dlCB) {
		BluetoothLog.w(TAG, Util.getMethodLine() + "downLoad(path, dlCB) begin");
		// Set before the checks because dlCallback is assigned only after them; the early error
		// threads need this call's callback.
		dlCallback_temp = dlCB;
		bDownloadSuspend = false;
		if (mOpenState == false) {
			BluetoothLog.e(TAG, Util.getMethodLine() + "Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// Errors are reported on a new thread, so the callback fires after downLoad has
			// returned. -6 means the device is not open.
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(-6);
					}
				}
			}.start();
			return;
		}

		// Only one download at a time. This branch leaves the running download's flags and state
		// untouched and reports -7.
		if (downloadFlag == true) {
			BluetoothLog.e(TAG, Util.getMethodLine()
					+ "is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(-7);
					}
				}
			}.start();
			return;
		}
		// A fresh condition for every download, so a signal from an earlier run cannot release
		// this wait.
		mDownLoadCondition = new ConditionVariable();
		dlCallback = dlCB;
		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}

		int ret = 0;
		BluetoothLog.w(TAG, Util.getMethodLine() + "filePath=" + path);

		// Without the abroad flag the probe is skipped entirely.
		if (bAbroadVersion == false) {
			BluetoothLog.w(TAG, Util.getMethodLine()
					+ "bAbroadVersion=false,old protocal");
			downLoad_old(path, dlCB);
			return;
		}

		// Probe frame: the device answers 0x80 0x01 if it speaks the abroad protocol
		byte tmpdata = (byte) 0x80;
		dataArray.clear();
		dataArray.add(Byte.valueOf(tmpdata));

		// Receive state is cleared again just before the probe so leftover bytes are not read as
		// its reply.
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		downloadRcvLen = 0;
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}
		ret = downloadSendData(dataArray, 2000);
		// A negative return means the probe was not sent; the download ends with -3.
		if (ret < 0) {
			BluetoothLog.w(TAG, Util.getMethodLine()
					+ "downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w(TAG, Util.getMethodLine() + "mDownLoadCondition block");
		// Waits at most 10 s for the probe reply. If nothing changes mDownloadState meanwhile, it
		// stays DOWNLOAD_START and ends in the default branch with error -3.
		mDownLoadCondition.block(10000);
		// Re-arms the condition so a later block() waits again instead of returning at once.
		mDownLoadCondition.close();
		BluetoothLog.w(TAG, Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w(TAG, Util.getMethodLine() + "mDownloadState="
				+ mDownloadState);

		if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE) {
			switch (mDownloadState) {
				// A silent device is treated as an old-protocol device; downloadFlag stays true
				// for that path.
				case DOWNLOAD_TIMEOUT:
					// No answer to the probe: fall back to the old protocol
					BluetoothLog.e(TAG, Util.getMethodLine() + "old protocal");
					downLoad_old(path, dlCB);
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e(TAG, Util.getMethodLine()
							+ "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (dlCallback != null) {
								dlCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				default:
					BluetoothLog.e(TAG, Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (dlCallback != null) {
								dlCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
			}
		} else {
			// The reply check reads two bytes, so a shorter reply counts as a failure (-3).
			if (downloadRcvLen < 2) {
				BluetoothLog.e(TAG, Util.getMethodLine()
						+ "downloadRcvLen==0");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback.onDownloadError(-3);
						}
					}
				}.start();
				return;
			}

			int i = 0;
			byte tmprcv1 = downloadRcvData[i++];
			byte tmprcv2 = downloadRcvData[i++];

			if ((tmprcv1 == (byte) 0x80) || (tmprcv2 == (byte) 0x01)) {

			} else {
				BluetoothLog.e(TAG, Util.getMethodLine()
						+ "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback.onDownloadError(-3);
						}
					}
				}.start();
				return;
			}
		}
		downLoad_Abroad(path, dlCB);
	}


	@Override
	public void downLoad(String path, L_DownloadCallback dlCB, String hardcfg) {
		BluetoothLog.w(TAG, Util.getMethodLine()
				+ "downLoad(path, dlCB, hardcfg) begin");
		BluetoothLog.w(TAG, Util.getMethodLine() + "filePath=" + path
				+ ",hardcfg=" + hardcfg);
		dlCallback_temp = dlCB;
		bDownloadSuspend = false;
		if (mOpenState == false) {
			BluetoothLog.e(TAG, Util.getMethodLine() + "Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(-6);
					}
				}
			}.start();
			return;
		}
		if (downloadFlag == true) {
			BluetoothLog.e(TAG, Util.getMethodLine()
					+ "is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
						dlCallback_temp.onDownloadError(-7);
					}
				}
			}.start();
			return;
		}
		mDownLoadCondition = new ConditionVariable();
		dlCallback = dlCB;
		downloadFlag = true;
		// With hardcfg, only the old protocol is handled.
		if (bAbroadVersion == false) {
			BluetoothLog.w(TAG, Util.getMethodLine()
					+ "bAbroadVersion=false,old protocal");
			downLoad_cfg(path, dlCB, hardcfg);
			return;
		} else {
			BluetoothLog.w(TAG, Util.getMethodLine() + "no support");
			downloadFlag = false;
			return;
		}
	}

	/**
	 * Sends a LANDI-UNS file to the open device in this order: optional buffer clear, a 0x70
	 * handshake with CRC and size, a 0x06,0x42 handshake, 4096-byte frames, then the finish
	 * command. Every exit resets the state fields and reports through dlCallback on a new thread;
	 * nothing is returned.
	 */
	private void downLoad_Abroad(String path,L_DownloadCallback dlCB){
		// dlCallback is set only after the open check, so on the not-open path the error goes
		// through dlCallback_temp and dlCallback keeps its earlier value.
		dlCallback_temp = dlCB;
		if(!mOpenState){
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
			
			//set status information
			dataArray.clear();
			// These resets restore the idle values (downloadFlag false, needWaitDataTimeout true).
			// Every exit repeats them before reporting, so the next call starts from the same
			// state.
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			// Callbacks run on a fresh thread, so this method may return before or after the
			// callback fires.
			new Thread(){
				public void run() {
					if(dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(-6);
					}
				};
			}.start();
			
			return;
		}
		
		dlCallback = dlCB;
		
		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		// Clears any response left from an earlier download before the first check reads it.
		for(int i=0;i<downloadRcvData.length;i++){
			downloadRcvData[i] = (byte)0x00;
		}
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "filePath=" + path));
		
		FileInputStream is = null;
		int size = 0;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad FileNotFoundException--1"));
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-4);
					}
				};
			}.start();
			
			return ;
		}
		
		try {
			// available() is taken as the whole file size. The readLen check below rejects a read
			// that returns fewer bytes.
			size = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad IOException--1"));
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-5);
					}
				};
			}.start();
			
			return ;
		}
		byte[] rawFileData = new byte[size];
		int readLen = 0;
		try {
			readLen = is.read(rawFileData);
		} catch (IOException e1) {
			e1.printStackTrace();
			
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "is.read failed--IOException--");
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-5);
					}
				};
			}.start();
			
			return;
		}
		
		if(readLen != size)
		{
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "file size!=readLen,size="+size+",readLen="+readLen);
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-5);
					}
				};
			}.start();
			return;
		}
		
		// Must stay before the 16-byte header copy below; a shorter file would overrun rawFileData
		// there. Reported as -1, the same code as an unknown file type.
		if(readLen < 16){
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "fileLen<16, no surport this file");
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-1);
					}
				};
			}.start();
			return;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "is.close() failed--IOException--11--");
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-5);
					}
				};
			}.start();
			return ;
		}
		
		int type = -1;//3:UNS file
		
		//find uns file
		byte[] fileTypeData_uns = new byte[16];	
		// The type marker is searched for in the first 16 bytes only.
		for(int i=0;i<16;i++){
				fileTypeData_uns[i] = rawFileData[i];
		}
		try {
			// Every Java platform must support UTF-8, so the catch below is not expected to run.
			String fileTypeString = new String(fileTypeData_uns,new String("UTF-8"));
			
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "fileTypeString=" + fileTypeString));
			
			// contains() accepts the marker at any offset within the 16 bytes.
			if(fileTypeString.contains("LANDI-UNS"))
			{
				BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "file is UNS file");
				type = 3;
			}
			else
			{
				BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "no surport type");
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-1);
						}
					};
				}.start();
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + "UnsupportedEncodingException");
		}
		
		//clear device buffer
		if(bDownloadClear)
		{
			BluetoothLog.d("BluetoothCommManager",Util.getMethodLine() + "clear device buffer");
			dataArray.clear();
			// Clear command 0x30,0x43. Success needs the reply to start with 0x30,0x05; any
			// failure here reports -16 and resets bDownloadClear.
			byte tmpdata = (byte)0x30;
			dataArray.add(tmpdata);
			tmpdata = (byte)0x43;
			dataArray.add(tmpdata);
			downloadRcvLen = 0;
			for(int i=0;i<downloadRcvData.length;i++){
				downloadRcvData[i] = (byte)0x00;
			}
			downloadSendFramFlag = false;
			needWaitDataTimeout = true;
			
			int ret = this.downloadSendData(dataArray, 10000);
			if(ret < 0){
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				bDownloadClear = false;
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-16);
						}
					};
				}.start();
				return ;
			}
			else
			{
				//wait for DownLoadCondition Timeout
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
				// Waits up to 10 s whether or not the device answers. close() re-arms the
				// condition so the next block() waits again rather than returning at once.
				mDownLoadCondition.block(10000);
				mDownLoadCondition.close();
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
				
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
				// Only DOWNLOAD_RECEIVE continues. Timeout, error and any other state end the
				// download.
				switch(mDownloadState){
					case DOWNLOAD_TIMEOUT://wait for rcv timeout
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
						
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						bDownloadClear = false;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-16);
								}
							};
						}.start();
						return ;
					case DOWNLOAD_RECEIVE:
						break;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
						
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						bDownloadClear = false;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-16);
								}
							};
						}.start();
						return;
					default:
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
						
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						bDownloadClear = false;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-16);
								}
							};
						}.start();
						return ;
				}
				
				if((downloadRcvData[0] == (byte)0x30) && (downloadRcvData[1] == (byte)0x05))
				{
					BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "clear device buf successful"));
				}
				else
				{
					BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "clear device buf failed"));
					
					//set status information
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					bDownloadClear = false;
					
					new Thread(){
						public void run() {
							if(dlCallback != null)
							{
								dlCallback.onDownloadError(-16);
							}
						};
					}.start();
					return;
				}
			}
		}
		
		CRC16 verify_crc16 = new CRC16();
		// CRC over the whole file. The device echoes a CRC in its handshake reply, and a match
		// allows resuming.
		short cac_uns_CRC16 = verify_crc16.getCrc(rawFileData);
		byte cac_uns_CRC16_low= (byte) (cac_uns_CRC16 & 0xFF);
		// The short is sign-extended before the shift, so & 0xFF keeps only the high byte; e.g.
		// 0x1234 gives hi 0x12, lo 0x34.
		byte cac_uns_CRC16_hi= (byte) (cac_uns_CRC16 >> 8 & 0XFF);
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "cac_uns_CRC16_hi="+(cac_uns_CRC16_hi&0xff)+",cac_uns_CRC16_low="+(cac_uns_CRC16_low&0xff)+",cac_uns_CRC16="+(cac_uns_CRC16&0xffff));
		
		// Rounds up to whole 4096-byte frames: size 4096 gives 1, 5000 gives 2, 8193 gives 3.
		int totalframe =(size + 4096 -1) / 4096;	
		byte[] data = new byte[20];
		data[0] = (byte)0x70;//cmd
		data[1] = cac_uns_CRC16_hi;//CRC16,high byte
		data[2] = cac_uns_CRC16_low;//CRC16,low byte
		// Size is sent big-endian; e.g. 5000 = 0x00001388 becomes 00 00 13 88.
		data[3] = (byte) ((size >> 24) & 0xFF);
		data[4] = (byte) ((size >> 16) & 0xFF);
		data[5] = (byte) ((size >> 8) & 0xFF);
		data[6] = (byte) (size & 0xFF);
		
		int i = 0;	
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "size="+size+",data[3]="+(data[3]&0xff)+",data[4]="+(data[4]&0xff)+",data[5]="+(data[5]&0xff)+",data[6]="+(data[6]&0xff)));
		
		dataArray.clear();
		// Only the first 7 of the 20 bytes (cmd, CRC hi, CRC lo, 4 size bytes) are sent.
		for(i=0;i<7;i++)
		{
			dataArray.add(data[i]);
		}
		
		downloadRcvLen = 0;
		for(i=0;i<downloadRcvData.length;i++)
		{
			downloadRcvData[i] = (byte)0x00;
		}
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		
		int ret = downloadSendData(dataArray, 10000);
		if(ret < 0)
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return ;
		}
		
		//wait for DownLoadCondition Timeout
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
		switch(mDownloadState){
			case DOWNLOAD_TIMEOUT://wait for rcv timeout
				BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-3);
						}
					};
				}.start();
				
				return;
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-3);
						}
					};
				}.start();
				return ;
			default:
				BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-3);
						}
					};
				}.start();
				return;
		}
		
		//check hand shake rsp
		byte tmprcv = downloadRcvData[0];
		// The handshake reply must start with 0x70; bytes 1-2 hold the device's CRC and bytes 3-4
		// a frame number.
		if(tmprcv != (byte)0x70)
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "hand shake failed,tmprcv!=0x70"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return ;
		}

		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Big-endian frame number. The & 0xFF00 undoes sign extension of a negative byte; e.g.
		// 0x01,0x02 gives 258, 0xFF,0xFF gives 65535.
		int rcvFrameno = ((((256*downloadRcvData[3])) & 0xFF00) + ((downloadRcvData[4] & 0x00FF)));
		// 65535 is treated as "start from frame 0".
		if(rcvFrameno == 65535){
			rcvFrameno = 0;
		}
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "rcv_CRC16_hi = "+rcv_CRC16_hi+",rcv_CRC16_low="+rcv_CRC16_low+",rcvFrameno="+rcvFrameno));	
		
		boolean sendAllFrame = false;
		// When the device reports the same CRC, frames below rcvFrameno are skipped (resume).
		// Otherwise every frame is sent from 0.
		if(cac_uns_CRC16_hi == rcv_CRC16_hi && cac_uns_CRC16_low == rcv_CRC16_low)
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "receive crc==send crc"));
			sendAllFrame = false;
		}
		else
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "receive crc!=send crc"));
			sendAllFrame = true;
		}
		
		//second hand shake: send 0x06,0x42
		dataArray.clear();
		// Second handshake. The device must echo 0x06,0x42 before any frame is sent.
		byte tmpdata = (byte)0x06;
		dataArray.add(tmpdata);
		tmpdata = (byte)0x42;
		dataArray.add(tmpdata);
		downloadRcvLen = 0;
		for(i=0;i<downloadRcvData.length;i++){
			downloadRcvData[i] = (byte)0x00;
		}
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		ret = this.downloadSendData(dataArray, 10000);
		if(ret < 0){
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return ;
		}
		
		//wait for DownLoadCondition Timeout
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
		switch(mDownloadState){
		case DOWNLOAD_TIMEOUT://wait for rcv timeout
			BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return;
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return ;
		default:
			BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
					
			return;
		}
		
		//check hand shake response by 0x06,0x42
		if((downloadRcvData[0] == (byte)0x06) && (downloadRcvData[1] == (byte)0x42))
		{
		}
		else
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B"));
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			
			return;	
		}
		
		//sleep 100ms before sending frames
		try {
			// An interrupt here or between frames aborts the whole download with -100.
			Thread.sleep(100);		
		} catch (InterruptedException e2) {
			e2.printStackTrace();
			
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad IOException"));
			
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-100);
					}
				};
			}.start();
			
			return ;
		}
		
		// Each sub-frame carries at most 1024 data bytes behind a 4-byte header: frame number hi,
		// frame number lo, flag, 0.
		byte[] rawData= new byte[1024];//raw data,needn't pack
		byte[] packData= new byte[1028];//frame number, frame flag and raw data
		
		i = 0;
		int sendLen = 0;//distinguish rawFileData's send len
		int sendLeft = size;//distinguish rawFileData residuary send len

		for(i=0;i<totalframe;i++)
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "totalFrame="+totalframe+",rcvFrameno="+rcvFrameno+",i="+i));	
			int j=0;
			// Each 4096-byte frame goes out as up to four 1024-byte sub-frames, j = 0 to 3072.
			for(j=0;j<4096;j+=1024)
			{
				//stop download
				if(bDownloadSuspend)
				{

					int retValue = this.downloadSuspend_internal();
					if(retValue == 0)
					{
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoadSuspend ok"));
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-14);
								}
							};
						}.start();
					}
					else
					{
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "downLoadSuspend failed"));
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-15);
								}
							};
						}.start();
					}
					
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					bDownloadSuspend = false;
					
					return;
				}
				
				int realsize = 0;
				int h = 0;
				int singleSendLen = 0;//send len in  single robert data
				
				//compute single packdata send len
				if(sendLeft > 1024){
					singleSendLen = 1024;
				}
				else{
					singleSendLen = sendLeft;
				}
				
				BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "h="+h+",sendLen="+sendLen+",sendLeft="+sendLeft);
				
				for(h=0;h<singleSendLen;h++)
				{
					// Data is copied and sendLen advanced even for skipped frames, so file offsets
					// stay aligned with frame numbers when resuming.
					rawData[h] = rawFileData[h+sendLen];
				}
				realsize = h;
				
				sendLen += realsize;
				sendLeft = size-sendLen;
	
				// A frame is sent if resuming is off, or if its number is at or past the
				// device-reported frame. Sub-frames left empty after the end of the file are not
				// sent.
				if(((sendAllFrame) || (i >= rcvFrameno)) && (realsize > 0))
				{
					// Frame numbers fill two bytes, so only 0..65535 fit; 65535 also serves as the
					// reply value meaning start over.
					packData[0] = (byte) (i / 256);
					packData[1] = (byte) (i % 256);
					// 0x80 marks the last sub-frame of a frame: the fourth one (j==3072), any
					// sub-frame shorter than 1024 bytes, or the one that reaches the end of the file.
					if(j==3072||realsize<1024||sendLeft<1)
					{
						packData[2] = (byte) 0x80;//last robert frame
					}
					else
					{
						packData[2] = 0x00;//middle robert frame
					}
					packData[3] = 0x00;
					
					BluetoothLog.w("BluetoothCommManager",Util.getMethodLine() + "sendData[2]="+packData[2]+",sendData[3]="+packData[3]+",realsize="+realsize);
					
					System.arraycopy(rawData, 0, packData, 4, realsize);
					
					dataArray.clear();
					for(int k=0;k < realsize+4;k++)
					{
						dataArray.add(packData[k]);
					}
					
					
					// Data frames use the frame-send mode (downloadSendFramFlag true,
					// needWaitDataTimeout false) and a 1 s send timeout. Commands use the opposite
					// flags and 10 s.
					downloadSendFramFlag = true;
					needWaitDataTimeout = false;
					ret = this.downloadSendData(dataArray, 1000);
					if(ret < 0){
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-100);
								}
							};
						}.start();
						
						return ;
					}
					else
					{
						//wait for DownLoadCondition Timeout
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
						mDownLoadCondition.block(10000);
						mDownLoadCondition.close();
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
						
						BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
						// For data frames only DOWNLOAD_SEND_OK continues. A timeout reports -12;
						// other states report -100.
						switch(mDownloadState){
							case DOWNLOAD_TIMEOUT://wait for rcv timeout
								BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
								//set status information
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								
								new Thread(){
									public void run() {
										if(dlCallback != null)
										{
											dlCallback.onDownloadError(-12);
										}
									};
								}.start();
								
								return;
							case DOWNLOAD_SEND_OK:
								break;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
								//set status information
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								
								new Thread(){
									public void run() {
										if(dlCallback != null)
										{
											dlCallback.onDownloadError(-100);
										}
									};
								}.start();
								
								return ;
							default:
								BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
								//set status information
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								
								new Thread(){
									public void run() {
										if(dlCallback != null)
										{
											dlCallback.onDownloadError(-100);
										}
									};
								}.start();
								return;
						}
						//one frame send OK;
						
						try{
							Thread.sleep(30);
						}catch(InterruptedException e){
							e.printStackTrace();
							BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad IOException"));
							//set status information
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							
							new Thread(){
								public void run() {
									if(dlCallback != null)
									{
										dlCallback.onDownloadError(-100);
									}
								};
							}.start();
							
							return ;
						}
					}
				}
			}
			// Progress is reported only for frames actually sent, so skipped frames produce no
			// callback when resuming.
			if((sendAllFrame) || (i >= rcvFrameno))
			{
				final int temp1 = i;
				final int temp2 = totalframe;
				//download progress
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							// Reports a 1-based frame count; e.g. the first of 3 frames reports
							// 1,3.
							dlCallback.onDownloadProgress(temp1+1,temp2);
						}
					};
				}.start();
			}
		}
		
		if(i == totalframe)
		{
			dataArray.clear();
			for(int k = 0;k < downloadFinishData.length;k++)
			{
				dataArray.add(downloadFinishData[k]);
			}
			
			downloadRcvLen = 0;
			for(int j=0;j<downloadRcvData.length;j++)
			{
				downloadRcvData[j] = (byte)0x00;
			}
			downloadSendFramFlag = false;
			needWaitDataTimeout = true;
			
			// Finish timeout grows with file size: 6000 ms plus 0.04 ms per byte; e.g. size 100000
			// gives 10000 ms.
			long timeout = 6000L + (long)(0.04*size);
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "size="+size+",timeout="+timeout));
			ret = this.downloadSendData(dataArray, timeout);
			if(ret < 0){
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downloadSendData failed"));
				//set status information
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				
				new Thread(){
					public void run() {
						if(dlCallback != null)
						{
							dlCallback.onDownloadError(-100);
						}
					};
				}.start();
				
				return ;
			}
			else
			{		
				//wait for DownLoadCondition Timeout
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition block"));
				// Waits 5 ms longer than the send timeout.
				mDownLoadCondition.block(timeout+5);
				mDownLoadCondition.close();
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownLoadCondition close"));
				
				BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "mDownloadState=" + mDownloadState));
				switch(mDownloadState){
					case DOWNLOAD_TIMEOUT://wait for rcv timeout
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_TIMEOUT"));
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-100);
								}
							};
						}.start();
						
						return;
					case DOWNLOAD_RECEIVE:
						break;
					case DOWNLOAD_ERROR:
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "DOWNLOAD_ERROR"));
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-100);
								}
							};
						}.start();
						
						return ;
					default:
						BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "default--DOWNLOAD_ERROR"));
						//set status information
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread(){
							public void run() {
								if(dlCallback != null)
								{
									dlCallback.onDownloadError(-100);
								}
							};
						}.start();
						return;
				}
				
				// 0x60,0x05 is the only reply accepted as success; anything else reports -100.
				if((downloadRcvData[0] == (byte)0x60) && (downloadRcvData[1] == (byte)0x05))
				{					
					BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "Download successful"));
					//set status information
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					
					new Thread(){
						public void run() {
							if(dlCallback != null)
							{
								dlCallback.onDownloadComplete();
							}
						};
					}.start();
					
					// closeResource() is called only on successful completion; failure paths leave
					// the resource open.
					closeResource();
					return;
				}
				else
				{
					BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05"));
					//set status information
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;	
					
					new Thread(){
						public void run() {
							if(dlCallback != null)
							{
								dlCallback.onDownloadError(-100);
							}
						};
					}.start();
					
					return;
				}
			}
		}	
		else
		{
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "Download failed--"+i+" files downloaded"));
			//set status information
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread(){
				public void run() {
					if(dlCallback != null)
					{
						dlCallback.onDownloadError(-100);
					}
				};
			}.start();
		}
		
	}

	
	/**
	 * Reads the whole file, sets downloadVendor from the file name, rejects unreadable or short
	 * files, and hands the bytes to the byte[] overload. Unlike downLoad_Abroad it sets dlCallback
	 * before any check.
	 */
	private void downLoad_old(String filePath,L_DownloadCallback dlCB){
		
		BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "filePath=" + filePath));
		
		downloadVendor = 0;//landi download file
		dlCallback_temp = dlCB;
		dlCallback = dlCB;
		
		// The suffix test is case-sensitive for these two spellings only; a name ending in "Nlp"
		// keeps downloadVendor at 0.
		if((filePath.endsWith("NLP"))||(filePath.endsWith("nlp"))){
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "newLand download--0"));
			downloadVendor = 1;//newland download file
		}
		
		byte[] rawFileData = file2Bytes(filePath);
		
		int size = rawFileData.length;
		
		//a single byte holds the error code of reading the file
		if(size == 1){
			BluetoothLog.w("BluetoothCommManager",(Util.getMethodLine() + "downLoad FileNotFoundException"));
			// A one-byte result is always read as an error code. 1 maps to -4 (not found) and 2
			// maps to -5 (read failure).
			switch(rawFileData[0])
			{
				case 1:
					failDownload(-4);
					break;
				case 2:
					failDownload(-5);
					break;
				// Any other one-byte value returns without calling the callback.
				default:
					break;
			}	
			return ;
		}
		// Files of 2 to 15 bytes are rejected with -1, as in downLoad_Abroad.
		if(size < 16){
			BluetoothLog.e("BluetoothCommManager",(Util.getMethodLine() + "fileLen<16, no surport this file"));
			
			failDownload(-1);
			return ;
		}
		
		downLoad_old(rawFileData, dlCB);
		
	}


	/**
	 * Resets all transfer state and reports errorCode on a new thread. The callback can therefore
	 * run after the caller has returned.
	 */
	private void failDownload(final int errorCode) {
		dataArray.clear();
		downloadFlag = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		needWaitDataTimeout = true;
		mDownloadState = DownLoadState.DOWNLOAD_END;

		new Thread() {
		public void run() {
			if(dlCallback!=null){
				dlCallback.onDownloadError(errorCode);
			}
		}
		}.start();
	}


	/**
	 * Sends a file to the device over the open link. With vendor 0, a LANDI-UNS package is checked
	 * against its own CRC and each embedded file is sent in turn. Anything else goes as one file.
	 * The order is: 0x70 frame with CRC, wait, file data, finish frame, wait.
	 */
	private void downLoad_old(byte[] rawFileData, L_DownloadCallback dlCB) {
		byte ctrl_command = 0x70;
		short data_CRC16 = 0;
		byte data_CRC16_hi = 0x00;
		byte data_CRC16_low = 0x00;
		int i = 0;
		int fileNum = 0;
		int ret = 0;
		int j = 0, k = 0;
		
		// dlCallback is only replaced once the device is open. The not-open error therefore goes
		// through this copy to the new caller's callback, not to a previous download's.
		dlCallback_temp = dlCB;

		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + " Device is not open");

			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			new Thread() {
			public void run() {
				if(dlCallback_temp!=null){
					dlCallback_temp.onDownloadError(-6);
				}
			}
			}.start();
			
			return;
		}

		dlCallback = dlCB;

		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		// Set before any frame is sent. Every exit path below puts it back to true along with the
		// other flags.
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;

		for (i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}

		int size = rawFileData.length;;
		byte[] fileTypeData = new byte[16];
		String fileTypeString = null;
		int type = -1;

		// Only vendor 0 reads a type tag from the first 16 bytes. Vendor 1 sends with type 0x32,
		// and any other vendor leaves type at -1. Both take the single-file path.
		if (this.downloadVendor == 0) {

			// A file shorter than the 16-byte tag fails with -13 before anything is sent.
			if (size < fileTypeData.length) {
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "file too short, size=" + size);
				failDownload(-13);
				return;
			}

			for (i = 0; i < fileTypeData.length; i++) {
				fileTypeData[i] = rawFileData[i];
			}

			try {
				fileTypeString = new String(fileTypeData, new String("UTF-8"));

				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "fileTypeString=" + fileTypeString);

				// The first match wins, so the order matters. A tag containing both "USER" and
				// "PAR" is taken as USER, and the broad "GM" test comes last.
				if (fileTypeString.contains("CTRL")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is CTRL file");
					type = 0;
				} else if (fileTypeString.contains("USER")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is USER file");
					type = 1;
				} else if (fileTypeString.contains("PAR")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is PARA file");
					type = 2;
				} else if (fileTypeString.contains("LANDI-UNS")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is UNS file");
					type = 3;
				} else if (fileTypeString.contains("FONT")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is FONT file");
					type = 4;
				} else if (fileTypeString.contains("USCFG")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is USCFG file");
					type = 5;
				} else if (fileTypeString.contains("DBCFG")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is DBCFG file");
					type = 6;
				} else if (fileTypeString.contains("PMPT")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is PROMPT file");
					type = 7;
				} else if (fileTypeString.contains("BTFW")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is BTFW file");
					type = 8;
				} else if (fileTypeString.contains("GM")) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "file is GM file");					
					type = 9;							
				}		
				else {
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine()
							+ "no surport type, set type=NO_SUPPORT, then download it to mPOS directly");
					// Unrecognised tags are not rejected at this level. They are sent as a single
					// file with type 0x33.
					type = 0x33;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "download:UnsupportedEncodingException");
			}
		} else if (this.downloadVendor == 1) {
			type = 0x32;
		}
		// i is reused as the count of files sent. The final check compares it with fileNum.
		i = 0;
		byte uns_CRC16_low = 0x00;
		byte uns_CRC16_hi = 0x00;
		if (type == 0x03) {
			isUnsFileDownload = true;
			// Header layout: bytes 16-17 hold the CRC16 low then high, and bytes 18-19 the file
			// count, little-endian. The file table starts at byte 128, with 32 bytes per entry.
			if (size < 20) {
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "uns header too short, size=" + size);
				failDownload(-13);
				return;
			}
			uns_CRC16_low = rawFileData[16];
			uns_CRC16_hi = rawFileData[17];
			// The masks strip Java's sign extension of bytes. Example: byte 18 = 0x02 and byte 19
			// = 0x01 give 0x0102 = 258 files.
			fileNum = (((int) rawFileData[19] * 256) & 0xFF00)
					+ (((int) rawFileData[18]) & 0xFF);
			// Example: 3 entries need 128 + 96 = 224 bytes. Even an empty table needs 128 bytes.
			if (128 + fileNum * 32 > size) {
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "uns file table out of range, fileNum=" + fileNum
						+ ",size=" + size);
				failDownload(-13);
				return;
			}
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "rawFileData[16]=" + rawFileData[16]
					+ ",rawFileData[17]=" + rawFileData[17] + ",rawFileData[18]=" + rawFileData[18]
					+ ",rawFileData[19]=" + rawFileData[19]);
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "((int)rawFileData[18])&0xff="
					+ (((int) rawFileData[18]) & 0xFF));
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "fileNum=" + fileNum);
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);
			// The CRC covers everything after the CRC field, from byte 18 to the end, including
			// the file count and the table.
			byte[] unsCrcData = new byte[size - 18];
			for (j = 18; j < size; j++) {
				unsCrcData[j - 18] = rawFileData[j];
			}

			CRC16 verify_crc16 = new CRC16();
			short cac_uns_CRC16  = verify_crc16.getCrc(unsCrcData);
			
			byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0x00FF);
			byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0x00FF);
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()
					+ "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi&0xFF) + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low&0xFF)
					+ ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xFFFF));

			if (cac_uns_CRC16_low != uns_CRC16_low
					|| cac_uns_CRC16_hi != uns_CRC16_hi) {
				BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "uns CRC wrong");

				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
				public void run() {
					if(dlCallback!=null){
						dlCallback.onDownloadError(-13);
					}
				}
				}.start();
				return;
			}
			int fileLen = 0;
			int fileOffSet = 0;
			// The first pass only validates entries and totals frames. A bad entry therefore fails
			// before anything is sent to the device.
			AllFileTotalFrame = 0;
			currentDownloadFrame = 0; 
			for (k = 0; k < fileNum; k++) {
				// Entry bytes 0-3 are the little-endian offset and bytes 4-7 the length. A top
				// byte of 0x80 or more makes the int negative, and the check below rejects that.
				fileOffSet = (((int) rawFileData[128 + k * 32 + 3] * 256 * 256 * 256) & 0xFF000000)
						+ (((int) rawFileData[128 + k * 32 + 2] * 256 * 256) & 0X00FF0000)
						+ (((int) rawFileData[128 + k * 32 + 1] * 256) & 0X0000FF00)
						+ (((int) rawFileData[128 + k * 32]) & 0X000000FF);

				fileLen = (((int) rawFileData[128 + k * 32 + 7] * 256 * 256 * 256) & 0xFF000000)
						+ (((int) rawFileData[128 + k * 32 + 6] * 256 * 256) & 0X00FF0000)
						+ (((int) rawFileData[128 + k * 32 + 5] * 256) & 0X0000FF00)
						+ (((int) rawFileData[128 + k * 32 + 4]) & 0X000000FF);

				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k + ",fileOffSet=" + fileOffSet
						+ ",fileLen=" + fileLen);

				// fileLen must hold at least the 16-byte tag. The end is checked as size -
				// fileOffSet so that fileOffSet + fileLen cannot overflow int.
				if (fileOffSet < 0 || fileLen < fileTypeData.length || fileLen > size - fileOffSet) {
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
							+ ",file entry out of range, size=" + size);
					failDownload(-13);
					return;
				}

				for (j = 0; j < 16; j++) {
					fileTypeData[j] = rawFileData[j + fileOffSet];
				}

				// Entries have no LANDI-UNS branch. A nested package is rejected with -2, the same
				// as an unknown tag.
				type = -1;
				try {
					fileTypeString = new String(fileTypeData,
							new String("UTF-8"));
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
							+ ",fileTypeString=" + fileTypeString);

					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is CTRL file");
						type = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is USER file");
						type = 1;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is PARA file");
						type = 2;

						// Only the first 8192 bytes of a PAR file are sent, and the frame count
						// uses the capped length.
						if (fileLen > 8192) {
							BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
									+ ",PARA file--fileLen=" + fileLen
									+ ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
									+ ",PARA file--fileLen=" + fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is FONT file");
						type = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is USCFG file");
						type = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is DBCFG file");
						type = 6;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is PROMPT file");
						type = 7;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is BTFW file");
						type = 8;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",file is GM file");						
						type = 9;							
					}
					else {
						BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "k=" + k
								+ ",no surport type--0");

						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;

						new Thread() {
						public void run() {
							if(dlCallback!=null){
								dlCallback.onDownloadError(-2);
							}
						}
						}.start();
						
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
							+ ",UnsupportedEncodingException--11");
				}
				// Frames are 4096 bytes, rounded up. Example: 4097 bytes is 2 frames, and 8192
				// bytes is also 2.
				int singleFileTotalFrame = (fileLen+4096-1)/4096;
				AllFileTotalFrame += singleFileTotalFrame;
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);
			}
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "AllFileTotalFrame="+AllFileTotalFrame);
			
			dataArray.clear();
			// The 0x70 frame sends the CRC high byte first, although the header stores it low byte
			// first.
			byte tmpdata = ctrl_command;
			dataArray.add(Byte.valueOf(tmpdata));
			dataArray.add(Byte.valueOf(uns_CRC16_hi));
			dataArray.add(Byte.valueOf(uns_CRC16_low));

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;

			// A failed send of the 0x70 frame is reported as -3.
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
				public void run() {
					if(dlCallback!=null){
						dlCallback.onDownloadError(-3);
					}
				}
				}.start();

				return;
			}

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition block");
			// Waits up to 10 s for the condition to be opened, then close() re-arms it for the
			// next wait. Only DOWNLOAD_SEND_OK lets the transfer go on. If nothing changes
			// mDownloadState during the wait, it is still DOWNLOAD_START and ends in the default
			// branch.
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()  + "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				// These branches reset state and return without calling dlCallback.
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}
			}
	
			// The second pass re-reads the table validated above. The bytes are unchanged, so the
			// bounds still hold.
			for (i = 0; i < fileNum; i++) {
				fileOffSet = (((int) rawFileData[128 + i * 32 + 3] * 256 * 256 * 256) & 0xFF000000)
						+ (((int) rawFileData[128 + i * 32 + 2] * 256 * 256) & 0X00FF0000)
						+ (((int) rawFileData[128 + i * 32 + 1] * 256) & 0X0000FF00)
						+ (((int) rawFileData[128 + i * 32]) & 0X000000FF);
				
				fileLen = (((int) rawFileData[128 + i * 32 + 7] * 256 * 256 * 256) & 0xFF000000)
						+ (((int) rawFileData[128 + i * 32 + 6] * 256 * 256) & 0X00FF0000)
						+ (((int) rawFileData[128 + i * 32 + 5] * 256) & 0X0000FF00)
						+ (((int) rawFileData[128 + i * 32 + 4]) & 0X000000FF);

				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",fileOffSet=" + fileOffSet
						+ ",fileLen=" + fileLen);
				// fileData holds the full entry. The PAR cap is applied after this copy, so only
				// par_fileData is trimmed.
				byte[] fileData = new byte[fileLen];

				for (j = fileOffSet, k = 0; j < fileOffSet + fileLen; j++, k++) {
					fileData[k] = rawFileData[j];
				}

				for (j = 0; j < 16; j++) {
					fileTypeData[j] = fileData[j];
				}

				
				type = -1;
				try {
					fileTypeString = new String(fileTypeData,
							new String("UTF-8"));
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",fileTypeString="
							+ fileTypeString);

					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is CTRL file");
						type = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is USER file");
						type = 1;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is PARA file");
						type = 2;

						if (fileLen > 8192) {
							BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",PARA file--fileLen="
									+ fileLen + ",set it to 8192");
							fileLen = 8192;
						} else {
							BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",PARA file--fileLen="
									+ fileLen);
						}
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is FONT file");
						type = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is USCFG file");
						type = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is DBCFG file");
						type = 6;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is PROMPT file");
						type = 7;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is BTFW file");
						type = 8;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
								+ ",file is GM file");						
						type = 9;							
					}
					else {
						BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "i=" + i + ",no surport type--0");

						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						
						
						new Thread() {
						public void run() {
							if(dlCallback!=null){
								dlCallback.onDownloadError(-2);
							}
						}
						}.start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "i=" + i
							+ ",UnsupportedEncodingException--11");
				}

				if (type == 2) {

						byte[] par_fileData = new byte[fileLen];
							for (j = 0; j < fileLen; j++) {
								par_fileData[j] = fileData[j];
							}
							ret = downLoadSingleFile(par_fileData, type, fileLen);
							if (ret != 0) {
								// A break leaves i below fileNum, which skips the finish frame.
								break;
							}
				}
				else				
				{
					ret = downLoadSingleFile(fileData, type, fileLen);
					if (ret != 0) {
						break;
					}
				}
				// Advanced by the capped length, which matches the total from the first pass.
				currentDownloadFrame += (fileLen+4096-1)/4096;
			}
		} else {
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + " not uns file");
			
			CRC16 verify_crc16 = new CRC16();
			// The CRC covers the whole raw file, even when a PAR file is then cut to 8192 bytes.
			data_CRC16  = verify_crc16.getCrc(rawFileData);
			
			data_CRC16_low = (byte) (data_CRC16 & 0x00FF);
			data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0x00FF);

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine()
					+ "0x70+crc-- data_CRC16 = " + (data_CRC16 & 0xFFFF) 
					+ ",data_CRC16_hi=" + (data_CRC16_hi&0xFF)
                    + ",data_CRC16_low=" + (data_CRC16_low&0xFF));

			dataArray.clear();
			byte tmpdata = ctrl_command;
			dataArray.add(Byte.valueOf(tmpdata));
			dataArray.add(Byte.valueOf(data_CRC16_hi)); 
			dataArray.add(Byte.valueOf(data_CRC16_low));

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;

			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "downloadSendData failed-");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
				public void run() {
					if(dlCallback!=null){
						dlCallback.onDownloadError(-3);
					}
				}
				}.start();
				return;
			}

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()  + "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}
			}

			// A non-package download counts as one file. isUnsFileDownload is cleared only here,
			// after the 0x70 handshake.
			fileNum = 1;
			currentDownloadFrame = 0;
			isUnsFileDownload = false;
			if (type == 2) {
				if (size > 8192) {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "PARA file--size="
							+ size + ",set it to 8192");
					size = 8192;
				} else {
					BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "PARA file--fileLen="
							+ size);
				}
				int singleFileTotalFrame = (size+4096-1)/4096;
				AllFileTotalFrame = singleFileTotalFrame;
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "AllFileTotalFrame="+AllFileTotalFrame);
                byte[] par_fileData = new byte[size];
				for (j = 0; j < size; j++) {
					par_fileData[j] = rawFileData[j];
				}
				ret = downLoadSingleFile(par_fileData, type, size);
				if (ret == 0) {
					i++;
				}
			} else {
				int singleFileTotalFrame = (size+4096-1)/4096;
				AllFileTotalFrame = singleFileTotalFrame;
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "AllFileTotalFrame="+AllFileTotalFrame);
				ret = downLoadSingleFile(rawFileData, type, size);
				if (ret == 0) {
					i++;
				}
			}
		}

		BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "fileNum=" + fileNum + ",i=" + i);
		// True only when every file was sent: fileNum files in the package loop, or one in the
		// single-file path. An empty package (fileNum 0) goes straight to the finish frame.
		if (i == fileNum) {
			dataArray.clear();
			for (k = 0; k < downloadFinishData.length; k++) {
				dataArray.add(Byte.valueOf(downloadFinishData[k]));
			}

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;

			// A failed send of the finish frame is reported as -100.
			ret = downloadSendData(dataArray, 1000);
			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;

				new Thread() {
				public void run() {
					if(dlCallback!=null){
						dlCallback.onDownloadError(-100);
					}
				}
				}.start();
				
				return;
			}

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()  + "mDownloadState=" + mDownloadState);
			if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK) {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",  Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}
			}

			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "Download successful");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			
			// The callback thread starts before closeResource(), so the two can run at the same
			// time.
			new Thread() {
			public void run() {
				if(dlCallback!=null){
					dlCallback.onDownloadComplete();
				}
			}
			}.start();
			this.closeResource();
		} else {
			BluetoothLog.w("BluetoothCommManager",  Util.getMethodLine() + "Download failed--" + i
					+ " files downloaded");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
		}
	}


    private void downLoad_cfg(String filePath, L_DownloadCallback dlCB, String harConfig){
        BluetoothLog.w("BluetoothCommManager",""+Util.getMethodLine()+"filePath=" + filePath +",hardcfg="+harConfig);
        // Reset on every call so a previous NLP file does not carry over.
        downloadVendor = 0;
        dlCallback_temp = dlCB;
        // Assigned before any error check because the error threads below read dlCallback when
        // they run, not when they are started.
        dlCallback = dlCallback_temp;

        // The suffix match is case-sensitive: only "NLP" or "nlp" set vendor 1, so "Nlp" stays 0.
        if(filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
            BluetoothLog.w("BluetoothCommManager",""+Util.getMethodLine()+"newLand download--0");
            downloadVendor = 1;
        }
        byte[] rawFileData = file2Bytes(filePath);
        // a single-byte result is an error code from file2Bytes
        if(rawFileData.length == 1){
            BluetoothLog.w("BluetoothCommManager",""+Util.getMethodLine()+"downLoad FileNotFoundException");
            // Code 1 maps to -4 and code 2 to -5. Any other single byte returns with no callback
            // at all.
            switch (rawFileData[0]) {
                case 1:
                    // Errors are reported on a new thread, so the callback fires only after
                    // downLoad_cfg has returned.
                    new Thread(){
                        @Override
                        public void run()
                        {
                            if(dlCallback != null)
                                dlCallback.onDownloadError(-4);
                        }}.start();
                    break;
                case 2:
                    new Thread(){
                        @Override
                        public void run()
                        {
                            if(dlCallback != null)
                                dlCallback.onDownloadError(-5);
                        }}.start();
                    break;
                default:
                    break;
            }
            downloadFlag = false;
            return;
        }

        int fileLen = rawFileData.length;
        if(fileLen < 16){
            BluetoothLog.e("BluetoothCommManager",""+Util.getMethodLine()+"fileLen<16, no surport this file");
            new Thread(){
                @Override
                public void run()
                {
                    if(dlCallback != null)
                        dlCallback.onDownloadError(-1);
                }}.start();
            downloadFlag = false;
            return;
        }

        byte[] newFileData = unsFileFilter(rawFileData, harConfig);
        // A lone byte 1 means no match for harConfig. Other single-byte results go on to
        // downLoad_old.
        if(newFileData.length == 1 && newFileData[0] == (byte)1){
            BluetoothLog.e("BluetoothCommManager",""+Util.getMethodLine()+"NOT_FIND_MATCH_FILE");
            new Thread(){
                @Override
                public void run()
                {
                    if(dlCallback != null)
                        dlCallback.onDownloadError(-18);
                }}.start();
            downloadFlag = false;
            return;
        }
        downLoad_old(newFileData, dlCB);
    }
 // /<下载时用于记录当前状态的变量

	/**
	 * Sends the download command and the file header (CRC and size), then streams
	 * the file in 4096-byte frames of 1024-byte blocks, reporting progress through
	 * dlCallback. Returns 0 when every frame was sent, -1 otherwise.
	 */
	private int downLoadSingleFile(byte[] rawFileData, int type, int size) {

		byte tmpdata = 0;
		byte[] data = null;
		byte tmprcv = 0;
		byte rcv_CRC16_low = 0;
		byte rcv_CRC16_hi = 0;
		byte data_CRC16_low = 0;
		byte data_CRC16_hi = 0;
		int ret = 0;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "begin,type=" + type);

		mDownloadState = DownLoadState.DOWNLOAD_START;
		// This stays false while the command is built. It is true for the 5 s command and header
		// sends, false for each 1 s block send, and reset to true on every error exit.
		needWaitDataTimeout = false;

		downloadSendFramFlag = false;
		downloadRcvLen = 0;

		// The buffer is zeroed so bytes left from an earlier reply cannot pass as a handshake.
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}

		dataArray.clear();
		// packaget download cmd,then sent it
		tmpdata = 0x50;
		dataArray.add(tmpdata);
		if (type == 0) {
			tmpdata = 0x43;
			dataArray.add(tmpdata);
		} else if (type == 1) {
			tmpdata = 0x55;
			dataArray.add(tmpdata);
		} else if (type == 2) {
			tmpdata = 0x50;
			dataArray.add(tmpdata);
		} else if (type == 4) {
			tmpdata = 0x44;
			dataArray.add(tmpdata);
		} else if (type == 5) {
			tmpdata = 0x47;
			dataArray.add(tmpdata);
		} else if (type == 6) {
			tmpdata = 0x48;
			dataArray.add(tmpdata);
		} else if (type == 7) {
			tmpdata = 0x4F;
			dataArray.add(tmpdata);
		} else if (type == 8) {
			tmpdata = 0x51;
			dataArray.add(tmpdata);
		} else if (type == 9) {
			tmpdata = 0x49;
			dataArray.add(tmpdata);
		} else if (type == 50) {
			tmpdata = 0x4E;
			dataArray.add(tmpdata);
		} else if (type == 0x33) {
			tmpdata = 0x4E;
			dataArray.add(tmpdata);
		} else {
			// For an unsupported type, state is reset and error -1 is reported before anything is
			// sent.
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			// Callbacks run on a new thread, so this method returns -1 without waiting on
			// application code.
			new Thread() {
				public void run() {
					if (dlCallback != null) {

						dlCallback.onDownloadError(-1);// /<no surport type
					}
				};
			}.start();
			return -1;
		}

		needWaitDataTimeout = true;
		ret = downloadSendData(dataArray, 5 * 1000);
		if (ret < 0) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "downloadSendData failed");

			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {

						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;
		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		// This waits up to 10 s, then closes the condition so the next block waits again. If
		// nothing changes mDownloadState, it stays DOWNLOAD_START and falls into the default error
		// branch.
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		switch (mDownloadState) {
		case DOWNLOAD_RECEIVE:
			break;

		case DOWNLOAD_TIMEOUT:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;

		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;
		default:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;
		}

		// recv terminal response to download cmd,analyze it
		tmprcv = downloadRcvData[0];
		if (tmprcv != 0x50) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "hand shake failed,tmprcv!=0x50");

			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;// handshake failed
		}
		rcv_CRC16_hi = downloadRcvData[1];
		rcv_CRC16_low = downloadRcvData[2];
		// Bytes 3 and 4 of the reply form a big-endian unsigned frame number. For example, 0x01
		// 0x02 gives 258. The 0xFF00 mask keeps a negative high byte correct: 0xFF gives 0xFF00,
		// not -256.
		int frameno = (0xFF00 & ((downloadRcvData[3]) * 256))
				+ (0xff & downloadRcvData[4]);

		// A reported frame number of 65535 is treated as 0, so resuming starts at the first frame.
		if (frameno == 65535) {
			frameno = 0;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = "
				+ rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low
				+ ",rcvFrameno=" + frameno);

		// then calculate upgrade file crc ,then sent it,then send file
		// size,then send startflag,then ready recv sent file finish resp
		dataArray.clear();
		// The header is 0x06, then the CRC high and low bytes, then four size bytes. Only the
		// first 7 bytes are sent.
		data = new byte[20];
		data[0] = 0x06;

		// crc

		CRC16 verify_crc16 = new CRC16();
		short data_CRC16 = verify_crc16.getCrc(rawFileData);
		data_CRC16_low = (byte) (data_CRC16 & 0xFF);
		data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xFF);
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "data_CRC16 = "
				+ (data_CRC16 & 0xFFFF) + ",data_CRC16_hi="
				+ (data_CRC16_hi & 0xFF) + ",data_CRC16_low="
				+ (data_CRC16_low & 0xFF));

		boolean sendAllFrame = false;
		// Matching CRCs let the transfer resume from frameno. Any mismatch forces every frame to
		// be resent.
		if (data_CRC16_hi == rcv_CRC16_hi
				&& data_CRC16_low == rcv_CRC16_low) {
			sendAllFrame = false;
		} else {
			sendAllFrame = true;
		}

		data[1] = data_CRC16_hi;
		data[2] = data_CRC16_low;

		// This rounds up to whole 4096-byte frames. For example, size 10000 gives (10000 + 4095) /
		// 4096 = 3.
		int totalframe = (size + 4096 - 1) / 4096;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size = " + size
				+ ",totalframe=" + totalframe + ",rcvFrameno=" + frameno);

		// /////total data length
		data[3] = (byte) ((size >> 24) & 0xFF);
		data[4] = (byte) ((size >> 16) & 0xFF);
		data[5] = (byte) ((size >> 8) & 0xFF);
		data[6] = (byte) ((size) & 0xFF);

		for (int i = 0; i < 7; i++) {
			dataArray.add(data[i]);
		}

		needWaitDataTimeout = true;
		ret = downloadSendData(dataArray, 5 * 1000);
		if (ret < 0) {
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",	Util.getMethodLine() + "mDownloadState=" + mDownloadState);

		switch (mDownloadState) {
		case DOWNLOAD_RECEIVE:
			break;
		case DOWNLOAD_TIMEOUT:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;

		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;
		default:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;
		}

		// analyze the response from the terminal

		tmprcv = downloadRcvData[0];
		// The reply to the header must start with 0x06 before any file data is streamed.
		if (tmprcv != 0x06) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "hand shake failed,tmprcv!=0x06");

			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {
						dlCallback.onDownloadError(-3);
					}
				};
			}.start();
			return -1;
		}

		try {
			// The 100 ms pause comes before streaming. An interrupt here aborts with error -100.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");

			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;

			new Thread() {
				public void run() {
					if (dlCallback != null) {

						dlCallback.onDownloadError(-100);
					}
				};
			}.start();
			return -1;
		}

		// handshake succeed,then send upgrdae file
		byte[] bulk = new byte[1024];
		// This holds a 4-byte block header plus up to 1024 data bytes.
		byte[] sendData = new byte[1028];

		int i = 0, j;
		int h = 0;

		// send frame
		int realsize = 0;
		int sendLen = 0;
		int sendLeft = size, singleSendLen = 0;
		for (i = 0; i < totalframe; i++) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame="
					+ totalframe + ",rcvFrameno=" + frameno + ",i=" + i);
			// j is the byte offset within the 4096-byte frame, so each frame is sent as four
			// 1024-byte blocks.
			for (j = 0; j < 4096; j += 1024) {
				if (bDownloadSuspend) {
					bDownloadSuspend = false;
					failDownload((downloadSuspend_internal() == 0) ? -14 : -15);
					return -1;
				}
				downloadSendFramFlag = true;
				h = 0;
				if (sendLeft > 1024) {
					singleSendLen = 1024;
				} else {
					singleSendLen = sendLeft;
				}
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=" + h
						+ ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
				for (h = 0; h < singleSendLen; h++) {
					bulk[h] = rawFileData[h + sendLen];
				}

				// After the copy loop, h equals singleSendLen.
				realsize = h;
				sendLen += realsize;
				sendLeft = size - sendLen;

				// Frames below frameno are skipped only when the CRCs matched. sendLen still
				// advances for skipped blocks, so every sent block keeps its true file offset.
				if (sendAllFrame || i >= frameno) {
					// realsize is 0 when the file ended in an earlier block of this frame. Those
					// empty blocks are never sent.
					if (realsize > 0) {
						// The frame index goes out big-endian in two bytes. For example, i = 300
						// gives 0x01 0x2C.
						sendData[0] = (byte) (i / 256);
						sendData[1] = (byte) (i % 256);
						// The block flag is 1 on the last block of a frame. That is the fourth
						// block (offset 3072), a short block, or the block that reaches the end of
						// the file.
						if (j == 3072 || realsize < 1024 || sendLeft < 1) {
							sendData[2] = (byte) 0x01;
						} else {
							sendData[2] = (byte) 0x00;
						}
						// Byte 3 of the block header is always 0.
						sendData[3] = 0x00;

						System.arraycopy(bulk, 0, sendData, 4, realsize);
						dataArray.clear();
						for (int k = 0; k < realsize + 4; k++) {
							dataArray.add(sendData[k]);
						}

						needWaitDataTimeout = false;
						ret = downloadSendData(dataArray, 1 * 1000);
						if (ret < 0) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
									+ "downloadSendData failed");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;

							new Thread() {
								public void run() {
									if (dlCallback != null) {

										dlCallback.onDownloadError(-100);// /<error
										// occured
										// while
										// send
										// upgrade
										// data
									}
								};
							}.start();
							return -1;
						}

						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "mDownLoadCondition block");
						mDownLoadCondition.block(10000);
						mDownLoadCondition.close();
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "mDownLoadCondition close");
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "mDownloadState=" + mDownloadState);
						// In the block loop, a timeout or error returns -1 without calling
						// onDownloadError. The caller only sees the return value.
						switch (mDownloadState) {
						case DOWNLOAD_SEND_OK:
							break;

						case DOWNLOAD_TIMEOUT:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
									+ "DOWNLOAD_TIMEOUT");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;

							return -1;

						case DOWNLOAD_ERROR:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
									+ "DOWNLOAD_ERROR");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;

							return -1;
						default:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
									+ "default--DOWNLOAD_ERROR");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;

							return -1;
						}

					}
				}
			}
			// report progress once per frame
			if (sendAllFrame || i >= frameno) {
				// Here progress is i + 1 + currentDownloadFrame out of AllFileTotalFrame. For
				// example, with currentDownloadFrame 10 and i = 2, it reports 13.
				if (isUnsFileDownload) {
					// The thread gets the values as they are when it is created.
					final int curFrame = i + 1 + currentDownloadFrame;

					new Thread() {
						public void run() {
							if (dlCallback != null) {
								dlCallback.onDownloadProgress(
										curFrame,
										AllFileTotalFrame);// /升级unionpay进度汇报
							}
						};
					}.start();
				} else {
					// Otherwise progress counts only this file's frames, i + 1 out of totalframe.
					final int curFrame = i + 1;
					final int totalFrame = totalframe;

					new Thread() {
						public void run() {
							if (dlCallback != null) {

								dlCallback.onDownloadProgress(
										curFrame, totalFrame);
							}
						};
					}.start();
				}

			}
		}

		// all frame sent
		if (i == totalframe) { // send all frame ok
			return 0;
		}
		return -1;
	}


    /*
     * 发送命令后在超时时间内没有收到响应，在发送或取消发送状态下通知控制线程超时
     */
    private class WaitAckTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// This uses the same lock as exchangeData, so the state check cannot interleave with
			// exchange setup.
			mSendingLock.lock();
			BluetoothLog.w("BluetoothCommManager",
					"WaitAckTimeoutTask--DeviceState=" + getDeviceState());
			// The event (arg1 5) is posted only while the device state is 3, as set by
			// exchangeData, 5 or 6. In any other state the expiring timer does nothing.
			if (getDeviceState() == STATE_SENDING || getDeviceState() == STATE_CANCEL || getDeviceState() == STATE_CLOSING) {
				if (mCtrlHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 5;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				} 
			}
			mSendingLock.unlock();
		}
}


	/**
	 * 发送数据帧后，等待设备返回结果数据超时任务
	 * 
	 */
	private class WaitDataTimeoutTask extends TimerTask {


		@Override
		public void run() {
			// reconnectObjectLock is taken before mSendingLock. Code that holds both must take
			// them in this order, or the two can deadlock.
			synchronized (reconnectObjectLock) {
				mSendingLock.lock();
				if (mCtrlHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 14;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
				mSendingLock.unlock();
			}
		}
}


	/**
	 * Sends four 0xFF bytes and 'S', then expects a reply starting 0x06, 'S'. Returns 0 on that
	 * reply and -1 otherwise.
	 */
	private int downloadSuspend_internal() {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "download suspend");
		int temp = 0;
		int ret = 0;
		byte[] rand = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 'S' };
		dataArray.clear();
		for (temp = 0; temp < 5; temp++) {
			dataArray.add(rand[temp]);
		}
		downloadRcvLen = 0;
		// The receive buffer is zeroed before sending so stale bytes cannot pass the 0x06 'S'
		// check.
		for (temp = 0; temp < downloadRcvData.length; temp++)
			downloadRcvData[temp] = 0;
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		ret = downloadSendData(dataArray, 10 * 1000);
		if (ret < 0) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		// block(10000) also returns after 10 s if the condition was never opened. close() then
		// re-arms it for the next wait.
		mDownLoadCondition.block(10000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState="
				+ mDownloadState);
		switch (mDownloadState) {
		// Success leaves downloadFlag and the state unchanged. Every failure path resets the
		// download fields and sets DOWNLOAD_END.
		case DOWNLOAD_RECEIVE:
			if ((downloadRcvData[0] != (byte) 0x06)
					|| (downloadRcvData[1] != 'S')) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
						+ "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
				return -1;
			} else {
				return 0;
			}
		case DOWNLOAD_TIMEOUT:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		case DOWNLOAD_ERROR:
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		default:
			BluetoothLog
					.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			return -1;
		}
	}


	/**
	 * Returns the whole file, or a one-byte array: {1} if the file cannot be opened, {2} on any
	 * read or close error or a short read.
	 */
	private byte[] file2Bytes(String filePath) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
		FileInputStream is = null;
		byte[] rawFileData = null;
		int size = 0;
		int readLen = 0;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "downLoad FileNotFoundException--1");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}
		try {
			// available() is taken as the file size. A read that returns fewer bytes is treated as
			// an error, not retried.
			size = is.available();
			rawFileData = new byte[size];
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "downLoad IOException--1");
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}

		try {
			readLen = is.read(rawFileData);
		} catch (IOException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "is.read failed--IOException--");
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}

		if (readLen != size) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "file size!=readLen,size=" + size + ",readLen="
					+ readLen);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}

		try {
			is.close();
			return rawFileData;
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "is.close() failed--IOException--");
			byte[] ret = new byte[1];
			ret[0] = 2;
			return ret;
		}
	}


	/**
	 * Keeps only the sub-files whose name matches config and rebuilds the header for them. Returns
	 * {1} on malformed input or when nothing matches. The layout is a 128-byte header, then
	 * 32-byte records holding a little-endian address at 0-3 and length at 4-7.
	 */
	private byte[] unsFileFilter(byte[] srcData, String config) {
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "config=" + config);
		int temp = 0;
		int readLen = 0;
		int fileNum = 0;
		int addr = 0;
		String strcfg = "";
		String strFileName = "";

		readLen = srcData.length;
		if (readLen < 128) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "file header is illegal,readLen=" + readLen);
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}
		// The record count is little-endian 16-bit, at most 65535, so 128 + fileNum*32 cannot
		// overflow.
		fileNum = ((((int) srcData[19] & 0xff) << 8) & 0xff00)
				| ((int) srcData[18] & 0xff);
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "readLen=" + readLen
				+ ",fileNum2=" + fileNum);
		if (128 + fileNum * 32 > readLen) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "file header is illegal,fileNum=" + fileNum);
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}

		byte[] tempData = new byte[readLen];
		int newFileLen = 0;
		byte[] subFiles = new byte[readLen];
		int subFilesLen = 0;
		int subFileNum = 0;
		int cfglen = 0;

		System.arraycopy(srcData, 0, tempData, newFileLen, 128);
		newFileLen += 128;

		if (config.contains("H1S1")) {
			strcfg = "H1S1";
			cfglen = strcfg.length();
		} else if (config.contains("H2S2")) {
			strcfg = "H2S2";
			cfglen = strcfg.length();
		} else if (config.contains("H3S3")) {
			if (config.length() < 7) {
				BluetoothLog
						.d("BluetoothCommManager",
								Util.getMethodLine()
										+ "the parameter config is illegal--config.length()<7");
				byte[] ret = new byte[1];
				ret[0] = 1;
				return ret;
			}
			cfglen = 3;
			// The name is the text after the first five characters, padded with one space when it
			// is shorter than 3. A 7-character config gives 2 characters plus a space.
			strcfg = config.substring(5);
			if (strcfg.length() < 3)
				strcfg += " ";
		} else {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "the parameter config is illegal");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "strcfg=" + strcfg);

		byte[] HardConfig = new byte[cfglen];

		for (temp = 0; temp < fileNum; temp++) {
			int subFileHead = 128 + temp * 32;
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFileHead="
					+ subFileHead);
			addr = ((((int) srcData[subFileHead + 3] & 0xff) << 8) & 0xff00)
					| ((int) srcData[subFileHead + 2] & 0xff);
			addr <<= 8;
			addr |= ((int) srcData[subFileHead + 1] & 0xff);
			addr <<= 8;
			addr |= ((int) srcData[subFileHead] & 0xff);
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "addr=" + addr);
			int singleFileLen = 0;
			singleFileLen = ((((int) srcData[subFileHead + 7] & 0xff) << 8) & 0xff00)
					| ((int) srcData[subFileHead + 6] & 0xff);
			singleFileLen <<= 8;
			singleFileLen |= ((int) srcData[subFileHead + 5] & 0xff);
			singleFileLen <<= 8;
			singleFileLen |= ((int) srcData[subFileHead + 4] & 0xff);
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "singleFileLen="
					+ singleFileLen);

			// A config containing "H1S1" or "H2S2" reads the name at offset 5. Any other config
			// uses offset 48.
			int cfgOffset = (config.contains("H1S1")
					|| config.contains("H2S2")) ? 5 : 48;
			// The limits are written as subtractions so addr plus a length cannot overflow int; a
			// record passes only if its data, and the name read at addr + cfgOffset, both lie
			// inside srcData.
			if (addr < 0 || singleFileLen < 0
					|| addr > readLen - singleFileLen
					|| addr > readLen - cfgOffset - cfglen) {
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub file record is illegal");
				byte[] ret = new byte[1];
				ret[0] = 1;
				return ret;
			}

			if (config.contains("H1S1")
					|| config.contains("H2S2"))
				System.arraycopy(srcData, addr + 5, HardConfig, 0, cfglen);
			else
				System.arraycopy(srcData, addr + 48, HardConfig, 0, cfglen);

			try {
				strFileName = new String(HardConfig, new String("UTF-8"));
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "strFileName="
						+ strFileName + ".");
				if (strFileName.compareTo(strcfg) == 0) {
					// subFiles is readLen bytes long, so this bounds the packed sub-file data.
					if (singleFileLen > readLen - subFilesLen) {
						BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub files length is illegal");
						byte[] ret = new byte[1];
						ret[0] = 1;
						return ret;
					}
					System.arraycopy(srcData, subFileHead, tempData,
							newFileLen, 32);
					for (int i = 0; i < 4; i++) {
						tempData[newFileLen] = (byte) ((subFilesLen >> i * 8) & 0x000000ff);
						newFileLen++;
					}
					newFileLen += 28;

					System.arraycopy(srcData, addr, subFiles, subFilesLen,
							singleFileLen);
					subFilesLen += singleFileLen;

					subFileNum++;
				}
			} catch (UnsupportedEncodingException e) {
				BluetoothLog
						.d("BluetoothCommManager",
								Util.getMethodLine()
										+ "get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}

		if (subFileNum < 1) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "not find bin files");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}

		// The count of kept records replaces the original count, little-endian.
		tempData[18] = (byte) (subFileNum & 0xff);
		tempData[19] = (byte) ((subFileNum >> 8) & 0xff);
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFileNum=" + subFileNum
				+ ",newFileData[18]=" + tempData[18] + ",newFileData[19]="
				+ tempData[19]);

		// The header plus the packed data must fit in tempData, which is readLen bytes.
		if (subFilesLen > readLen - newFileLen) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub files length is illegal");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}

		// tempData+subFiles
		System.arraycopy(subFiles, 0, tempData, newFileLen, subFilesLen);
		newFileLen += subFilesLen;

		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFilesLen=" + subFilesLen);

		// 修改每条记录的地址
		for (temp = 0; temp < subFileNum; temp++) {
			int head = 128 + temp * 32;

			addr = ((((int) tempData[head + 3] & 0xff) << 8) & 0xff00)
					| ((int) tempData[head + 2] & 0xff);
			addr <<= 8;
			addr |= ((int) tempData[head + 1] & 0xff);
			addr <<= 8;
			addr |= ((int) tempData[head] & 0xff);

			int subfileLen = ((((int) tempData[head + 7] & 0xff) << 8) & 0xff00)
					| ((int) tempData[head + 6] & 0xff);
			subfileLen <<= 8;
			subfileLen |= ((int) tempData[head + 5] & 0xff);
			subfileLen <<= 8;
			subfileLen |= ((int) tempData[head + 4] & 0xff);

			// After filtering, the header is 128 bytes plus 32 per kept record, because dropped
			// records are not copied.
			addr += subFileNum * 32 + 128;

			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "addr=" + addr
					+ ",subfileLen=" + subfileLen);
			tempData[head + 3] = (byte) ((addr >> 24) & 0xff);
			tempData[head + 2] = (byte) ((addr >> 16) & 0xff);
			tempData[head + 1] = (byte) ((addr >> 8) & 0xff);
			tempData[head] = (byte) (addr & 0xff);
		}

		// The CRC16 covers byte 18 to the end. It must be computed after the count at 18-19 and
		// every address have been rewritten. It is stored little-endian at 16-17.
		byte[] crcSrcData = new byte[newFileLen - 18];
		System.arraycopy(tempData, 18, crcSrcData, 0, newFileLen - 18);
		CRC16 verify_crc16 = new CRC16();
		short crc = verify_crc16.getCrc(crcSrcData);
		tempData[16] = (byte) (crc & 0xff);
		tempData[17] = (byte) ((crc >> 8) & 0xff);

		byte[] dstData = new byte[newFileLen];
		System.arraycopy(tempData, 0, dstData, 0, newFileLen);

		return dstData;
	}


	@Override
	public int exchangeData(List<Byte> data, long timeout,
			CommunicationCallBack cb) {
		// State checks and setup run under mSendingLock, and each early return unlocks first. It
		// returns -2 if the port is not open, -3 while downloading, and -1 if an exchange is
		// already in progress.
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);

		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}
		if (downloadFlag) { // 判断是否处于下载状态
			BluetoothLog.e("BluetoothCommManager",
					"exchangeData： is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}
		if (mSendingState) {
			BluetoothLog
					.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;
		}
		isExchanging = true;
		mTransferTimeStart = System.currentTimeMillis();
		mCallback = cb;

		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		mSendingState = true;

		setDeviceState(STATE_SENDING);

		byte[] dataArr = new byte[data.size()];
		for (int i = 0; i < data.size(); ++i) {
			dataArr[i] = data.get(i);
		}
		// The ack timeout is 2 s plus 1 s per full 3072 bytes; 10000 bytes gives 3*1000 + 2000 =
		// 5000 ms. The data timeout below is never shorter than this.
		mAckTimeout = (data.size() / (3 * 1024)) * 1000 + 2000;
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
		// Any timer left from a previous exchange is cancelled so that only one ack timeout can
		// fire.
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
		if (timeout > mAckTimeout) {
			mDataTimeout = timeout;
		} else {
			mDataTimeout = mAckTimeout;
		}
		
		// The data timer is armed only in comm mode 0 and only while needWaitDataTimeout is set.
		if (commMode == MODE_MASTERSLAVE && needWaitDataTimeout) {
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
		}
		commdata = new L_CommData((byte) 68, data);
		exchangeData(commdata);
		// The condition is closed while the lock is still held. The lock is then released before
		// blocking, so the timeout tasks, which take mSendingLock, can run.
		mSendFrameBlockConditione.close();
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");
		// This wait has no timeout and returns only when the condition is opened elsewhere, so the
		// timers above are what end a stalled exchange. The 0 returned means only that the wait
		// ended.
		mSendFrameBlockConditione.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}


	/**
	 * Returns -2 when not open, -3 while downloading and -1 while a send or cancel is in progress.
	 * Otherwise it blocks until mSendFrameBlockConditione is opened, then returns 0.
	 */
	@Override
	public int exchangeData(List<Byte> data, long timeout) {
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);
		if (mOpenState == false) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}
		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager", "exchangeData\uff1a is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -3;
		}

		if (mSendingState == true) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;
		}
		isExchanging = true;

		mTransferTimeStart = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		mSendingState = true;
		setDeviceState(STATE_SENDING);

		byte[] dataArr = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			dataArr[i] = data.get(i).byteValue();
		}

		// Integer division gives 1000 ms per full 3072 bytes plus 2000 ms. For example, 7000 bytes
		// gives 7000/3072 = 2, so 4000 ms, and anything under 3072 bytes gives 2000 ms.
		mAckTimeout = (long) ((data.size() / 3072) * 1000 + 2000);
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);

		// 启动ACK超时定时器
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

		// data timeout
		mDataTimeout = timeout;
		// Makes the data timeout the larger of timeout and mAckTimeout. For example, timeout 1000
		// with an ack timeout of 2000 gives 2000.
		if (mDataTimeout > mAckTimeout) {
			mDataTimeout = timeout;
		} else {
			mDataTimeout = mAckTimeout;
		}
		// 通信模式为0时，还需要启动数据超时定时器
		if (commMode == MODE_MASTERSLAVE && needWaitDataTimeout) {
			// 先进行数据超时的初始化工作
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
		}
		commdata = new L_CommData((byte) 0x44, data);
		exchangeData(commdata);
		// The condition is closed while mSendingLock is still held, and the wait happens only
		// after unlocking. Both timeout tasks take mSendingLock, so blocking while holding it
		// would stall them.
		mSendFrameBlockConditione.close();

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");
		mSendFrameBlockConditione.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}


	/**
	 * Same flow as exchangeData, but with no downloadFlag check and no isExchanging update, and it
	 * arms the data timer in any commMode.
	 */
	private int downloadSendData(List<Byte> data, long timeout) {
		mSendingLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);
		if (mOpenState == false) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}
		if (mSendingState == true) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			mSendingLock.unlock();
			return -1;
		}

		mTransferTimeStart = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		mSendingState = true;
		setDeviceState(STATE_SENDING);

		byte[] dataArr = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			dataArr[i] = data.get(i).byteValue();
		}

		mAckTimeout = (long) ((data.size() / 3072) * 1000 + 2000);
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);

		// 启动ACK超时定时器
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

		// data timeout
		mDataTimeout = timeout;
		if (mDataTimeout > mAckTimeout) {
			mDataTimeout = timeout;
		} else {
			mDataTimeout = mAckTimeout;
		}

		if (needWaitDataTimeout) {
			// 先进行数据超时的初始化工作
			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			mWaitDataTimeoutTimer = new Timer();
			mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
		}
		commdata = new L_CommData((byte) 0x44, data);
		exchangeData(commdata);
		mSendFrameBlockConditione.close();
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");

		mSendFrameBlockConditione.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}


	private int exchangeData(L_CommData commdata) {
		try {
			L_CommFrame commframe = FrameUtil.PackBluetoothFrame(commdata);
			mExchangeThread.write(commframe.toByteArray());
			return 0;
		} catch (NullPointerException e) {
			BluetoothLog.e("BluetoothCommManager", "exchangeData(CommData commdata)--NullPointerException");
			// The caller closes the condition only after this returns. The 200 ms delay lets that
			// close happen first, so this open() releases the caller instead of being undone by
			// it.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mSendFrameBlockConditione.open();
					if (dlCallback != null) {
						dlCallback.onDownloadError(-100);
					}
				}
			}.start();
			// Returns 0 even when the frame was not written; failure reaches the caller only
			// through the released wait and onDownloadError(-100).
			return 0;
		}
	}


	/**
	 * Does not block. Returns -2 when not open, -4 while downloading and -3 when a cancel is
	 * already pending.
	 */
	@Override
	public int cancelExchange() {
		BluetoothLog.w("BluetoothCommManager", "cancelExchange -- begin");
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			mSendingLock.unlock();
			return -2;
		}

		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager", "cancelExchange: is downloading state,you cann't do anything ");
			mSendingLock.unlock();
			return -4;
		}

		if (getDeviceState() == STATE_CANCEL) {
			BluetoothLog.e("BluetoothCommManager", "canceling ,can't cancel exchange again");
			mSendingLock.unlock();
			return -3;
		}

		if (isExchanging) {
			isExchanging = false;
		}

		BluetoothLog.w("BluetoothCommManager", "cancelExchange -- set deviceState to STATE_CANCEL");
		setDeviceState(STATE_CANCEL);
		// Keeps mSendingState set, so exchangeData returns -1 while the cancel is pending.
		mSendingState = true;

		mCancelCount = 0;

		// A cancel always waits a fixed 1000 ms for its ack, whatever the size of the previous
		// data.
		mAckTimeout = 1000;

		// 启动ACK超时定时器
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		mWaitAckTimeoutTimer = new Timer();
		mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

		// The cancel frame uses command byte 0x43 and carries no payload.
		L_CommData cancelData = new L_CommData((byte) 0x43, null);
		exchangeData(cancelData);

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "cancelExchange -- return");
		return 0;
	}


	/**
	 * Holds both the monitor and mSendingLock for the whole teardown, so exchangeData and
	 * cancelExchange cannot start meanwhile.
	 */
	@Override
	public synchronized void closeDevice() {
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
			mSendingLock.unlock();
			return;
		}

		BluetoothLog.w("BluetoothCommManager", "closing device");
		closeDevice = true;
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		reconnected = false;
		// 置信号量为打开状态，以便在close蓝牙设备时，可以正确释放同步接收或发送数据方式
		mSendFrameBlockConditione.open();
		// 取消超时定时器并停止控制线程和收包线程
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		// Quitting the loopers stops the control and unpack threads; the handlers are nulled, so
		// the timeout tasks skip posting.
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		// Start time for the minimum close duration checked below.
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		// Waits up to 3000 ms for the ACL disconnect broadcast, or 500 ms when that flag is set.
		if (!bNoWaitAclDisconnectBroadcast) {
			mCloseDeviceCondition.block(3000);
		} else {
			mCloseDeviceCondition.block(500);
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Re-closed so the next closeDevice waits on a fresh signal.
		mCloseDeviceCondition.close();
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--55--");
			}
		}
		needSetpin = false;

		resetOpenVar();
		// Opens mDownLoadCondition so a thread waiting on a download is released with state
		// DOWNLOAD_END.
		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();

		}
		commMode = -1;
		// 重置连接相关状态
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--7");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));
		// If the close took under 2000 ms, it sleeps another 1000 ms. For example, a broadcast
		// arriving after 300 ms leaves about 400 ms elapsed, so the total becomes about 1400 ms.
		if (!bNoWaitAclDisconnectBroadcast) {
			if ((tempTime2 - tempTime1) < 2000) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// The short-wait flag lasts for one close only.
		bNoWaitAclDisconnectBroadcast = false;
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closing device end");
	}

	
	/**
	 * With needShutDown true, this sends the shutdown frame and waits on mShutDownCondition with
	 * no timeout, so it returns only after something opens that condition. The lock is released
	 * for that wait and taken back afterwards.
	 */
	public synchronized void closeDevice(boolean needShutDown) {
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager", "closeDevice(boolean needShutDown)--not open");
			mSendingLock.unlock();
			return;
		}
		
		BluetoothLog.e("BluetoothCommManager", "closing device"); 
		
		// Set before the 20 ms sleep so work already in flight can see the flag and stop issuing
		// requests.
		closeDevice = true;  // 不允许新的请求，包括发送重复ACK
		userCloseDevice = true; 
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		reconnected = false;
		// Wakes a sender blocked on the per-frame condition so it cannot hang while the connection
		// is torn down.
		mSendFrameBlockConditione.open();
		
		if (needShutDown) {
			if (isExchanging) {
				isExchanging = false;
			}
			// The ack timer checks the state when it fires. While the state is still 6,
			// WaitAckTimeoutTask posts the timeout that resends the shutdown or gives up on it.
			setDeviceState(STATE_CLOSING);
			mSendingState = true;
			mShutDownCount = 0;

			L_CommData shutdownData = new L_CommData(
					(byte) 83, null);
			mAckTimeout = 1000;
			if (mWaitAckTimeoutTimer != null) {
				mWaitAckTimeoutTimer.cancel();
				mWaitAckTimeoutTimer = null;
			}
			// The timer is armed before exchangeData, so the 1000 ms ack timeout counts from the
			// start of the send.
			mWaitAckTimeoutTimer = new Timer();
			mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(),
					mAckTimeout);

			exchangeData(shutdownData);
			// The lock is released here so other threads can take mSendingLock while the shutdown
			// runs.
			mSendingLock.unlock(); // 释放给其他线程
			
			// 等待shutdown结束
			mShutDownCondition.block();
			// Re-arms the condition so the next shutdown waits again instead of passing straight
			// through.
			mShutDownCondition.close();
			mSendingLock.lock();
		}
		
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		if (mCtrlHandler != null) {
			// Clears queued what==0 messages before quitting the looper. Nulling the handler then
			// makes timer tasks and static readers see that the loop is gone.
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if (mSetupConnectionThread != null) {
			// cancel() runs before interrupt() so a socket setup that has been interrupted does
			// not go on with a live connection.
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			
			try {
				thread_temp.interrupt(); 	// 中断 socket 创建
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e); 
			}	
			mSetupConnectionThread = null;
		}
		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		// Waits at most 3000 ms for the ACL disconnect, or 500 ms when
		// bNoWaitAclDisconnectBroadcast is set. It returns early if the condition is opened.
		// close() afterwards re-arms it for the next close.
		if (!bNoWaitAclDisconnectBroadcast) {
			mCloseDeviceCondition.block(3000); // 等待实际断开连接               
		} else {
			mCloseDeviceCondition.block(500);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		mCloseDeviceCondition.close();
		    if (broadcastThreadConnect != null) {
		    	broadcastThreadConnect.quit(); 
		    	broadcastThreadConnect= null;
	    	} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
		
		BluetoothLog.w("BluetoothCommManager","closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered); 
		// 反注册广播
		if (ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--"); 
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--56--"); 
			}
		}
		needSetpin = false;

		resetOpenVar();
		
		// Ends a pending download with DOWNLOAD_END and opens mDownLoadCondition so a thread
		// waiting on it returns.
		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it"); 
			dataArray.clear();
			downloadFlag = false;
            downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}
		
		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--8"); 
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;	
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager","tempTime2=" + tempTime2 +",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1)); 
		// Pads short closes. If the disconnect arrives after 300 ms, elapsed time is about 400 ms,
		// which is under 2000, so the method sleeps another 1000 ms. If the 3000 ms wait times
		// out, there is no extra sleep.
		if((!bNoWaitAclDisconnectBroadcast)&&(tempTime2-tempTime1)<2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The flag applies to a single close and is cleared here.
		bNoWaitAclDisconnectBroadcast = false;
		
		// Nulled while mSendingLock is still held, so no thread holding that lock sees a
		// half-closed socket lock.
		msocketLock = null;
		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager","closing device end"); 
	}


	/**
	 * Returns the device to state 2 after a send without touching mOpenState.
	 */
	private void resetSendVar() { // 不涉及 openstate
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		setDeviceState(STATE_CONNECTED); 
		mSendingState = false;
	}


	/**
	 * Clears mOpenState, so every later close call returns at its open-state check.
	 */
	private void resetOpenVar() {
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		setDeviceState(STATE_DISCONNECT);
		mSendingState = false;
		mOpenState = false;
	}

	
	  @Override
	    public synchronized void closeResource() { // 同关闭硬件连接一样，关闭所有资源
			mSendingLock.lock();
		    if (!mOpenState) {
		    	BluetoothLog.w("BluetoothCommManager","closeResource--not open"); 
	    		mSendingLock.unlock();
	    		return;
		    }
	    	
			BluetoothLog.w("BluetoothCommManager","closing Resource"); 
			
			// no need to send auto quit ack
			closeDevice = true;  // 不允许新的请求，包括发送重复ACK
			userCloseDevice = true; 
			try {
				Thread.sleep(20);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			reconnected = false;
			mSendFrameBlockConditione.open();

			if (mWaitDataTimeoutTimer != null) {
				mWaitDataTimeoutTimer.cancel();
				mWaitDataTimeoutTimer = null;
			}
			if (mWaitAckTimeoutTimer != null) {
				mWaitAckTimeoutTimer.cancel();
				mWaitAckTimeoutTimer = null;
			}
			if (mCtrlHandler != null) {
				mCtrlHandler.removeMessages(0);
				mCtrlHandler.getLooper().quit();
				mCtrlHandler = null;
				mCtrlThread = null;
			}
			
			if (mUnpackDataHandler != null) {
				mUnpackDataHandler.removeMessages(0);
				mUnpackDataHandler.getLooper().quit();
				mUnpackDataHandler = null;
				mUnpackDataThread = null;
			}
			
			if (mSetupConnectionThread != null) {
				mSetupConnectionThread.cancel();
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				
				try {
					thread_temp.interrupt(); 	// 中断 socket 创建
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e); 
				}	
				mSetupConnectionThread = null;
			}
			if (mExchangeThread != null) {
				mExchangeThread.cancel();
				mExchangeThread = null;
			}
			long tempTime1 = System.currentTimeMillis();
			BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
			
			if (!bNoWaitAclDisconnectBroadcast) {
				mCloseDeviceCondition.block(3000); // 等待实际断开连接               
			} else {
				mCloseDeviceCondition.block(500);
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			mCloseDeviceCondition.close();
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit(); 
				broadcastThreadConnect= null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
		
			BluetoothLog.w("BluetoothCommManager","closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered); 
			// 反注册广播
			if (ConnectStateReceiverRegistered) {
				try {
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--"); 
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--57--"); 
				}
			}
			resetOpenVar();

			needSetpin = false;
			if (downloadFlag) {
				BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it"); 
				dataArray.clear();
				downloadFlag = false;
	            downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				mDownLoadCondition.open();
			}
			
			commMode = -1;
			isExchanging = false;
			mDeviceState_temp = -1;
			isreconnectOpen = false;
			btDeviceCmp = null;
			if (mScanTimeoutTimer != null) {
				BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");   
				mScanTimeoutTimer.cancel();
	    		mScanTimeoutTimer = null;	
			}
			
			long tempTime2 = System.currentTimeMillis();
			BluetoothLog.w("BluetoothCommManager","tempTime2=" + tempTime2 +",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1)); 
			if((!bNoWaitAclDisconnectBroadcast)&&(tempTime2-tempTime1)<2000) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			bNoWaitAclDisconnectBroadcast = false;
			
			msocketLock = null;
			mSendingLock.unlock();
			BluetoothLog.w("BluetoothCommManager","closing Resource end"); 
		}

	
	/**
	 * Takes neither the monitor nor mSendingLock and does not check mOpenState. It always waits
	 * the full 3000 ms for the ACL broadcast, whatever bNoWaitAclDisconnectBroadcast says.
	 */
	private void closeResourceInner() {
		BluetoothLog.w("BluetoothCommManager","closeResourceInner"); 

		// no need to send auto quit ack
		closeDevice = true;  // 不允许新的请求，包括发送重复ACK
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		reconnected = false;
		mSendFrameBlockConditione.open();

		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			
			try {
				thread_temp.interrupt(); 	// 中断 socket 创建
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e); 
			}	
			mSetupConnectionThread = null;
		}
		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		mCloseDeviceCondition.block(3000); // 等待实际断开连接               
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		mCloseDeviceCondition.close();
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit(); 
			broadcastThreadConnect= null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		
		BluetoothLog.w("BluetoothCommManager","closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered); 
		// 反注册广播
		if (ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--"); 
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--58--"); 
			}
		}
		resetOpenVar();

		needSetpin = false;
		if (downloadFlag) {
			BluetoothLog.e("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it"); 
			dataArray.clear();
			downloadFlag = false;
            downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}
		
		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");   
			mScanTimeoutTimer.cancel();
    		mScanTimeoutTimer = null;	
		}
		
		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager","tempTime2=" + tempTime2 +",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1)); 
		// The pad applies on every call here. The bNoWaitAclDisconnectBroadcast flag is neither
		// read nor cleared.
		if((tempTime2-tempTime1)<2000) 
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		msocketLock = null;
		BluetoothLog.w("BluetoothCommManager","closeResourceInner done"); 
	}

	
	/**
	 * Lighter teardown before reconnecting. It leaves closeDevice unset and keeps
	 * mWaitDataTimeoutTimer, download state, commMode and mScanTimeoutTimer. It sleeps a fixed 500
	 * ms instead of waiting for the ACL broadcast.
	 */
	private synchronized void closeResourceForReconnect() {
		mSendingLock.lock();
		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager","closeResourceForReconnect--not open"); 
    		mSendingLock.unlock();
    		return;
	    }
		BluetoothLog.w("BluetoothCommManager","closeResourceForReconnect"); 
		// no need to send auto quit ack
		userCloseDevice = true; 
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		reconnected = false;
		mSendFrameBlockConditione.open();
		
		if (mWaitAckTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager","closeResourceForReconnect-cancel mWaitAckTimeoutTimer"); 
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			
			try {
				thread_temp.interrupt(); 	// 中断 socket 创建
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e); 
			}	
			mSetupConnectionThread = null;
		}
		if (mExchangeThread != null) { 
			mExchangeThread.cancel();
			mExchangeThread = null;
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit(); 
			broadcastThreadConnect= null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
			
		BluetoothLog.w("BluetoothCommManager","closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered); 
		// 反注册广播
		if (ConnectStateReceiverRegistered) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--"); 
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--59--"); 
			}
		}

		resetOpenVar();
		
		needSetpin = false;
		
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		
		msocketLock = null;
		btDeviceCmp = null;
		mSendingLock.unlock();	
		BluetoothLog.w("BluetoothCommManager","closeResourceForReconnect end"); 
	}


	private boolean saveBluetoothCommParameterToFileSystem(Context ctx,
			BluetoothCommParam bcp) {
		CommParameter cp = new CommParameter(bcp);
		BluetoothLog.w(
				"BluetoothCommManager",
				"save par to filesystem,BluetoothCommParam.rfCommMethod="
						+ bcp.XCP_getRfCommMethod()
						+ ",BluetoothCommParam.sleepTime="
						+ bcp.XCP_getSleepTime() + ",BluetoothCommParam.needPair="
						+ bcp.XCP_getNeedPair());

		File aPath = ctx.getFilesDir();
		File aLogFile = new File(aPath.getPath() + File.separator+ "btCommParam");
		File btComParFile = new File(aPath.getPath() + File.separator+ "btCommParam" + File.separator
				+ "btCommParams.xml");
		// The directory and the empty file are created only when the directory is missing. A
		// failed file creation returns false before cp.save is tried.
		if (!aLogFile.exists()) {
			aLogFile.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog
						.w("BluetoothCommManager",
								"save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}
		BluetoothLog.w("BluetoothCommManager", "save path = " + btComParFile.getAbsolutePath());
		if (cp.save(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "save path success!");
			return true;
		} else {
			BluetoothLog.w("BluetoothCommManager", "save path failure!");
			return false;
		}
	}


	private BluetoothCommParam loadBluetoothCommParameterFromFileSystem(
			Context ctx) {
		CommParameter cp = new CommParameter();
		File aPath = ctx.getFilesDir();
		File aLogFile = new File(aPath.getPath() + File.separator+ "btCommParam");
		File btComParFile = new File(aPath.getPath() + File.separator+ "btCommParam" + File.separator
				+ "btCommParams.xml");
		// This returns null when the file is missing or cannot be loaded; otherwise it returns the
		// loaded parameters.
		if (!btComParFile.exists()) {
			BluetoothLog.w("BluetoothCommManager", "load-- " + btComParFile.toString()
					+ ",not exist ");
			return null;
		}
		BluetoothLog.w("BluetoothCommManager", "Load path = " + btComParFile.getAbsolutePath());
		if (cp.load(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "load path success!");
			BluetoothLog.w("BluetoothCommManager", "load--commparams = "
					+ cp.getBluetoothCommParam().toString());
			return cp.getBluetoothCommParam();
		} else {
			BluetoothLog.w("BluetoothCommManager", "load--load path failure!");
			return null;
		}
	}

	
	/**
	 * 蓝牙数据解析
	 * @param buffer
	 * @param length
	 * @throws FrameParseException
	 */
	public void UnPackBluetoothFrame(byte[] buffer, int length)
			throws FrameParseException {
		// Bytes are appended to rawDataList, and the parse state lives in fields. A frame split
		// across several calls is therefore resumed where the last call stopped, and the loop
		// leaves once rawDataList is empty.
		synchronized (unpackObjectLock_data) {
			for (int i = 0; i < length; i++) {
				rawDataList.add(buffer[i]);
			}
			BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame"
					+ ", rawDataList.size="
					+ rawDataList.size() + ",curUnpackState="
					+ curUnpackState);
			// Each case consumes at most one byte from the head of rawDataList. Every case that
			// throws leaves the state and the buffers as they are.
			loop_unpack: while (true) {
				if (rawDataList.size() == 0)
					break loop_unpack;
				switch (curUnpackState) {
				case STX:
					BluetoothLog.w("BluetoothCommManager", "STX");
					if (rawDataList.get(0) != 0x02) {
						BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
						FrameParseException e = new FrameParseException(
								"STX is wrong!");
						e.setErrorType(-1);
						throw e;
					} else {
						// STX is checked and stored but not added to calcLRC.
						commFrame.setSTX(rawDataList.get(0));
						rawDataList.remove(0);
						curUnpackState = FrameState.FRAMETYPE;
						break;
					}
				case FRAMETYPE:
					BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
					BluetoothLog.w("BluetoothCommManager", "FRAMETYPE="+rawDataList.get(0));
					if (rawDataList.get(0) != 'P' && rawDataList.get(0) != 'S'
							&& rawDataList.get(0) != 'A' && rawDataList.get(0) != 'N'
							&& rawDataList.get(0) != 'M' && rawDataList.get(0) != 'D'
							&& rawDataList.get(0) != 'C') {
						BluetoothLog.w("BluetoothCommManager", "FrameType is wrong!");
						FrameParseException e = new FrameParseException(
								"FrameType is wrong!");
						e.setErrorType(-3);
						throw e;
					} else {
						// calcLRC is the XOR of the frame type, both frame-number bytes, both
						// length bytes and every payload byte. STX, LRC and ETX are not included.
						calcLRC ^= rawDataList.get(0);
						commFrame.setFrameType(rawDataList.get(0));
						rawDataList.remove(0);
						curUnpackState = FrameState.FRAMENUMBER_HI;
						break;
					}
				case FRAMENUMBER_HI:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMENUMBER_HI,FRAMENUMBER_HI="
									+ (rawDataList.get(0) & 0x00FF));
					calcLRC ^= rawDataList.get(0);
					frameNumber = 0;
					// The byte is sign-extended before the shift, so the mask keeps only bits
					// 8-15. For example, high 0x01 and low 0x02 give 258.
					frameNumber = (rawDataList.get(0) << 8) & 0xFF00;
					rawDataList.remove(0);
					curUnpackState = FrameState.FRAMENUMBER_LO;
					break;
				case FRAMENUMBER_LO:
					BluetoothLog.w("BluetoothCommManager",
							"FRAMENUMBER_LO,FRAMENUMBER_LO="
									+ (rawDataList.get(0) & 0x00FF));
					frameNumber |= rawDataList.get(0) & 0x00FF;
					BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber=" + frameNumber);
					calcLRC ^= rawDataList.get(0);
					rawDataList.remove(0);
					commFrame.setFrameNumber(frameNumber);
					curUnpackState = FrameState.FRAMELENGTH_HI;
					break;
				case FRAMELENGTH_HI:
					BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
					calcLRC ^= rawDataList.get(0);
					frameLength = 0;
					frameLength = (short) (rawDataList.get(0) << 8);
					rawDataList.remove(0);
					curUnpackState = FrameState.FRAMELENGTH_LO;
					break;
				case FRAMELENGTH_LO:
					BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");
					frameLength |= 0x00ff & rawDataList.get(0);
					BluetoothLog.w("BluetoothCommManager", "frameLength=" + frameLength);
					// The length is a signed short, so a high byte with its top bit set makes it
					// negative and the frame is rejected; the largest accepted length is 0x7FFF =
					// 32767. For example, bytes 0x01, 0x2C give 300.
					if (frameLength < 0 || frameLength > (1024 * 64 - 2)) {
						BluetoothLog.w("BluetoothCommManager", "FrameLength is wrong!");
						FrameParseException e = new FrameParseException(
								"FrameLength is wrong!");
						e.setErrorType(-2);
						throw e;
					} else {
						calcLRC ^= rawDataList.get(0);
						rawDataList.remove(0);
						commFrame.setFrameLength(frameLength);
						curUnpackState = FrameState.FRAMEDATA;
					}
					break;
				case FRAMEDATA:
					// This takes one payload byte per loop pass. With a length of 0 nothing is
					// taken, and the next check moves straight to FRAMELRC.
					if (dataList.size() < commFrame.getFrameLength()) {
						calcLRC ^= rawDataList.get(0);
						dataList.add(rawDataList.get(0));
						rawDataList.remove(0);
					}
					if (dataList.size() == commFrame.getFrameLength()) {
						BluetoothLog.w("BluetoothCommManager", "FRAMEDATA--read all data="
								+ dataList.size());
						commFrame.setFrameData(dataList);
						curUnpackState = FrameState.FRAMELRC;
					}
					break;
				case FRAMELRC:
					BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
					byte compareLRC = rawDataList.get(0);
					rawDataList.remove(0);
					BluetoothLog.w("BluetoothCommManager",
							" calcLRC:" + (calcLRC & 0x00FF) + " compareLRC:"
									+ (compareLRC & 0x00FF));
					if (calcLRC != compareLRC) {
						FrameParseException e = new FrameParseException(
								"FrameLRC is wrong! calcLRC:"
										+ (calcLRC & 0x00FF) + " compareLRC:"
										+ (compareLRC & 0x00FF));
						// lrcError is written under mSendingLock, the same lock held while handing
						// frames to mCtrlHandler.
						mSendingLock.lock();
						lrcError = true;
						mSendingLock.unlock();
						e.setErrorType(-4);
						throw e;
					} else {
						commFrame.setFrameLRC(compareLRC);
						// calcLRC is reset only after a match, so the next frame starts its XOR
						// from 0.
						calcLRC = 0x00;
						curUnpackState = FrameState.FRAMEETX;
						break;
					}
				case FRAMEETX:
					BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
					// ETX must be 0x03. Otherwise the frame is rejected after its LRC has already
					// passed.
					if (rawDataList.get(0) != 0x03) {
						BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
						FrameParseException e = new FrameParseException(
								"ETX is wrong!");
						e.setErrorType(-5);
						throw e;
					} else {
						commFrame.setETX(rawDataList.get(0));
						rawDataList.remove(0);
						BluetoothLog.w("BluetoothCommManager",
								"rawDataList size=" + rawDataList.size());

						// The handler gets its own copy of the payload, because dataList is
						// cleared and reused for the next frame right after this.
						ArrayList<Byte> dataListNew = new ArrayList<Byte>();
						for (int i = 0; i < dataList.size(); i++)
							dataListNew.add(dataList.get(i));
						L_CommData commdata = new L_CommData(
								commFrame.getFrameType(), dataListNew);
						commdata.setFrameNum(commFrame.getFrameNumber());
						dataList.clear();
						curUnpackState = FrameState.STX;
						commFrame = new L_CommFrame();
						mSendingLock.lock();
						if (mCtrlHandler != null) {
							// opened -> transceiving
							if (getDeviceState() == STATE_CONNECTED) {
								setDeviceState(STATE_RECVING);
								lastStateIsConnected = true;
							}
							BluetoothLog
									.w("BluetoothCommManager",
											"UnPackBluetoothFrame-send data handle event");
							Message updateMessage = mCtrlHandler
									.obtainMessage();
							updateMessage.arg1 = 0;
							updateMessage.obj = commdata;
							updateMessage.sendToTarget();
						}
						mSendingLock.unlock();
						break;
					}
				default:
					break;
				}
			}
		}
	}


	@Override
	public void stopCalibrate() {
		BluetoothLog.w("BluetoothCommManager", "stopCalibrate()");
		isStopCalibrate = true;
	}


	/**
	 * <p>
	 * 校准通讯参数，identifiers指对方设备地址。依次尝试各组蓝牙参数打开设备，直到成功为止。
	 * </p>
	 * 
	 * @param identifiers
	 *            设备ID，标识对方设备。
	 * @param cpcb
	 *            通讯参数校准的一些回调接口，只有传入该回调才可以看到校准过程
	 * @return 找到可用参数时返回true
	 */
	@Override
	public boolean calibrateCommParameter(String identifiers,
			CalibrateParamCallback cpcb) {
		BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter begin!!");
		mCpCallback = cpcb;

		if (identifiers == null || !BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			if (cpcb != null) {
				BluetoothLog
						.w("BluetoothCommManager", "calibrateCommParameter--identifiers==null");
				mCpCallbackInfo = "identifiers==null";
				final String Info = mCpCallbackInfo;
				// Callbacks run on a new thread so the caller is not blocked. Result codes are -1
				// for null or invalid identifiers, -2 when a calibration is already running, -4 when
				// stopped, -3 when all numbers failed and 0 on success.
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-1, null);
					}
				}.start();
			}
			isCalibrating = false;
			return false;
		}

		if (isCalibrating) {
			if (cpcb != null) {
				BluetoothLog
						.w("BluetoothCommManager",
								"calibrateCommParameter--is Calibrating now, can't calibrate again!");
				mCpCallbackInfo = "is Calibrating now, can't calibrate again!";
				final String Info = mCpCallbackInfo;
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-2, null);
					}
				}.start();
			}
			return false;
		}

		isCalibrating = true;
		isStopCalibrate = false;

		int ret = -100;
		double progress = 0;
		double sum = 0;
		// parameter numbers 0..12 are tried in turn
		for (int i = 0; i <= 12; i++) {
			sum += i;
		}

		for (int i1 = 0; i1 <= 12; i1++) {
			// A stop request is only seen between attempts, so the current attempt, including its
			// 3 s wait and the open, finishes first.
			if (isStopCalibrate) {
				BluetoothLog
						.w("BluetoothCommManager",
								"calibrateCommParameter--exit beacuse stopCalibrate()");
				if (cpcb != null) {
					mCpCallbackInfo = "stopCalibrate successful";
					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onComplete(-4, null);
						}
					}.start();
				}
				isCalibrating = false;
				return false;
			}
			mBluetoothCommParam = new BluetoothCommParam(
					(short) (0 + i1));
			BluetoothLog.w("BluetoothCommManager",
					"calibrateCommParameter--try use PARAMETER_NUMBER_"
							+ mBluetoothCommParam.getBluetoothParamNumber());

			final int num = i1;
			progress = progress + (double) i1;
			if (cpcb != null) {
				if (num == 0) {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_"
							+ mBluetoothCommParam.getBluetoothParamNumber()
							+ " to open";
				}

				mCpCallbackProgress = progress;
				mCpCallbackSum = sum;

				final String Info = mCpCallbackInfo;
				new Thread() {
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback
								.onProgress(mCpCallbackProgress * 100
										/ mCpCallbackSum);
					}
				}.start();
			}
			// 在openDevice前，最好先disconnect.
			closeResource();
			// cancel pair
			BluetoothDevice btDev = mBluetoothAdapter
					.getRemoteDevice(identifiers);
			if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {

				try {
					Boolean paired = ClsUtils.removeBond(btDev.getClass(),
							btDev);
					if (!paired) {
						BluetoothLog.w("BluetoothCommManager", "cancel pair failed");
					} else {
						BluetoothLog.w("BluetoothCommManager", "cancel pair Success");
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.w("BluetoothCommManager", "cancel pair Exception");
				}
			} else {
				BluetoothLog.w("BluetoothCommManager", "not paired");
			}

			try {
				// This waits 3 s after unbonding before opening. An interrupt only ends the wait
				// early; the attempt still goes ahead.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			ret = tryOpenDevice(identifiers, mBluetoothCommParam);
			if (ret == 0) {
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber() + " is ok");
				// The link opened for the test is closed again; calibration only finds the
				// parameter and does not leave the device open.
				closeResource();
				if (cpcb != null) {
					// When parameter number 0 succeeds, the reported parameter is rebuilt from the
					// TestMode fields instead of number 0.
					if (num == 0) {
						mBluetoothCommParam = new BluetoothCommParam(
								TestMode_RfCommMethodNum, TestMode_SleepTime,
								TestMode_needPair);
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber() + " is ok";
					}

					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onProgress(100);
							com.landicorp.robert.comm.adapter.CommParameter parameter = new com.landicorp.robert.comm.adapter.CommParameter(
									mBluetoothCommParam,
									com.landicorp.robert.comm.adapter.CommParameter.CommParamType.TYPE_BLUETOOTH);
							mCpCallback.onComplete(0, parameter);
						}
					}.start();
					isCalibrating = false;
					return true;
				} else {
					BluetoothLog
							.w("BluetoothCommManager",
									"calibrateCommParameter--cpcb=null,return directly");
					isCalibrating = false;
					return true;
				}
			} else {
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber()
								+ " is failed");
				if (cpcb != null) {
					if (num == 0) {
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber()
								+ " is failed";
					}

					final String Info = mCpCallbackInfo;
					new Thread() {
						public void run() {
							mCpCallback.onInformation(Info);
						}
					}.start();
				}
			}
		}

		BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter--sorry...all para is failed,");
		if (cpcb != null) {
			mCpCallbackInfo = "all PARAMETER_NUMBER failed";
			final String Info = mCpCallbackInfo;
			new Thread() {
				public void run() {
					mCpCallback.onInformation(Info);
					mCpCallback.onComplete(-3, null);
				}
			}.start();
		}

		isCalibrating = false;
		return false;
	}


	@Override
	public boolean isConnected() {
		return mOpenState;
	}


	@Override
	public void breakOpenProcess() {
		BluetoothLog.w("BluetoothCommManager", "breakOpenProcess");
		// This only sets the flag and returns at once.
		isBreakOpenProcess = true;
	}

	
	/**
	 * 打开设备连接
	 * @param identifier 设备地址
	 * @param param 通讯参数
	 * @return tryOpenDevice的结果
	 */
	@Override
	public int openDevice(String identifier, com.landicorp.robert.comm.adapter.CommParameter param) {
		BluetoothLog.w("BluetoothCommManager", "openDevice(identifier, param) begin!");
		BluetoothCommParam btCp = param.getBluetoothCommParam();
		// The result of tryOpenDevice is passed back unchanged; calibration treats 0 as success.
		int ret = tryOpenDevice(identifier, btCp);
		return ret;
	}

    
    @Override
    public int openDevice(String identifier, com.landicorp.robert.comm.adapter.CommParameter param, CommunicationCallBack cb, CommunicationMode mode) {
    	BluetoothLog.w("BluetoothCommManager", "openDevice(identifier,param, cb, mode) begin!");
    	// param must not be null; only its Bluetooth settings reach tryOpenDevice.
    	BluetoothCommParam btCp  = param.getBluetoothCommParam();
		int ret = tryOpenDevice(identifier,  btCp, cb, mode);
		return ret;
    }


    @Override
	public void cancelDownload(){
    	BluetoothLog.w("BluetoothCommManager", "downloadSuspend,set bDownloadSuspend = true");
		bDownloadSuspend = true;
	}

	  
	@Override
	public void newDownload(String path, L_DownloadCallback dlCB) {
		BluetoothLog.w("BluetoothCommManager", "newDownload,set bDownloadClear = true");
		// Flag is raised only for the duration of this download
		bDownloadClear = true;
		downLoad(path,dlCB);
		bDownloadClear = false;
	}

    
	@Override
    public int getCommunicationMode() {
        BluetoothLog.w("BluetoothCommManager", "getCommunicationMode--commMode=" + commMode);
        return commMode;
    }

	
	@Override
	public  DeviceCommunicationChannel getDeviceCommunicationChannel(){
		// Always BLUETOOTH, whether or not a device is open.
		return DeviceCommunicationChannel.BLUETOOTH;
	}



    /**
     * 类名称：CtrlThread 类描述：状态控制线程 备注：1.发送过程中置mSendingState=true：发送 mSendingState=false：未发送
     */
    private class CtrlThread extends Thread {

        /**
         * The handler is created on this thread after Looper.prepare, so every message is handled
         * here one at a time, in order. loop() returns once the looper is quit, as the disconnect
         * handling does.
         */
        public void run() {
            Looper.prepare();
            mCtrlHandler = new Handler() {
                public void handleMessage(Message msg) {

                    int result = 0;
                    BluetoothLog.e("BluetoothCommManager", "CtrlThread handleMessage result:" + msg.arg1);
                    // Each branch below releases mSendingLock itself. A branch added here must do
                    // the same, or the next message, every timer task and every sender block on
                    // the lock.
                    mSendingLock.lock();
                    BluetoothLog.e("BluetoothCommManager", "CtrlThread  lock 1");
                    // arg1 0 carries a parsed frame in msg.obj, and 20 reports a disconnect. Any
                    // other value is an error or timeout code: 5 is an ACK timeout, 7 a frame
                    // format error, 14 a data timeout.
                    if (msg.arg1 == 0) // 收到数据或命令或消息
                    {
                        L_CommData recvCommData = (L_CommData) msg.obj;
                        if (recvCommData == null) {
                            BluetoothLog.e("BluetoothCommManager", "recvCommData==null");
                        }
                        BluetoothLog.e("BluetoothCommManager", "Device state:" + getDeviceState());
                        // Device states as used here: 0 not connected, 1 connecting, 2 connected,
                        // 3 sending, 4 receiving, 5 cancelling a send, 6 shutting down. Frames
                        // arriving in states 0 to 2 are dropped.
                        switch (getDeviceState()) {
                            case STATE_DISCONNECT: // 未连接
                                mSendingLock.unlock();
                                break;
                            case STATE_CONNECTING: // 正在连接
                                mSendingLock.unlock();
                                break;
                            case STATE_CONNECTED:// 已连接
                                mSendingLock.unlock();
                                break;
                            case STATE_SENDING: // 状态发送
                                // In duplex mode the peer may send data while our own frame still
                                // waits for its ACK. Those data are acknowledged and delivered
                                // without leaving the sending state.
                                if (commMode == MODE_DUPLEX && recvCommData.getType() == 68) {// 反复工下收到数据
                                    BluetoothLog.w("BluetoothCommManager",
                                            "in state_sending--MODE_DUPLEX--receive data");
                                    mRcvDataFrameNumNow = recvCommData.getFrameNum();
                                    BluetoothLog.w("BluetoothCommManager", "recvData framNum=" + mRcvDataFrameNumNow);
                                    final byte[] dataArr = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        dataArr[i] = recvCommData.getData().get(i);
                                    }
                                    L_CommData ackData = new L_CommData((byte) 65, null);
                                    // The ACK must carry the received frame number plus one. The
                                    // send counter is borrowed for this single frame and put back
                                    // afterwards; otherwise the next data frame would continue
                                    // from the peer's numbering. A received 65535 gives (short)
                                    // 65536, which is 0, matching the wrap rule of the ACK check.
                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                    FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
                                    exchangeData(ackData);
                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                    // The ACK goes out before the duplicate test. A repeat caused
                                    // by a lost ACK is therefore still acknowledged and the peer
                                    // stops resending, while the data reach the callback only
                                    // once.
                                    if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
                                        BluetoothLog.w(
                                                "BluetoothCommManager",
                                                "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
                                    } else {
                                        mRcvDataFrameNumLast = mRcvDataFrameNumNow;
                                        // Each callback runs on a new thread, so a slow listener
                                        // cannot stall the control looper or hold mSendingLock.
                                        // The order in which two such callbacks run is not fixed.
                                        new Thread() {
                                            public void run() {
                                                if (mCallback != null) {
                                                    mCallback.onReceive(dataArr);
                                                }
                                            }
                                        }.start();
                                    }
                                } else if (recvCommData.getType() == 65) // 收到ACK
                                {
                                    BluetoothLog.w("BluetoothCommManager",
                                            "received ACK:FrameNum=" + recvCommData.getFrameNum() + ",last send data framNUM=" + (FrameUtil.getSendFrameNumber() - 8));
                                    boolean ack_frameNum_right = false;//ACK的帧序号是否是对的
                                    // The send counter is taken to be 8 past the number of the
                                    // last data frame sent, and a valid ACK carries that frame's
                                    // number plus one. With a counter of 20 the last frame was 12,
                                    // and only ACK 13 is accepted. A counter of 0 to 7 means the
                                    // number has wrapped. Counter 3 gives 65536 + 3 - 8 = 65531,
                                    // so ACK 65532 is accepted. Counter 7 gives 65535, whose ACK
                                    // wraps to 0.
                                    if (FrameUtil.getSendFrameNumber() >= 0 && FrameUtil.getSendFrameNumber() <= 7) {
                                        int temp_frameNum_last = 65536 + FrameUtil.getSendFrameNumber() - 8;
                                        if (recvCommData.getFrameNum() == 0 && temp_frameNum_last == 65535) {
                                            ack_frameNum_right = true;
                                        } else if (recvCommData.getFrameNum() == (temp_frameNum_last + 1)) {
                                            ack_frameNum_right = true;
                                        }

                                    } else {
                                        if (recvCommData.getFrameNum() == (FrameUtil.getSendFrameNumber() - 8 + 1)) {
                                            ack_frameNum_right = true;
                                        }
                                    }
                                    // A matching ACK ends the send. Retry counters and the
                                    // reconnected flag are cleared, the ACK timer is cancelled and
                                    // the blocked sender is released.
                                    if (ack_frameNum_right)
                                    {
                                        repeatCount = 0;
                                        repeatCount_wrongACK = 0;
                                        mSendingState = false;
                                        setDeviceState(STATE_RECVING); // 收到ACK置为接收状态
                                        BluetoothLog.w("BluetoothCommManager", "time of from send to received ack =" + (System.currentTimeMillis() - mTransferTimeStart));
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        BluetoothLog.w("BluetoothCommManager", "send open 2");
                                        mSendFrameBlockConditione.open(); // 通知发送结束
                                        reconnected = false;
                                        repeatCount = 0;
                                        reconnectSendRepeatCount = 0;

                                        // In download mode the ACK wakes the download waiter only
                                        // for a frame sent with downloadSendFramFlag set;
                                        // otherwise only mDownloadState is updated.
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_SEND_OK;
                                            if (downloadSendFramFlag) {// 下载数据帧收到ACK
                                                mDownLoadCondition.open();
                                                BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
                                            }

                                        } else { // 非下载状态

                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onSendOK();
                                                    }
                                                }
                                            }.start();

                                        }

                                    } else { // 收到的帧序号错误，重发
                                        // Three wrong ACKs each trigger a resend. The fourth ends
                                        // the send with error 8, or -8 in download mode.
                                        if (repeatCount_wrongACK >= 3) {
                                            result = -1;

                                            repeatCount_wrongACK = 0;
                                            resetSendVar();
                                            BluetoothLog.w("BluetoothCommManager",
                                                    "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
                                            BluetoothLog.w("BluetoothCommManager", "send open 9");
                                            mSendFrameBlockConditione.open(); // 表示发送结束
                                            if (mWaitAckTimeoutTimer != null) {
                                                mWaitAckTimeoutTimer.cancel();
                                                mWaitAckTimeoutTimer = null;
                                            }

                                            if (downloadFlag) {
                                                mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                                mDownLoadCondition.open();
                                                BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");

                                                new Thread() {
                                                    public void run() {
                                                        if (dlCallback != null) {
                                                            dlCallback.onDownloadError(-8);
                                                        }
                                                    }
                                                }.start();
                                            } else {
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                }

                                                new Thread() {
                                                    public void run() {
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    8,
                                                                    "Sending StateUnknown Error, call closeResource and open device again.");
                                                        }
                                                    }
                                                }.start();
                                            }

                                        } else {
                                            BluetoothLog.e("BluetoothCommManager", "received wrong ACK, resend data");

                                            int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                            // A resend reuses the original frame number. The
                                            // counter is moved back by 8 for this one exchangeData
                                            // call and then restored, so the frames that follow
                                            // keep their numbers. With counter 3 the value becomes
                                            // -5, which as a 16-bit short has the same bits as
                                            // 65531, the number the ACK check takes as the last
                                            // frame.
                                            FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                            BluetoothLog.e("BluetoothCommManager",
                                                    "resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                            if (mWaitAckTimeoutTimer != null) {
                                                mWaitAckTimeoutTimer.cancel();
                                                mWaitAckTimeoutTimer = null;
                                            }

                                            // A fresh timer is started before the resend, so the
                                            // resent frame gets a full mAckTimeout.
                                            mWaitAckTimeoutTimer = new Timer();
                                            mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                            exchangeData(commdata);
                                            FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                            repeatCount_wrongACK++;// 重次数+1
                                        }
                                    }

                                } else if (recvCommData.getType() == 78) // 收到NAK
                                {
                                    // NAKs share repeatCount with send timeouts. Once three
                                    // resends have been made, the next NAK ends the send with
                                    // error 8, or -8 in download mode.
                                    if (repeatCount >= 3) {
                                        result = -1;
                                        repeatCount = 0;
                                        resetSendVar();
                                        BluetoothLog.w("BluetoothCommManager",
                                                "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
                                        BluetoothLog.w("BluetoothCommManager", "send open 3");
                                        mSendFrameBlockConditione.open(); // 表示发送结束
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }

                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-8);
                                                    }
                                                }
                                            }.start();
                                        } else {
                                            if (isExchanging) {
                                                isExchanging = false;
                                            }

                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onError(
                                                                8,
                                                                "Sending StateUnknown Error, call closeResource and open device again.");
                                                    }
                                                }
                                            }.start();
                                        }
                                    } else {
                                        BluetoothLog.e("BluetoothCommManager", "received NAK, resend data");

                                        int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                        BluetoothLog.e("BluetoothCommManager",
                                                "resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mWaitAckTimeoutTimer = new Timer();
                                        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                        exchangeData(commdata);
                                        FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        repeatCount++;// 重次数+1
                                    }

                                } else if (recvCommData.getType() == 68 || recvCommData.getType() == 77)// 收到数据或者消息
                                {
                                    BluetoothLog.w("BluetoothCommManager", "received data or message in sending state");
                                    if (recvCommData.getType() == 68) {
                                        // A data frame with the number of the last frame received
                                        // means the peer did not get our ACK, so it is
                                        // acknowledged again. The ACK number comes from
                                        // mRcvDataFrameNumNow. Other data and messages are ignored
                                        // while our own frame is unanswered.
                                        if (mRcvDataFrameNumLast == recvCommData.getFrameNum()) {
                                            L_CommData ackData = new L_CommData((byte) 65, null);
                                            int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                            FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
                                            exchangeData(ackData);
                                            FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        }
                                    }

                                } else if (recvCommData.getType() == 80) { // 收到参数帧
                                    BluetoothLog.w("BluetoothCommManager",
                                            "receive paramater fram in sending state,abandon");
                                } else {
                                    BluetoothLog.w("BluetoothCommManager", "unknoe commond,abandon...");
                                }

                                mSendingLock.unlock();
                                break;
                            case STATE_RECVING: // 状态接收
                                if (recvCommData == null) {
                                    BluetoothLog.w("BluetoothCommManager", "recvCommData==null in ctrl thread");
                                }
                                if (recvCommData.getData() == null) {
                                    BluetoothLog.w("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
                                }
                                BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING");
                                mRcvDataFrameNumNow = recvCommData.getFrameNum();
                                BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING,FrameNum= " + mRcvDataFrameNumNow);
                                if (recvCommData.getType() == 68) // 收到数据
                                {/* 取消定时原则：只要有返回（不管是收到数据还是其他），就可以取消定时，因为对方已经在收到数据之后给了我返回。
                                         * 此处不涉及其他情况：因为本地发送的同时，要么正在接收对方的数据，确保没有命令收到(基本上命令的结构不可能成为接受的数据)，
                                         * 要么对方正在接收我发的数据，这时对方只可能发回来ACK或者NAK，这在上面处理了。*/
                                    if (lastStateIsConnected) {
                                        BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
                                        lastStateIsConnected = false;
                                    }
                                    final byte[] dataArr = new byte[recvCommData.getData().size()];
                                    // The download buffer starts at 0x200 (512) bytes and is
                                    // replaced by a larger array when a frame carries more; a
                                    // 600-byte frame gets a 600-byte buffer. Since the buffer can
                                    // be longer than the last frame, downloadRcvLen records how
                                    // many bytes are valid.
                                    if (downloadFlag && dataArr.length > downloadRcvData.length) {
                                        downloadRcvData = new byte[dataArr.length];
                                    }
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        dataArr[i] = recvCommData.getData().get(i);
                                        if (downloadFlag) {
                                            downloadRcvData[i] = recvCommData.getData().get(i);
                                        }
                                    }
                                    L_CommData ackData = new L_CommData((byte) 65, null);
                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                    FrameUtil.setSendFrameNumber((short) (mRcvDataFrameNumNow + 1));
                                    exchangeData(ackData);
                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);

                                    // A repeated frame is acknowledged and the state returns to
                                    // idle. The data timer is left running and nothing is
                                    // delivered.
                                    if (mRcvDataFrameNumNow == mRcvDataFrameNumLast) {
                                        BluetoothLog.w("BluetoothCommManager",
                                                "received same fram,but we have received it last time,abandon it now");
                                        resetSendVar();// 状态置为空闲
                                        mSendingLock.unlock();
                                    } else {
                                        mRcvDataFrameNumLast = mRcvDataFrameNumNow;
                                        resetSendVar();// 状态置为空闲
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        // The lock is released before the download condition opens
                                        // or a callback starts, so the woken thread can take it at
                                        // once.
                                        mSendingLock.unlock();

                                        BluetoothLog.w("BluetoothCommManager",
                                                "downloadFlag=" + downloadFlag + ",commMode=" + commMode);
                                        if (downloadFlag) {
                                            downloadRcvLen = dataArr.length;
                                            mDownloadState = DownLoadState.DOWNLOAD_RECEIVE;
                                            mDownLoadCondition.open(); // 通知数据到达
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");
                                        } else  // 非下载状态
                                        {
                                            if (commMode == MODE_MASTERSLAVE) // 主从
                                            {
                                                BluetoothLog.w("BluetoothCommManager",
                                                        "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging=" + isExchanging);
                                                // Master/slave mode delivers a reply only once per
                                                // exchange. isExchanging is cleared with the first
                                                // delivery, and a reply with no exchange pending is
                                                // dropped.
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                    new Thread() {
                                                        public void run() {
                                                            if (mCallback != null) {
                                                                mCallback.onReceive(dataArr);
                                                            }
                                                        }
                                                    }.start();

                                                }

                                            } else if (commMode == MODE_DUPLEX) // 反复工
                                            {
                                                BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
                                                new Thread() {
                                                    public void run() {
                                                        if (mCallback != null) {
                                                            mCallback.onReceive(dataArr);
                                                        }
                                                    }
                                                }.start();

                                            }

                                        }// 非下载状态
                                    }

                                } else if (recvCommData.getType() == 77) // 收到消息
                                {
                                    if (lastStateIsConnected) {
                                        BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
                                        lastStateIsConnected = false;
                                    }
                                    final byte[] dataArr = new byte[recvCommData.getData().size()];
                                    for (int i = 0; i < recvCommData.getData().size(); i++) {
                                        dataArr[i] = recvCommData.getData().get(i);
                                    }

                                    // A message frame during a download is an error (-9). The
                                    // timers are stopped and the state returns to idle before the
                                    // waiter is woken.
                                    if (downloadFlag) {
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        resetSendVar();// 状态置为空闲
                                        mSendingLock.unlock();

                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--333");

                                        new Thread() {
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadError(-9);
                                                }
                                            }
                                        }.start();
                                    } else  // 非下载状态
                                    {
                                        // Outside download a message is passed on as progress. The
                                        // state stays receiving and the data timer keeps running,
                                        // so the reply itself is still awaited.
                                        mSendingLock.unlock();
                                        if (commMode == MODE_MASTERSLAVE) // 主从
                                        {
                                            if (isExchanging) {
                                                new Thread() {
                                                    public void run() {
                                                        if (mCallback != null) {
                                                            mCallback.onProgress(dataArr);
                                                        }
                                                    }
                                                }.start();

                                            }

                                        } else if (commMode == MODE_DUPLEX) // 反复工
                                        {
                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onProgress(dataArr);
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                                } else if (recvCommData.getType() == 65
                                        || recvCommData.getType() == 78
                                        || recvCommData.getType() == 80) {
                                    BluetoothLog.w("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");

                                    // An ACK, NAK or parameter frame moves the device back to
                                    // connected (2) only when lastStateIsConnected is set.
                                    // Otherwise the frame is dropped and the state is unchanged.
                                    if (lastStateIsConnected) {
                                        BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
                                        lastStateIsConnected = false;
                                        setDeviceState(STATE_CONNECTED);// 回到已连接状态
                                    }
                                    mSendingLock.unlock();
                                } else { // 其他帧类型：接收状态出错
                                    if (lastStateIsConnected) {
                                        BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
                                        lastStateIsConnected = false;
                                    }
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    if (mWaitDataTimeoutTimer != null) {
                                        mWaitDataTimeoutTimer.cancel();
                                        mWaitDataTimeoutTimer = null;
                                    }
                                    resetSendVar();// 状态置为空闲
                                    mSendingLock.unlock();

                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--4");

                                        new Thread() {
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadError(-9);
                                                }
                                            }
                                        }.start();
                                    } else  // 非下载状态
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }
                                        new Thread() {
                                            public void run() {
                                                if (mCallback != null) {
                                                    mCallback.onError(11,
                                                            "Recving StateExchage state error,prompt send command again.");
                                                }
                                            }
                                        }.start();
                                    }
                                }
                                break;
                            case STATE_CANCEL: // 正在取消发送状态
                                // Only a cancel reply (67) ends the cancel, reporting code 12, or
                                // -10 in download mode. Any other frame counts as a failed
                                // attempt.
                                if (recvCommData.getType() == 67) // 收到取消发送的应答
                                {
                                    BluetoothLog.e("BluetoothCommManager", "cancel success!");
                                    resetSendVar();// 状态置为空闲
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();

                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--5");

                                        new Thread() {
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadError(-10);
                                                }
                                            }
                                        }.start();
                                    } else  // 非下载状态
                                    {
                                        new Thread() {
                                            public void run() {
                                                if (mCallback != null) {
                                                    mCallback.onError(12,
                                                            "Cancel success.");
                                                }
                                            }
                                        }.start();

                                    }
                                } else // 取消命令失败，再发一遍
                                {
                                    BluetoothLog.e("BluetoothCommManager", "1--cancell failed!");
                                    BluetoothLog.e("BluetoothCommManager", "1--mCancelCount=" + mCancelCount);
                                    // mCancelCount is shared with the timeout path of state 5 and
                                    // is raised before the test. Starting from 0, the first two
                                    // failures resend the cancel and the third reports error 13,
                                    // or -10 in download mode.
                                    mCancelCount++;
                                    if (mCancelCount > 2) // 次数太多，返回错误
                                    {
                                        resetSendVar();// 状态置为空闲
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mSendingLock.unlock();

                                        BluetoothLog.e("BluetoothCommManager", "1--Cancel repeat>2, return failed");

                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--6");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-10);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onError(13,
                                                                "Cancel failed.");
                                                    }
                                                }
                                            }.start();
                                        }
                                    } else // 再发一遍
                                    {
                                        BluetoothLog.e("BluetoothCommManager", "1--repeat send Cancel ");
                                        // Cancel and shutdown retries wait 1000 ms. mAckTimeout
                                        // keeps this value for every timer scheduled afterwards.
                                        mAckTimeout = 1000L;
                                        // 取消命令
                                        L_CommData cancelData = new L_CommData((byte) 67, null);
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mWaitAckTimeoutTimer = new Timer(); // 设定计时器不停发送，但是这计时，有可能在接收过程中跑到这里（接收时没有资格更新定时器)
                                        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                        exchangeData(cancelData);
                                        mSendingLock.unlock();
                                    }
                                }
                                break;
                            case STATE_CLOSING: // 正在shutdown
                                // Only a shutdown reply (83) ends the shutdown normally. Starting
                                // from 0, the third other reply wakes the waiter anyway.
                                if (recvCommData.getType() == 83) // 收到shutdown反馈
                                {
                                    BluetoothLog.e("BluetoothCommManager", "shutdown success!");
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    mShutDownCondition.open(); // 关闭通知
                                } else // 关闭失败
                                {
                                    BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
                                    mShutDownCount++;
                                    if (mShutDownCount > 2) {
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mSendingLock.unlock();
                                        mShutDownCondition.open(); // 关闭通知
                                    } else {
                                        mAckTimeout = 1000L;
                                        // shutdown命令
                                        L_CommData cancelData = new L_CommData((byte) 83, null);
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        mWaitAckTimeoutTimer = new Timer();
                                        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                        exchangeData(cancelData);
                                        mSendingLock.unlock();
                                    }
                                }
                                // In download mode every frame handled in the shutdown state also
                                // ends the download with DOWNLOAD_ERROR, whatever the reply was.
                                if (downloadFlag) {
                                    mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                    mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--7");

                                }
                                break;
                        }
                    } else if (msg.arg1 == 20) { // 蓝牙断开
                        BluetoothLog.e("BluetoothCommManager", "ctrl thread--disconnect,deviceState=" + getDeviceState());
                        // Holding reconnectObjectLock keeps this teardown and reconnect from
                        // overlapping the reconnect started after repeated send timeouts. The
                        // sending lock is let go and retaken inside, so reconnectObjectLock is
                        // always taken first, as WaitDataTimeoutTask takes them.
                        mSendingLock.unlock();
                        synchronized (reconnectObjectLock) {
                            mSendingLock.lock();

                            // Each state stores itself in mDeviceState_temp before the threads are
                            // torn down, because the reconnect decision below needs the state the
                            // device was in when the link dropped.
                            switch (getDeviceState()) {
                                case STATE_DISCONNECT: // 之前未连接
                                    mDeviceState_temp = STATE_DISCONNECT;
                                    mSendingLock.unlock();
                                    break;
                                case STATE_CONNECTING: // 正在连接
                                    mSetupConnectionSuccess = false;
                                    mSendingLock.unlock();
                                    mSetupConnectionCondition.open(); // 通知线程：连接失败
                                    mDeviceState_temp = STATE_CONNECTING;
                                    break;
                                case STATE_CONNECTED:// 已连接
                                    // A device already closed has nothing to tear down; only the
                                    // lock is released.
                                    if (!mOpenState) {
                                        BluetoothLog.e("BluetoothCommManager", "already closed device");
                                        mSendingLock.unlock();
                                        break;
                                    }
                                    if (mSetupConnectionThread != null) // 关闭连接线程
                                    {
                                        mSetupConnectionThread.cancel();
                                        mSetupConnectionThread = null;
                                    }
                                    if (mExchangeThread != null) // 关闭数据交换线程并释放资源
                                    {
                                        mExchangeThread.cancel();
                                        mExchangeThread = null;
                                    }
                                    // With mCtrlHandler cleared, WaitAckTimeoutTask posts nothing
                                    // once this looper is gone.
                                    mCtrlHandler = null;
                                    mCtrlThread = null;
                                    // 关闭解包线程
                                    if (mUnpackDataHandler != null) {
                                        mUnpackDataHandler.removeMessages(0);
                                        mUnpackDataHandler.getLooper().quit();
                                        mUnpackDataHandler = null;
                                        mUnpackDataThread = null;
                                    }

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    // Quitting the looper stops this control thread after the
                                    // current message. The rest of this message, including the
                                    // reconnect below, still runs.
                                    this.getLooper().quit();
                                    mDeviceState_temp = STATE_CONNECTED;
                                    mSendingLock.unlock();
                                    break;
                                case STATE_SENDING: // 状态发送
                                    if (!mOpenState) {
                                        BluetoothLog.e("BluetoothCommManager", "already closed device");
                                        mSendingLock.unlock();
                                        break;
                                    }

                                    if (mSetupConnectionThread != null) // 关闭连接线程
                                    {
                                        mSetupConnectionThread.cancel();
                                        mSetupConnectionThread = null;
                                    }
                                    if (mExchangeThread != null) // 关闭数据交换线程并释放资源
                                    {
                                        mExchangeThread.cancel();
                                        mExchangeThread = null;
                                    }
                                    mCtrlHandler = null;
                                    mCtrlThread = null;
                                    // 关闭解包线程
                                    if (mUnpackDataHandler != null) {
                                        mUnpackDataHandler.removeMessages(0);
                                        mUnpackDataHandler.getLooper().quit();
                                        mUnpackDataHandler = null;
                                        mUnpackDataThread = null;
                                    }

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    BluetoothLog.w("BluetoothCommManager", "send open 7");
                                    // A sender blocked on the frame result is released, since no
                                    // ACK can arrive on the dropped link.
                                    mSendFrameBlockConditione.open(); // 表示发送结束

                                    this.getLooper().quit();
                                    mSendingLock.unlock();
                                    mDeviceState_temp = STATE_SENDING;
                                    break;
                                case STATE_RECVING: // 状态接收
                                    if (!mOpenState) {
                                        BluetoothLog.e("BluetoothCommManager", "already closed device");
                                        mSendingLock.unlock();
                                        break;
                                    }
                                    if (mSetupConnectionThread != null) // 关闭连接线程
                                    {
                                        mSetupConnectionThread.cancel();
                                        mSetupConnectionThread = null;
                                    }
                                    if (mExchangeThread != null) // 关闭数据交换线程并释放资源
                                    {
                                        mExchangeThread.cancel();
                                        mExchangeThread = null;
                                    }
                                    mCtrlHandler = null;
                                    mCtrlThread = null;
                                    // 关闭解包线程
                                    if (mUnpackDataHandler != null) {
                                        mUnpackDataHandler.removeMessages(0);
                                        mUnpackDataHandler.getLooper().quit();
                                        mUnpackDataHandler = null;
                                        mUnpackDataThread = null;
                                    }

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    this.getLooper().quit();
                                    mSendingLock.unlock();
                                    mDeviceState_temp = STATE_RECVING;
                                    break;
                                case STATE_CANCEL: // 正在取消发送状态
                                    if (!mOpenState) {
                                        BluetoothLog.e("BluetoothCommManager", "already closed device");
                                        mSendingLock.unlock();
                                        break;
                                    }
                                    if (mSetupConnectionThread != null) // 关闭连接线程
                                    {
                                        mSetupConnectionThread.cancel();
                                        mSetupConnectionThread = null;
                                    }
                                    if (mExchangeThread != null) // 关闭数据交换线程并释放资源
                                    {
                                        mExchangeThread.cancel();
                                        mExchangeThread = null;
                                    }
                                    mCtrlHandler = null;
                                    mCtrlThread = null;
                                    // 关闭解包线程
                                    if (mUnpackDataHandler != null) {
                                        mUnpackDataHandler.removeMessages(0);
                                        mUnpackDataHandler.getLooper().quit();
                                        mUnpackDataHandler = null;
                                        mUnpackDataThread = null;
                                    }

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    this.getLooper().quit();
                                    mSendingLock.unlock();
                                    mDeviceState_temp = STATE_CANCEL;
                                    break;
                                // Shutdown was already under way, so the disconnect counts as its
                                // end and the waiter on mShutDownCondition is woken.
                                case STATE_CLOSING: // 正在shutdown

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    mShutDownCondition.open(); // 关闭通知
                                    mDeviceState_temp = STATE_CLOSING;
                                    break;
                                default:
                                    break;
                            }

                            /************重连************/
                            if (commMode == MODE_MASTERSLAVE) // 主从
                            {
                                BluetoothLog.w(
                                        "BluetoothCommManager",
                                        "MODE_MASTERSLAVE--mDeviceState_temp =" + mDeviceState_temp);
                                // Master/slave mode reconnects only when the link dropped while
                                // sending or receiving. In any other state the loss is reported
                                // and the resources are closed.
                                if (mDeviceState_temp == STATE_SENDING || mDeviceState_temp == STATE_RECVING) // 之前是发送或接收状态，重连
                                {
                                    int ret = 0;

                                    // The state is kept in a local because
                                    // closeResourceForReconnect and openDeviceForReconnect run
                                    // before it is restored.
                                    int deviceState_beforReconnect = mDeviceState_temp;
                                    closeResourceForReconnect();

                                    ret = openDeviceForReconnect(identifiers);
                                    if (ret < 0) {
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-11);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (commMode == MODE_MASTERSLAVE) // 主从
                                            {
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                }

                                                new Thread() {
                                                    public void run() {
                                                        BluetoothLog.e(
                                                                "BluetoothCommManager",
                                                                "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    20, "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            } else if (commMode == MODE_DUPLEX) // 反复工
                                            {
                                                new Thread() {
                                                    public void run() {
                                                        BluetoothLog.e("BluetoothCommManager",
                                                                "MODE_DUPLEX--openDeviceForReconnect failed--");
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    20, "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }
                                    } else {
                                        // 重新连接上
                                        BluetoothLog.w("BluetoothCommManager",
                                                "MODE_MASTERSLAVE--reconnect successful--not send data again--");

                                        BluetoothLog.w("BluetoothCommManager",
                                                "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState=" + deviceState_beforReconnect);
                                        // The device returns to the state it had before the link
                                        // dropped. A receiving device simply waits for the reply
                                        // again.
                                        setDeviceState(deviceState_beforReconnect);

                                        // Only an interrupted send repeats the stored frame, with
                                        // its original number. It sets reconnected so the timeout
                                        // path allows at most one further resend.
                                        if (deviceState_beforReconnect == STATE_SENDING) {
                                            if (commdata == null) {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
                                            } else {
                                                try {
                                                    commdata.getFrameNum();
                                                    setDeviceState(STATE_SENDING);

                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
                                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                                    FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_MASTERSLAVE--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                                    if (mWaitAckTimeoutTimer != null) {
                                                        mWaitAckTimeoutTimer.cancel();
                                                        mWaitAckTimeoutTimer = null;
                                                    }
                                                    mWaitAckTimeoutTimer = new Timer();
                                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                                    exchangeData(commdata);
                                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                                    reconnected = true;
                                                } catch (NullPointerException e3) {
                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
                                                }

                                            }
                                        }
                                    }

                                } else // 非发送/接收状态
                                {
                                    /***********非发送/接收状态下断开：通知断开并关闭蓝牙通信********/
                                    if (commMode == MODE_MASTERSLAVE) // 主从
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }

                                        new Thread() {
                                            public void run() {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "--ctrlThread--MODE_MASTERSLAVE--disconnect--");

                                                if (mCallback != null) {
                                                    mCallback.onError(20, "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    } else if (commMode == MODE_DUPLEX) // 反复工
                                    {
                                        new Thread() {
                                            public void run() {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
                                                if (mCallback != null) {
                                                    mCallback.onError(20, "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    }
                                    // Closing ends the session; the device must be opened again
                                    // before further use.
                                    closeResource(); // 关闭蓝牙通信
                                }

                            } else if (commMode == MODE_DUPLEX) // 反复工
                            {
                                BluetoothLog.w("BluetoothCommManager",
                                        "MODE_DUPLEX--mDeviceState_temp=" + mDeviceState_temp);
                                // Duplex mode reconnects only when the link dropped while sending.
                                // In every other state the loss is reported and the resources are
                                // closed.
                                if (mDeviceState_temp == STATE_SENDING)//只是发送状态重连，接收只管新的到来
                                {
                                    int ret = 0;
                                    int deviceState_beforReconnect = mDeviceState_temp;
                                    closeResourceForReconnect();
                                    ret = openDeviceForReconnect(identifiers);
                                    if (ret < 0) {
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-11);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (commMode == MODE_MASTERSLAVE) // 主从
                                            {
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                }
                                                new Thread() {
                                                    public void run() {
                                                        BluetoothLog.e("BluetoothCommManager",
                                                                "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    20, "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();

                                            } else if (commMode == MODE_DUPLEX) // 反复工
                                            {
                                                new Thread() {
                                                    public void run() {
                                                        BluetoothLog.e("BluetoothCommManager",
                                                                "MODE_DUPLEX--openDeviceForReconnect failed--");
                                                        if (mCallback != null) {
                                                            mCallback.onError(
                                                                    20, "Bluetooth channel disconnected");
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }
                                    } else {
                                        // 重新连接上
                                        BluetoothLog.w("BluetoothCommManager",
                                                "MODE_DUPLEX--reconnect successful--not send data again--");

                                        BluetoothLog.w("BluetoothCommManager",
                                                "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState=" + deviceState_beforReconnect);
                                        setDeviceState(deviceState_beforReconnect);

                                        if (deviceState_beforReconnect == STATE_SENDING) {
                                            if (commdata == null) {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "MODE_DUPLEX--reconnect successful--commdata==null--1");
                                            } else {
                                                try {
                                                    commdata.getFrameNum();
                                                    setDeviceState(STATE_SENDING);

                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_DUPLEX--reconnect successful--timeout, resend data");
                                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                                    FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_DUPLEX--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                                    if (mWaitAckTimeoutTimer != null) {
                                                        mWaitAckTimeoutTimer.cancel();
                                                        mWaitAckTimeoutTimer = null;
                                                    }
                                                    mWaitAckTimeoutTimer = new Timer();
                                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                                    exchangeData(commdata);
                                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                                    reconnected = true;
                                                } catch (NullPointerException e3) {
                                                    BluetoothLog.e("BluetoothCommManager",
                                                            "MODE_DUPLEX--reconnect successful--commdata==null--2");
                                                }

                                            }
                                        }
                                    }
                                } else // 非发送状态
                                {
                                    /***********非发送状态下断开：通知断开并关闭蓝牙通信********/
                                    if (commMode == MODE_MASTERSLAVE) // 主从
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }
                                        new Thread() {
                                            public void run() {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "--ctrlThread--MODE_MASTERSLAVE--disconnect--");

                                                if (mCallback != null) {
                                                    mCallback.onError(20, "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    } else if (commMode == MODE_DUPLEX) // 反复工
                                    {
                                        new Thread() {
                                            public void run() {
                                                BluetoothLog.e("BluetoothCommManager",
                                                        "--ctrlThread--MODE_DUPLEX--disconnect--");
                                                if (mCallback != null) {
                                                    mCallback.onError(20, "Bluetooth channel disconnected");
                                                }
                                            }
                                        }.start();
                                    }
                                    closeResource(); // 关闭蓝牙通信
                                }

                            }

                        }
                    } else {
                        // The description is derived from msg.arg1. It reaches the callback only
                        // from the receiving state, and never for code 5.
                        L_ResultCode rs = new L_ResultCode(8,
                                "Unknown Error, call closeResource and open device again.");
                        rs.setCode(msg.arg1);
                        rs.autoDespriction(msg.arg1);
                        int frameNum = 0;
                        if (msg.arg1 == 7) // 帧格式错误
                        {
                            BluetoothLog.e("BluetoothCommManager",
                                    "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
                            // The sending lock is released while the parser state is reset under
                            // unpackObjectLock_data, and retaken afterwards. The two locks are
                            // never held together here, and the switch below still runs under the
                            // sending lock.
                            mSendingLock.unlock();
                            synchronized (unpackObjectLock_data) {
                                curUnpackState = FrameState.STX;
                                rawDataList.clear();
                                dataList.clear();
                                // The number of the frame that failed is read before the parser is
                                // reset. A NAK for it is sent below with this number plus one.
                                frameNum = commFrame.getFrameNumber();
                                BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + frameNum);
                                commFrame = new L_CommFrame();
                                calcLRC = 0;
                            }

                            mSendingLock.lock();
                        }
                        BluetoothLog.w("BluetoothCommManager", "DeviceState=" + getDeviceState());
                        switch (getDeviceState()) {
                            case STATE_DISCONNECT: // 之前未连接
                                mSendingLock.unlock();
                                break;
                            case STATE_CONNECTING: // 正在连接
                                mSendingLock.unlock();
                                break;
                            case STATE_CONNECTED: // 已连接
                                if (msg.arg1 == 7) // 帧格式错误
                                {
                                    BluetoothLog.w("BluetoothCommManager",
                                            "STATE_CONNECTED--lrcError=" + lrcError);
                                    // Only a frame with an LRC error gets a NAK, numbered from the
                                    // failed frame. The flag is then cleared so one error yields
                                    // one NAK.
                                    if (lrcError) // lrc错误，发送NAK
                                    {
                                        BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
                                        L_CommData nakData = new L_CommData((byte) 78, null);
                                        int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (frameNum + 1));
                                        exchangeData(nakData);
                                        FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        lrcError = false;
                                    }

                                    mSendingLock.unlock();
                                } else {
                                    // Outside a frame format error, a message in the connected
                                    // state only stops the ACK timer. In download mode the waiter
                                    // is also woken with DOWNLOAD_ERROR.
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--9");

                                    }
                                }
                                break;
                            // Every message that reaches this case goes through the same resend
                            // logic below: ACK timeout (5), data timeout (14), frame format error
                            // (7) or any other code.
                            case STATE_SENDING: // 状态发送
                                // 等待数据超时
                                if (msg.arg1 == 14) {
                                    BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
                                    if (!downloadFlag && (commMode == MODE_MASTERSLAVE)) {

                                        if (isExchanging) {
                                            isExchanging = false;

                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onTimeout(); // 已经发送，并且等待了一定的时间
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                                }

                                // repeatCount is shared with NAK resends, so NAKs and timeouts
                                // together allow three resends of a frame before the channel is
                                // reconnected. With no reply at all the frame goes out four times:
                                // the first send and three resends.
                                if (repeatCount < 3 && !reconnected) // 重传还不到三次
                                {
                                    BluetoothLog.e("BluetoothCommManager", "timeout, resend data");

                                    int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                    FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                    BluetoothLog.e("BluetoothCommManager",
                                            "resend data framNumber=" + FrameUtil.getSendFrameNumber());

                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }

                                    mWaitAckTimeoutTimer = new Timer();
                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

                                    exchangeData(commdata);
                                    FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                    repeatCount++;// 重次数+1
                                } else if (!reconnected) // 重发次数太多,已经建立了蓝牙通道，但是数据迟迟不来....
                                {
                                    result = -1;
                                    repeatCount = 0;
                                    // The blocked sender is released at once rather than after the
                                    // reconnect. The frame is then resent over the new link
                                    // without it waiting.
                                    resetSendVar();
                                    BluetoothLog.w("BluetoothCommManager",
                                            "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");

                                    BluetoothLog.w("BluetoothCommManager", "send open 7");
                                    mSendFrameBlockConditione.open(); // 表示发送结束

                                    /*****************重新连接*****************/
                                    int ret = 0;
                                    // The reconnect runs without the sending lock, so timers and
                                    // senders are not held up for its duration.
                                    // reconnectObjectLock keeps it from overlapping the reconnect
                                    // done while handling a disconnect message.
                                    mSendingLock.unlock();

                                    synchronized (reconnectObjectLock) {
                                        closeResourceForReconnect();

                                        ret = openDeviceForReconnect(identifiers);
                                    }

                                    if (ret < 0) {
                                        // The lock is retaken before the timers are touched, so
                                        // the unlock at the end of this case is balanced on both
                                        // outcomes.
                                        mSendingLock.lock();
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--10");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-11);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (isExchanging) {
                                                isExchanging = false;
                                            }

                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onError(20,
                                                                "Bluetooth channel disconnected");
                                                    }
                                                }
                                            }.start();
                                        }

                                    } else {
                                        mSendingLock.lock();
                                        // The device may have been closed while the lock was
                                        // released. Only an open device gets the frame resent.
                                        if (mOpenState) {
                                            setDeviceState(STATE_SENDING);

                                            BluetoothLog.e("BluetoothCommManager",
                                                    "reconnect successful--timeout, resend data");
                                            int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                            FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                            BluetoothLog.e("BluetoothCommManager",
                                                    "reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                            if (mWaitAckTimeoutTimer != null) {
                                                mWaitAckTimeoutTimer.cancel();
                                                mWaitAckTimeoutTimer = null;
                                            }

                                            mWaitAckTimeoutTimer = new Timer();
                                            mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                            exchangeData(commdata);
                                            FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);

                                            BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
                                            // From now on a further timeout takes the reconnected
                                            // branch, which allows one more resend before giving
                                            // up.
                                            reconnected = true;
                                        }
                                    }
                                } else// 已重连过
                                {
                                    // After a reconnect only two sends are made: the resend right
                                    // after reconnecting, and one more on the next timeout. The
                                    // timeout after that gives up, sets the device to not
                                    // connected and closes it.
                                    if (reconnectSendRepeatCount >= 1) {
                                        result = -1;
                                        reconnectSendRepeatCount = 0;
                                        resetSendVar();
                                        BluetoothLog.w("BluetoothCommManager",
                                                "STATE_SEND-reconnect--send reach max 2");

                                        mSendFrameBlockConditione.open(); // 表示发送结束
                                        // State 0 is set before closeResource. Messages and timer
                                        // tasks that arrive in between then find nothing to
                                        // resend.
                                        setDeviceState(STATE_DISCONNECT);
                                        reconnected = false;

                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }
                                        if (mWaitDataTimeoutTimer != null) {
                                            mWaitDataTimeoutTimer.cancel();
                                            mWaitDataTimeoutTimer = null;
                                        }

                                        if (broadcastThreadConnect != null) {
                                            broadcastThreadConnect.quit();
                                            broadcastThreadConnect = null;
                                        } else {
                                            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                                        }


                                        BluetoothLog.w("BluetoothCommManager",
                                                "ctrlThread()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
                                        // The flag is static and shared by all instances, so it is
                                        // cleared only when unregisterReceiver returns normally.
                                        // IllegalArgumentException means the receiver was not
                                        // registered.
                                        if (ConnectStateReceiverRegistered) {
                                            try {
                                                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                                ConnectStateReceiverRegistered = false;
                                            } catch (IllegalArgumentException e) {
                                                BluetoothLog.w("BluetoothCommManager",
                                                        "Receiver not registered--14--");
                                            } catch (Exception e) {
                                                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--60--");
                                            }
                                        }

                                        BluetoothLog.e("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");

                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--11");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-11);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (isExchanging) {
                                                isExchanging = false;
                                            }
                                            new Thread() {
                                                public void run() {
                                                    if (mCallback != null) {
                                                        mCallback.onError(20, "Bluetooth channel disconnected");
                                                    }
                                                }
                                            }.start();
                                        }
                                        // closeResource is called without the sending lock. The
                                        // lock is taken again so the common unlock at the end of
                                        // this case stays balanced.
                                        mSendingLock.unlock();
                                        closeResource();
                                        mSendingLock.lock();
                                    } else {
                                        BluetoothLog.e("BluetoothCommManager",
                                                "reconnect successful--timeout, resend data");
                                        int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (sendFrameNumberSave - 8));
                                        BluetoothLog.e("BluetoothCommManager",
                                                "reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                        if (mWaitAckTimeoutTimer != null) {
                                            mWaitAckTimeoutTimer.cancel();
                                            mWaitAckTimeoutTimer = null;
                                        }

                                        mWaitAckTimeoutTimer = new Timer();
                                        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                        exchangeData(commdata);
                                        FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        reconnectSendRepeatCount++;
                                    }
                                }

                                mSendingLock.unlock();
                                break;
                            case STATE_RECVING: // 状态接收
                                if (msg.arg1 == 7) // 帧格式错误
                                {
                                    BluetoothLog.w("BluetoothCommManager",
                                            "STATE_RECVING--lrcError=" + lrcError);
                                    if (lrcError) // lrc错误，发送NAK
                                    {
                                        BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
                                        L_CommData nakData = new L_CommData((byte) 78, null);
                                        int sendFrameNumberSave = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (frameNum + 1));
                                        exchangeData(nakData);
                                        FrameUtil.setSendFrameNumber((short) sendFrameNumberSave);
                                        lrcError = false;
                                    }

                                    mSendingLock.unlock();
                                } else {
                                    // Any other error or timeout while receiving abandons the
                                    // exchange: the state goes back to idle and both timers are
                                    // stopped.
                                    resetSendVar();// 状态置为空闲
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    if (mWaitDataTimeoutTimer != null) {
                                        mWaitDataTimeoutTimer.cancel();
                                        mWaitDataTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();

                                    // 收数据超时
                                    if (msg.arg1 == 14) {
                                        BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
                                        // In download mode a data timeout is stored as
                                        // DOWNLOAD_TIMEOUT without calling dlCallback, leaving the
                                        // outcome to the download waiter.
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_TIMEOUT;
                                            mDownLoadCondition.open(); // 接收不到数据
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--12");

                                        } else  // 非下载模式
                                        {
                                            BluetoothLog.w("BluetoothCommManager",
                                                    "ctrlThead:timeout,commMode=" + commMode + ",isExchanging=" + isExchanging);
                                            if (commMode == MODE_MASTERSLAVE) // 主从
                                            {
                                                if (isExchanging) {
                                                    isExchanging = false;
                                                    new Thread() {
                                                        public void run() {
                                                            if (mCallback != null) {
                                                                mCallback.onTimeout(); // 收到ACK后等待数据超时
                                                            }
                                                        }
                                                    }.start();

                                                }
                                            }
                                        }
                                    } else  // 其他非超时错误
                                    {
                                        if (downloadFlag) {
                                            mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            mDownLoadCondition.open(); // 接收到的数据有误
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--13");

                                            new Thread() {
                                                public void run() {
                                                    if (dlCallback != null) {
                                                        dlCallback.onDownloadError(-100);
                                                    }
                                                }
                                            }.start();
                                        } else  // 非下载状态
                                        {
                                            if (isExchanging) {
                                                isExchanging = false;
                                            }

                                            // Code 5 is not passed to the callback from this
                                            // state.
                                            if (rs.getCode() != 5) {
                                                new Thread() {
                                                    public void run() {
                                                        if (mCallback != null) {
                                                            mCallback.onError(rs.getCode(), rs.getCodeDespriction());
                                                        }// 直接将错误信息反馈
                                                    }
                                                }.start();

                                            }
                                        }
                                    }
                                }
                                break;
                            case STATE_CANCEL: // 正在取消发送状态
                                BluetoothLog.e("BluetoothCommManager", "2--cancel failed!");
                                BluetoothLog.e("BluetoothCommManager", "2--mCancelCount=" + mCancelCount);
                                // This shares mCancelCount with the reply path, so a timeout and a
                                // wrong reply each count as one failed attempt.
                                ++mCancelCount;
                                if (mCancelCount > 2) // 次数太多，返回错误
                                {
                                    resetSendVar();// 状态置为空闲
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    if (mWaitDataTimeoutTimer != null) {
                                        mWaitDataTimeoutTimer.cancel();
                                        mWaitDataTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    BluetoothLog.e("BluetoothCommManager", "2--Cancel repeat>2, return failed");

                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--14");
                                        new Thread() {
                                            public void run() {
                                                if (dlCallback != null) {
                                                    dlCallback.onDownloadError(-10);
                                                }
                                            }
                                        }.start();
                                    } else  // 非下载状态
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }

                                        new Thread() {
                                            public void run() {
                                                if (mCallback != null) {
                                                    mCallback.onError(13,
                                                            "Cancel failed.");
                                                }
                                            }
                                        }.start();
                                    }
                                } else {
                                    BluetoothLog.e("BluetoothCommManager", "2--repeat send Cancel ");
                                    mAckTimeout = 1000L;
                                    // 取消命令
                                    L_CommData cancelData = new L_CommData((byte) 67, null);
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mWaitAckTimeoutTimer = new Timer();
                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                    exchangeData(cancelData);
                                    mSendingLock.unlock();
                                }
                                break;
                            case STATE_CLOSING: // 正在shutdown
                                BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
                                // Timeouts and wrong replies share mShutDownCount. The third
                                // failure wakes the shutdown waiter without a reply.
                                mShutDownCount++;
                                if (mShutDownCount > 2) {
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    if (mWaitDataTimeoutTimer != null) {
                                        mWaitDataTimeoutTimer.cancel();
                                        mWaitDataTimeoutTimer = null;
                                    }
                                    mSendingLock.unlock();
                                    mShutDownCondition.open(); // 关闭通知
                                    if (downloadFlag) {
                                        mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--15");

                                    } else  // 非下载状态
                                    {
                                        if (isExchanging) {
                                            isExchanging = false;
                                        }
                                    }
                                } else {
                                    mAckTimeout = 1000L;
                                    // shutdown命令
                                    L_CommData cancelData = new L_CommData((byte) 83, null);
                                    if (mWaitAckTimeoutTimer != null) {
                                        mWaitAckTimeoutTimer.cancel();
                                        mWaitAckTimeoutTimer = null;
                                    }
                                    mWaitAckTimeoutTimer = new Timer();
                                    mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
                                    exchangeData(cancelData);
                                    mSendingLock.unlock();
                                }

                                break;
                        }

                    }
                }

            };
            Looper.loop();
        }
}



    /**
     * Chooses how the RFCOMM socket is built and creates it, but does not connect it. If creation
     * throws, mmSocket stays null.
     */
    private class SetupConnectionThread extends Thread {

		private BluetoothSocket mmSocket = null;

        private final BluetoothDevice btdevice;

		/**
		 * Each flag is set to 1 once its socket method has been tried, so the fallback chain never
		 * repeats a method already used in this run.
		 */
		private int RfCommMethodFlag1 = 0;

		private int RfCommMethodFlag2 = 0;

		private int RfCommMethodFlag3 = 0;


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


		@Override
		@SuppressLint("NewApi")
		public void run() {
			BluetoothLog.w("BluetoothCommManager", "BEGIN ConnectThread ");

			boolean bConnected = false;
			// 如果当前是其他线程调用了断开动作，则连接动作退出
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--1");
				if (mSetupConnectionThread != null) {
					mSetupConnectionThread = null;
				}
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			}

			if (mmSocket != null) {
				if (sleepTime == 1000) {

					try {
						BluetoothLog.w("BluetoothCommManager",
								"BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						if (TestMode_notDelay) {
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--1");
						} else {
							// When pairing is needed and the device was not bonded last time, the
							// wait is 3 s. Every other case waits 1 s.
							if (needPair == 1) {

								if (bondedLastTime) {
									BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);
								} else {
									BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							} else {
								BluetoothLog.w("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
								Thread.sleep(1000);
							}
						}
						BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()");
						mmSocket.connect();
						bConnected = true;
						// The flags are checked in the order 1, 2, 3, so if several are set the
						// lowest method number is recorded.
						if (RfCommMethodFlag1 == 1) {
							TestMode_RfCommMethodNum = 1;
						} else if (RfCommMethodFlag2 == 1) {
							TestMode_RfCommMethodNum = 2;
						} else if (RfCommMethodFlag3 == 1) {
							TestMode_RfCommMethodNum = 3;
						}
						// Saves the 1 s delay as the one that worked. The 3 s paths below save
						// 3000 instead.
						sleepTime = 1000;
						if (needPair_adjust == 0) {
							needPair = needPair_adjust;
						}
						BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
						if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
							BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
						}
					} catch (IOException e) {
						BluetoothLog.e("BluetoothCommManager",
								"connect failed--1--IOException--message=" + e.getMessage());
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
						// 判断当前连接失败原因是不是Host is down
						if (e.getMessage().contains("Host is down") == true) {
							// host is down,return
							mSetupConnectionThread = null;
							mSetupConnectionSuccess = false;
							mSetupConnectionCondition.open();

							return;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
					} catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "connect failed--1--NullPointerException");
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
						}
						bConnected = false;
					}
					// Once open has already reported failure, this thread stops without signalling
					// the condition. The same check is repeated after each stage.
					if (openFailedReturned) {
						BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
						mOpenFailedBlockCounts++;
						return;
					}

					if (bConnected == false) {
						if (TestMode_notDelay) {
							BluetoothLog.w("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// 如果当前是其他线程调用了断开动作，则连接动作退出
							if (isBreakOpenProcess || isCalibrating || isOpenWithPara) {
								BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--2");
								BluetoothLog.e("BluetoothCommManager",
										"isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating=" + isCalibrating + ",isOpenWithPara=" + isOpenWithPara
												+ ",pairing=" + pairing);
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread = null;
								}
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();
								return;
							}

							try {
								BluetoothSocket tmp = null;
								if (rfCommMethod == 1) {
									BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
									RfCommMethodFlag1 = 1;
									tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
								} else if (rfCommMethod == 2) {
									BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
									RfCommMethodFlag2 = 1;
									tmp = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
								} else if (rfCommMethod == 3) {
									BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
									RfCommMethodFlag3 = 1;
									tmp = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
								} else {
									BluetoothLog.w("BluetoothCommManager",
											"sleep 1s failed,try sleep 3s--RfCommMethod is default");
									RfCommMethodFlag1 = 1;
									tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
								}
								// A new socket replaces mmSocket here.
								mmSocket = tmp;

								if (mmSocket == null) {
									BluetoothLog.e("BluetoothCommManager", "mmSocket == null--1--");
								} else {
									// try to connect
									Thread.sleep(3000);// 3s
									BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
									mmSocket.connect();
									bConnected = true;
									if (RfCommMethodFlag1 == 1) {
										TestMode_RfCommMethodNum = 1;
									} else if (RfCommMethodFlag2 == 1) {
										TestMode_RfCommMethodNum = 2;
									} else if (RfCommMethodFlag3 == 1) {
										TestMode_RfCommMethodNum = 3;
									}
									// The saved method worked only with the longer wait, so 3000
									// is stored for the next open.
									sleepTime = 3000;
									if (needPair_adjust == 0) {
										needPair = needPair_adjust;
									}
									BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
									if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
										BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
									}
								}

							} catch (IOException e) {
								BluetoothLog.e("BluetoothCommManager",
										"connect failed--1--IOException--message=" + e.getMessage());
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
								// 判断当前连接失败原因是不是Host is down
								if (e.getMessage().contains("Host is down") == true) {
									// host is down,return
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();

									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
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
							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--2--NullPointerException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
							}
						}
					}
				} else {
					// This branch covers every saved delay other than 1000 ms, including an unset
					// -1.
					if (bConnected == false) {
						try {
							if (TestMode_notDelay) {
								BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--2");
							} else {
								Thread.sleep(3000);
							}

							BluetoothLog.w("BluetoothCommManager",
									"BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
							mmSocket.connect();
							bConnected = true;
							if (RfCommMethodFlag1 == 1) {
								TestMode_RfCommMethodNum = 1;
							} else if (RfCommMethodFlag2 == 1) {
								TestMode_RfCommMethodNum = 2;
							} else if (RfCommMethodFlag3 == 1) {
								TestMode_RfCommMethodNum = 3;
							}
							sleepTime = 3000;
							if (needPair_adjust == 0) {
								needPair = needPair_adjust;
							}
							BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
							if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
								BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
							}
						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager",
									"connect failed--1--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							// 判断当前连接失败原因是不是Host is down
							if (e.getMessage().contains("Host is down") == true) {
								// host is down,return
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();

								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--3--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					}

				}
			} else {
				BluetoothLog.w("BluetoothCommManager", "mmSocket=null--0--");
			}

			if (openFailedReturned) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
				mOpenFailedBlockCounts++;
				return;
			}

			BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
			// A reconnect open tries only the saved method. The fallback chain and the parameter
			// packet below are skipped.
			if ((bConnected == false) && (isreconnectOpen == false)) {
				// Only fallback method 1 needs this API level. Methods 3 and 2 below run on any
				// level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 如果当前是其他线程调用了断开动作，则连接动作退出
					// 用户操作断开时 或者是用户在触发标定动作时，系统不允许操作这条连接
					if (isBreakOpenProcess || isCalibrating || isOpenWithPara || (android.os.Build.MODEL.equals("MX4")) && TestMode_notDelay) {
						BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--4");
						BluetoothLog.e("BluetoothCommManager",
								"isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating=" + isCalibrating + ",isOpenWithPara="
										+ isOpenWithPara + ",pairing=" + pairing);
						if (mSetupConnectionThread != null) {
							mSetupConnectionThread = null;
						}
						mSetupConnectionSuccess = false;
						mSetupConnectionCondition.open();
						return;
					}
					BluetoothSocket tmp = null;
					// Method 1 is skipped if it was already the saved method tried above.
					if (RfCommMethodFlag1 == 0) {
						BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
						try {
							// 启用方式1
							tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
							mmSocket = tmp;
							RfCommMethodFlag1 = 1;
							try {
								if (mmSocket == null) {
									BluetoothLog.e("BluetoothCommManager", "mmSocket == null--2--");
								} else {
									// try to connect
									if (TestMode_notDelay) {
										BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--3");
									} else {
										Thread.sleep(3000);// 3s
									}

									BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
									mmSocket.connect();

									bConnected = true;
									if (RfCommMethodFlag1 == 1) {
										TestMode_RfCommMethodNum = 1;
									}
									// The fallback that worked becomes the saved method. The delay
									// stored copies the parameter file: 3000 if it said 3000,
									// otherwise 1000.
									rfCommMethod = 1;
									if (mBluetoothCommParameter.XCP_getSleepTime() == 3000) {
										BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}
									if (needPair_adjust == 0) {
										needPair = needPair_adjust;
									}
									BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
									if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
										BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
									}
								}

							} catch (IOException e) {
								BluetoothLog.e("BluetoothCommManager",
										"connect failed--2--IOException--message=" + e.getMessage());
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
								// 判断当前连接失败原因是不是Host is down
								if (e.getMessage().contains("Host is down") == true) {
									// host is down,return
									mSetupConnectionThread = null;
									mSetupConnectionSuccess = false;
									mSetupConnectionCondition.open();

									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--2--InterruptedException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e("BluetoothCommManager", "connect failed--4--NullPointerException");
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
								}
								bConnected = false;
							}
						} catch (IOException e) {
							e.printStackTrace();
							bConnected = false;
						} catch (IllegalArgumentException e) {
							BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
							e.printStackTrace();
							bConnected = false;
						} catch (NoSuchMethodException e) {
							BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
							e.printStackTrace();
							bConnected = false;
						} catch (IllegalAccessException e) {
							BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
							e.printStackTrace();
							bConnected = false;
						} catch (InvocationTargetException e) {
							BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
							e.printStackTrace();
							bConnected = false;
						}
					}
				}
			}
			if (openFailedReturned) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
				mOpenFailedBlockCounts++;
				return;
			}

			if ((bConnected == false) && (isreconnectOpen == false)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 如果当前是其他线程调用了断开动作，则连接动作退出
				// 用户操作断开时 或者是用户在触发标定动作时，系统不允许操作这条连接
				if (isBreakOpenProcess || isCalibrating || isOpenWithPara || (android.os.Build.MODEL.equals("MX4")) && TestMode_notDelay) {
					BluetoothLog.e("BluetoothCommManager",
							"isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating=" + isCalibrating + ",isOpenWithPara=" + isOpenWithPara
									+ ",pairing=" + pairing);
					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--5");
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				BluetoothSocket tmp = null;
				// Method 3 is tried before method 2. It uses the platform's secure service-record
				// socket, so only IOException and IllegalArgumentException need catching.
				if (RfCommMethodFlag3 == 0) {
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");
					try {
						BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3 ");
						tmp = btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
						mmSocket = tmp;
						RfCommMethodFlag3 = 1;
						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--3--");
							} else {
								// try to connect
								if (TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--4");
								} else {
									Thread.sleep(3000);// 3s
								}

								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
								mmSocket.connect();
								bConnected = true;
								if (RfCommMethodFlag3 == 1) {
									TestMode_RfCommMethodNum = 3;
								}

								rfCommMethod = 3;
								if (mBluetoothCommParameter.XCP_getSleepTime() == 3000) {
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}
								if (needPair_adjust == 0) {
									needPair = needPair_adjust;
								}
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
								if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
									BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
								}
							}

						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager",
									"connect failed--4--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							// 判断当前连接失败原因是不是Host is down
							if (e.getMessage().contains("Host is down") == true) {
								// host is down,return
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();

								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--6--NullPointerException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						bConnected = false;
					} catch (IllegalArgumentException e) {
						BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
						e.printStackTrace();
						bConnected = false;
					}
				}
			}

			if (openFailedReturned) {
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
				mOpenFailedBlockCounts++;
				return;
			}

			if ((bConnected == false) && (isreconnectOpen == false)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 如果当前是其他线程调用了断开动作，则连接动作退出
				if (isBreakOpenProcess || isCalibrating || isOpenWithPara || (android.os.Build.MODEL.equals("MX4")) && TestMode_notDelay) {
					BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--6");
					BluetoothLog.e("BluetoothCommManager",
							"isBreakOpenProcess=" + isBreakOpenProcess + ",isCalibrating=" + isCalibrating + ",isOpenWithPara=" + isOpenWithPara
									+ ",pairing=" + pairing);
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread = null;
					}
					mSetupConnectionSuccess = false;
					mSetupConnectionCondition.open();
					return;
				}
				BluetoothSocket tmp = null;
				if (RfCommMethodFlag2 == 0) {
					BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");
					try {
						BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2 ");
						// Method 2 is the last fallback. If it fails, the run reports failure
						// below.
						tmp = ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
						mmSocket = tmp;
						RfCommMethodFlag2 = 1;
						try {
							if (mmSocket == null) {
								BluetoothLog.e("BluetoothCommManager", "mmSocket == null--4--");
							} else {
								// try to connect
								if (TestMode_notDelay) {
									BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--5");
								} else {
									Thread.sleep(3000);// 3s
								}

								BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
								mmSocket.connect();
								bConnected = true;
								if (RfCommMethodFlag2 == 1) {
									TestMode_RfCommMethodNum = 2;
								}

								rfCommMethod = 2;
								if (mBluetoothCommParameter.XCP_getSleepTime() == 3000) {
									BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}
								if (needPair_adjust == 0) {
									needPair = needPair_adjust;
								}
								BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
								if (!saveBluetoothCommParameterToFileSystem(mContext, bcp_temp)) {
									BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
								}
							}

						} catch (IOException e) {
							BluetoothLog.e("BluetoothCommManager",
									"connect failed--3--IOException--message=" + e.getMessage());
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
							// 判断当前连接失败原因是不是Host is down
							if (e.getMessage().contains("Host is down") == true) {
								// host is down,return
								mSetupConnectionThread = null;
								mSetupConnectionSuccess = false;
								mSetupConnectionCondition.open();

								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--3--InterruptedException");
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
							}
							bConnected = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e("BluetoothCommManager", "connect failed--7--NullPointerException");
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

			// All attempts have failed at this point, including a reconnect open whose single try
			// failed.
			if (bConnected == false) {
				BluetoothLog.e("BluetoothCommManager", "connect failed");
				mSetupConnectionThread = null;
				mSetupConnectionSuccess = false;
				mSetupConnectionCondition.open();
				return;
			} else {
				BluetoothLog.w("BluetoothCommManager", "connect ok");

			}
			// Any earlier exchange thread is cancelled before the new one is made, so only one
			// thread serves a socket.
			if (mExchangeThread != null) {
				mExchangeThread.cancel();
				mExchangeThread = null;
			}
			mExchangeThread = new ExchangeThread(mmSocket);
			mExchangeThread.start();

			try {
				// A 100 ms pause separates starting the exchange thread from the first send below.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isreconnectOpen == false) {

				// 连接成功后下一步发送参数列表到设备
				BluetoothLog.w("BluetoothCommManager", "send PARAMATER");
				List<Byte> paraList = new ArrayList<Byte>();

				// 参数包：连接方式、睡眠时间高字节、睡眠时间低字节、手机型号
				byte tmpdata = (byte) rfCommMethod;
				byte sleepTemeHi = (byte) ((sleepTime >> 8) & 0xff);
				byte sleepTemeLow = (byte) (sleepTime & 0xff);
				String phoneModel = Build.MODEL;
				BluetoothLog.w("BluetoothCommManager", "phoneModel =" + phoneModel + ",rfCommMethod = " + tmpdata + ",sleepTemeHi="
						+ (sleepTemeHi & 0xff) + ",sleepTemeLow=" + (sleepTemeLow & 0xff));
				paraList.add(tmpdata);
				paraList.add(sleepTemeHi);
				paraList.add(sleepTemeLow);
				// getBytes() uses the platform default charset, so the byte count of a non-ASCII
				// model name can differ from its character count.
				for (int j = 0; j < phoneModel.getBytes().length; j++) {
					paraList.add(phoneModel.getBytes()[j]);
				}

				// The parameter packet is sent with command byte 0x50.
				L_CommData paraData = new L_CommData((byte) 0x50, paraList);
				exchangeData(paraData);
			}

			// The success flag is set only after the packet is handed to exchangeData, so a waiter
			// never sees success before the parameters are queued.
			mSetupConnectionSuccess = true;
			mSetupConnectionCondition.open();

		}


		public void cancel() {

			try {
				BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()");
				// When a read is blocked, the socket is closed without taking the socket lock;
				// closing makes the blocked read fail so it can return.
				if (readBlockFlag) {
					BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()" + "--readBlockFlag=" + readBlockFlag);
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
				} else {
					boolean retval = false;
					try {
						// Waits at most one second for the lock. The socket is closed even if the
						// lock was not obtained.
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()" + "--get socketObjectLock");
					if (mmSocket != null) {
						mmSocket.close();
						mmSocket = null;
					}
					// Unlock only if tryLock succeeded; unlocking a lock this thread does not hold
					// may throw.
					if (retval)
						msocketLock.unlock();
				}
			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager", "unable to close socket,socket during connection failure", e);
			}
		}
}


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


	private class UnpackDataThread extends Thread {

		public void run() {
			// The looper must be prepared before the Handler is created so the Handler binds to
			// this thread. mUnpackDataHandler stays null until run() has reached this point.
			Looper.prepare();

			mUnpackDataHandler = new Handler() {
				public void handleMessage(Message msg) {
					BluetoothLog.w("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);
					switch (msg.what) {
					case 2:
						// 数据处理
						byte[] readBuf = (byte[]) msg.obj;
						BluetoothLog.w("BluetoothCommManager", "data len=" + readBuf.length);
						try {
							UnPackBluetoothFrame(readBuf, readBuf.length);
						} catch (FrameParseException e) {
							BluetoothLog.e("BluetoothCommManager", e.toString());
							if (mCtrlHandler != null) {
								Message updateMessage = mCtrlHandler.obtainMessage();
								updateMessage.arg1 = 7;
								updateMessage.obj = null;
								updateMessage.sendToTarget();
							}
						}
						break;
					}
				}
			};
			Looper.loop();

		}
}
}
