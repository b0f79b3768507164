/*
 * Keeps one audio-jack link to a card device open and turns open, exchange, cancel and close
 * requests into commands on a CCommController, whose replies arrive as listener calls on this
 * object. Both sides share one session state (open flag, state enum, cached messages and answers,
 * one timeout timer), guarded by mWaitLock. openDevice and closeDevice send a handshake or
 * shutdown and block in waitfor until onParameter or onShutdown calls signalfor, or until
 * WAIT_TIMEOUT passes. Application callbacks are never called directly: they are posted to a
 * CallBackHandler on a HandlerThread that openDevice creates and closeResource stops. Calibration
 * runs through an AudioCommAdapter whose progress, information and result events are forwarded to
 * a CalibrateParamCallback.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.tms_for_noack.L_DownloadCallback;
import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommAdapter;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.control.ICommDebug;
import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The public class providing some operations like opened, closed, bounded newDownload and so on.
 * The public methods in this class are mutually exclusive, which can be accessed concurrently
 * but not in parallel. Sometimes it will block for some specific timeouts, not all of the methods that are
 * responsible to their UI thread.
 */
public class AudioJackManager extends CommunicationManagerBase
        implements CCommController.ICommControllerListener,
        CommAdapter.ICommAdapterListener<AudioCommParam> {

    // ...lib version
    private final static String libVersion = "2.2.20.0928";

    // ...wait timeout for opening/closing
    private final static int WAIT_TIMEOUT = 12000;

    // ...time to wait for the callback thread to exit
    private final static int SLEEP_TIME_JOIN_THREADEXIT = 10000;

    // ...cancel timeout
    private final static long CANCEL_TIMEOUT = 8000;
    //
    private enum CommunicationState {
        /**
         * Session lifecycle: OPENING until onParameter; IDLE between exchanges; SENDING after
         * SendData until onSend; RECVING until onData; CANCELING after SendCancel until onCancel;
         * CLOSING while closeDevice waits for onShutdown; CLOSED after closeResource or
         * onShutdown.
         */
        STATE_CLOSED,
        STATE_OPENING,
        STATE_IDLE,
        STATE_SENDING,
        STATE_RECVING,
        STATE_CANCELING,
        STATE_CLOSING
    }
    // ...obtain lib version
    public static String getLibVersion() {
        return libVersion;
    }
    // ...member variables
    private static AudioJackManager mManagerInstance = null;
    /**
     * Passed to the controller's Open and to the adapter, and used by isWiredHeadsetOn to reach
     * the AudioManager.
     */
    private Context mContext = null;
    /**
     * Created once in the constructor and shared with the calibration adapter, so calibration and
     * normal traffic use the same controller.
     */
    private CCommController mCommController = null;
    /**
     * Replaced by openDevice and by each exchangeData call. Each posted message captures the
     * reference at posting time, so a later replacement does not redirect messages already queued.
     */
    private CommunicationCallBack mCallBack = null;
    /**
     * True only while a thread sits in waitfor; signalfor and a waitfor timeout clear it.
     * onParameter and onShutdown act only while it is set, so a handshake reply arriving after the
     * wait gave up is ignored.
     */
    private boolean mWaitFlag = false;
    /**
     * Monitor guarding all session fields below, and also the object that waitfor and signalfor
     * wait on and notify.
     */
    private Object mWaitLock = new Object();
    /**
     * Set only by onParameter during an open. Cleared by closeResource, by openDevice before the
     * handshake, and by onError on a no-device error. While false, onSend, onData, onCancel and
     * onMessage drop their events.
     */
    private boolean mOpenFlag = false;
    /**
     * Holds at most one timer, because launchExchangeTimer cancels the previous one before
     * creating a new one.
     */
    private Timer mExchangeTimer = null;

    /**
     * Runs calibration; its listener events come back through onProgress, onInformation and
     * onComplete.
     */
    private AudioCommAdapter mAudioCommAdapter = null;
    private CalibrateParamCallback mCalibrateCallback = null;

    /**
     * Progress messages that arrive while still SENDING; onSend replays them in arrival order
     * after the send confirmation.
     */
    private List<byte[]> mMessageList = new ArrayList<>();
    /**
     * Holds at most one answer, since onData clears it before adding; onSend delivers it after the
     * send confirmation and the progress messages.
     */
    private List<byte[]> mDataList = new ArrayList<>();

    /**
     * In MODE_DUPLEX the controller callbacks accept events in every state except CLOSING and
     * CLOSED, and exchangeData does not require IDLE. The timeout tasks act only in the other
     * modes.
     */
    private CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;
    private CommunicationState mCommState = CommunicationState.STATE_CLOSED;

    /**
     * Non-null only from openDevice's thread creation until closeResource; every post checks for
     * null, so events arriving outside that window are dropped.
     */
    private CallBackHandler mCallBackHandler = null;
    private HandlerThread mCallBackThread = null;

    // ...a handler delivering callbacks on the callback thread
    protected class CallBackHandler extends Handler
    {
        // ...onSendOK()
        public final static int CALLBACK_ON_SENDOK = 0x00000001;

        // ...onProgress()
        public final static int CALLBACK_ON_PROGRESS = 0x00000002;

        // ...onReceive
        public final static int CALLBACK_ON_RECEIVE = 0x00000003;

        // ...onTimeout
        public final static int CALLBACK_ON_TIMEOUT = 0x00000004;

        // ...onError
        public final static int CALLBACK_ON_ERROR = 0x00000005;

        // ...nested class used for callback
        public class CallBackParams
        {
            // ...constructor
            public CallBackParams(CommunicationCallBack callback)
            {
                // ...basic initialization
                cb = callback;
            }

            // ...callback interface
            public CommunicationCallBack cb = null;

            // ...data
            public byte [] data = null;

            // ...retain error message
            public int code = 0;
            /**
             * Filled only for error messages, together with code, which already holds an
             * ERROR_AUDIOJACK_* value.
             */
            public String details = null;
        }

        // ...constructor
        public CallBackHandler(Looper looper)
        {
            // Binding to the HandlerThread's looper makes handleMessage, and so every application
            // callback, run on that thread rather than on the controller's thread or the caller's.
            super(looper);
        }

        // ...post message for send ok
        public void PostMessageForSendOK(CommunicationCallBack cb)
        {
            // ...basic setup
            CallBackParams params = new CallBackParams(cb);

            // ...this is quiet simple - invokes callback on send ok
            obtainMessage(CALLBACK_ON_SENDOK, params).sendToTarget();
        }

        // ...post message onProgress()
        public void PostMessageForProgress(byte[] data , CommunicationCallBack cb)
        {
            // ...basic setup
            CallBackParams params = new CallBackParams(cb);

            // ...message
            params.data = data;

            // ...pass message to handler thread
            obtainMessage(CALLBACK_ON_PROGRESS, params).sendToTarget();
        }

        // ...post message for onReceive
        public void PostMessageForReceive(byte[] data , CommunicationCallBack cb)
        {
            // ...basic setup
            CallBackParams params = new CallBackParams(cb);

            // ...message
            params.data = data;

            // ...pass message to handler thread
            obtainMessage(CALLBACK_ON_RECEIVE, params).sendToTarget();
        }

        // ...post message for error
        public void PostMessageForError(int code, String details, CommunicationCallBack cb)
        {
            // ...basic setup
            CallBackParams params = new CallBackParams(cb);

            // ...setup error message
            params.code = code;
            // The post methods only package arguments; the callback to run travels inside the
            // message, not in a handler field.
            params.details = details;

            // ...pass error message to handler thread
            obtainMessage(CALLBACK_ON_ERROR, params).sendToTarget();
        }

        // ...post message for timeout
        public void PostMessageForTimeout(CommunicationCallBack cb)
        {
            // ...basic setup
            CallBackParams params = new CallBackParams(cb);

            // ...pass timeout message
            obtainMessage(CALLBACK_ON_TIMEOUT, params).sendToTarget();
        }

        // ...override
        @Override
        public void handleMessage(Message msg)
        {
            // ...parent invocation
            super.handleMessage(msg);

            // ...extract callback parameters
            CallBackParams params = (CallBackParams) msg.obj;

            // ...precondition
            if (params == null)
                return;

            // ...precondition
            if (params.cb == null)
                return;

            // ...dispatch message
            switch (msg.what)
            {
                // msg.what chooses the CommunicationCallBack method; the data or error fields are
                // read only by the cases that need them, and unknown values are dropped.
                case CALLBACK_ON_SENDOK:
                    params.cb.onSendOK();
                    break;
                case CALLBACK_ON_PROGRESS:
                    params.cb.onProgress(params.data);
                    break;
                case CALLBACK_ON_RECEIVE:
                    params.cb.onReceive(params.data);
                    break;
                case CALLBACK_ON_TIMEOUT:
                    params.cb.onTimeout();
                    break;
                case CALLBACK_ON_ERROR:
                    params.cb.onError(params.code, params.details);
                    break;
                default:
                    break;
            }
        }
    } // ...end of CallBackHandler

    // ...constructor
    private AudioJackManager(Context context) {
        // ...context obtained from public interface
        mContext = context;

        // ...initialize comm controller
        mCommController = new CCommControllerEx();

        // The adapter gets the same controller and context, so calibration drives the same audio
        // path that openDevice later uses.
        mAudioCommAdapter = new AudioCommAdapter(mCommController, mContext);

        // Registering this object routes calibration progress, information and completion to the
        // listener methods near the end of this class.
        mAudioCommAdapter.registerAdapterListener(this);
    }

    /**
     * The first call with a non-null context creates the singleton; later calls ignore their
     * context argument. A null context before creation returns null and creates nothing.
     */
    public static synchronized AudioJackManager getInstance(Context context) {
        // ...singleton requirement achieved already
        if (mManagerInstance != null)
            return mManagerInstance;

        // ...new singleton object
        if (context != null)
            mManagerInstance = new AudioJackManager(context);

        // ...return newly created or existing singleton
        return mManagerInstance;
    }

    /**
     * Never creates an instance; returns null until the context overload has succeeded once.
     */
    public static synchronized AudioJackManager getInstance() {
        if (mManagerInstance != null)
            return mManagerInstance;

        return null;
    }
	
    // ...send completed notification, only type 68 is handled
    @Override
    public void onSend(byte dir) {
        // All controller callbacks take mWaitLock, so they are serialized with the public
        // operations and with the timer tasks.
        synchronized (mWaitLock) {
            // ...this callback might be delivered anytime, and in any state
            if (!mOpenFlag) {
                return;
            }

            // Only direction value 68 counts as a completed send; every other value leaves the
            // state unchanged.
            if (dir != 68)
                return;

            // A send confirmation moves the session to RECVING and posts onSendOK, then replays
            // the progress messages cached during SENDING, then any cached answer. This keeps the
            // application's order as send OK, progress, receive. If mCallBack is null, the caches
            // are left as they are; exchangeData clears them before the next send.
            if (CommunicationState.STATE_SENDING == mCommState
                    || (CommunicationMode.MODE_DUPLEX == mCommMode
                    && CommunicationState.STATE_CLOSING != mCommState
                    && CommunicationState.STATE_CLOSED != mCommState)) {

                // ...change device state first
                mCommState = CommunicationState.STATE_RECVING;

                // ...callback interface initialized
                if (mCallBack != null) {

                    Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onSendOK");

                    // ...send ok /post to handler - invoke application callback
                    if (mCallBackHandler != null)
                        mCallBackHandler.PostMessageForSendOK(mCallBack);

                    // ...bulk progress messages
                    if (mMessageList.size() > 0) {

                        Logger.shareInstance().writeLog(LOG_FILENAME,
                                "onSend : onProgress = " + mMessageList.size());

                        // ...message list value
                        if (mCallBackHandler != null) {
                            // Posting in list order keeps the progress messages in the order the
                            // controller reported them.
                            for (int i = 0; i < mMessageList.size(); ++i)
                                mCallBackHandler.PostMessageForProgress(mMessageList.get(i), mCallBack);
                        }

                        // ...clear message queue now
                        mMessageList.clear();
                    }

                    // ...deliver answer data received
                    if (mDataList.size() > 0) {
                        // ...cancel timer
                        cancelExchangeTimer();

                        // ...communication state change
                        mCommState = CommunicationState.STATE_IDLE;

                        // ...log
                        Logger.shareInstance().writeLog(LOG_FILENAME,
                                "onSend : onReceive = " + mDataList.size());

                        // ...pass the answer to handler
                        if (mCallBackHandler != null)
                            mCallBackHandler.PostMessageForReceive(mDataList.get(mDataList.size() - 1), mCallBack);

                        // ...clear data queue now
                        mDataList.clear();
                    }
                }
            }
        }
    }
	
	// ...onParameter()
    @Override
    public void onParameter(byte[] msg) {
        // Acts only while openDevice is blocked in waitfor with state OPENING; the state stays
        // OPENING here, and openDevice itself moves it to IDLE once it sees mOpenFlag.
        synchronized (mWaitLock) {
            // ...opening in progress
            if (mWaitFlag && CommunicationState.STATE_OPENING == mCommState) {
                // ...cancel timer
                cancelExchangeTimer();

                // ...opening completed with success
                mOpenFlag = true;

                Logger.shareInstance().writeLog(LOG_FILENAME, "onParameter : open success");

                // ...open done - signal waiting thread
                signalfor();
            }
        }
    }
    // ...onData()
    @Override
    public void onData(byte[] data) {
        // An answer ends the exchange. The timeout timer is cancelled first so its task cannot
        // also post onTimeout, and the state returns to IDLE for the next exchangeData.
        synchronized (mWaitLock) {
            if (!mOpenFlag) {
                return;
            }

            // ...receiving
            if (CommunicationState.STATE_RECVING == mCommState
                    || (CommunicationMode.MODE_DUPLEX == mCommMode
                    && CommunicationState.STATE_CLOSING != mCommState
                    && CommunicationState.STATE_CLOSED != mCommState)) {

                // Cancelling under mWaitLock means a timer task that has already started waits for
                // this lock and then finds the state IDLE, so it does nothing.
                cancelExchangeTimer();

                // ...receive state changes to idle state
                mCommState = CommunicationState.STATE_IDLE;

                // ...callback interface available?
                if (mCallBack != null) {
                    // ...log
                    Logger.shareInstance().writeLog(LOG_FILENAME, "onData : onReceive = " + data.length);

                    // ...pass data to callback in Async mode
                    if (mCallBackHandler != null)
                        mCallBackHandler.PostMessageForReceive(data, mCallBack);
                }
            } else if (CommunicationState.STATE_SENDING == mCommState) {
                // ...keep only the latest answer
                mDataList.clear();
                // An answer arriving before the send confirmation is held until onSend; a second
                // early answer replaces the first.
                mDataList.add(data);

                // ...log
                Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv data,then add to dataList");

            } // ...otherwise the data is dropped
        }
    }
	
	// ...onCancel()
    @Override
    public void onCancel(byte[] msg) {
        // A cancel acknowledgement counts only in CANCELING, or in duplex in any live state. It
        // stops the cancel timer, returns to IDLE and reports ERROR_AUDIOJACK_CANCEL_SUCCESS
        // through onError with STR_CANCEL_SUCCESS.
        synchronized (mWaitLock) {
            if (!mOpenFlag) {
                return;
            }

            if (CommunicationState.STATE_CANCELING == mCommState
                    || (CommunicationMode.MODE_DUPLEX == mCommMode
                    && CommunicationState.STATE_CLOSING != mCommState
                    && CommunicationState.STATE_CLOSED != mCommState)) {

                // Stops the CANCEL_TIMEOUT task launched by cancelExchange, so CANCEL_FAIL is not
                // posted as well.
                cancelExchangeTimer();

                // ...switch device state to idle
                mCommState = CommunicationState.STATE_IDLE;

                if (mCallBack != null) {
                    // ...log
                    Logger.shareInstance().writeLog(LOG_FILENAME, "onCancel : onError cancel success.");

                    // ...release callback is Async mode
                    if (mCallBackHandler != null)
                        mCallBackHandler.PostMessageForError(ERROR_AUDIOJACK_CANCEL_SUCCESS, STR_CANCEL_SUCCESS, mCallBack);
                }
            }
        }
    }
	
	// ...onShutdown()
    @Override
    public void onShutdown(byte[] msg) {
        // Acts only while closeDevice waits in CLOSING; closeResource still runs afterwards in
        // closeDevice to release the controller and the callback thread.
        synchronized (mWaitLock) {

            // ...closing in progress
            if (mWaitFlag && CommunicationState.STATE_CLOSING == mCommState) {
                // ...cancel timer
                cancelExchangeTimer();

                // ...closing device successfully
                mCommState = CommunicationState.STATE_CLOSED;

                Logger.shareInstance().writeLog(LOG_FILENAME, "onShutdown : close success");

                // ...close done - signal waiting thread
                signalfor();
            }
        }
    }
	
	// ...pass progress message onMessage()
    @Override
    public void onMessage(byte[] msg) {
        // Progress messages do not change the state. They are delivered at once while RECVING (or
        // in duplex), or cached while SENDING so they follow the onSendOK.
        synchronized (mWaitLock) {
            if (!mOpenFlag) {
                return;
            }

            if (CommunicationState.STATE_RECVING == mCommState
                    || (CommunicationMode.MODE_DUPLEX == mCommMode
                    && CommunicationState.STATE_CLOSING != mCommState
                    && CommunicationState.STATE_CLOSED != mCommState)) {
                // ...callback initialized?
                if (mCallBack != null) {
                    // ...not null
                    if (mCallBackHandler != null)
                        mCallBackHandler.PostMessageForProgress(msg, mCallBack);
                }
            } else if (CommunicationState.STATE_SENDING == mCommState) {
                // ...cache current message
                mMessageList.add(msg);
                // The log text reads onData although this path is onMessage; only the list size is
                // logged.
                Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv message,then add to messageList = " + mMessageList.size());
            }
        }
    }
	
	// ...error response
    @Override
    public void onError(int code, String details) {
        // Maps controller codes to ERROR_AUDIOJACK_* values, reports them only when a session is
        // open and the state expects traffic, and always wakes a waiting opener or closer, except
        // for code -11.
        synchronized (mWaitLock) {

            // Codes not listed below, for example -7 or -8, end up as
            // ERROR_AUDIOJACK_UNKNOW_ERROR.
            int outErrorCode = ERROR_AUDIOJACK_UNKNOW_ERROR;

            // ...map controller error codes
            switch (code)
            {
                // Both -1 and -3 map to ERROR_AUDIOJACK_WRITE_DATA_ERROR.
                case -1:
                {
                    outErrorCode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
                } break;
                case -2:
                {
                    outErrorCode = ERROR_AUDIOJACK_TIMEOUT;
                } break;
                case -3:
                {
                    outErrorCode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
                } break;
                case -4:
                {
                    outErrorCode = ERROR_AUDIOJACK_READ_DATA_ERROR;
                } break;
                case -5:
                {
                    outErrorCode = ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
                } break;
                case -6:
                {
                    outErrorCode = ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
                } break;
                case -9:
                {
                    // ...audio focus loss
                    outErrorCode = ERROR_AUDIOJACK_AUDIOFOCUSLOSS;
                } break;
                case -10:
                {
                    // ...no device detected
                    outErrorCode = ERROR_AUDIOJACK_NODEVICEDETECT;
                } break;
                // Returns before signalfor, so this code neither reaches the application nor ends
                // a pending waitfor.
                case -11:
                {
                    // ...ignored
                    return;
                }
                default:
                    outErrorCode = ERROR_AUDIOJACK_UNKNOW_ERROR;
                    break;
            }

            // An error during opening is not reported to the application, because mOpenFlag is
            // still false; the signalfor below still ends openDevice's wait, which then returns
            // ERROR_AUDIOJACK_SHAKE_FAIL.
            if (mOpenFlag) {
                // ...no device detected
                if (ERROR_AUDIOJACK_NODEVICEDETECT == outErrorCode) {
                    // ...then stop communication
                    mOpenFlag = false;
                }

                // Example: controller code -10 while RECVING in master-slave mode maps to
                // NODEVICEDETECT (14), clears mOpenFlag, cancels the timer, sets IDLE and posts
                // onError(14, details). The next exchangeData then returns
                // ERROR_AUDIOJACK_DEVICE_NOT_OPEN.
                if (CommunicationState.STATE_RECVING == mCommState
                        || CommunicationState.STATE_SENDING == mCommState
                        || (CommunicationState.STATE_CANCELING == mCommState && CommunicationMode.MODE_MASTERSLAVE == mCommMode)
                        || (CommunicationMode.MODE_DUPLEX == mCommMode
                        && CommunicationState.STATE_CLOSING != mCommState
                        && CommunicationState.STATE_CLOSED != mCommState)) {
                    //...cancel timer
                    cancelExchangeTimer();

                    // ...transfer the state to IDLE
                    mCommState = CommunicationState.STATE_IDLE;

                    // ...callback initialized?
                    if (mCallBack != null) {
                        // ...log to debug window
                        Logger.shareInstance().writeLog(LOG_FILENAME, "onError : onError [" + outErrorCode + "] " + details);
                        // ...not null
                        if (mCallBackHandler != null)
                            mCallBackHandler.PostMessageForError(outErrorCode, details, mCallBack);
                    }
                }
            }

            // ...wake up any waiting thread
            signalfor();
        }
    }
	
	// ...device plug events, not handled
    @Override
    public void onDevicePlugged() {
    }

    /**
     * Plug events are ignored; headset presence is instead checked through isWiredHeadsetOn at
     * each public operation.
     */
    @Override
    public void onDeviceUnplugged() {
    }
	
	// ...wait
    // timeout must be greater than zero
    // return true if waitfor success signaled by another thread,
    // otherwise return false when default timeout occurred
    protected boolean waitfor(long timeout) {
        // Object.wait releases every hold on mWaitLock, including the outer one taken by
        // openDevice or closeDevice, so controller callbacks can enter and call signalfor while
        // this thread waits. The instance monitor stays held, so other synchronized public methods
        // block meanwhile.
        synchronized (mWaitLock) {
            mWaitFlag = true;
            long startTime = System.currentTimeMillis();
            long endTime = startTime;

            // Example with timeout 12000: signalfor at 3000 ms clears mWaitFlag, wait returns, the
            // elapsed 3000 is below 12000, and continue jumps to the loop test, which exits and
            // returns true. An early wake-up with the flag still set waits the full timeout again.
            do {
                try {
                    mWaitLock.wait(timeout);

                    // ...check elapsed time
                    endTime = System.currentTimeMillis();
                    if ((endTime - startTime) < timeout)
                        continue;

                    // Clearing the flag on timeout makes a late onParameter or onShutdown ignore
                    // its reply.
                    mWaitFlag = false;
                    return false;// timeout occured
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop goes back to the flag test, so an
                    // interrupt alone does not end the wait.
                    e.printStackTrace();
                }
            } while (mWaitFlag);
            return true;
        }
    }

    // ...signal
    protected void signalfor() {
        // notify wakes one waiter; only one thread waits here at a time, because openDevice and
        // closeDevice are synchronized on the instance.
        synchronized (mWaitLock) {
            mWaitFlag = false;
            mWaitLock.notify();
        }
    }
	
	// ...launch an exchange timer
    protected void launchExchangeTimer(TimerTask task, long timeout) {
        // A null task or a non-positive timeout schedules nothing; for exchangeData this means no
        // timeout is monitored.
        synchronized (mWaitLock) {
            // ...valid values
            if (task == null || timeout <= 0)
                return;

            // ...cancel the previous timer
            if(mExchangeTimer != null)
            {
                // Cancelling a Timer also discards its not-yet-run task, so only the newest task
                // can fire.
                mExchangeTimer.cancel();
            }

            // ...allocate the timer itself - named timer
            // thread used as daemon
            mExchangeTimer = new Timer("Robert.AudioJackManager.Exchange.Timer", true);

            // ...schedule a task, should be a TimerTask subclass
            mExchangeTimer.schedule(task, timeout);
        }
    }
	
	// ...cancel timer
    protected void cancelExchangeTimer() {
        // Called from callbacks, from public operations and from closeResource; setting the field
        // to null makes repeated calls harmless.
        synchronized (mWaitLock) {
            if (mExchangeTimer != null) {
                //...cancel all tasks in this timer
                mExchangeTimer.cancel();
                mExchangeTimer = null;
            }
        }
    }

    /**
     * Opens the controller with retries, starts the callback thread, sends the parameter handshake
     * and blocks up to WAIT_TIMEOUT for onParameter. Returns ERROR_AUDIOJACK_SUCCESS, an init or
     * shake failure code, ERROR_AUDIOJACK_DEVICE_NOT_OPEN or ERROR_AUDIOJACK_NO_DEVICE_DETECTED.
     */
    @Override
    public synchronized int openDevice(String identifier, CommParameter param,
                                       CommunicationCallBack cb, CommunicationMode mode) {
        // Releases any earlier session first, so reopening never stacks callback threads or
        // timers.
        closeResource();
        
        if(!isWiredHeadsetOn())  return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
        
        AudioCommParam acp = null;

        if(param != null) {
            acp = param.getAudioCommParam();
        }
        int result = ERROR_AUDIOJACK_SUCCESS;
        int iRet =0;
        final int MAX_TRY_INIT_TIMES = 3;
        int tryInitCount = 0;
        // Up to three attempts; only -6 (audio track) and -5 (audio record) are retried, after
        // closeResource, while any other nonzero result aborts at once. Example: -5, -5, -5
        // returns INIT_AUDIORECORD_FAIL (-2); -6 then 0 succeeds on the second attempt.
        while(tryInitCount++ < MAX_TRY_INIT_TIMES){
            iRet = mCommController.Open(acp, mContext, this);
            if(iRet != 0) {
                switch (iRet) {
                    case -6:
                        closeResource();
                        result = ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
                        break;
                    case -5:
                        closeResource();
                        result = ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
                        break;
                    default:        
                        closeResource();
                        return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
                }
            }else{
                result = ERROR_AUDIOJACK_SUCCESS;
                break;
            }
        }
        
        if(result != ERROR_AUDIOJACK_SUCCESS)
            return  result;

        // Holding mWaitLock from here until waitfor starts means onParameter cannot run before
        // STATE_OPENING and mWaitFlag are set, so a fast reply is not lost.
        synchronized (mWaitLock) {
            // ...record callback and comm mode
            mCallBack = cb;
            mCommMode = mode;
			// ...cancel timer
            cancelExchangeTimer();
            // Cleared here so that only this handshake's onParameter can mark the session open.
            mOpenFlag = false;
			
            // ...start the callback thread and its handler
            mCallBackThread = new HandlerThread("Robert.AudioJackManager.CallBackThread");
            // The callback thread must exist before the handshake, because controller events may
            // be posted as soon as the device answers.
            mCallBackThread.start();
            mCallBackHandler = new CallBackHandler(mCallBackThread.getLooper());

            // ...Send parameters - first message
            if (ERROR_AUDIOJACK_SUCCESS != mCommController.SendParameter()) {
                closeResource();
                return ERROR_AUDIOJACK_SHAKE_FAIL;
            }
			
            // ...opening in progress
            mCommState = CommunicationState.STATE_OPENING;
			
            // ...wait for devices response
            while (true)
            {
                if (!waitfor(WAIT_TIMEOUT))
                {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice waitfor timeout...");
                }
                break;
            }
			
            // mOpenFlag is true only if onParameter arrived in time, so a timeout and a controller
            // error both end here as ERROR_AUDIOJACK_SHAKE_FAIL with resources released.
            if (mOpenFlag) {
                mCommState = CommunicationState.STATE_IDLE;
                result = ERROR_AUDIOJACK_SUCCESS;
            } else {
                closeResource();
                result = ERROR_AUDIOJACK_SHAKE_FAIL;
            }
        }
        return result;
    }
	
	// ...exchange data
    @Override
    public synchronized int exchangeData(List<Byte> sendList, long timeout,
                                         CommunicationCallBack cb) {
        // Checks run in order: not open gives DEVICE_NOT_OPEN (-2), no headset gives
        // NO_DEVICE_DETECTED (-4), and busy outside duplex mode gives EXCHANGE_NOT_COMPLETE (-1).
        synchronized (mWaitLock) {
            if(!mCommController.isOpened() || !mOpenFlag)
                return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;

            if(!isWiredHeadsetOn()) return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
            
            // ...device state not idle
            if (CommunicationState.STATE_IDLE != mCommState
                    && CommunicationMode.MODE_DUPLEX != mCommMode) {
                return ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
            }

            // The callback given here is used for all events of this exchange and stays the
            // default for the two-argument overload.
            mCallBack = cb;
            // ...aldready timer - synchronous cancel
            cancelExchangeTimer();

            // Clears leftovers from an earlier exchange so onSend cannot deliver a stale answer or
            // progress message.
            mDataList.clear();
            mMessageList.clear();

            // The state becomes SENDING only after the controller accepted the data; on failure
            // the state is left unchanged.
            if (0 == mCommController.SendData(
                    StringUtil.ByteList2byteArray(sendList))) {
                // ...sending in progress
                mCommState = CommunicationState.STATE_SENDING;

                // ...launch timeout timer to monitor something unexpected
                launchExchangeTimer(new TimerTask() {
                    // Fires after timeout ms only if no answer or error has cancelled the timer.
                    // In master-slave mode, if still SENDING or RECVING, it flushes the
                    // controller's send queue, returns to IDLE and posts onTimeout; in duplex mode
                    // it does nothing.
                    public void run() {
                        // ...synchronous
                        synchronized (mWaitLock) {
                            if ((CommunicationState.STATE_RECVING == mCommState
                                    || CommunicationState.STATE_SENDING == mCommState)
                                    && CommunicationMode.MODE_MASTERSLAVE == mCommMode) {
                                // ...remove the data in queue
                                mCommController.flushSending();
                                // ...device state means idle, ready for next exchange
                                mCommState = CommunicationState.STATE_IDLE;

                                if (mCallBack != null) {
                                    // ...on timeout
                                    if (mCallBackHandler != null)
                                        mCallBackHandler.PostMessageForTimeout(mCallBack);
                                }
                            }
                        }
                    }
                }, timeout);
            } else {
                // ...log
                Logger.shareInstance().writeLog(LOG_FILENAME, "SendData Fail...");
                // ...write data fail
                return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }
            // ...write data success
            return ERROR_AUDIOJACK_SUCCESS;
        }
    }

    @Override
    public synchronized int cancelExchange() {
        // Same open and headset checks as exchangeData; a cancel can be issued in any state,
        // including IDLE.
        synchronized (mWaitLock) {
            if(!mCommController.isOpened() || !mOpenFlag)
                return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;

            if(!isWiredHeadsetOn()) return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;

            // ...invalid cancel request
            if (CommunicationMode.MODE_DUPLEX != mCommMode
                    && CommunicationState.STATE_CANCELING == mCommState) {
                // Outside duplex mode a second cancel during CANCELING is refused with
                // BE_CANCELING (-3) instead of sending another command.
                return ERROR_AUDIOJACK_BE_CANCELING;
            }

            // ...cancel timer
            cancelExchangeTimer();

            // ...send Cancel cmd to dataInterface
            if (0 == mCommController.SendCancel()) {
                // ...change device working state to CANCELING
                mCommState = CommunicationState.STATE_CANCELING;

                // ...launch a timer to monitor cancel command execution - timer time
                launchExchangeTimer(new TimerTask() {
                    // If onCancel has not arrived within CANCEL_TIMEOUT (8000 ms), master-slave
                    // mode flushes the pending cancel command, returns to IDLE and reports
                    // ERROR_AUDIOJACK_CANCEL_FAIL with STR_CANCEL_FAILURE.
                    public void run() {
                        // ...synchronous
                        synchronized (mWaitLock) {
                            if (CommunicationMode.MODE_DUPLEX != mCommMode
                                    && CommunicationState.STATE_CANCELING == mCommState) {
                                // ...remove the pending cancel command
                                mCommController.flushSending();

                                // ...dat state means idle, ready for next exchange
                                mCommState = CommunicationState.STATE_IDLE;

                                if (mCallBack != null) {
                                    // ...on error
                                    if (mCallBackHandler != null)
                                        mCallBackHandler.PostMessageForError(ERROR_AUDIOJACK_CANCEL_FAIL, STR_CANCEL_FAILURE, mCallBack);
                                }
                            }
                        }
                    }
                }, CANCEL_TIMEOUT);

            } else {
                // ...log
                Logger.shareInstance().writeLog(LOG_FILENAME, "SendCancel Fail...");
                // The state stays as it was, because the cancel command never left.
                return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }

            // ...cancel issued successfully
            return ERROR_AUDIOJACK_SUCCESS;
        }
    }

    @Override
    public synchronized void closeDevice() {
        // The shutdown handshake is attempted only when the session is open and the headset is
        // present; otherwise the method goes straight to closeResource.
        synchronized (mWaitLock) {
            if (mCommController.isOpened() && mOpenFlag) {
                // ...cancel timer
                cancelExchangeTimer();

                if (isWiredHeadsetOn()) {
                	// Set before SendShutDown so onShutdown's state check matches; if the send
                	// fails, closeResource below still sets CLOSED.
                	mCommState = CommunicationState.STATE_CLOSING;
                	
                    // ...First send 'Shutdown' cmd
                    if (0 == mCommController.SendShutDown()) {
                        // Runs once; waits up to WAIT_TIMEOUT for onShutdown and only logs a
                        // timeout.
                        while (true)
                        {
                            if (!waitfor(WAIT_TIMEOUT))
                            {
                                Logger.shareInstance().writeLog(LOG_FILENAME, "closeDevice waitfor timeout...");
                            }
                            break;
                        }
                    }
                }
            }

            // Runs on every path: after a confirmed shutdown, a timeout, a failed send or a
            // skipped handshake.
            closeResource();

            return;
        }
    }
	
	// ...close resources
    @Override
    public synchronized void closeResource() {
        // ...shut down communication controller first
        mCommController.Close();
        // ...then stop exchange timeout timer
        cancelExchangeTimer();
        // Controller Close and timer cancel happen before this lock is taken; the flags and the
        // callback thread are then reset together under it.
        synchronized (mWaitLock) {
            mOpenFlag = false;

            // ...communication session closed
            mCommState = CommunicationState.STATE_CLOSED;

            if (mCallBackThread != null) {
                mCallBackThread.quit();

                // When called from the callback thread itself, for example from inside an
                // application callback, joining would make the thread wait on itself, so the join
                // is skipped.
                if (mCallBackThread.getId() != Thread.currentThread().getId()) {

                    try {
                        // Waits at most SLEEP_TIME_JOIN_THREADEXIT (10000 ms) for already queued
                        // callbacks to finish; quit drops messages still queued.
                        mCallBackThread.join(SLEEP_TIME_JOIN_THREADEXIT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // With the handler null, every later post is skipped by the null checks, so late
                // controller events reach no application callback.
                mCallBackThread = null;
                mCallBackHandler = null;
            }
        }
    }

    /**
     * Public alias that performs exactly closeResource.
     */
    public synchronized void closeAudioResource(){
        // ...same as closeResource()
        closeResource();
    }
	
    /**
     * Opens without calibration parameters, so the controller's Open receives a null
     * AudioCommParam.
     */
    @Override
    public synchronized int openDevice(String identifier, CommunicationCallBack cb,
                                       CommunicationMode mode) {
        return openDevice(identifier, null, cb, mode);
    }

    /**
     * Reuses the callback from the last openDevice or exchangeData; if that was null, the exchange
     * runs but nothing is reported.
     */
    @Override
    public synchronized int exchangeData(List<Byte> data, long timeout) {
        return exchangeData(data, timeout, mCallBack);
    }

    /**
     * Returns the shared Logger that also writes this class's log file.
     */
    public synchronized ICommDebug getDebugCtrl() {
        return Logger.shareInstance();
    }
	
	// ...begin to calibrate communication parameter
    @Override
    public synchronized boolean calibrateCommParameter(String identifiers,
                                                       CalibrateParamCallback cpcb) {
        // A null callback is rejected without starting calibration.
        if (cpcb == null)
            return false;

        // Kept after calibration ends; later adapter events still reach it until another
        // calibration replaces it.
        mCalibrateCallback = cpcb;

        return mAudioCommAdapter.startAdapt();
    }

    /**
     * Stops the adapter; any further events it sends are forwarded as before.
     */
    @Override
    public synchronized void stopCalibrate() {
        mAudioCommAdapter.stopAdapt();
    }

    /**
     * The cast selects the two-argument overload, which opens in master-slave mode with no
     * callback.
     */
    @Override
    public synchronized int openDevice(String identifiers) {
        return openDevice(identifiers, (CommParameter) null);
    }

    /**
     * Adapter events are forwarded under the instance monitor, so they wait while a synchronized
     * public method such as openDevice is blocked in waitfor.
     */
    @Override
    public void onProgress(double rate) {
        synchronized (this) {
            if (mCalibrateCallback != null)
                mCalibrateCallback.onProgress(rate);
        }
    }

    @Override
    public void onInformation(String info, AudioCommParam param) {
        // The AudioCommParam argument is dropped here; only the text is forwarded.
        synchronized (this) {
            if (mCalibrateCallback != null)
                mCalibrateCallback.onInformation(info);
        }
    }

    /**
     * Wraps the tuned parameters as an audio-jack CommParameter, so the result can be passed
     * straight to openDevice(identifier, param, ...).
     */
    @Override
    public void onComplete(int result, AudioCommParam param) {
        synchronized (this) {
            if (mCalibrateCallback != null)
                mCalibrateCallback.onComplete(result, new CommParameter(param, CommParameter.CommParamType.TYPE_AUDIOJACK));
        }
    }

    /**
     * The pin code is ignored; this opens in duplex mode like openDevice(identifier, cb).
     */
    @Override
    public int openDeviceWithSetpin(String identifier, String pinCode, CommunicationCallBack cb) {
        return openDevice(identifier, cb);
    }

    /**
     * Master-slave with no callback: events are reported only once an exchangeData call supplies
     * one.
     */
    @Override
    public int openDevice(String identifier, CommParameter param) {
        return openDevice(identifier, param, null, CommunicationMode.MODE_MASTERSLAVE);
    }

    /**
     * Duplex mode with the given callback and no calibration parameters.
     */
    @Override
    public int openDevice(String identifier, CommunicationCallBack cb) {
        return openDevice(identifier, null, cb, CommunicationMode.MODE_DUPLEX);
    }

    /**
     * Download and bonded-device operations are not available on this channel and always throw.
     */
    @Override
    public void downLoad(String targetHardVersion, L_DownloadCallback dlCB) {
        throw new UnsupportedOperationException();
    }

    /**
     * Connected means the controller reports open, the handshake succeeded, and a wired headset is
     * plugged in.
     */
    @Override
    public synchronized boolean isConnected() {
        synchronized (mWaitLock) {
            if(!mCommController.isOpened() || !mOpenFlag) return false;
            
            return isWiredHeadsetOn();
        }
    }

    /**
     * Asks the system AudioManager on each call, so the result follows the plug state without plug
     * events.
     */
    protected boolean isWiredHeadsetOn()
    {
        if(mContext != null){
            AudioManager audiomanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            return audiomanager.isWiredHeadsetOn();
        }
        
        return false;
    }
    
    /**
     * The pin code is ignored; the call ends in openDevice(identifier, null, cb, mode).
     */
    @Override
    public int openDeviceWithSetpin(String identifier, String pinCode,
                                    CommunicationCallBack cb, CommunicationMode mode) {
        return openDevice(identifier, cb, mode);
    }

    @Override
    public void breakOpenProcess() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelDownload() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void newDownload(String DlFilename, L_DownloadCallback dlCB) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports 1 for MODE_DUPLEX and 0 for every other mode.
     */
    @Override
    public int getCommunicationMode() {
        if(mCommMode == CommunicationMode.MODE_DUPLEX)
            return 1;  
        else
            return 0;
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.AUDIOJACK;
    }

    @Override
    public void downLoad(String targetHardVersion, L_DownloadCallback dlCB,
                         String targetViewVersion) {
        throw new UnsupportedOperationException();
    }

    /**
     * Log file that every Logger.writeLog call in this class writes to.
     */
    private final static String LOG_FILENAME = "I-AudioJackManger.txt";

    // ...constants:
    public final static int ERROR_AUDIOJACK_SUCCESS = 0;
    /**
     * Result codes returned by openDevice.
     */
    public final static int ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL = -1;
    public final static int ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL = -2;
    public final static int ERROR_AUDIOJACK_SHAKE_FAIL = -3;

    /**
     * Result codes returned by exchangeData, cancelExchange and openDevice; the negative values
     * repeat across these groups, so a value's meaning depends on which method returned it.
     */
    public final static int ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE = -1;
    public final static int ERROR_AUDIOJACK_DEVICE_NOT_OPEN = -2;
    public final static int ERROR_AUDIOJACK_NO_DEVICE_DETECTED = -4;

    public final static int ERROR_AUDIOJACK_CANCEL_NOT_NEED = -1;
    /**
     * Returned by cancelExchange when a cancel is already pending outside duplex mode.
     */
    public final static int ERROR_AUDIOJACK_BE_CANCELING = -3;

    /**
     * Positive codes are passed to onError callbacks; onError, cancelExchange's timer and onCancel
     * choose among them.
     */
    public final static int ERROR_AUDIOJACK_DECODE_WAVE_FAIL 	= 3;
    public final static int ERROR_AUDIOJACK_MEMORY_NOT_ENOUGH 	= 4;
    public final static int ERROR_AUDIOJACK_TIMEOUT 			= 5;
    public final static int ERROR_AUDIOJACK_BYTE_FORMAT_ERROR 	= 6;
    public final static int ERROR_AUDIOJACK_FRAME_FORMAT_ERROR 	= 7;
    public final static int ERROR_AUDIOJACK_UNKNOW_ERROR 		= 8;
    public final static int ERROR_AUDIOJACK_WRITE_DATA_ERROR	= 9;
    public final static int ERROR_AUDIOJACK_READ_DATA_ERROR 	= 10;
    public final static int ERROR_AUDIOJACK_EXCHANGE_STATE_ERROR = 11;
    public final static int ERROR_AUDIOJACK_CANCEL_SUCCESS = 12;
    public final static int ERROR_AUDIOJACK_CANCEL_FAIL = 13;
    public final static int ERROR_AUDIOJACK_NODEVICEDETECT     = 14;
    public final static int ERROR_AUDIOJACK_AUDIOFOCUSLOSS = 15;

    // ...cancel response strings
    public final static String STR_CANCEL_SUCCESS = "Cancel exchange success.";
    /**
     * Details text posted with ERROR_AUDIOJACK_CANCEL_FAIL; STR_CANCEL_SUCCESS goes with
     * ERROR_AUDIOJACK_CANCEL_SUCCESS.
     */
    public final static String STR_CANCEL_FAILURE = "Cancel exchange failure.";
}
