package com.landicorp.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Host launcher: boots Robolectric through one JUnit request on HostRun and runs the start named
 * by the first argument with the rest as its input.
 * Usage: mvn -q -B test-compile exec:java -Dexec.args="&lt;start&gt; &lt;input...&gt;"
 */
public class HostLauncher {

	public static void main(String[] args) {
		// HostRun lives in Robolectric's sandbox class loader: hand the input over as a property.
		System.setProperty(HostRun.ARGS, String.join("\n", args));
		Result result = new JUnitCore().run(Request.method(HostRun.class, "run"));
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.out.flush();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
