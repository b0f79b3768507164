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

/**
 * Bluetooth communication manager.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private static final String DEBUG_TAG = "BluetoothCommManager";
	private static String libManagerVersion = "1.5.25.0402";
	
	private boolean bAbroadVersion = false;//国内外版本的区别标志，true为海外版，false为国内版
	private static BluetoothManager mBtCommManager;
	private BluetoothAdapter mBtAdapter;
	private static Context mContext;

	private Lock mSendingLock = null;
	private Lock msocketLock = null;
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
	private HandlerThread broadcastThreadConnect = null;//用于广播接受的线程，与DISCONNECT广播相关
	private Handler broadcastHandlerConnect = null;//与广播接受的线程对应
	private static boolean ConnectStateReceiverRegistered = false;//连接状态广播接收器是否已注册
	private static boolean readBlockFlag=false;//用以标志是否在read函数中，如果是且又需要调用close，则立即调用readBreak  
	private boolean openFailedReturned=false;//用于标志是否菜单进入配对界面（剔异常）
	private boolean bondedLastTime=false;//用于标志是否上次已经配对，考虑到菜单有可能在蓝牙的上次 是否配对的  广播发送之前进入，因此采用此变量
	private boolean lrcError=false;//用于检测协议解析时，lrc是否出错，判断是否出错
	private boolean isSearchComplete = false;	
	private boolean lastStateIsConnected=false;//用于标示上一次在设备状态广播中的状态是否为连接状态
	private static final String TAG_BLUETOOTH_STRING = "bluetooth";
	private static final String PATH_RESOURCE_STRING = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";

	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair =-1;	//使用单位是否需要配对，为0无需配对，为其他数，需要配对。
	private short needPair_adjust =-1;//个性化部分，当该值大于0的时候，调整是否使用配对			
	
	private SetupConnectionThread mSetupConnectionThread;
	private ExchangeThread mExchangeThread;
	private CtrlThread mCtrlThread = null;
	private static Handler mCtrlHandler = null;

	private UnpackDataThread mUnpackDataThread = null;
	private Handler mUnpackDataHandler = null;
	private ConditionVariable mSetupThreadCancelCondition = null;
	private BluetoothCommParam mBluetoothCommParameter = null;//公共变量，因为在多线程中都用到
	private int repeatCount = 0;
	private int repeatCount_wrongACK = 0;
	private ConditionVariable mSendFrameBlockConditione = null;
	private static final int REPEAT_TIMES_MAX = 3;
	private CommData commdata = null;
	
	private int mRcvDataFrameNumNow = 75536;//接收帧的序号，最新
	private int mRcvDataFrameNumLast = 75536;//接收帧的序号，最旧
	private String pinCode = "0000";// 配对过程中的密码
	private boolean needSetpin = false;
	private boolean defaultNeedSetpin =false;//是否需要配对的值，默认是“0000”,当defaultNeedSetpin为true为手动输入密码
	private String identifiers = null;
	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0; // 在设备状态由断开到连接的广播中，替代repeatCount，仅用于标志发送发生超时
	private boolean userCloseDevice = false; // 用于标识是否是用户通过close函数而掉线
	private static boolean closeDevice = false; // 用于标识是否是用户自行关闭连接
	private Timer mWaitAckTimeoutTimer = null;
	private Timer mWaitDataTimeoutTimer = null;
	private long mTransferTimeStart = 0;// 该值作为传输文件中提供进度条的依据之一
	private int commMode = -1;
	public static final int MODE_MASTERSLAVE = 0;
	public static final int MODE_DUPLEX = 1;
	private boolean isExchanging = false;
	
	
	private boolean isreconnectOpen = false;// 用于在打开设备不成功，重连时的标志
	private BluetoothDevice btDevice = null;// 用于暂存，重连的BluetoothDevice
	/**
	 * This is static because the static connection-state receiver compares each broadcast's device
	 * against it.
	 */
	private static BluetoothDevice btDeviceCmp = null;// 最终比较的BluetoothDevice
	private int creabBondCount = 0;// 用于调用android.bluetooth.BluetoothDevice的方法时的重试标志
	private int bondState = 0;// 用于标识的配对状态
	private boolean isOpenWithPara = false;// 用于标识是否是带参数打开openWithPara
	private Timer mScanTimeoutTimer = null; // 用于超时搜索
	/**
	 * This is used only to mark each found device as paired or not. It does not filter which
	 * devices are reported.
	 */
	private Set<BluetoothDevice> bondedDevices=null; //已经配对的设备集合，用于仅扫描配对设备
	
	//-----------------------协议解析相关变量-------------------------------------------------------------
		        	//协议帧解析状态
		        	private enum FrameState {STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX};
		        	/**
		        	 * Parsing always restarts from STX, the first state of FrameState.
		        	 */
		        	private FrameState curUnpackState=FrameState.STX;
					/**
					 * This buffer holds bytes before protocol parsing. dataList holds only the
					 * data body of a parsed frame.
					 */
					private ArrayList<Byte> rawDataList = new ArrayList<Byte>();//未经协议解析的接收到的原始数据容器：
					private ArrayList<Byte> dataList = new ArrayList<Byte>();//解析后的数据体的容器
		        	private CommFrame commFrame=null;//命令帧类，方便存取解析后的数据
	    
		    		private byte calcLRC=0x00;//用于计算指定数据的LRC
	    //-----------------------协议解析相关变量结束-------------------------------------------------------------				
		    		
		    		private Object unpackObjectLock_data = new Object(); // 启动对象等待线程
		    		private Object reconnectObjectLock = new Object();		    		
					private boolean needWaitDataTimeout=true;//用于标识，readData后是否需要进行轮询readData
					private boolean isBreakOpenProcess=false;//用于标识中断“打开过程”
					private boolean pairing = false;
					
					public static final int MESSAGE_READ = 2;
					
					private static final byte STX = 0x02;// 报文STX标志
					private static final byte ETX = 0x03;// 报文ETX标志
					private static final byte ETB = 0x17;// 报文ETB标志				
					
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
						private static boolean isTestMode = false;//用于暂时记录是蓝牙模块是否测试模式
						private static  int mOpenFailedBlockCounts = 0;//连接被阻塞到Open Failed的次数		
						private static short TestMode_RfCommMethodNum=-1;//从配置文件中，读出的通信方式
						private static short TestMode_needPair=-1;//从配置文件中，读出的是否需要配对的标志
						private static short TestMode_SleepTime=-1;//从配置文件中，读出的分包发送时，发送延时时间
						private static boolean TestMode_notDelay=false;//为true时，初始化delay不启动	
			//-----------已知蓝牙模块的个性化回来的东西结束-------------------
					
					private int mDeviceState;
					private int mDeviceState_temp = -1; // 用于跟踪当前状态
					
					private static final int STATE_DISCONNECT = 0;
					private static final int STATE_CONNECTING = 1;
					private static final int STATE_CONNECTED = 2;
					private static final int STATE_SENDING = 3;
					private static final int STATE_RECVING = 4;
					private static final int STATE_CANCEL = 5;
					private static final int STATE_CLOSING = 6;
					
					//-----------------------后来增加的AI部分 搜索设备相关-------------------------------------------------------------
					
					private DeviceSearchListener sDeviceSearchListener = null;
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
						void onPasskey(int p0);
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
				  	private static boolean bNoWaitAclDisconnectBroadcast = false;//是否无需等待ACL_DISCONNECT广播
				  	
				  	/**
				  	 * This has the same value as MSGWHAT_BLUETOOTHADAPTER. The two are told apart
				  	 * only by the handler the message is sent to.
				  	 */
				  	private static final int MSGWHAT_SEARCH_COMPLETE = 1;
					private bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(Looper.getMainLooper());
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
				  		public bluetoothSearchHandler(Looper looper)
				  		{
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
	}
