package com.landicorp.android.scan.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.landicorp.android.scan.scanDecoder.PreferencesManager;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

import java.io.IOException;
import java.util.List;

/**
 * The scanner's camera. Create/init open the camera before any init(...), so the camera is kept
 * in a static field apart from the manager. openDriver applies the scan settings of
 * PreferencesManager (preview size, focus mode, exposure, flash) and the PAR_FLASH_LIGHT extra of
 * the scan activity. Preview frames and autofocus ticks go, one per request, to the handler that
 * asked: a frame as obj (luminance first), width as arg1 and height as arg2, cut to the centre
 * preview cut size; an autofocus tick some time after the camera focused.
 */
public final class CameraManager {
	private static final String TAG = "ScanDecoder_CameraManager";
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private static CameraManager cameraManager = null;
	private static Camera camera = null;
	private static SurfaceTexture surfaceTexture = null;

	private final Context context;
	private final Activity activity;
	private boolean previewing = false;
	private Point defaultPreviewSize = null;
	private Point previewSize = null;
	private Rect framingRectInPreview = null;
	private Handler previewHandler = null;
	private int previewMessage;
	private Handler autoFocusHandler = null;
	private int autoFocusMessage;

	private CameraManager(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	/**
	 * For the scan module, which has no scan activity and so no PAR_FLASH_LIGHT.
	 */
	public static void init(Context context) {
		cameraManager = new CameraManager(context, null);
	}

	public static void init(Application application, Activity activity) {
		cameraManager = new CameraManager(application, activity);
	}

	/**
	 * Returns null before init and after exit.
	 */
	public static CameraManager get() {
		return cameraManager;
	}

	public static int openCamera(boolean front) throws IOException {
		int facing = front ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
		CameraInfo info = new CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				return openCamera(id);
			}
		}
		throw new IOException("no " + (front ? "front" : "back") + " camera");
	}

	/**
	 * Opens the camera with this id, releasing one opened before. Returns 0.
	 */
	public static int openCamera(int id) throws IOException {
		LogUtils.i(TAG, Util.getMethodLine() + "open camera " + id);
		closeDriver();
		try {
			camera = Camera.open(id);
		} catch (RuntimeException e) {
			throw new IOException("open camera " + id + " failed", e);
		}
		return 0;
	}

	public static void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		if (cameraManager != null) {
			cameraManager.previewing = false;
			cameraManager.previewHandler = null;
			cameraManager.autoFocusHandler = null;
		}
	}

	public static void exit() {
		cameraManager = null;
	}

	/**
	 * Points the preview at the holder's surface, or at an off-screen texture when there is no
	 * holder (scan module), and applies the settings.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			throw new IOException("camera not opened");
		}
		if (holder != null) {
			camera.setPreviewDisplay(holder);
		} else {
			if (surfaceTexture == null) {
				surfaceTexture = new SurfaceTexture(0);
			}
			camera.setPreviewTexture(surfaceTexture);
		}
		setParameters();
	}

	private void setParameters() {
		Camera.Parameters parameters = camera.getParameters();
		if (defaultPreviewSize == null) {
			Camera.Size size = parameters.getPreviewSize();
			defaultPreviewSize = new Point(size.width, size.height);
		}

		String wantedSize = PreferencesManager.getFrontFaceCamera() ? PreferencesManager.getFrontCameraPreviewSize()
				: PreferencesManager.getBackCameraPreviewSize();
		Point size = parseSize(wantedSize);
		if (size != null && isSupported(parameters, size)) {
			parameters.setPreviewSize(size.x, size.y);
		}

		String focusMode = PreferencesManager.getFocusMode();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(focusMode)) {
			parameters.setFocusMode(focusMode);
		}

		int min = parameters.getMinExposureCompensation();
		int max = parameters.getMaxExposureCompensation();
		if (min != 0 || max != 0) {
			try {
				int index = Integer.parseInt(PreferencesManager.getExposureCompensationIndex());
				parameters.setExposureCompensation(Math.max(min, Math.min(max, index)));
			} catch (NumberFormatException e) {
				LogUtils.i(TAG, Util.getMethodLine() + "exposure not set: " + e.getMessage());
			}
		}

		// PAR_FLASH_LIGHT: 1 on, 0 off; -1 (or no scan activity) leaves it to the flash setting.
		int flashLight = activity == null ? -1 : activity.getIntent().getIntExtra("PAR_FLASH_LIGHT", -1);
		boolean flashOn = flashLight == -1 ? PreferencesManager.getFlashLight() : flashLight == 1;
		String flashMode = flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(flashMode)) {
			parameters.setFlashMode(flashMode);
		}

		camera.setParameters(parameters);
		Camera.Size previewCameraSize = camera.getParameters().getPreviewSize();
		previewSize = new Point(previewCameraSize.width, previewCameraSize.height);

		// The cut is centred in the preview, and never larger than it.
		Point cut = parseSize(PreferencesManager.getPreviewCutSize());
		int cutWidth = cut == null ? previewSize.x : Math.min(cut.x, previewSize.x);
		int cutHeight = cut == null ? previewSize.y : Math.min(cut.y, previewSize.y);
		int left = (previewSize.x - cutWidth) / 2;
		int top = (previewSize.y - cutHeight) / 2;
		framingRectInPreview = new Rect(left, top, left + cutWidth, top + cutHeight);
		LogUtils.i(TAG, Util.getMethodLine() + "previewSize=" + previewSize + ",cut=" + framingRectInPreview
				+ ",focusMode=" + parameters.getFocusMode() + ",flashMode=" + parameters.getFlashMode());
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
		previewHandler = null;
		autoFocusHandler = null;
	}

	public void cancelAutoFocus() {
		if (camera != null && previewing) {
			camera.cancelAutoFocus();
		}
		autoFocusHandler = null;
	}

	/**
	 * The next preview frame goes to the handler as message what.
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * Once the camera has focused, message what goes to the handler after the focus interval.
	 */
	public void requestAutoFocus(Handler handler, int what) {
		if (camera != null && previewing) {
			autoFocusHandler = handler;
			autoFocusMessage = what;
			camera.autoFocus(autoFocusCallback);
		}
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler handler = previewHandler;
			if (handler == null || data == null) {
				return;
			}
			previewHandler = null;
			Rect rect = framingRectInPreview;
			byte[] frame = data;
			if (rect.width() < previewSize.x || rect.height() < previewSize.y) {
				// The cut keeps the luminance rows of the rectangle only.
				frame = new byte[rect.width() * rect.height()];
				for (int y = 0; y < rect.height(); y++) {
					System.arraycopy(data, (rect.top + y) * previewSize.x + rect.left, frame, y * rect.width(),
							rect.width());
				}
			}
			handler.obtainMessage(previewMessage, rect.width(), rect.height(), frame).sendToTarget();
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			Handler handler = autoFocusHandler;
			if (handler != null) {
				autoFocusHandler = null;
				handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success), AUTO_FOCUS_INTERVAL_MS);
			}
		}
	};

	/**
	 * The cut of the preview that frames are handed on in, or null before openDriver.
	 */
	public Rect getFramingRectInPreview() {
		return framingRectInPreview;
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * The preview size the camera had before the settings were applied.
	 */
	public Point getDefaultPreviewSize() {
		return defaultPreviewSize;
	}

	/**
	 * The supported preview size nearest to the screen, or null with no camera.
	 */
	public Point getBestPreviewSize() {
		if (camera == null) {
			return null;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		int screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
		Point best = null;
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
			int diff = Math.abs(size.width - screenWidth) + Math.abs(size.height - screenHeight);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = new Point(size.width, size.height);
			}
		}
		return best;
	}

	private static boolean isSupported(Camera.Parameters parameters, Point size) {
		for (Camera.Size supported : parameters.getSupportedPreviewSizes()) {
			if (supported.width == size.x && supported.height == size.y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "WIDTHxHEIGHT" as a point, or null for other text.
	 */
	private static Point parseSize(String size) {
		if (size == null) {
			return null;
		}
		int x = size.indexOf('x');
		try {
			return new Point(Integer.parseInt(size.substring(0, x)), Integer.parseInt(size.substring(x + 1)));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
