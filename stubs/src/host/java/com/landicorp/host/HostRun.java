package com.landicorp.host;

import java.util.Arrays;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.landicorp.examples.EptapiExample;
import com.landicorp.examples.ScanExample;
import com.landicorp.host.link.CommHost;
import com.landicorp.host.link.MposHost;

/**
 * The launcher's one run inside Robolectric: registers the stand-ins, starts the named start with
 * the input given and prints what came back. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
	static final String ARGS = "host.args";

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty(ARGS, "").split("\n");
		if (args[0].isEmpty()) {
			throw new IllegalArgumentException("usage: <start> <input...>");
		}
		String[] input = Arrays.copyOfRange(args, 1, args.length);
		switch (args[0]) {
		case "eptapi":
			System.out.print(EptapiExample.run(RuntimeEnvironment.getApplication(), input));
			break;
		case "scan":
			ScanCameras.install();
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			System.out.print(ScanExample.run(activity, input));
			break;
		case "comm":
			System.out.print(CommHost.run(RuntimeEnvironment.getApplication(), input));
			break;
		case "mpos":
			System.out.print(MposHost.run(RuntimeEnvironment.getApplication(), input));
			break;
		default:
			throw new IllegalArgumentException("unknown start: " + args[0]);
		}
	}
}
