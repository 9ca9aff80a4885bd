/*
 * Measures an ImageView that can first cap its available content box at a fraction of an enclosing
 * ancestor's size, then size itself to follow the drawable's intrinsic proportions on the axes
 * chosen by the adjust flags. The flags, the ancestor id and the two ratios are read once from
 * styled attributes at construction. onMeasure turns them into exact measure specs and hands those
 * specs to ImageView's own measurement.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Resource id of the ancestor whose size caps this view; -1 when the attribute is absent,
     * which turns the cap off.
     */
    private final int ratioViewId;
	private final boolean adjustWidth, adjustHeight;
	/**
	 * Fractions of the ancestor's width and height, both defaulting to 1; when both are 1 the
	 * ancestor is never looked up.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Bit 0x01 of adjust turns on width adjustment and bit 0x02 turns on height adjustment, so
        // a value of 3 enables both.
        adjustWidth = ((arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
        adjustHeight = ((arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
        ratioViewId = arr.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int pX = getPaddingLeft() + getPaddingRight();
		final int pY = getPaddingTop() + getPaddingBottom();
		
		// Start from the size offered by the parent minus padding; the spec mode is ignored here.
		double newWidth = MeasureSpec.getSize(widthMeasureSpec) - pX;
		double newHeight = MeasureSpec.getSize(heightMeasureSpec) - pY;

		if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
	        ViewParent parent = getParent();
	        View v = null;

	        // walk up the ancestors until the view with ratioViewId is found
	        do {
	        	// The window root's parent is not a View, which ends the walk.
	        	v = (parent instanceof View) ? (View)parent : null;
	        	if (v != null && v.getId() == ratioViewId) {
	        		break;
	        	}
	        	
	        	if (v != null) {
	        		parent = v.getParent();
	        	}
	        } while (v != null);
	        
	        if (v != null) {
	        	ViewGroup.LayoutParams lp = v.getLayoutParams();
	        	
	        	if (lp != null) {
	        		// A positive fixed layout size is used before the measured one, e.g. an
	        		// ancestor 600 wide with widthRatio 0.5 and 20 px horizontal padding gives
	        		// 280.
	        		double ratioWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - pX;
	        		double ratioHeight = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - pY;

		        	// The cap can only shrink the size, and a derived value that is not positive
		        	// is ignored.
		        	if (ratioWidth > 0 && newWidth > ratioWidth) {
		        		newWidth = ratioWidth;
		        	}
		        	
		        	if (ratioHeight > 0 && newHeight > ratioHeight) {
		        		newHeight = ratioHeight;
		        	}
	        	}
	        }
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double dW = drawable.getIntrinsicWidth(), dH = drawable.getIntrinsicHeight();

				if (dW > 0 && dH > 0) {
					// Fit the drawable inside the box: a 100x50 drawable in a 300x400 box gets
					// scale min(3, 8) = 3 and measures 300x150 plus padding; adding 0.5 before the
					// int cast rounds to the nearest pixel.
					double scale = Math.min(Math.abs(newWidth / dW), Math.abs(newHeight / dH));

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + dW * scale) + pX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(0.5 + dH * scale) + pY, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size, reported as -1 or 0, fall back to ordinary
					// ImageView measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double dW = drawable.getIntrinsicWidth(), dH = drawable.getIntrinsicHeight();

				if (dW > 0) {
					// Width keeps the parent's spec while height follows the drawable's
					// proportions of the possibly capped width, e.g. 300 wide with a 100x50
					// drawable gives 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + newWidth * dH / dW) + pY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double dW = drawable.getIntrinsicWidth(), dH = drawable.getIntrinsicHeight();

				if (dH > 0) {
					// Mirror of the width case: height keeps its spec and width is derived from
					// newHeight, e.g. 200 high with a 100x50 drawable gives 400 plus horizontal
					// padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + newHeight * dW / dH) + pX, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
