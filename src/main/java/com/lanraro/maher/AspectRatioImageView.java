/*
 * Sizes an ImageView so that it follows its drawable's intrinsic aspect ratio, with the behavior
 * set by XML attributes. The constructor reads four settings: a flags value that picks which
 * dimension is fixed, an optional ancestor id, and two ratios. onMeasure first narrows the
 * available bounds to a fraction of that ancestor's size. It then derives the free dimension, or
 * both dimensions, from the drawable and hands EXACTLY specs to ImageView's own measuring.
 */
package com.lanraro.maher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	// If both are true then the image is placed in the largest possible area as fit inside
	// its parent
	private final boolean useWidth;
	private final boolean useHeight;
	
	private final int parentId;
	
	/**
	 * Fractions of the matched ancestor's width and height that act as upper bounds; when both are
	 * 1.0, onMeasure skips the ancestor search even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Flags: 1 = use width, 2 = use height
		int flags = a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0);
		// Bit 1 fixes the width and bit 2 fixes the height, so 3 sets both; 0 sets neither, and
		// onMeasure then measures as a plain ImageView.
		useWidth = (flags & 1) == 1;
		useHeight = (flags & 2) == 2;
		
		// NO_ID means no ancestor cap.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
		
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f /* default is no change */);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f /* default is no change */);
		
		a.recycle();
	}
	
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// The spec mode is ignored, so the spec size acts as the maximum in every mode; padding is
		// removed here and added back when the final specs are built.
		double maxBoundsWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxBoundsHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;	
		
		if (parentId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// The walk ends at the window root, whose parent is not a View.
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					if (parentLayoutParams != null)
					{
						// A positive explicit layout width wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so those fall back to the ancestor's measured width. For
						// example, a width of 600, a ratio of 0.5 and padding of 20 give a bound
						// of 280.
						double widthBound = parentLayoutParams.width > 0 ?
								parentLayoutParams.width * widthRatio - paddingWidth : 
									parent.getMeasuredWidth() * widthRatio - paddingWidth;
						
						double heightBound = parentLayoutParams.height > 0 ?
								parentLayoutParams.height * heightRatio - paddingHeight : 
									parent.getMeasuredHeight() * heightRatio - paddingHeight;
						
						// Bounds can only shrink here; a non-positive bound, such as one from an
						// ancestor not yet measured, is ignored.
						if (heightBound > 0 && maxBoundsHeight > heightBound)
						{
							maxBoundsHeight = heightBound;
						}
						if (widthBound > 0 && maxBoundsWidth > widthBound)
						{
							maxBoundsWidth = widthBound;
						}
					}
					// The search stops at the first ancestor with the id; if no ancestor has it,
					// the bounds stay as the specs gave them.
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (useWidth && useHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// getIntrinsicWidth/Height return -1 for drawables with no intrinsic size, which
				// falls through to default measuring.
				if (drawableWidth > 0 && drawableHeight > 0)
				{
					// Scale uniformly so the image fits both dimensions
					//
					
					double ratio = Math.min(
						Math.abs(maxBoundsWidth/drawableWidth),
						Math.abs(maxBoundsHeight/drawableHeight));
					
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(drawableWidth * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(drawableHeight * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useWidth)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0)
				{
					// Height follows the bounded width. A bound of 300 with a 200x100 drawable
					// gives 150, and the +0.5 rounds to the nearest pixel; the width spec is
					// passed on unchanged.
					double newHeight =
						(maxBoundsWidth * drawable.getIntrinsicHeight()) / drawableWidth;
					
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useHeight)
			{
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0)
				{
					// Mirror of the width case: a bound height of 150 with a 200x100 drawable
					// gives a width of 300.
					double newWidth =
						(maxBoundsHeight * drawable.getIntrinsicWidth()) / drawableHeight;
					
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	
}
