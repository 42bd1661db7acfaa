/*
 * Launches each screen listed in the comma-separated -Dscreen property, or both screens by
 * default, through Host. For each it prints the description and the path of the screenshot. NATIVE
 * graphics mode makes Robolectric really render the views for the picture.
 */
package com.lanraro.maher;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches each screen named by -Dscreen (Audio270645, Audio270646) under Robolectric
 * through Host, prints what it shows and writes target/&lt;screen&gt;.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		for (String screen : System.getProperty("screen", "Audio270645,Audio270646").split(",")) {
			// A name that is not a class throws ClassNotFoundException. A class that is not an
			// Activity throws ClassCastException.
			Class<? extends Activity> type = Class.forName("com.lanraro.maher." + screen.trim()).asSubclass(Activity.class);
			Activity activity = Host.launch(type).get();
			System.out.println(Host.describe(activity));
			System.out.println("picture: " + Host.screenshot(activity, screen.trim()).getAbsolutePath());
		}
	}
}
