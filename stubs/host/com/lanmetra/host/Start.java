/*
 * Host stand-in: switching the phone on. Starts the platform server stand-in (PlatformServer) on 127.0.0.1:80, then
 * runs the phone (Device) under Robolectric through JUnitCore: it launches the app and takes the steps given as
 * arguments (handed into the Robolectric sandbox, which has its own class loader, as the system property
 * device.steps), printing what the user sees after the launch and after each step.
 */
package com.lanmetra.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

public class Start
{
	public static void main(String[] steps)
	{
		PlatformServer.start();
		System.setProperty("device.steps", String.join("\n", steps));
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures())
			System.out.println("stopped: " + failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Phone
	{
		@Test
		public void run()
		{
			String steps = System.getProperty("device.steps");
			new Device(true).run(steps.isEmpty() ? Arrays.<String>asList() : Arrays.asList(steps.split("\n")));
		}
	}
}
