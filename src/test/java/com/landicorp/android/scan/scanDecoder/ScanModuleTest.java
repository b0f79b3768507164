/*
 * Drives ScanModule's headless scan. setUp replays the refused init, opens camera 1 through
 * CameraManager and marks the singleton inited. After that, startScan or startScan_laser runs
 * while ScanTestSupport.scanUntil feeds frames until cb holds a call.
 */
package com.landicorp.android.scan.scanDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.app.Activity;

import com.landicorp.android.scan.ScanTestSupport;
import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.host.ScanCameras;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The headless scan of ScanModule: no screen, one result to the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanModuleTest {
	private final ScanTestSupport.Callback cb = new ScanTestSupport.Callback();
	private final ScanModule module = new ScanModule();
	private Activity app;

	@Before
	public void setUp() throws Exception {
		ScanCameras.install();
		app = Robolectric.buildActivity(Activity.class).setup().get();
		// init as an app calls it, refused at the licence; then where a successful init leaves
		// off: the front camera open, the module inited.
		assertEquals(4, module.init(cb));
		// Camera 1 is opened directly, standing where a successful init would have left the
		// camera.
		assertEquals(0, CameraManager.openCamera(1));
		// inited is set by reflection, as a successful init would have left it.
		ScanTestSupport.setField(ScanModule_internal.getInstance(), "inited", true);
	}

	@After
	public void tearDown() {
		module.exit();
	}

	@Test
	public void headlessScanReturnsTheTextOfTheCode() throws Exception {
		assertEquals(0, module.startScan(app));

		// Frames are fed until the first callback arrives; the code type is then read back through
		// the static getCodeType.
		ScanTestSupport.scanUntil(ScanTestSupport.code128Frame("6922000012345"), () -> !cb.calls.isEmpty(), 100);

		assertEquals(Arrays.asList("onResult:6922000012345"), cb.calls);
		assertEquals((int) ScanDecoderParameter.CODE_1D_CODE_128, ScanModule.getCodeType());
	}

	@Test
	public void laserScanReadsOneDimensionalCodesOnly() throws Exception {
		assertEquals(0, module.startScan_laser(app));

		// The QR frame gets a bound of only 10 because no callback is expected: the laser scan
		// ignores it, and the same module then reads the Code 128 frame.
		ScanTestSupport.scanUntil(ScanTestSupport.qrFrame("QR-0001"), () -> !cb.calls.isEmpty(), 10);
		assertTrue(cb.calls.isEmpty());
		ScanTestSupport.scanUntil(ScanTestSupport.code128Frame("LASER-42"), () -> !cb.calls.isEmpty(), 100);

		assertEquals(Arrays.asList("onResult:LASER-42"), cb.calls);
	}
}
