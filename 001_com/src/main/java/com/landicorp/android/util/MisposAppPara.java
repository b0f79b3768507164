/*
 * Process-wide singleton that keeps app settings in a SyncedSettings properties file named
 * misposappconfigpara.dat. init must run first: until then appSettings is null, setValue and
 * removeValue do nothing, and getValue returns "" or the given default. On the first run, detected
 * by a missing first.flag key, init stores socket defaults and a broadcast action name. The typed
 * getters and M35 device helpers all go through setValue and getValue, which write the whole file
 * again after every change.
 */
package com.landicorp.android.util;

import android.content.Context;

import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

/**
 * App本地的一些变量数据存储
 *
 */
public class MisposAppPara {
	
	/**
	 * Keys under which NetUtils reads the server host, port, and connect and receive timeouts, the
	 * timeouts in seconds.
	 */
	public static String SOKET_IP = "SOKET_IP";
	public static String SOKET_PORT = "SOKET_PORT";
	public static String SOKET_CONNECTTIME = "SOKET_CONNECTTIME";
	public static String SOKET_RECIVETIME = "SOKET_RECIVETIME";
	
	// 单例模式
	private static MisposAppPara instance = new MisposAppPara();
	public static MisposAppPara getInstance(){
		return instance;
	}
	
	public SyncedSettings appSettings = null;
	public void init(Context context){
		// Later calls are no-ops once appSettings exists, so init can be called more than once.
		if (appSettings == null) {
			appSettings = new SyncedSettings(context, "misposappconfigpara.dat");
			String firsteFlag = appSettings.getValue("first.flag");
            //首次运行程序，写入初始值
            if (firsteFlag == null) {
            	// first.flag is set to "false" so later runs skip the defaults. This write uses
            	// appSettings directly without a sync, but each following setValue syncs and the
            	// sync below writes again.
            	appSettings.setValue("first.flag", "false");
            	setValue(SOKET_IP, "127.0.0.1");
            	setValue(SOKET_PORT, "8888");
            	setValue(SOKET_CONNECTTIME, "30");
            	setValue(SOKET_RECIVETIME, "30");
            	setBroadcastActionName("AIDLServiceBroadcast");
            	
            	appSettings.sync();
            } 
			
		}
	}
	
	//获取交易中的那个随机数
	public String getRandom(){
		return getValue("RANDEM");
	}
	
	// 设置广播名字
	public void setBroadcastActionName(String name){
		setValue("BroadcastName", name);
	}
	// 获取广播的名字
	public String getBroadcastActionName(){
		return getValue("BroadcastName");
	}
	
	//获取交易步骤，未设置时为0
	public int getTransStep(){
		// getValue maps a missing key to "", so the length test gives 0 when unset. Stored
		// non-numeric text makes parseInt throw NumberFormatException.
		if (getValue("TRANSSTEP").length() <= 0) {
			return 0;
		}else {
			return Integer.parseInt(getValue("TRANSSTEP"));
		}
	}
	
	/**
	 * 保存机具信息
	 * @param device
	 */
	public void saveM35DeviceInfo( DeviceInfo device ){
		// Only Bluetooth devices are stored. A null device or another channel leaves any earlier
		// stored device untouched.
		if (device==null || device.getDevChannel() != CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH )
			return;
		setValue( "M35device.name" , device.getName() );
		setValue( "M35device.identifier" , device.getIdentifier() );
		// The enum constant name is stored so getM35DeviceInfo can rebuild it with valueOf.
		setValue( "M35device.channel" , device.getDevChannel().name() );
	}
	public void removeM35DeviceInfo(  ){
		removeValue( "M35device.name" );
		removeValue( "M35device.identifier" );
		removeValue( "M35device.channel" );
	}
	public DeviceInfo getM35DeviceInfo(  ){
		String name = getValue( "M35device.name" );
		String identifier = getValue( "M35device.identifier" );
		String channel = getValue( "M35device.channel" );
		// getValue never returns null here, so the length checks detect absence. If any one of the
		// three keys is missing, the result is null.
		if (name == null || identifier == null || channel == null || name.length()<=0 || identifier.length()<=0 || channel.length()<=0 )
			return null;
		DeviceInfo devieInfo = new DeviceInfo();
		devieInfo.setName( name );
		devieInfo.setIdentifier( identifier );
		// valueOf throws IllegalArgumentException if the stored text is not a constant name of
		// DeviceCommunicationChannel.
		devieInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.valueOf( channel ) );
		return devieInfo;
	}
	
	
	
	
	/////////////////////////////////////////////////////////////////////
	//  下列方法用于处理字符串数据
	/////////////////////////////////////////////////////////////////////
	public void setValue(String key, String value){
		if (appSettings != null){
			appSettings.setValue(key, value );
			// Every setValue rewrites the whole settings file, so a series of calls costs one file
			// write each.
			appSettings.sync();
		}
	}
	
	public String getValue(String key){
		String value = "";
		if (appSettings != null){
			value = appSettings.getValue(key);
		}
		if (value == null) value = "";
		return value;
	}
	public String getValue(String key, String def){
		String value = "";
		if (appSettings != null){
			value = appSettings.getValue(key);
		}
		// An empty stored value also falls back to def. For example, a stored "" port gives "8888"
		// to NetUtils.
		if (value == null || value.length() <= 0) value = def;
		return value;
	}
	public void removeValue( String key){
		if (appSettings != null){
			appSettings.remove(key );
			appSettings.sync();
		}
	}
	
}
