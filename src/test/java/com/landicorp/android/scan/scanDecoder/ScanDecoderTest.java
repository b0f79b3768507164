/*
 * Drives ScanDecoder's full-screen scan under Robolectric against the recorder cb, whose calls
 * list holds one string per callback. Each scan test goes through startCapture, which replays the
 * refused Create, fills in what a successful Create sets and builds the CaptureActivity from the
 * intent ScanDecoder started. It then goes through createSurface, which raises surfaceCreated by
 * hand so the preview and camera start. Frames are fed through ScanTestSupport.scanUntil, and
 * outcomes are read from cb and from the activity's result code and intent. The last test builds a
 * bare CaptureActivity and reads the preference defaults it writes.
 */
package com.landicorp.android.scan.scanDecoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landicorp.android.scan.ScanTestSupport;
import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.host.ScanCameras;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The full-screen scan an app starts with ScanDecoder: result, cancel, timeout, the developer
 * settings screen, and the settings' defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDecoderTest {
	private final ScanTestSupport.Callback cb = new ScanTestSupport.Callback();
	private final ScanDecoder decoder = new ScanDecoder();
	private Activity app;

	@Before
	public void setUp() {
		ScanCameras.install();
		app = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		decoder.Destroy();
	}

	/**
	 * Create as an app calls it, refused at the licence; then, where a successful Create leaves
	 * off (back camera open, decoder created, flash parameter kept), the scan screen is started.
	 */
	private CaptureActivity startCapture(int flashLight, Map<String, String> par) throws Exception {
		assertEquals(4, decoder.Create(ScanDecoder.CAMERA_ID_BACK, cb, flashLight));
		// With Create refused, startScanDecode returns 1; after the camera is opened and the two
		// fields below are set, the same call returns 0.
		assertEquals(1, decoder.startScanDecode(app, par));
		assertEquals(0, CaptureActivity.openCamera(false));
		// createSuccess and mFlashLight are set on the singleton by reflection, as a successful
		// Create would leave them; mFlashLight is what turns the torch on in the first test's
		// preview.
		ScanTestSupport.setField(ScanDecoder_internal.getInstance(), "createSuccess", true);
		ScanTestSupport.setField(ScanDecoder_internal.getInstance(), "mFlashLight", flashLight);

		assertEquals(0, decoder.startScanDecode(app, par));
		// Robolectric records an activity started for result instead of launching it, so the test
		// builds CaptureActivity from that intent and runs it through its lifecycle with setup().
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
	}

	private static void createSurface(CaptureActivity capture) {
		SurfaceView preview = capture.findViewById(GlobalState.getResId(capture, "id", "capture_preview"));
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder never reports a surface by itself, so each registered callback is given
		// surfaceCreated; the loop runs over a copy so a callback that changes the list does not
		// disturb it.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	@Test
	public void scanReturnsTheTextOfTheCode() throws Exception {
		// A headless scan before leaves the scan module mode on.
		PreferencesManager.setScanModuleMode(true);
		CaptureActivity capture = startCapture(ScanDecoder.FLASH_LIGHT_ENABLE, null);
		Camera camera = CameraManager.get().getCamera();
		// The supported modes are set before createSurface, and the flash mode is read only after
		// the preview has started; with FLASH_LIGHT_ENABLE the camera ends on torch.
		shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
		createSurface(capture);
		assertEquals("torch", camera.getParameters().getFlashMode());

		// scanUntil keeps feeding the QR frame until the screen is finishing, with 100 as its
		// bound.
		ScanTestSupport.scanUntil(ScanTestSupport.qrFrame("付款码 6222020200112233"), capture::isFinishing, 100);

		assertEquals(Arrays.asList("onResult:付款码 6222020200112233"), cb.calls);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The same text reaches both the callback and the result intent under
		// RESULT_CODE_SCAN_DECODE_TEXT.
		assertEquals("付款码 6222020200112233",
				shadowOf(capture).getResultIntent().getStringExtra(CaptureActivity.RESULT_CODE_SCAN_DECODE_TEXT));
	}

	@Test
	public void backKeyCancelsTheScan() throws Exception {
		// A timeout of 200 falls due within the 300 ms sleep that follows the cancel.
		CaptureActivity capture = startCapture(ScanDecoder.FLASH_LIGHT_DISABLE,
				Collections.singletonMap(ScanDecoder.PAR_SCAN_TIMEOUT, "200"));
		createSurface(capture);

		capture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals(Arrays.asList("onCancel"), cb.calls);
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		// The scan's timeout, still pending, does not follow the cancel.
		Thread.sleep(300);
		// Sleeping past the timeout and then idling the main looper runs anything posted with a
		// delay; a list still holding only onCancel shows that no onTimeout followed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onCancel"), cb.calls);
	}

	@Test
	public void scanEndsAtItsTimeout() throws Exception {
		CaptureActivity capture = startCapture(ScanDecoder.FLASH_LIGHT_DISABLE,
				Collections.singletonMap(ScanDecoder.PAR_SCAN_TIMEOUT, "200"));
		createSurface(capture);

		// A null frame holds no code, so only the 200 timeout can end the scan; it ends with
		// onTimeout alone and RESULT_CANCELED.
		ScanTestSupport.scanUntil(null, capture::isFinishing, 100);

		assertEquals(Arrays.asList("onTimeout"), cb.calls);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
	}

	@Test
	public void settingsScreenTunesTheNextScan() throws Exception {
		// With PAR_DEVELOP_TEST at "1", the scan screen's menu carries the settings item clicked
		// below.
		Map<String, String> par = Collections.singletonMap("PAR_DEVELOP_TEST", "1");
		CaptureActivity capture = startCapture(ScanDecoder.FLASH_LIGHT_DISABLE, par);
		createSurface(capture);

		assertTrue(shadowOf(capture).clickMenuItem(GlobalState.getResId(capture, "id", "menu_settings")));
		Intent intent = shadowOf(capture).getNextStartedActivity();
		// The settings intent carries the back camera's preview sizes as the camera reports them,
		// here two.
		assertArrayEquals(new CharSequence[] { "320x240", "640x480" },
				intent.getCharSequenceArrayExtra("back_camera_support_preview_sizes"));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ListPreference size = (ListPreference) settings.findPreference("BackCamera_preview_size");
		assertTrue(size.getSummary().toString().startsWith("current:640x480,best:"));
		assertFalse(settings.findPreference("frontCamera_preview_size").isEnabled());

		// The developer picks a preview size; the next scan screen's camera takes it.
		assertTrue(size.getOnPreferenceChangeListener().onPreferenceChange(size, "320x240"));
		// The change listener is called by hand, as a click would call it, and it accepts the
		// value; setValue then stores it, after which the summary shows only the chosen size.
		size.setValue("320x240");
		assertEquals("320x240", size.getSummary());
		// doUnInit ends the first screen before the next one, built from the same intent, opens
		// the camera; a preview width of 320 shows that the stored choice was applied.
		capture.doUnInit();
		CaptureActivity next = Robolectric.buildActivity(CaptureActivity.class, capture.getIntent()).setup().get();
		createSurface(next);
		assertEquals(320, CameraManager.get().getCamera().getParameters().getPreviewSize().width);
	}

	@Test
	public void settingsStartFromTheirDefaults() {
		// Building a CaptureActivity is enough to write the defaults into the default
		// SharedPreferences, which both the raw read and the PreferencesManager getters then see.
		Robolectric.buildActivity(CaptureActivity.class, new Intent(app, CaptureActivity.class)).setup();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// The raw key holds 1280x720 as a string, the same value that getBackCameraPreviewSize
		// returns.
		assertEquals("1280x720", sp.getString(PreferencesManager.KEY_BACK_CAMERA_PREVIEW_SIZE, null));
		assertTrue(PreferencesManager.getShouldPlayBeep());
		assertFalse(PreferencesManager.getShouldVibrate());
		assertFalse(PreferencesManager.getContinuousScan());
		assertFalse(PreferencesManager.getTestMode());
		assertEquals("640x480", PreferencesManager.getFrontCameraPreviewSize());
		assertEquals("1280x720", PreferencesManager.getBackCameraPreviewSize());
		assertEquals("640x480", PreferencesManager.getPreviewCutSize());
		assertEquals("fixed", PreferencesManager.getFocusMode());
		assertEquals("0", PreferencesManager.getExposureCompensationIndex());
	}
}
