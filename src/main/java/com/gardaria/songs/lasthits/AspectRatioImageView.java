/*
 * Measures an ImageView so its size follows the drawable's intrinsic aspect ratio, scaling it to
 * fit the available space in the dimensions the flags allow. The constructor reads the flags, an
 * ancestor id and two ratios from styled attributes once. onMeasure can first shrink the available
 * width and height to those ratios of that ancestor's size, then turns the drawable's proportions
 * into exact measure specs for the superclass.
 */
package com.gardaria.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to keep the aspect ratio of its drawable.
 * Optionally its width and/or height never exceed the given ratio of the
 * width and height of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Set by bit 0x1 of the integer at index 0, and adjustHeight by bit 0x2, so a value of 3 sets
	 * both; with only this flag, the width spec is kept and the height is derived from it.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 when the attribute is absent, which skips the ancestor search in onMeasure.
	 */
	private final int ratioParentId;
	/**
	 * Fractions of the ancestor's width and height; both default to 1, and when both are 1 the
	 * ancestor search is skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		adjustWidth = (a.getInt(0, 0) & 0x00000001) == 0x00000001;
		adjustHeight = (a.getInt(0, 0) & 0x00000002) == 0x00000002;
		ratioParentId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1F);
		heightRatio = a.getFloat(1, 1F);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingW = getPaddingLeft() + getPaddingRight();
		final int paddingH = getPaddingTop() + getPaddingBottom();
		// The spec mode is not consulted, so any spec size, minus padding, is treated as the limit
		// for the content.
		double limitW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double limitH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

		if (ratioParentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			ViewParent parent = this.getParent();
			// Walks up the tree until a parent that is not a View, such as the view root or null,
			// ends the loop; only the first ancestor with the matching id is used.
			while (parent instanceof View) {
				final View ratioParent = (View)parent;
				if (ratioParent.getId() == ratioParentId) {
					final ViewGroup.LayoutParams ratioLP = ratioParent.getLayoutParams();
					if (ratioLP != null) {
						// A fixed positive layout size is preferred; MATCH_PARENT and WRAP_CONTENT
						// are negative and fall back to the ancestor's last measured size.
						final double parentWidth = ratioLP.width > 0 ? ratioLP.width : ratioParent.getMeasuredWidth();
						final double parentHeight = ratioLP.height > 0 ? ratioLP.height : ratioParent.getMeasuredHeight();
						final double maxW = parentWidth * widthRatio - paddingW;
						final double maxH = parentHeight * heightRatio - paddingH;
						// A limit is only ever tightened, and a non-positive maximum is ignored.
						// Example: ancestor width 1000, widthRatio 0.5 and padding 20 give maxW
						// 480.
						if (maxW > 0 && limitW > maxW)
							limitW = maxW;
						if (maxH > 0 && limitH > maxH)
							limitH = maxH;
					}
					break;
				}
				parent = ratioParent.getParent();
			}
		}
		
		final Drawable d = this.getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				final double w = d.getIntrinsicWidth();
				final double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// Fits inside both limits: a 200x100 drawable with limits 400x150 gives scales
					// 2 and 1.5, minimum 1.5, so 300x150 plus padding, both EXACTLY; adding 0.5
					// before the int cast rounds.
					final double xScale = Math.abs(limitW / w);
					final double yScale = Math.abs(limitH / h);
					final double scale = Math.min(xScale, yScale);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((w * scale) + 0.5d) + paddingW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((h * scale) + 0.5d) + paddingH, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size, which report -1, fall back to normal
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double w = d.getIntrinsicWidth();
				if (w > 0) {
					final double h = d.getIntrinsicHeight();
					// The height comes from the width limit: limit 300 with a 200x100 drawable
					// gives 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5d + (limitW * h / w)) + paddingH, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double h = d.getIntrinsicHeight();
				if (h > 0) {
					final double w = d.getIntrinsicWidth();
					// Mirror of the width case: limit 150 with a 200x100 drawable gives a width of
					// 300 plus horizontal padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5d + (limitH * w / h)) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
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
