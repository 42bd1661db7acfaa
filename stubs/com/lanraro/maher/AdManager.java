// Stand-in for the ad service: it shows no ad and leaves the ad layout empty.
package com.lanraro.maher;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

	public static void init(Activity activity, LinearLayout adLayout) {
	}

	public static void resume() {
	}
}
