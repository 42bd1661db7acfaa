/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each test builds the view from an
 * attribute set, gives it a 200 x 100 bitmap and measures it in a 300 x 300 bound. The first test
 * drives the fixedDimension flag through width, height and both. The second adds a parentId and a
 * widthRatio while the view sits on a showing screen.
 */
package com.lanraro.maher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** Measures a 200 x 100 drawable in a 300 x 300 bound, the view inflated with the given flag. */
	private static int[] measure(String flag, int mode) {
		// The activity is only built, not set up; measuring needs no window.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fixedDimension, flag).build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.measure(View.MeasureSpec.makeMeasureSpec(300, mode), View.MeasureSpec.makeMeasureSpec(300, mode));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void measuredSizeFollowsTheDrawablesAspectRatio() {
		// With the width fixed at 300, keeping the 2:1 ratio gives a height of 300 / 2 = 150.
		int[] byWidth = measure("width", View.MeasureSpec.EXACTLY);
		assertEquals(300, byWidth[0]);
		assertEquals(150, byWidth[1]);
		// With the height fixed at 300, the width becomes 300 * 2 = 600, beyond the 300 bound.
		int[] byHeight = measure("height", View.MeasureSpec.EXACTLY);
		assertEquals(300, byHeight[1]);
		assertEquals(600, byHeight[0]);
		// With both flags set under AT_MOST, the result fits inside the bound: width 300, height
		// 150.
		int[] both = measure("width|height", View.MeasureSpec.AT_MOST);
		assertEquals(300, both[0]);
		assertEquals(150, both[1]);
	}

	@Test
	public void aParentIdThatMatchesNoAncestorLeavesTheBoundsOnAShowingScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fixedDimension, "width").addAttribute(R.attr.parentId, "@android:id/empty")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// The view is added to the screen so that a search for the parent id has ancestors to
		// walk.
		activity.setContentView(view);

		// The ratio of 0.5 does not shrink the bound. The width stays 300 and the height 150, the
		// same as with no parentId.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
