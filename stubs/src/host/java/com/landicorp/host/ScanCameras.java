package com.landicorp.host;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the terminal's scan cameras: a back camera (id 0) and a front camera (id 1)
 * registered with Robolectric's camera shadow, which is then fed the preview frames.
 */
public class ScanCameras {

	public static void install() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
	}
}
