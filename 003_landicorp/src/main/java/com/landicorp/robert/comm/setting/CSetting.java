package com.landicorp.robert.comm.setting;

import android.media.MediaRecorder;
import android.os.Handler;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SineEncodeForProtocol;
import com.landicorp.robert.comm.encode.SquareEncodeForProtocol;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;

/**
 * 参数设置类
 */
public class CSetting {

	/**
	 * 正弦波
	 */
	public static final int WAVE_SHAPE_SINE = 0;

	/**
	 * 方波
	 */
	public static final int WAVE_SHAPE_SQUARE = 1;

	/**
	 * 最小帧长度
	 */
	public static final int FRAME_LENGTH_MIN = 64;

	/**
	 * 构造函数
	 */
	public CSetting() {
		// Null makes initSetting use the AudioCommParam defaults.
		initSetting(null);
	}

	/**
	 * 构造函数
	 * 
	 * @param setting
	 *            音频参数配置
	 */
	public CSetting(AudioCommParam setting) {
		// initSetting overwrites every field except playBufRate, recordBufRate and the handler.
		// Those keep 2, 4 and null until their setters are called.
		initSetting(setting);
	}

	/**
	 * 构造函数
	 * 
	 * @param setting
	 *            要复制的设置
	 */
	public CSetting(CSetting setting) {
		// The copy skips initSetting, so no frame-length check runs. The handler reference is
		// shared, not duplicated.
		this.deviceOutputVoltage = setting.deviceOutputVoltage;
		this.frameMaxLength = setting.frameMaxLength;
		this.mRountineHandler = setting.mRountineHandler;
		this.playBaudRate = setting.playBaudRate;
		this.playBufRate = setting.playBufRate;
		this.playSampleRate = setting.playSampleRate;
		this.playVolume = setting.playVolume;
		this.recordBaudRate = setting.recordBaudRate;
		this.recordSampleRate = setting.recordSampleRate;
		this.recordSource = setting.recordSource;
		this.recordBufRate = setting.recordBufRate;
		this.waveShape = setting.waveShape;
	}

	// 波型：分方波、正弦波
	protected int waveShape = WAVE_SHAPE_SQUARE;
	// 发送波特率
	protected int playBaudRate = 3675;
	// 播放数据采样率
	protected int playSampleRate = 44100;
	// 发送音量
	protected float playVolume = 1.0f;
	// 接收波特率
	protected int recordBaudRate = 3675;
	// 录制采样率
	protected int recordSampleRate = 44100;
	// 电压
	protected int deviceOutputVoltage = 3300;
	// 播放缓冲比率
	protected int playBufRate = 2;
	// 录制缓冲比率
	protected int recordBufRate = 4;
	// 框架长度
	protected int frameMaxLength = 256;
	// 数据源
	protected int recordSource = MediaRecorder.AudioSource.MIC;
	// 路由处理程序
	protected Handler mRountineHandler = null;

	/**
	 * 获取播放采样率
	 * 
	 * @return 播放采样率
	 */
	public int getPlaySampleRate() {
		return playSampleRate;
	}

	/**
	 * 获取录制采样率
	 * 
	 * @return 录制采样率
	 */
	public int getRecordSampleRate() {
		return recordSampleRate;
	}

	/**
	 * 获取录制缓冲比率
	 * 
	 * @return 录制缓冲比率
	 */
	public int getRecordBufRate() {
		return recordBufRate;
	}

	/**
	 * 获取播放缓冲比率
	 * 
	 * @return 播放缓冲比率
	 */
	public int getPlayBufRate() {
		return playBufRate;
	}

	/**
	 * 获取录制波特率
	 * 
	 * @return 录制波特率
	 */
	public int getRecordBaudRate() {
		return recordBaudRate;
	}

	/**
	 * 获取录制数据源
	 * 
	 * @return 录制数据源
	 */
	public int getRecordSource() {
		return recordSource;
	}

	/**
	 * 获取播放波特率
	 * 
	 * @return 播放波特率
	 */
	public int getPlayBaudRate() {
		return playBaudRate;
	}

	/**
	 * 获取波的形状
	 * 
	 * @return 波的形状（正弦波、方波）
	 */
	public int getWaveShape() {
		return waveShape;
	}

	/**
	 * 获取播放数据的音量
	 * 
	 * @return 播放音量
	 */
	public float getPlayVolume() {
		return playVolume;
	}

	/**
	 * 获取设备电压
	 * 
	 * @return 设备电压
	 */
	public int getDeviceOuputVoltage() {
		return deviceOutputVoltage;
	}

	/**
	 * 获取最大帧长
	 * 
	 * @return 最大帧长
	 */
	public int getFrameMaxLength() {
		return frameMaxLength;
	}

	/**
	 * 获取路由处理程序接口
	 * 
	 * @return 路由处理程序接口
	 */
	public Handler getRoutineHandler() {
		return mRountineHandler;
	}

	/**
	 * 设置播放数据采样频率。
	 * 
	 * @param sampleRate
	 *            The sample rate expressed in Hertz.
	 */
	public void setPlaySampleRate(int sampleRate) {
		playSampleRate = sampleRate;
	}

	/**
	 * 设置记录数据采样频率
	 * 
	 * @param sampleRate
	 *            The sample rate expressed in Hertz.
	 */
	public void setRecordSampleRate(int sampleRate) {
		recordSampleRate = sampleRate;
	}

	/**
	 * 设置记录数据缓冲比率
	 * 
	 * @param bufRate
	 *            记录数据的缓冲率.
	 */
	public void setRecordBufRate(int bufRate) {
		// RecordThread multiplies the minimum AudioRecord buffer size by this value.
		recordBufRate = bufRate;
	}

	/**
	 * 设置播放数据缓冲比率
	 * 
	 * @param bufRate
	 *            播放数据的缓冲率
	 */
	public void setPlayBufRate(int bufRate) {
		playBufRate = bufRate;
	}

	/**
	 * 设置记录数据波特率
	 * 
	 * @param baudRate
	 *            Bits per second.
	 */
	public void setRecordBaudRate(int baudRate) {
		recordBaudRate = baudRate;
	}

	/**
	 * 设置记录数据源的类型. 可见android.media.MediaRecorder 的
	 * AudioSource类中的静态常量.
	 */
	public void setRecordSource(int source) {
		// No check is made here. RecordThread replaces unsupported sources with 1.
		recordSource = source;
	}

	/**
	 * 设置发送波特率
	 * 
	 * @param baudRate
	 *            Bits per second.
	 */
	public void setPlayBaudRate(int baudRate) {
		playBaudRate = baudRate;
	}

	/**
	 * 设置波的形状
	 * 
	 * @param shape
	 *            波形.
	 */
	public void setWaveShape(int shape) {
		waveShape = shape;
	}

	/**
	 * 设置发送音量.
	 * 
	 * @param volume
	 *            The volume, a floating point value.
	 */
	public void setPlayVolume(float volume) {
		playVolume = volume;
	}

	/**
	 * 设置设备的输出电压
	 * 
	 * @param voltage
	 *            The voltage produced, in milivolts.
	 */
	public void setDeviceOuputVoltage(int voltage) {
		deviceOutputVoltage = voltage;
	}

	/**
	 * 设置帧最大长度
	 * 
	 * @param length
	 *            帧长度
	 */
	public void setFrameMaxLength(int length) {
		frameMaxLength = length;
	}

	/**
	 * 设置路由处理程序接口
	 * 
	 * @param handler
	 *            路由处理程序接口
	 */
	public void setRoutineHandler(Handler handler) {
		// RecordThread sends messages -2 and -3 to this handler. Null means failures are not
		// reported.
		mRountineHandler = handler;
	}

	/**
	 * 获取解码规则实例
	 * 
	 * @return 实例
	 */
	public Decode getDecode() {
		// Always square decoding, whatever the wave shape.
		return new SquareDecode();
	}

	/**
	 * 获取编码规则实例
	 * 
	 * @return 实例
	 */
	public Encode getEncode() {
		Encode ec = null;
		// Any value other than WAVE_SHAPE_SINE gives square encoding.
		switch (getWaveShape()) {
		case WAVE_SHAPE_SINE:
			ec = new SineEncodeForProtocol(this);
			break;
		case WAVE_SHAPE_SQUARE:
		default:
			ec = new SquareEncodeForProtocol(this);
			break;

		}
		return ec;
	}

	/**
	 * 获取播放线程实例
	 * 
	 * @return 播放线程实例
	 */
	public PlayThread getPlayThread() {
		// Each call returns a new thread built from the current settings.
		return new PlayThread(this);
	}

	/**
	 * 获取解码线程实例
	 * 
	 * @return 解码线程实例
	 */
	public DecodeThread getDecodeThread() {
		return new DecodeThread(this);
	}

	/**
	 *初始化设置
	 *
	 * @param param 音频参数配置
	 */
	public void initSetting(AudioCommParam param) {
		// 如果为空，就进行默认
		if (param == null) {
			// 默认构造函数，将会导致默认的设置参数出来。
			param = new AudioCommParam();
		}

		// A length of 64 is accepted and 63 throws. This check runs before any field is changed.
		if(param.XCP_getFrameLength()<CSetting.FRAME_LENGTH_MIN ){
			throw new IllegalArgumentException("CSetting : initSetting argument param's framelength is too small,it should be larger than 64");
		}
		
		// The short values from AudioCommParam are widened to int.
		setPlayBaudRate(param.XCP_getSendBaud());
		setRecordBaudRate(param.XCP_getRecvBaud());
		setPlayVolume(param.XCP_getSendVolume());
		setWaveShape(param.XCP_getWave());
		setDeviceOuputVoltage(param.XCP_getVoltage());
		setFrameMaxLength(param.XCP_getFrameLength());
		setRecordSource(param.XCP_getAudioSource());
		setPlaySampleRate(param.XCP_getPlaySampleFrequency());
		setRecordSampleRate(param.XCP_getRecordSampleFrequency());

		param = null;
	}

	/**
	 * 重载toString()方法
	 * 
	 * @return 设置信息
	 */
	@Override
	public String toString() {
		String description;

		description = " setting: wave = " + waveShape + "; sendBaudrate = "
				+ playBaudRate + "; sendVolume = " + playVolume
				+ "; recvBaudrate = " + recordBaudRate + "; " + "; voltage = "
				+ deviceOutputVoltage + "; AudioSource = " + recordSource
				+ "; FrameLength = " + frameMaxLength + "; sendSampleRate = "
				+ playSampleRate + "; recvSampleRate = " + recordSampleRate;

		return super.toString() + description;
	}

}
