/*
 * Background thread that turns byte payloads into 16-bit mono PCM via Encode and writes them to a
 * streaming AudioTrack. Callers queue PlayData items through the Play overloads. run() holds the
 * thread's own monitor for its whole life, takes items with getPlayData and, when the queue is
 * empty, writes a prebuilt silence buffer so the track keeps playing. The bSuspend and bExit flags
 * steer the loop: start() begins suspended, ResumePlay starts the track and notifies, and
 * SuspendPlay sets the flag then blocks on the monitor, which run gives up only inside wait().
 * When an item with tags finishes or fails, the routine handler gets a message with what 0 or -1
 * and both tags.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.setting.CSetting;

public class PlayThread extends Thread
{
    /**
     * One queued buffer; tag1 and tag2 reach the handler only when bCallBack is true.
     */
    public class PlayData{
    	public  PlayData(short[] data){
    		this.data = data;
    	}
    	public int tag1 = -1;
    	public int tag2 = -1;  
    	public boolean bCallBack = false;
    	public short[] data = null; 
    }
	
	public static final String LOG_FILENAME = "I-PlayThread.txt";
	public static final int TAG_NONE = -1;
	/**
	 * Playing audio sample rate, unit : Hz.
	 */
	protected int m_sampleRate = 44100;
	/**
	 * Audio buffer length
	 */
	protected int m_playBufRate = 2;
	/**
	 * Playing audio baud rate, unit : bps.
	 */
	protected int m_playBaudRate = 49000*3/40;
	
	protected AudioTrack audioTrack = null;
	/**
	 * Size from getMinBufferSize; multiplied by m_playBufRate it sets the track buffer, the
	 * silence buffer and the largest single write.
	 */
	protected int playBufSize = 0;
	protected boolean bExit = false;
	protected SyncQueue<PlayData> playQueue = new SyncQueue<PlayData>();
	protected float m_leftVolumn = AudioTrack.getMaxVolume();
	protected float m_rightVolumn = AudioTrack.getMaxVolume();	
	protected float m_minVolumn = AudioTrack.getMinVolume();
	protected float m_maxVolumn = AudioTrack.getMaxVolume();
	protected Encode encode = null;
	protected Handler mRoutineHandler = null;
	protected short[] mMuteData = null;
	/**
	 * Starts true, so a new thread plays nothing until ResumePlay.
	 */
	protected boolean bSuspend = true;

	/**
	 * Seconds of silence placed before each encoded payload; at 44100 Hz that is 4410 samples.
	 */
	private static final float  MUTE_TIME = 0.1f;

	/**
	 * Serializes SuspendPlay, ResumePlay and SetSoftVolumn between caller threads.
	 */
	protected Object lockObject = new Object();
	
	public PlayThread(CSetting setting)
	{
		m_sampleRate = setting.getPlaySampleRate();
		m_playBaudRate = setting.getPlayBaudRate();
		m_playBufRate = setting.getPlayBufRate();
		m_leftVolumn = setting.getPlayVolume();
		m_rightVolumn = setting.getPlayVolume();
		m_maxVolumn = setting.getPlayVolume();
		encode = setting.getEncode();
		mRoutineHandler = setting.getRoutineHandler();
		initForAudioTrack();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	protected void init()
	{
		// Runs on the play thread: raises it to audio priority, builds a silence buffer of one
		// full track buffer and queues it first.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);	    
	    int muteSize = m_playBufRate*playBufSize;
	    if(muteSize == 0){
	    	throw new IllegalArgumentException("Arguments Error: PlayThread init() EncodeMuteData throw Exception");
	    }
	    mMuteData = EncodeMuteData(muteSize);
	    Play(mMuteData);
	}
	
	/**
	 * On a failed start, rebuilds the track once and tries again.
	 */
	protected boolean tryForStartAudioTrack(){
		if(!startForAudioTrack()){
			releaseAudioTrack();
			initForAudioTrack();
			return startForAudioTrack();
		}
		return true;
	}
	
	protected boolean initForAudioTrack()
	{
		try
		{	
			playBufSize  = AudioTrack.getMinBufferSize(m_sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);				
			
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
				    m_playBufRate*playBufSize,
				    AudioTrack.MODE_STREAM);
				
			// An uninitialized track is kept in audioTrack; startForAudioTrack then refuses to
			// play it.
			if(AudioTrack.STATE_INITIALIZED != audioTrack.getState()){
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			Log.e("PlayThread", "PlayThread : initForAudioTrack exception...");
			e.printStackTrace();
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	protected boolean startForAudioTrack()
	{
		try{			
			if(audioTrack != null && AudioTrack.STATE_INITIALIZED == audioTrack.getState()){
				
				audioTrack.play();
				if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING){
					return false;
				}
				
				// Sets full volume on every start, whatever m_leftVolumn holds; a failure is only
				// logged.
				if(audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume()) != AudioTrack.SUCCESS)
				{
					Log.e("AudioTrack","setStereoVolume fail...");
				}
				return true;
			}	
		}catch(IllegalStateException e0){
			Log.e("PlayThread", "audioTrack play() fail...throw exception(1)");
			e0.printStackTrace();
		}
		return false;
	}
	
	protected void stopAudioTrack()
	{			
		try{
			if(audioTrack != null)
			{
				if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
				{
					try
					{
						audioTrack.stop();
					}catch(IllegalStateException e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}catch(Exception e0){
			e0.printStackTrace();
		}
	}
	
	protected void releaseAudioTrack()
	{
		try
		{
			if(audioTrack != null)
			{
				if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
				{
					audioTrack.stop();				
				}
				audioTrack.release();
				// Clearing the field lets startForAudioTrack and stopAudioTrack skip a released
				// track.
				audioTrack = null;
			}
		}
		catch (Exception e)
		{
			Log.e("PlayThread", "PlayThread : releaseAudioTrack exception...");
			e.printStackTrace();
		}
	}

	protected void release()
	{
		releaseAudioTrack();		
		if(playQueue != null)
			playQueue.clear();
	}
	
	public boolean SuspendPlay()
	{
		synchronized(lockObject)
		{
			  if(bSuspend == false)
			  {
				   bSuspend = true;
			  }

			  // wait until the play loop releases the thread lock
			  synchronized (this) {
			  }
		}
		return true;
	}
	
	public boolean ResumePlay()
	{
		synchronized(lockObject)
		{
			if(bSuspend){
				// This monitor is free only while run() waits or before it starts, so the track is
				// started while the loop is parked; notify wakes it.
				synchronized (this) {	
					if(tryForStartAudioTrack()){
						bSuspend = false;			
						notify();
						return true;
					}else{
						// A failed start leaves bSuspend true and sends what -4 to the handler.
						if(mRoutineHandler != null){
							// -4: audio track init failed
							Message msg = mRoutineHandler.obtainMessage(-4, 0, 0, null);
						    msg.sendToTarget();
						}
					}
				}
				return false;
			}else
				return true;
		}					
	}
	
	@SuppressWarnings("deprecation")
	protected void SetSoftVolumn(float leftVolumn, float rightVolumn)
	{
		synchronized(lockObject)
		{
			try{
				// Kept so the caller's last volume is on record; startForAudioTrack later sets
				// full volume on the track.
				m_leftVolumn = leftVolumn;
			    m_rightVolumn = rightVolumn;
			    if(audioTrack != null)
			    audioTrack.setStereoVolume(leftVolumn, rightVolumn);
		    }
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void SetSoftMute()
	{
		SetSoftVolumn(m_minVolumn, m_minVolumn);			
	}
	
	public void SetSoftPower()
	{
		SetSoftVolumn(m_maxVolumn, m_maxVolumn);
	}
	
	public void Play(byte[] playData)
	{
	    short[] encodeData = EncodeData(playData);
		// A byte payload is encoded on the caller's thread before it is queued.
		playQueue.increase(new PlayData(encodeData));
	}
	
	public void Play(short[] encodeData)
	{
		playQueue.increase(new PlayData(encodeData));
	}
	/**
	 * 
	 * @param playData  待播放数组
	 * @param playTag1  回调参数1
	 * @param playTag2  回调参数2
	 * @throws IllegalArgumentException
	 */
	public void Play(byte[] playData,int playTag1,int playTag2)throws IllegalArgumentException
	{
	    short[] encodeData = EncodeData(playData);
	    PlayData pd = new PlayData(encodeData);
	    pd.tag1 = playTag1;
	    pd.tag2 = playTag2;
	    pd.bCallBack = true;
		playQueue.increase(pd);
	}

	public void Play(short[] encodeData,int playTag1,int playTag2)throws IllegalArgumentException
	{
	    PlayData pd = new PlayData(encodeData);
	    pd.tag1 = playTag1;
	    pd.tag2 = playTag2;
	    pd.bCallBack = true;
		playQueue.increase(pd);
	}
	
	public int PlayTime(byte[] playData)
	{
		int playTime = 0;
		if(playData != null)
		{
			if(m_sampleRate > 0)
			{
				
				// Counts the 0.1 s lead silence too: 8820 samples at 44100 Hz gives 200 ms.
				int samplePointCount = lengthOfEncodeData(playData);
				if(samplePointCount > 0)
					playTime = (int)((double)samplePointCount / m_sampleRate * 1000);
			}
		}
		return playTime;
	}
	
	public int PlayTime(short[] encodeData)
	{
		int playTime = 0;
		if(encodeData != null)
		{
			if(m_sampleRate > 0)
			{

				// Samples divided by the rate gives seconds, times 1000 gives milliseconds.
				playTime = (int)((double)encodeData.length / m_sampleRate * 1000);
			}
		}
		return playTime;		
	}
		
	public void PlayMuteStream(int length){
	    short[] encodeData = EncodeMuteData(length);
		
		playQueue.increase(new PlayData(encodeData));
	}
	
	public void Stop()
	{
		// Suspending first parks run() in wait(); the interrupt then wakes it, it sees bExit and
		// leaves, and the empty block below returns only once run() has released the monitor.
		SuspendPlay();		
		bExit = true;
	    interrupt();
		synchronized(this)
		{
		}
	}
	
	public void Flush()
	{
		// Each suspend/resume round waits for run() to reach its suspend point, that is, after the
		// current buffer is written, and repeats every 10 ms until the queue is empty.
		if(bSuspend == false && bExit == false){
			while(playQueue.getCurrentCount() > 0)
			{
				SuspendPlay();
				ResumePlay();
				try
				{
					sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		
	    }
	}
	
	public void Reset()
	{
		if(playQueue != null)
			playQueue.clear();		
	}
	
	protected int lengthOfMuteData()
	{
		// 44100 * 0.1 = 4410 samples.
		int muteLength = (int)(m_sampleRate * MUTE_TIME);
		return muteLength;
	}
	
	protected int lengthOfEncodeData(byte[] sendData)
	{
		int encodeLength = encode.LengthOfEncodeData(sendData);
		int muteLength = lengthOfMuteData();
		return encodeLength + muteLength;
	}
	
    public short[] EncodeData(byte[] sendData)
    {
		// sendData must not be null, since its length is read below.
		int lenOfEncode = lengthOfEncodeData(sendData);
		short[] encodeData = new short[lenOfEncode];

		int iPos = 0;
		// Layout is lead silence first, then the encoded payload right after it.
		iPos = encode.EncodeMuteStream(encodeData, iPos ,lengthOfMuteData());
		iPos = encode.EncodeData(encodeData, iPos, sendData,sendData.length);
     
		Logger.shareInstance().writeLog("playQueue.pcm",encodeData);		
		return encodeData;
    }
        
	protected short[] EncodeMuteData(int length)
	{
		int muteLength = length;
		short[] encodeData = new short[muteLength];
		int iPos = 0;		
		iPos = encode.EncodeMuteStream(encodeData, iPos, muteLength);		
		return encodeData;
	}
	
	@Override
	public synchronized void start()
	{
		// Set before super.start() so the new thread sees them from its first loop pass.
		bExit = false;
		bSuspend = true;
	    super.start();
	}
	
	@Override
	public void run()
	{
		synchronized(this)
		{
			super.run();
			
			try
			{
				// Queues the silence buffer, which becomes the first item played after the first
				// resume.
				init();
				
		    	int retVal = 0;
                int tag1 = TAG_NONE;
                int tag2 = TAG_NONE;
                boolean bCallback = false;
		    	int iPos = 0;
		    	int iSendSize = 0;
		    	int iAmountSize = 0;
		    	int iAudioBufSize = m_playBufRate * playBufSize;
		    	
		    	PlayData pdData = null;
		    	short[] playData = null;

				while (true)
				{
					// Stops the track, then wait() releases the monitor; notify from ResumePlay or
					// an interrupt from Stop wakes it, and the track is restarted either way.
					if(bSuspend){
				    	stopAudioTrack();						
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{
						}
						
						startForAudioTrack();			
					}
					
					if (bExit == true){
						break;
					}
					
					pdData = getPlayData();
					
					if(pdData != null){
						playData = pdData.data;
					    tag1 = pdData.tag1;
					    tag2 = pdData.tag2;
					    bCallback = pdData.bCallBack;
					    Logger.shareInstance().writeLog("I-PlayThread.txt", "Play data...");
					}else{
						// nothing queued: keep the track fed with silence
						playData = mMuteData;
						tag1 = TAG_NONE;
						tag2 = TAG_NONE;
						bCallback  = false;
					}
					
					if(playData != null && playData.length > 0)	
					{
						iAmountSize = playData.length;
						iPos = 0;
						iSendSize = 0;
						retVal = 0;
						do{
							// Writes in chunks of at most one track buffer: 10000 samples with a
							// 4096 chunk go as 4096, 4096, 1808.
							iSendSize = (iAmountSize > iAudioBufSize) ? iAudioBufSize : iAmountSize;
							
							retVal = audioTrack.write(playData, iPos,iSendSize );
							
							// A zero or negative return ends the loop with samples left over,
							// which counts as a failure below.
							if(retVal > 0){
								iAmountSize -= retVal;
								iPos += retVal;
							}else{
								break;
							}
									
						}while(iAmountSize > 0);
						
						if(iAmountSize <= 0)
						{
							if(mRoutineHandler != null && bCallback){
								// 0: play success
							    mRoutineHandler.obtainMessage(0,tag1,tag2,playData).sendToTarget();
							}
						}else{
							// After a failed write the track is rebuilt and restarted before what
							// -1 is reported.
							releaseAudioTrack();
							tryForStartAudioTrack();
							if(mRoutineHandler != null && bCallback){
								// -1: play failed
								mRoutineHandler.obtainMessage(-1,tag1,tag2,playData).sendToTarget();
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e("PlayThread", "PlayThread-Exception...");
				e.printStackTrace();
			}
			finally
			{
				release();
			}						
		}
	}
	
	protected  PlayData getPlayData()
	{
		PlayData pdData = null;
		if(playQueue.getCurrentCount() > 0)
		{
			// Reads the count first and only then takes one item.
			pdData = playQueue.decrease(1L);
		}
		else
		{
			pdData = null;
		}
		return pdData;
	}
}
