/*
 * Broadcast receiver that turns headset plug intents into a single detected flag and tells one
 * listener when that flag changes. onReceive reads the state and microphone extras and passes a
 * boolean to setDetected, which notifies only on a real change. One lazily created instance is
 * shared through getInstance.
 */
package com.landicorp.robert.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * @ClassName: HeadsetPlugReceiver
 * 监听音频口广播接收器
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String DEBUG_TAG = "HeadsetPlugReceiver";
    private OnHeadsetDetechedChangeListener listener;
    /**
     * Public, so code that writes it directly changes state without notifying the listener.
     */
    public boolean detected = false;

    private static HeadsetPlugReceiver headsetPlugReceiver;

    /**
     * Creates the instance on first call and returns the same object afterwards; there is no
     * locking around the null check.
     */
    public static final HeadsetPlugReceiver getInstance() {
        if(null == headsetPlugReceiver) {
            headsetPlugReceiver = new HeadsetPlugReceiver();
        }
        return headsetPlugReceiver;
    }

    private HeadsetPlugReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both extras default to -1 when absent, which lands in the final else and reports not
        // detected.
        int microphone = intent.getIntExtra("microphone", -1);
        int state = intent.getIntExtra("state", -1);

        Log.d(DEBUG_TAG, "STATE:" + state + " microphone:" + microphone);

        // Only state 1 with microphone 1 counts as detected; state 1 with microphone 0 is treated
        // the same as unplugged.
        if (state == 1 && microphone == 1)//插入音频线带有麦克风才有反应，只插入音频线无反应
        {
            Log.d(DEBUG_TAG, "Plug!");
            setDetected(true);
        } else if (state == 0 && microphone == 1)//拔出有麦克风的音频线才有反应
        {
            Log.d(DEBUG_TAG, "UnPlug!");
            setDetected(false);
        } else {
            Log.d(DEBUG_TAG, "Not Mic!");
            setDetected(false);
        }
    }

    /**
     * 设置耳机插入监听
     *
     * @param listener OnHeadsetDetechedChangeListener
     */
    public void setListener(OnHeadsetDetechedChangeListener listener) {
        // Resets detected to false without calling any listener, so the next plug broadcast
        // reports a change to the new listener.
        this.detected = false;
        this.listener = listener;
        Log.i(DEBUG_TAG,"set headsetDetechedChangeListener");

    }

    public interface OnHeadsetDetechedChangeListener {
        /**
         * @param detected 是否检测到耳机插入
         * @description 耳机是否插入
         */
        public void onHeadsetDetechedChanged(boolean detected);
    }

    public void setDetected(boolean detected) {
        Log.i(DEBUG_TAG,"HeadsetPlugReceiver status change,detected:" + detected + "  ,this.detected:" + this.detected);
        // Repeated broadcasts with the same value are ignored; the listener hears only
        // transitions.
        if (this.detected != detected) {
            this.detected = detected;
            if (null != this.listener) {
                Log.i(DEBUG_TAG,"HeadsetPlugReceiver onHeadsetDetectedChangeListener");
                this.listener.onHeadsetDetechedChanged(detected);
            }
        }
    }

    public boolean isDetected() {
        return this.detected;
    }
}
