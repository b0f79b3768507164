package com.landicorp.robert.comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.robert.comm.api.HeadsetPlugReceiver;
import com.landicorp.robert.comm.setting.AudioCommParam;

/**
 * The audio link that also watches the headset plug while it is open: each plug broadcast goes
 * to the shared HeadsetPlugReceiver, whose listener the application sets, and an unplugged
 * device ends the link with error -10.
 */
public class CCommControllerEx extends CCommController {

	private final BroadcastReceiver mPlugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			HeadsetPlugReceiver headset = HeadsetPlugReceiver.getInstance();
			headset.onReceive(context, intent);
			ICommControllerListener listener = mListener;
			if (listener == null || !isOpened()) {
				return;
			}
			if (headset.isDetected()) {
				listener.onDevicePlugged();
			} else {
				listener.onDeviceUnplugged();
				listener.onError(-10, "no device detected");
				Close();
			}
		}
	};

	private Context mPlugContext = null;

	@Override
	public int Open(AudioCommParam param, Context context, ICommControllerListener listener) {
		int ret = super.Open(param, context, listener);
		if (ret == 0) {
			mPlugContext = context;
			context.registerReceiver(mPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
		return ret;
	}

	@Override
	public void Close() {
		if (mPlugContext != null) {
			mPlugContext.unregisterReceiver(mPlugReceiver);
			mPlugContext = null;
		}
		super.Close();
	}
}
