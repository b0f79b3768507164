package com.landicorp.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.landicorp.examples.EptapiExample;
import com.landicorp.examples.ScanExample;
import com.landicorp.host.link.CommHost;
import com.landicorp.host.mispos.MisposHost;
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
			// input: key, data, the track 2 of the card swiped, the receipt text
			Map<String, String> card = new HashMap<String, String>();
			card.put("track2", input[2]);
			MasterCtlService service = MasterCtlService.start(card);
			String receipt = String.join(" ", Arrays.copyOfRange(input, 3, input.length));
			EptapiExample example = EptapiExample.run(RuntimeEnvironment.getApplication(), input[0], input[1], receipt);
			for (long end = System.currentTimeMillis() + 10000; !example.isDone(); Thread.sleep(10)) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("the device service did not answer");
				}
				shadowOf(getMainLooper()).idle();
			}
			System.out.print(example);
			for (String line : service.printedLines()) {
				System.out.println(line);
			}
			break;
		case "scan":
			ScanCameras.install();
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			System.out.print(ScanExample.run(activity, input));
			break;
		case "comm":
			System.out.print(CommHost.run(RuntimeEnvironment.getApplication(), input));
			break;
		case "app":
			System.out.print(PosTerminal.start(input));
			break;
		case "mispos":
			System.out.print(MisposHost.run(RuntimeEnvironment.getApplication(), input));
			break;
		case "mpos":
			System.out.print(MposHost.run(RuntimeEnvironment.getApplication(), input));
			break;
		default:
			throw new IllegalArgumentException("unknown start: " + args[0]);
		}
	}
}
