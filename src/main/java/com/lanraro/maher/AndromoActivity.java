/*
 * Base activity for the app's screens. onCreate asks the subclass whether to keep a title bar, has
 * it set its layout, then turns on the Up arrow when isParentReachable says a parent exists.
 * Pressing Up starts the first class in getParentClassNamesArray and finishes this screen.
 * onPostCreate always hands -1 colours to onToolbarSwatchReady. NavigationHelper lets other code
 * ask the same parent question of any Activity.
 */
package com.lanraro.maher;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the screens. onCreate sets the content view and the action bar; the screens fill in
 * the hooks below.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether an activity has a parent screen to go up to: one exists when its
	 * getParentClassNamesArray names a class.
	 */
	public static class NavigationHelper {
		/**
		 * Any activity that is not an AndromoActivity gives false.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity &&
					((AndromoActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Receives the toolbar colours; -1 in either means there is none.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int accentColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because Android rejects window features requested
		// after content has been added.
		if (!isToolbarEnabled()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView();

		ActionBar actionBar = getActionBar();
		// getActionBar is null when the window has no title bar, as after FEATURE_NO_TITLE.
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Runs after the screen's own onCreate, so the views it looks up exist. There is no image to
	 * take a swatch from, so both colours are -1.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * The base adds no items of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up goes to the first parent class named by getParentClassNamesArray.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent();
			// This assumes the array has at least one entry whenever isParentReachable() returns
			// true.
			intent.setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP reuses a running parent and drops the screens above it; finish then
			// removes this screen as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
