/*
 * Holds three Bluetooth link settings (mode, wake delay in milliseconds, pairing flag) and maps
 * them to and from a numbered combination. The three-argument constructor and
 * getBluetoothParamNumber test the same twelve (mode, delay, pair) triples, while the one-argument
 * constructor expands a number back into its triple. Anything unmatched becomes
 * PARAMETER_NUMBER_DEFAULT, which stands for mode 0, 1000 ms and pairing on. The public
 * bluetoothParamNumber field is written only by constructors, while getBluetoothParamNumber
 * recomputes from the current fields, so after an XCP_ setter the two can differ.
 */
package com.landicorp.liu.comm.api;

/**
 * <p>标题：蓝牙通讯参数</p>
 */
public class BluetoothCommParam implements Cloneable{
	
	/**
	 * 蓝牙参数编号域大小
	 */
	public static final short PARAMETER_NUMBER_SIZE = 12;
	
	/**
	 * 蓝牙参数组合方式0： 默认
	 */
	public static final short PARAMETER_NUMBER_DEFAULT = 0x0000;
	
	/**
	 * 蓝牙参数组合方式1： 无配对，延时3S
	 */
	public static final short PARAMETER_NUMBER_1 = 0x0001;
	
	/**
	 * 蓝牙参数组合方式2： 无配对，延时1S
	 */
	public static final short PARAMETER_NUMBER_2 = 0x0002;
	
	/**
	 * 蓝牙参数组合方式3： 配对指令， 延时3S
	 */
	public static final short PARAMETER_NUMBER_3 = 0x0003;
	
	/**
	 * 蓝牙参数组合方式4： 配对指令，延时1S
	 */
	public static final short PARAMETER_NUMBER_4 = 0x0004;
	
	/**
	 * 蓝牙参数组合方式5： 标准3.0 无配对， 延时3S
	 */
	public static final short PARAMETER_NUMBER_5 = 0x0005;
	
	/**
	 * 蓝牙参数组合方式6： 标准3.0 无配对， 延时1S
	 */
	public static final short PARAMETER_NUMBER_6 = 0x0006;
	
	/**
	 * 蓝牙参数组合方式7： 标准3.0 配对指令， 延时3S
	 */
	public static final short PARAMETER_NUMBER_7 = 0x0007;
	
	/**
	 * 蓝牙参数组合方式8： 标准3.0配对指令， 延时1S
	 */
	public static final short PARAMETER_NUMBER_8 = 0x0008;
	
	/**
	 * 蓝牙参数组合方式9： 标准4.0 无配对， 延时3S
	 */
	public static final short PARAMETER_NUMBER_9 = 0x0009;
	
	/**
	 * 蓝牙参数组合方式10： 标准4.0 无配对， 延时1S
	 */
	public static final short PARAMETER_NUMBER_10 = 0x000A;
	
	/**
	 * 蓝牙参数组合方式11： 标准4.0 配对指令， 延时3S
	 */
	public static final short PARAMETER_NUMBER_11 = 0x000B;
	
	/**
	 * 蓝牙参数组合方式12： 标准4.0 配对指令，延时1S
	 */
	public static final short PARAMETER_NUMBER_12 = 0x000C;
	
	/**
	 * 蓝牙参数组合方式13: 不需要延时处理
	 */
	public static final short PARAMETER_NUMBER_NO_DELAY = 0x000D;
	
	
	/**
	 * 蓝牙参数组合方式
	 * 以上十二种选项，编号分别为　1~12
	 */
	public short bluetoothParamNumber = 0x0000;

	/**
	 * <pre>域描述：蓝牙模式</pre>
	 * <pre>长度(字节)：2B</pre>
	 * <pre>格式：num（正整数）</pre>
	 * <pre>用法：0：不指定通讯模式1：BT2.1  2：BLE  3：BT3.0</pre>
	 */
	private short rfCommMethod;

	/**
	 * <pre>域描述：蓝牙唤醒延时</pre>
	 * <pre>长度(字节)：2B</pre>
	 * <pre>格式: num（正整数）</pre>
	 * <pre>用法: 以毫秒为单位</pre>
	 */
	private short sleepTime;
	
	/**
	 * <pre>域描述：是否需要配对</pre>
	 * <pre>长度(字节)：2B</pre>
	 * <pre>格式: num（正整数）</pre>
	 * <pre>用法: 0：不配对1：每次都配对</pre>
	 */
	private short needPair;
	
	/**
	 * 构造方法
	 * 参数：
	 * <pre>short </pre>
	 * <pre>蓝牙模式</pre>
	 * <pre>蓝牙唤醒延时</pre>
	 * <pre>是否需要配对</pre>
	 */
	public BluetoothCommParam(short rfCommMethod, short sleepTime, short needPair){
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;
		
		// Modes fill blocks of four numbers: mode 3 gives 1 to 4, mode 1 gives 5 to 8, mode 2
		// gives 9 to 12, each ordered (no pair, 3000), (no pair, 1000), (pair, 3000), (pair,
		// 1000). For example, mode 2, 1000 ms, needPair 1 fails the first eleven tests and gets
		// PARAMETER_NUMBER_12.
		if (needPair == 0 && rfCommMethod == 3 && sleepTime == 3000) {		
			bluetoothParamNumber = PARAMETER_NUMBER_1;
		}else if(needPair == 0 && rfCommMethod == 3 && sleepTime == 1000) {
			bluetoothParamNumber = PARAMETER_NUMBER_2;
		}else if(needPair == 1 && rfCommMethod == 3 && sleepTime == 3000) {
			bluetoothParamNumber = PARAMETER_NUMBER_3;
		}else if(needPair == 1 && rfCommMethod == 3 && sleepTime == 1000) {
			bluetoothParamNumber = PARAMETER_NUMBER_4;
		}else if(needPair == 0 && rfCommMethod == 1 && sleepTime == 3000) {
			bluetoothParamNumber = PARAMETER_NUMBER_5;
		}else if(needPair == 0 && rfCommMethod == 1 && sleepTime == 1000) {
			bluetoothParamNumber = PARAMETER_NUMBER_6;
		}else if(needPair == 1 && rfCommMethod == 1 && sleepTime == 3000) {
			bluetoothParamNumber = PARAMETER_NUMBER_7;
		}else if(needPair == 1 && rfCommMethod == 1 && sleepTime == 1000) {
			bluetoothParamNumber = PARAMETER_NUMBER_8;
		}
		else if(needPair == 0 && rfCommMethod == 2 && sleepTime == 3000) {
			bluetoothParamNumber = PARAMETER_NUMBER_9;
		}
		else if(needPair == 0 && rfCommMethod == 2 && sleepTime == 1000) {
			bluetoothParamNumber = PARAMETER_NUMBER_10;
		}
		else if(needPair == 1 && rfCommMethod == 2 && sleepTime == 3000) {
			bluetoothParamNumber = PARAMETER_NUMBER_11;
		}
		else if(needPair == 1 && rfCommMethod == 2 && sleepTime == 1000) {
			bluetoothParamNumber = PARAMETER_NUMBER_12;
		}else{
			bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
		}
	}
	
	/**
	 * 构造方法
	 * 参数：
	 * <pre>蓝牙参数组合方式，本类定义了十二种，请看该类中static定义</pre>
	 */
	public BluetoothCommParam(short bluetoothParamNumber){
		/*关于以下代码段解读：
		只用接口时，请只给出bluetoothParamNumber值，其余三个变量会自动赋值
		后期在mpos做兼容时，需要返回mpos三个值1、rfCommMethod 2、sleepTime 3、needPair,所以给值时会用到。
		*/
		
		switch (bluetoothParamNumber) {
		// Each case writes the triple that the three-argument constructor maps back to the same
		// number, so number to fields to number returns the input for 0 to 12.
		case PARAMETER_NUMBER_DEFAULT: 
			this.rfCommMethod = 0;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
			break;
			
		case PARAMETER_NUMBER_1:
			this.rfCommMethod = 3;
			this.sleepTime = 3000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_1;
			break;
			
		case PARAMETER_NUMBER_2:
			this.rfCommMethod = 3;
			this.sleepTime = 1000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_2;
			break;
			
		case PARAMETER_NUMBER_3:
			this.rfCommMethod = 3;
			this.sleepTime = 3000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_3;
			break;
			
		case PARAMETER_NUMBER_4:
			this.rfCommMethod = 3;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_4;
			break;
			
		case PARAMETER_NUMBER_5:
			this.rfCommMethod = 1;
			this.sleepTime = 3000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_5;
			break;
			
		case PARAMETER_NUMBER_6:
			this.rfCommMethod = 1;
			this.sleepTime = 1000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_6;
			break;
			
		case PARAMETER_NUMBER_7:
			this.rfCommMethod = 1;
			this.sleepTime = 3000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_7;
			break;
			
		case PARAMETER_NUMBER_8:
			this.rfCommMethod = 1;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_8;
			break;
			
		case PARAMETER_NUMBER_9:
			this.rfCommMethod = 2;
			this.sleepTime = 3000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_9;
			break;
		
		case PARAMETER_NUMBER_10:
			this.rfCommMethod = 2;
			this.sleepTime = 1000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_10;
			break;
		
		case PARAMETER_NUMBER_11:
			this.rfCommMethod = 2;
			this.sleepTime = 3000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_11;
			break;
			
		case PARAMETER_NUMBER_12:
			this.rfCommMethod = 2;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_12;
			break;
		// Any number outside 0 to 12, PARAMETER_NUMBER_NO_DELAY included, gets the default triple,
		// and the field is reset to 0 instead of keeping the value passed in.
		default:
			this.rfCommMethod = 0;
			this.sleepTime = 1000;
			this.needPair = 1;
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
			break;
		}
	}
	
	/**
	 * 默认构造方法
	 */
	public BluetoothCommParam() { 
		// bluetoothParamNumber keeps its initializer 0, which is PARAMETER_NUMBER_DEFAULT and
		// agrees with these three values.
		this.rfCommMethod = 0;
		this.sleepTime = 1000;
		this.needPair = 1;
	}
	
	/**
	 * 计算获取蓝牙参数组合方式
	 */
	public short getBluetoothParamNumber(){
		
		// Recomputed from the current fields on every call with the same table as the
		// three-argument constructor, so it reflects later XCP_ setter calls that the public field
		// does not.
		if (needPair == 0 && rfCommMethod == 3 && sleepTime == 3000) {		
			return PARAMETER_NUMBER_1;
		}else if(needPair == 0 && rfCommMethod == 3 && sleepTime == 1000) {
			return PARAMETER_NUMBER_2;
		}else if(needPair == 1 && rfCommMethod == 3 && sleepTime == 3000) {
			return PARAMETER_NUMBER_3;
		}else if(needPair == 1 && rfCommMethod == 3 && sleepTime == 1000) {
			return PARAMETER_NUMBER_4;
		}else if(needPair == 0 && rfCommMethod == 1 && sleepTime == 3000) {
			return PARAMETER_NUMBER_5;
		}else if(needPair == 0 && rfCommMethod == 1 && sleepTime == 1000) {
			return PARAMETER_NUMBER_6;
		}else if(needPair == 1 && rfCommMethod == 1 && sleepTime == 3000) {
			return PARAMETER_NUMBER_7;
		}else if(needPair == 1 && rfCommMethod == 1 && sleepTime == 1000) {
			return PARAMETER_NUMBER_8;
		}
		else if(needPair == 0 && rfCommMethod == 2 && sleepTime == 3000) {
			return PARAMETER_NUMBER_9;
		}
		else if(needPair == 0 && rfCommMethod == 2 && sleepTime == 1000) {
			return PARAMETER_NUMBER_10;
		}
		else if(needPair == 1 && rfCommMethod == 2 && sleepTime == 3000) {
			return PARAMETER_NUMBER_11;
		}
		else if(needPair == 1 && rfCommMethod == 2 && sleepTime == 1000) {
			return PARAMETER_NUMBER_12;
		}
		
		// Reached for any triple outside the twelve, including mode 0 and delays other than 1000
		// or 3000 ms.
		return PARAMETER_NUMBER_DEFAULT;
	}

	/** 
	 * 获取蓝牙模式
	 * <pre>域描述：蓝牙模式</pre>
	 * <pre>长度(字节)：2B</pre>
	 * <pre>格式：num（正整数）</pre>
	 * <pre>用法：0：不指定通讯模式1：BT2.1  2：BLE  3：BT3.0</pre>
	 */
	public short XCP_getRfCommMethod() {
		return rfCommMethod;
	}
	/** 
	 * 设置蓝牙模式
	 * <pre>域描述：蓝牙模式</pre>
	 * <pre>长度(字节)：2B</pre>
	 * <pre>格式：num（正整数）</pre>
	 * <pre>用法：0：不指定通讯模式1：BT2.1  2：BLE  3：BT3.0</pre>
	 */
	public void XCP_setRfCommMethod(short rfCommMethod) {
		// No range check here; a mode other than 1, 2 or 3 makes getBluetoothParamNumber return
		// PARAMETER_NUMBER_DEFAULT.
		this.rfCommMethod = rfCommMethod;
	}

	/** 
	 * 获取蓝牙唤醒延时
	 * <pre>域描述：蓝牙唤醒延时</pre>
	 * <pre>长度(字节)：2B</pre>
	 * <pre>格式：num（正整数）</pre>
	 * <pre>用法：以毫秒为单位</pre>
	 */
	public short XCP_getSleepTime() {
		return sleepTime;
	}
	/** 
	 * 设置蓝牙唤醒延时
	 * <pre>域描述：蓝牙唤醒延时</pre>
	 * <pre>长度(字节)：2B</pre>
	 * <pre>格式：num（正整数）</pre>
	 * <pre>用法：以毫秒为单位</pre>
	 */
	public void XCP_setSleepTime(short sleepTime) {
		// Only 1000 and 3000 match a numbered combination, and a short caps the delay at 32767 ms.
		this.sleepTime = sleepTime;
	}

	/** 
	 * 获取是否需要配对
	 * <pre>域描述：是否需要配对</pre>
	 * <pre>长度(字节)：2B</pre>
	 * <pre>格式: num（正整数）</pre>
	 * <pre>用法: 0：不配对1：每次都配对</pre>
	 */
	public short XCP_getNeedPair() {
		return needPair;
	}
	/** 
	 * 设置是否需要配对
	 * <pre>域描述：是否需要配对</pre>
	 * <pre>长度(字节)：2B</pre>
	 * <pre>格式: num（正整数）</pre>
	 * <pre>用法: 0：不配对1：每次都配对</pre>
	 */
	public void XCP_setNeedPair(short needPair) {
		this.needPair = needPair;
	}

	/**
	 * 重写toString方法
	 */
	public String toString() {
		// super.toString supplies the class name and identity hash; the combination number is not
		// printed.
		String result = super.toString()+ " { rfCommMethod = "+ rfCommMethod + ",sleepTime = "+sleepTime + ",needPair = "+needPair+" } ";
		return result;
	}

	/**
	 * 克隆一个对象
	 */
	public BluetoothCommParam clone() {
		BluetoothCommParam acp = null;
		try {
			// Object.clone copies the three shorts and the public number field, and since all are
			// primitive the copy shares no state with the original.
			acp = (BluetoothCommParam) super.clone();
		} catch (CloneNotSupportedException cnse) {
		}
		// Null comes back only if super.clone threw, which Object.clone does not do for a class
		// that implements Cloneable.
		return acp;
	}
}
