/*
 * Runs a full-screen camera screen that scans barcodes and hands the decoded text back to the
 * caller. onCreate looks up resource ids by name, reads the develop-test and timeout extras, and
 * may start a timeout timer. onResume calls doInit when isInitSelf is set; doInit loads
 * preferences, sets the layout and opens the camera once the preview surface exists, which creates
 * the CaptureActivityHandler. Decodes arrive in decodeSuccessful_Callback, which either restarts
 * the preview or reports through the static resultCb and finishes. Back key, timeout and success
 * all go through doUnInit and ExitCaptureActivity, and the static fields carry state set from
 * outside the activity.
 */
package com.landicorp.android.scan.scanDecoder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.decode.CaptureActivityHandler;
import com.landicorp.android.scan.decode.Result;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;
import com.landicorp.android.scanview.GifView;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * CaptureActivity for decoding bar code.
 */
@TargetApi(9)
public class CaptureActivity extends Activity implements SurfaceHolder.Callback 
{
	private static final String TAG = "ScanDecoder_CaptureActivity";
	public  static final int    REQUEST_CODE_SCAN_DECODE = 1001;
	/**
	 * Extra key under which the decoded text is put in the RESULT_OK intent built by
	 * decodeSuccessful_Callback.
	 */
	public  static final String RESULT_CODE_SCAN_DECODE_TEXT = "scan decode result text";
	
	/**
	 * Created by initCamera and dropped by doUnInit; while it is null the restart and stop
	 * requests send nothing.
	 */
	private CaptureActivityHandler mCaptureActivityHandler;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; doInit reads it to choose between
	 * opening the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	private View resultView;
	private View buttonView;
	private TextView TextView_resultText;
	private BeepManager beepManager;
	
	/**
	 * Read from preferences in doInit. When true, a successful decode restarts the preview instead
	 * of finishing, and resetStatusView leaves the buttons visible.
	 */
	boolean bContinuousScan = false;
	
	/**
	 * Last decoded text and length, copied in decodeSuccessful_Callback just before
	 * displayDecodeResult prints them.
	 */
	private String barcodeText = "";
	private int decodeLenght = 0;
	
	/**
	 * Both display methods share these two stamps, so frame speed is measured from the most recent
	 * call whose preview_counts was 1.
	 */
	private 	long start 		= 0;											//!< time stamp of the first preview frame
	private 	long end 		= 0;												//!< time stamp of the latest preview frame
	private     Bitmap bitmap	= null;											//!< scan image
	private     Boolean decodeSuccess = false;									//!< if decode successfully
	/**
	 * Created in doInit and stays null before that; it pairs bitmap and decodeSuccess between
	 * displayDecodeResult and the save button.
	 */
	private     Lock mBitmapLock = null;										//!< locker
	/**
	 * Static, so it outlives any one instance; openCamera sets it, and onCreate writes it to
	 * preferences for doInit to read back.
	 */
	private static Boolean mFrontFaceCamera = false;							//!< to specify backCamera or frontCamera
	/**
	 * Taken from the PAR_DEVELOP_TEST extra. A value of 1 shows the settings menu and keeps the
	 * image of a successful single scan so it can be saved.
	 */
	private int iDevelopTest = 0;
	
	/**
	 * All stay 0 until onCreate fills them, so doInit and the menu callbacks must not run before
	 * onCreate.
	 */
	private int menu_settings_id;
	private int btnReScan_id;
	private int btnSaveIMG_id;
	private int scan_decoder_setting_preference_id;
	private int scan_decoder_settings_id;
	private int scan_layout_id;
	private int result_view_id;
	private int button_view_id;
	private int result_text_id;
	private int capture_preview_id;
	private int gif_id;
	private int scan_raw_id;
	
	/**
	 * Assigned only for the front camera when both the no-preview and gif preferences are on;
	 * otherwise it stays null.
	 */
	private GifView gifView;
	
	/**
	 * Static receiver for onResult, onCancel and onTimeout; each caller checks it for null, so
	 * leaving it unset only skips the notification.
	 */
	public static ScanDecoder.ResultCallback resultCb = null;
	private Timer mScanTimeoutTimer = null;
	/**
	 * Timeout in milliseconds from the PAR_SCAN_TIMEOUT extra; 0 means no timer is scheduled.
	 */
	private long mScanTimeout = 0;
	
	private long startActivityTime = 0;
	private long endActivityTime = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i(TAG, Util.getMethodLine() + "begin");
		// displayDecodeResult subtracts this stamp to log how long it took from creation to the
		// first shown result.
		startActivityTime = System.currentTimeMillis();		
		
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before any content view is set; setContentView is
		// deferred to doInit, which keeps this order valid.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// resource ids are looked up by name
		menu_settings_id = GlobalState.getResId(getApplicationContext(), "id", "menu_settings");
		btnReScan_id = GlobalState.getResId(getApplicationContext(), "id", "btnReScan");
		btnSaveIMG_id = GlobalState.getResId(getApplicationContext(), "id", "btnSaveIMG");
		scan_decoder_setting_preference_id = GlobalState.getResId(getApplicationContext(), "xml", "scan_decoder_setting_preference");
		scan_decoder_settings_id = GlobalState.getResId(getApplicationContext(), "menu", "scan_decoder_settings");
		scan_layout_id = GlobalState.getResId(getApplicationContext(), "layout", "scan_layout");
		result_view_id = GlobalState.getResId(getApplicationContext(), "id", "result_view");
		button_view_id = GlobalState.getResId(getApplicationContext(), "id", "button_view");
		result_text_id = GlobalState.getResId(getApplicationContext(), "id", "result_text");
		capture_preview_id = GlobalState.getResId(getApplicationContext(), "id", "capture_preview");
		gif_id = GlobalState.getResId(getApplicationContext(), "id", "gif");
		scan_raw_id = GlobalState.getResId(getApplicationContext(), "raw", "scan");

		// With readAgain false, defaults from the XML are written only if they have never been
		// applied, so values the user chose are kept.
		PreferenceManager.setDefaultValues(this, scan_decoder_setting_preference_id, false);
		
		// Created once per instance, released in onDestroy, and refreshed from preferences on
		// every doInit.
		beepManager = new BeepManager(this);
		
		Intent intent = getIntent();
		iDevelopTest = intent.getIntExtra("PAR_DEVELOP_TEST", 0);
		Log.i(TAG, Util.getMethodLine() + ",iDevelopTest="+iDevelopTest);
		
		mScanTimeout = intent.getIntExtra("PAR_SCAN_TIMEOUT", 0);
		Log.i(TAG, Util.getMethodLine() + ",mScanTimeout="+mScanTimeout);
		
		// Stores the current static camera choice so that readFrontFaceCameraFromXML in doInit
		// picks it up.
		PreferencesManager.writeFrontFaceCamera2XML(this, mFrontFaceCamera);		
		// Must run before initCamera calls CameraManager.get().openDriver.
		CameraManager.init(getApplication(), this);
		
		hasSurface = false;		
		
		if(mScanTimeout != 0){
			if (mScanTimeoutTimer != null) {
				mScanTimeoutTimer.cancel();
	      		mScanTimeoutTimer = null;
	   		}
      		// The task runs on the Timer's own thread after mScanTimeout ms, not on the UI thread.
      		mScanTimeoutTimer = new Timer();
      		mScanTimeoutTimer.schedule(new ScanTimeoutTask(), mScanTimeout);
		}
		
		instance = this;
		
		// super.onCreate is called last, after the window flags and features are set.
		super.onCreate(savedInstanceState);
	}	
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		Log.i(TAG, Util.getMethodLine() + "begin");		
		// Without develop-test mode the menu stays empty, so settings cannot be reached.
		if(iDevelopTest == 1){
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(scan_decoder_settings_id, menu);
		}
			
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Log.i(TAG, Util.getMethodLine() + "begin");
		// The menu is cleared and inflated again each time it is prepared, so items added in
		// onCreateOptionsMenu are not duplicated.
		menu.clear();
		if(iDevelopTest == 1){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(scan_decoder_settings_id, menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}	
	
	/**
	 * Returns two fixed choices rather than asking the camera.
	 */
	private CharSequence [] getSupportPreviewCutSizes()
	{
		CharSequence [] PreviewCutSizes = null;
		//supportedPreviewCutSizes=640x480,400x400
		PreviewCutSizes = new CharSequence[2];
		PreviewCutSizes[0] = "640x480";
		PreviewCutSizes[1] = "400x400";
		
		return PreviewCutSizes;
	}
	
	private String getCurrentPreviewCutSize()
	{
		String PreviewCutSize = null;
		SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences(this);
		// Returns null if the preference has never been stored.
		PreviewCutSize = prefs.getString("preview_cut_size", null);
		LogUtils.i(TAG, Util.getMethodLine() + "CurrentPreviewCutSize="+PreviewCutSize);
		
		return PreviewCutSize;
	}
	
	/**
	 * Returns null when no camera is open; otherwise it gives one "WxH" string per supported size,
	 * such as "640x480".
	 */
	private CharSequence [] getSupportPreviewSize()
	{
		Camera camera	 = CameraManager.get().getCamera();		
		CharSequence [] prevewSizes = null;
		
		if(camera != null){
			List<Camera.Size> previewList = camera.getParameters().getSupportedPreviewSizes();			
			prevewSizes = new CharSequence[previewList.size()];
			
			for(int i = 0; i < previewList.size(); i++){
				Camera.Size size = previewList.get(i);
				String tmp = String.valueOf(size.width)+"x"+String.valueOf(size.height);
				prevewSizes[i] = tmp;
			}
		}else{
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}
			
		
		return prevewSizes;
	}
	
	/**
	 * Formats CameraManager's default size as "WxH"; returns null when no point is available.
	 */
	private String getDefaultPreviewSize()
	{
		Point point = CameraManager.get().getDefaultPreviewSize();
		
		if(point == null){
			LogUtils.e(TAG, Util.getMethodLine() + "point=null");
			return null;
		}
	
		String defaultSize = String.valueOf(point.x)+"x"+String.valueOf(point.y);
		
		return defaultSize;
	}
	
	/**
	 * Same formatting as getDefaultPreviewSize but for the best size; returns null when there is
	 * none.
	 */
	private String getBestPreviewSize()
	{
		Point point = CameraManager.get().getBestPreviewSize();
		
		if(point == null){
			LogUtils.e(TAG, Util.getMethodLine() + "point=null");
			return null;
		}
		
		String bestSize = String.valueOf(point.x)+"x"+String.valueOf(point.y);
		
		return bestSize;
		
	}
	
	/**
	 * Returns the camera's supported focus mode strings unchanged, or null without a camera; the
	 * first log only prints the platform constants.
	 */
	private CharSequence [] getSupportFocusModes()
	{
		LogUtils.i(TAG, Util.getMethodLine() + 
				"FOCUS_MODE_AUTO="+Camera.Parameters.FOCUS_MODE_AUTO +
				",FOCUS_MODE_INFINITY="+Camera.Parameters.FOCUS_MODE_INFINITY+
				",FOCUS_MODE_MACRO="+Camera.Parameters.FOCUS_MODE_MACRO+
				",FOCUS_MODE_FIXED="+Camera.Parameters.FOCUS_MODE_FIXED+
				",FOCUS_MODE_EDOF="+Camera.Parameters.FOCUS_MODE_EDOF+
				",FOCUS_MODE_CONTINUOUS_VIDEO="+Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
				);
		
		Camera camera	 = CameraManager.get().getCamera();		
		CharSequence [] focusModes = null;
		
		if(camera != null){
			List<String> focusModesList = camera.getParameters().getSupportedFocusModes();
			focusModes = new CharSequence[focusModesList.size()];

			for(int i = 0; i < focusModesList.size(); i++){
				String mode = focusModesList.get(i);
				focusModes[i] = mode;
			}
		}else{
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}
	
		return focusModes;
	}
	
	private String getCurrentFocusMode()
	{
		Camera camera	 = CameraManager.get().getCamera();
		
		String focusMode = null;
		if(camera != null){
			focusMode = camera.getParameters().getFocusMode();
			LogUtils.i(TAG, Util.getMethodLine() + "CurrentFocusMode="+focusMode);
		}else{
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}
		
		return focusMode;	
	}
	
	/**
	 * Lists every integer index from min to max inclusive as strings; for example, min -2 and max
	 * 2 give 5 entries, "-2" through "2". Returns null without a camera, or when both limits are
	 * 0, which the camera API uses to mean that exposure compensation is not supported.
	 */
	private CharSequence [] getSupportExposureCompensationIndexs()
	{
		Camera camera	 = CameraManager.get().getCamera();
		CharSequence [] ExposureCompensationIndexs = null;
		
		if(camera != null){			
			int MinExposureCompensationIndex = camera.getParameters().getMinExposureCompensation();
			int MaxExposureCompensationIndex = camera.getParameters().getMaxExposureCompensation();
				
			float  ExposureCompensationStep = camera.getParameters().getExposureCompensationStep();
			int CurrentExposureCompensationIndex = camera.getParameters().getExposureCompensation();
			// The value in EV units is computed only for the log.
			float CurrentExposureValue = CurrentExposureCompensationIndex*ExposureCompensationStep;
			
			LogUtils.i(TAG, Util.getMethodLine() + "CurrentExposureCompensationIndex="+CurrentExposureCompensationIndex+
					",ExposureCompensationStep="+ExposureCompensationStep+
					",MinExposureCompensationIndex="+MinExposureCompensationIndex+
					",MaxExposureCompensationIndex="+MaxExposureCompensationIndex+
					",CurrentExposureValue="+CurrentExposureValue
					);
			
			if(MaxExposureCompensationIndex == 0 && MinExposureCompensationIndex == 0){
				LogUtils.i(TAG, Util.getMethodLine() + "phone not support Exposure Compensation");
				return ExposureCompensationIndexs;
			}
				
				
			int sizeExposureCompensationIndex = MaxExposureCompensationIndex-MinExposureCompensationIndex+1;			
			ExposureCompensationIndexs = new CharSequence[sizeExposureCompensationIndex];

			int arrayIndex = 0;
			for(int exposureIndex = MinExposureCompensationIndex; exposureIndex <= MaxExposureCompensationIndex; exposureIndex++)
			{
				ExposureCompensationIndexs[arrayIndex] = Integer.toString(exposureIndex);				
				arrayIndex++;
			}
		}else{
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}
	
		return ExposureCompensationIndexs;
	}	
	
	private String getCurrentExposureCompensationIndex()
	{
		Camera camera	 = CameraManager.get().getCamera();
		int CurrentExposureCompensationIndex = 0;
		String ret = null;
		
		if(camera != null){			
			CurrentExposureCompensationIndex = camera.getParameters().getExposureCompensation();
			LogUtils.i(TAG, Util.getMethodLine() + "CurrentExposureCompensationIndex="+CurrentExposureCompensationIndex);
		}else{
			LogUtils.e(TAG, Util.getMethodLine() + "camera=null");
		}
		
		// Returns "0" when no camera is open, because the index keeps its initial value.
		ret = Integer.toString(CurrentExposureCompensationIndex);
		return ret;
	}	
	
	/**
	 * For the settings item, starts SettingsActivity with the camera's capabilities and current
	 * values as extras; every other item falls through to the default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.i(TAG, Util.getMethodLine() + "begin");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		if(item.getItemId() == menu_settings_id) {	
			intent.setClassName(this, SettingsActivity.class.getName());
			// Both branches make the same queries; only the key prefix differs, so just the active
			// camera's keys are filled.
			if(PreferencesManager.getFrontFaceCamera()){
				CharSequence [] supportPreviewSizes = getSupportPreviewSize();
				intent.putExtra("front_camera_support_preview_sizes", supportPreviewSizes);
				String defaultPreviewSize = getDefaultPreviewSize();
				intent.putExtra("front_camera_default_preview_size", defaultPreviewSize);
				String bestPreviewSize = getBestPreviewSize();
				intent.putExtra("front_camera_best_preview_size", bestPreviewSize);
			}else{
				CharSequence [] supportPreviewSizes = getSupportPreviewSize();
				intent.putExtra("back_camera_support_preview_sizes", supportPreviewSizes);
				String defaultPreviewSize = getDefaultPreviewSize();
				intent.putExtra("back_camera_default_preview_size", defaultPreviewSize);
				String bestPreviewSize = getBestPreviewSize();
				intent.putExtra("back_camera_best_preview_size", bestPreviewSize);
			}
			
			CharSequence [] supportPreviewCutSizes = getSupportPreviewCutSizes();
			intent.putExtra("support_preview_cut_size", supportPreviewCutSizes);
			
			String currentPreviewCutSize = getCurrentPreviewCutSize();
			intent.putExtra("current_preview_cut_size", currentPreviewCutSize);
			
			CharSequence [] supportFocusModes = getSupportFocusModes();
			intent.putExtra("support_focus_modes", supportFocusModes);
			
			String currentFocusMode = getCurrentFocusMode();
			intent.putExtra("current_focus_mode", currentFocusMode);
			
			CharSequence [] supportExposureCompensationIndexs = getSupportExposureCompensationIndexs();
			intent.putExtra("support_ExposureCompensationIndexs", supportExposureCompensationIndexs);
			
			String currentExposureCompensationIndex = getCurrentExposureCompensationIndex();
			intent.putExtra("current_ExposureCompensationIndex", currentExposureCompensationIndex);
		
			startActivity(intent);	
			
	        return true;
		}
			
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.i(TAG, Util.getMethodLine() + "begin");
 
		// When isInitSelf is false, the host code must call doInit and doUnInit itself.
		if(isInitSelf){
			Log.i(TAG, Util.getMethodLine() + "isInitSelf=true, sdk doInit");
			doInit();
		}
		else{
			Log.i(TAG, Util.getMethodLine() + "isInitSelf=false, user init it");
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		Log.i(TAG, Util.getMethodLine() + "begin");
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		Log.i(TAG, Util.getMethodLine() + "begin");
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		Log.i(TAG, Util.getMethodLine() + "begin");
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();		
		Log.i(TAG, Util.getMethodLine() + "begin");
			
		// Pairs with onResume, so each pause drops the handler and each resume sets up the layout
		// and camera again.
		if(isInitSelf){
			Log.i(TAG, Util.getMethodLine() + "isInitSelf=true, sdk doUnInit");
			doUnInit();
		}
		else{
			Log.i(TAG, Util.getMethodLine() + "isInitSelf=false, user uninit it");
		}	
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		Log.i(TAG, Util.getMethodLine() + "begin");
		
		// Cancelling the timer here means a pending timeout cannot fire after the activity is
		// destroyed.
		beepManager.release();
		if (mScanTimeoutTimer != null) {
			mScanTimeoutTimer.cancel();
      		mScanTimeoutTimer = null;
   		}
		instance = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		Log.i(TAG, Util.getMethodLine() + "begin");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			Log.i(TAG, Util.getMethodLine() + "KEYCODE_BACK");
			// The timeout is cancelled first so the timer cannot also report onTimeout, then the
			// handler is stopped before the caller is told and the screen closes.
			cancelScanTimeout();
			doUnInit();
			if(resultCb != null) resultCb.onCancel();
			ExitCaptureActivity(Activity.RESULT_CANCELED, null);
			return true;
		  } 
		}
		
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Runs on the Timer thread; doUnInit and ExitCaptureActivity are synchronized, so this path is
	 * serialized with the back key and success paths.
	 */
	private class ScanTimeoutTask extends TimerTask{
      public void run(){
   			Log.i(TAG, Util.getMethodLine() + "ScanTimeout, ScanTimeoutTask run, begin ExitCaptureActivity");
      		doUnInit();
      		if(resultCb != null) resultCb.onTimeout();
			ExitCaptureActivity(Activity.RESULT_CANCELED, null);
       }
  	}
	
	/**
	 * The isFinishing check turns a second call into a no-op, for example when a timeout and the
	 * back key race. Only the finish is guarded; the caller's callback has already run by the time
	 * this check happens.
	 */
	private synchronized void ExitCaptureActivity(int resultCode, Intent data) {
		if(isFinishing()){
			Log.i(TAG,  Util.getMethodLine() + "CaptureActivity is finishing, so do nothing");
			return;
		}
			
		Log.i(TAG,  Util.getMethodLine() + "begin finish CaptureActivity");
		setResult(resultCode, data);
		finish();
	}
	
	
	/**
	 * Rescan queues an immediate restart. Save queues a stop, then writes the held bitmap under
	 * the lock and recycles it, so a second press saves nothing until displayDecodeResult stores a
	 * new image.
	 */
	private View.OnClickListener btnClick = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (v.getId() == btnReScan_id) 
			{
				LogUtils.i(TAG, Util.getMethodLine() + "btnReScan");
				restartPreviewAfterDelay(0L);
			} 
			else if (v.getId() == btnSaveIMG_id) 
			{
				LogUtils.i(TAG, Util.getMethodLine() + "btnSaveIMG");
				
				// The stop is only queued here; the save below runs right away, not after the stop
				// has been handled.
				stopPreviewAfterDelay(0L);
				
		        mBitmapLock.lock();
				
		        if(bitmap != null){
		        	FileUtils.saveBitmap(bitmap, "JustOnce", decodeSuccess);
		        	bitmap.recycle();
		        	bitmap = null;
		    	}	
		        
		        mBitmapLock.unlock();
			}
		}
	};
	/**
	 * Static reference to the current activity; set at the end of onCreate and cleared in
	 * onDestroy.
	 */
	public static CaptureActivity instance;

	private void resetStatusView() 
	{
		// Hides the buttons only when neither continuous scan nor save-just-once is on; in those
		// modes they stay as displayDecodeResult left them.
		if ((!bContinuousScan) && (PreferencesManager.getSaveBitmapJustOnce() == false)) 
		{
			buttonView.setVisibility(View.GONE);
		}
	}

	/**
	 * If there is no handler, no restart is sent, but the status view is still reset.
	 */
	public synchronized void restartPreviewAfterDelay(long delayMS)
	{
		// 101: restart preview message
		if (mCaptureActivityHandler != null)
			mCaptureActivityHandler.sendEmptyMessageDelayed(101, delayMS);

		resetStatusView();
	}
	
	public synchronized void stopPreviewAfterDelay(long delayMS)
	{
		// 102: stop preview message
		if (mCaptureActivityHandler != null)
			mCaptureActivityHandler.sendEmptyMessageDelayed(102, delayMS);
	}
	
	/**
	 * Called with a decode result. Beeps when the beep mode is 1 and stores the text before
	 * displaying it, so the shown stats match this result. Then one of three outcomes follows:
	 * continuous scan restarts the preview, test mode stays on screen with the result shown, and
	 * otherwise the caller is notified and the activity finishes with RESULT_OK.
	 */
	public void decodeSuccessful_Callback(Result rawResult, int preview_counts, int success_counts, int fail_counts,
			int jni_cost_time, int scanAndDecodeTime)
	{
		if(ScanDecoderParameter.getBeepMode() == 1L){
			LogUtils.i(TAG, Util.getMethodLine() + "BeepMode=USE_SPEAKER, so call beepManager.playBeepSoundAndVibrate()");
			beepManager.playBeepSoundAndVibrate();
		}
			
		barcodeText = rawResult.getmBarcodeText();
		decodeLenght = rawResult.getmDecodeLenght();
		displayDecodeResult(true, rawResult.getmBitmap(), preview_counts, success_counts, fail_counts, jni_cost_time, 
				scanAndDecodeTime);
			
		if(bContinuousScan) 
			restartPreviewAfterDelay(0L);
		else{	
			if(PreferencesManager.getTestMode()){
				return;
			}else{
				// Cancelled before finishing so the timer cannot report onTimeout after onResult.
				cancelScanTimeout();
				doUnInit();
				if(resultCb != null) resultCb.onResult(rawResult.getmBarcodeText());

				Intent intent = new Intent();
				intent.putExtra(RESULT_CODE_SCAN_DECODE_TEXT, rawResult.getmBarcodeText());
				ExitCaptureActivity(Activity.RESULT_OK, intent);
			}				
		}
	}
	
	private void initCamera(SurfaceHolder surfaceHolder) 
	{
		// If openDriver throws, the method returns before any handler exists, so no decoding
		// starts.
		try {
			CameraManager.get().openDriver(surfaceHolder);			
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return;
		}
		
		// The null check keeps a repeated surfaceCreated or doInit from creating a second handler.
		if (mCaptureActivityHandler == null)
			mCaptureActivityHandler = new CaptureActivityHandler(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// The guard makes sure the camera is opened only once per surface lifetime.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Only clears the flag; the camera is not released here.
		hasSurface = false;
	}
	
	public Handler getHandler()
	{
		return mCaptureActivityHandler;
	}
	
	/**
	 * Keeps the bitmap for the save button when save-just-once is on, or in develop-test
	 * single-scan mode after a success. When show-result is on, prints the stats. Frame speed is
	 * (preview_counts - 1) / elapsed ms * 1000; for example, count 31 with 1000 ms since count 1
	 * gives 30 fps.
	 */
	public void displayDecodeResult(Boolean decodeSuccess, Bitmap bitmap, 
			int preview_counts, int success_counts, int fail_counts, int jni_cost_time, int scanAndDecodeTime)
	{
		endActivityTime = System.currentTimeMillis();
		LogUtils.i(TAG, Util.getMethodLine() + "startActivity time=" + (endActivityTime-startActivityTime));
		
		long timeElapse = 0L;
		float FramSpeed = 0;
		
		if(PreferencesManager.getSaveBitmapJustOnce()){
			buttonView.setVisibility(View.VISIBLE);
			
			mBitmapLock.lock();
			this.bitmap = bitmap;
			this.decodeSuccess = decodeSuccess;
			mBitmapLock.unlock();
		}else if((bContinuousScan == false) && (iDevelopTest == 1)){
			if(decodeSuccess == true){
				buttonView.setVisibility(View.VISIBLE);
				
				mBitmapLock.lock();
				this.bitmap = bitmap;
				this.decodeSuccess = decodeSuccess;			
				mBitmapLock.unlock();
			}
		}	
		
		if(PreferencesManager.getShowResult()){
			resultView.setVisibility(View.VISIBLE);
			
			if (preview_counts == 1){
				start = System.currentTimeMillis();	
			}
			if (preview_counts > 1){
				end = System.currentTimeMillis();
				timeElapse = end - start;
				// The division is done in double, so an elapsed time of 0 gives Infinity instead
				// of throwing.
				FramSpeed = (float) ((preview_counts*1.0 -1.0 )/(timeElapse)*1000);
			}
			
			TextView_resultText.setText("text=" + barcodeText + "\n" 
					+ "lenght=" + decodeLenght + "\n"
					+ "DecodeTime=" + jni_cost_time + " ms" + "\n"
					+ "scanAndDecodeTime=" + scanAndDecodeTime + " ms" + "\n"					
					+ "success_counts=" + success_counts + "\n" 
					+ "fail_counts=" + fail_counts + "\n" 
					+ "preview_counts=" + preview_counts + "\n" 
					+ "timeElapse=" + timeElapse + " ms" + "\n" 
					+ "FramSpeed=" + FramSpeed + " fps" );
		}
	}
	
	/**
	 * Same timing as displayDecodeResult but shows only the preview counts, and always makes the
	 * result view visible.
	 */
	public void displayPreveiwCounts(int preview_counts)
	{
		resultView.setVisibility(View.VISIBLE);
		long timeElapse = 0L;
		float FramSpeed = 0;
		
		if (preview_counts == 1){
			start = System.currentTimeMillis();	
		}
		if (preview_counts > 1){
			end = System.currentTimeMillis();
			timeElapse = end - start;
			FramSpeed = (float) ((preview_counts*1.0 -1.0 )/(timeElapse)*1000);
		}
		
		TextView_resultText.setText("preview_counts=" + preview_counts + "\n" +  
				"timeElapse=" + timeElapse + " ms" + "\n" + "FramSpeed=" + FramSpeed + " fps" );	
		
	}
	
	/**
	 * Safe to call repeatedly; the null check makes later calls do nothing.
	 */
	private void cancelScanTimeout()
	{
		if (mScanTimeoutTimer != null) {
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
	}
	
	/**
	 * Static, so the callback applies to results from any instance until it is replaced.
	 */
	public static void setResultCallback(ScanDecoder.ResultCallback cb)
	{
		resultCb = cb;
	}
		
	/**
	 * Returns CameraManager's code, or 1 if it throws IOException; the chosen side is kept for the
	 * next onCreate to write to preferences.
	 */
	public static int openCamera(boolean bFrontFaceCamera) 
	{
		int ret = 0;
		mFrontFaceCamera = bFrontFaceCamera;
		try 
		{
			ret = CameraManager.openCamera(bFrontFaceCamera);
		} catch (IOException e) 
		{
			e.printStackTrace();
			ret = 1;
		}

		return ret;
	}
	
	public static void closeCamera() 
	{
		CameraManager.closeDriver();
	}	
	
	public static boolean isInitSelf = true;
	/**
	 * Set at the end of doInit and cleared by doUnInit, which makes repeated doUnInit calls return
	 * early.
	 */
	public boolean inited = false;
	
	/**
	 * Preferences must be loaded first, because bContinuousScan, the beep settings and the camera
	 * branch below all read them. setContentView replaces the views on every call, so every view
	 * field and listener is fetched again afterwards.
	 */
	public void doInit()
	{
		PreferencesManager.readTestModeFromXML(this);
		PreferencesManager.readShouldPlayBeepFromXML(this);
		PreferencesManager.readShouldVibrateFromXML(this);
		PreferencesManager.readContinuousScanFromXML(this);	
		PreferencesManager.readFlashLightFromXML(this);
		PreferencesManager.readFrontFaceCameraFromXML(this);
		PreferencesManager.readUseGifPictureFromXML(this);			
		PreferencesManager.readNoPreviewFromXML(this);
		PreferencesManager.readOnlyPreviewFromXML(this);		
		PreferencesManager.readShowResultFromXML(this);		
		PreferencesManager.readSaveBitmapJustOnceFromXML(this);
		PreferencesManager.readSaveBitmapContinuousFromXML(this); 
		PreferencesManager.readFrontCameraPreviewSizeFromXML(this);
		PreferencesManager.readBackCameraPreviewSizeFromXML(this);
		PreferencesManager.readPreviewCutSizeFromXML(this);
		PreferencesManager.readFocusModeFromXML(this);
		PreferencesManager.readExposureCompensationIndexFromXML(this);
		PreferencesManager.setScanModuleMode(false);
		
		beepManager.updatePrefs();		
		
		bContinuousScan = PreferencesManager.getContinuousScan();
		Log.i(TAG, Util.getMethodLine() + "continuousScan=" + bContinuousScan);
						
		setContentView(scan_layout_id);

		// The gif is set up only for the front camera when the no-preview and gif preferences are
		// both on.
		if(PreferencesManager.getFrontFaceCamera()){
			Log.d("ScanDecoder_CaptureActivity", "front camera do not open preview default");
			if(PreferencesManager.getNoPreview() && PreferencesManager.getUseGifPicture()){
				gifView = (GifView) findViewById(gif_id);
				gifView.setMovieResource(scan_raw_id);
			}
		}else{
			Log.d("ScanDecoder_CaptureActivity", "back camera open preview default");
		}
		
		// A new lock is created on every doInit, so earlier lock holders do not share it.
		mBitmapLock = new ReentrantLock();
		
		resultView = findViewById(result_view_id);
		buttonView = findViewById(button_view_id);
		TextView_resultText = (TextView) findViewById(result_text_id);
		
		((Button) findViewById(btnReScan_id)).setOnClickListener(btnClick);
		((Button) findViewById(btnSaveIMG_id)).setOnClickListener(btnClick);
		
		SurfaceView surfaceView = (SurfaceView) findViewById(capture_preview_id);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The surface still exists, so surfaceCreated() won't be called;
			// init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		inited = true;
	}
	
	/**
	 * Synchronized because it is reached from the UI thread and from the timer thread. The handler
	 * is told to quit and is then set to null, so later restart and stop requests send nothing.
	 */
	public synchronized void doUnInit()
	{
		Log.i(TAG, Util.getMethodLine() + "doUnInit begin");
		
		if(!inited){
			Log.i(TAG, Util.getMethodLine() + "no inited, return");
			return;
		}
			
		
		if (mCaptureActivityHandler != null) 
		{
			mCaptureActivityHandler.quitSynchronously();
			mCaptureActivityHandler = null;
		}
		
		inited = false;
	}
}
