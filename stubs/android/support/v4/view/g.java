// Stand-in for the obfuscated support class android.support.v4.view.g: shows and ends the
// progress of a menu item through its action view.
package android.support.v4.view;

import android.view.MenuItem;

import com.lanraro.maher.R;

public class g {

	/**
	 * Ends the progress: the item shows its icon again.
	 */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}

	/**
	 * Shows a spinning progress bar in place of the item's icon.
	 */
	public static void b(MenuItem item) {
		item.setActionView(R.layout.refresh_progress);
	}
}
