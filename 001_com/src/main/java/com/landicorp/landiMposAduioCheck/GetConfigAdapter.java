package com.landicorp.landiMposAduioCheck;

import android.content.Context;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.sdcard.SDCard;
import com.landicorp.system.ProductInfo;

import java.io.File;

/**
 * Tunes the audio jack to the device plugged in: the audio manager's calibration tries the wave
 * settings until the device answers, and the ones found are saved as the phone model's audio
 * parameters, &lt;sdcard&gt;/TestApp/&lt;model&gt;/&lt;model&gt;.xml, which the audio link is
 * opened with from then on.
 */
public abstract class GetConfigAdapter {

	private final Context mContext;

	private CommunicationManagerBase mManager = null;

	public GetConfigAdapter(Context context) {
		mContext = context;
	}

	/** A progress note of the tuning. */
	public abstract void showMessage(String message);

	/** The tuning ended; path is the parameter file written. */
	public abstract void onSuccess(String path);

	public abstract void onError(int code, String message);

	public void startAdapter() {
		mManager = CommunicationManagerBase.getInstance(
				CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, mContext);
		boolean started = mManager.calibrateCommParameter(null, new CalibrateParamCallback() {
			public void onComplete(int resultCode, CommParameter commParam) {
				if (resultCode != 0 || commParam == null) {
					onError(resultCode, "audio tuning failed");
					return;
				}
				String dir = new SDCard().getSDCardPath() + "TestApp/" + ProductInfo.getModel() + "/";
				String path = dir + ProductInfo.getModel() + ".xml";
				if (!new File(dir).isDirectory() && !new File(dir).mkdirs() || !commParam.save(path)) {
					onError(-1, "cannot write " + path);
					return;
				}
				onSuccess(path);
			}

			public void onProgress(double progress) {
				showMessage(String.format("%.0f%%", progress));
			}

			public void onInformation(String info) {
				showMessage(info);
			}
		});
		if (!started)
			onError(-1, "audio tuning not started");
	}

	public void stopAdapter() {
		if (mManager != null)
			mManager.stopCalibrate();
	}
}
