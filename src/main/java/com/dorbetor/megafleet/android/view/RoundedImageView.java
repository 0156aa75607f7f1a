/*
 * An ImageView that draws a square, bordered copy of its bitmap instead of the drawable itself.
 * refreshBitmap builds that copy from the current drawable, size and border settings. It is
 * triggered by size changes, setImageBitmap and the border setters, and onDraw only paints the
 * cached result. Each rebuild can replay a fade-in when an animation duration is set.
 */
package com.dorbetor.megafleet.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.dorbetor.megafleet.R;

public class RoundedImageView extends ImageView {

	/*********************************************************************
	 * Static fields
	 */
	public static final String TAG = "RoundedImageView";

	private static final int DEFAULT_BORDER_COLOR = 0xFFFFFFFF;
	private static final int DEFAULT_BORDER = 0;
	private static final int DEFAULT_ANIM_DURATION = 0;

	/*********************************************************************
	 * Attributes
	 */

	/** Rounded bitmap to draw in onDraw method */
	private Bitmap roundedBitmap_;

	/** border width in pixels */
	private int borderWidth_;

	/** border color as an ARGB int */
	private int borderColor_;

	/** fading animation duration in milliseconds */
	private int animDuration_;

	/*********************************************************************
	 * Constructors
	 */
	public RoundedImageView(Context context) {
		super(context);
		borderWidth_ = DEFAULT_BORDER;
		borderColor_ = DEFAULT_BORDER_COLOR;
		animDuration_ = DEFAULT_ANIM_DURATION;
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);

		TypedArray attrs = context.obtainStyledAttributes(attrSet,
				R.styleable.RoundedImageView, defStyle, 0);

		// A missing border attribute reads as -1, and any negative value falls back to no border.
		borderWidth_ = attrs.getDimensionPixelSize(
				R.styleable.RoundedImageView_border, -1);
		if (borderWidth_ < 0) {
			borderWidth_ = DEFAULT_BORDER;
		}
		borderColor_ = attrs.getColor(R.styleable.RoundedImageView_borderColor,
				DEFAULT_BORDER_COLOR);
		setAnimationDuration(attrs.getInteger(
				R.styleable.RoundedImageView_android_animationDuration, DEFAULT_ANIM_DURATION));

		attrs.recycle();
	}

	/*********************************************************************
	 * Public methods
	 */
	public int getBorder() {
		return borderWidth_;
	}

	public int getBorderColor() {
		return borderColor_;
	}

	public int getAnimationDuration() {
		return animDuration_;
	}

	public void setBorderWidth(int width) {
		if (borderWidth_ != width) {
			borderWidth_ = width;
			refreshBitmap(getWidth(), getHeight());
			invalidate();
		}
	}

	/**
	 * A colour change only forces a rebuild when a border is drawn, since with width 0 the colour
	 * would not show.
	 */
	public void setBorderColor(int color) {
		if (borderColor_ != color) {
			borderColor_ = color;

			if (borderWidth_ > 0) {
				refreshBitmap(getWidth(), getHeight());
				invalidate();
			}
		}
	}

	/**
	 * Negative durations are ignored and keep the previous value; 0 disables the fade.
	 */
	public void setAnimationDuration(int animationDuration) {
		if (animationDuration >= 0) {
			animDuration_ = animationDuration;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until a rounded bitmap has been built, and super.onDraw is not called,
		// so the original drawable never shows.
		if (roundedBitmap_ != null) {
			canvas.drawBitmap(roundedBitmap_, 0, 0, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Rebuilds before delegating, so the new size is used for the next draw.
		refreshBitmap(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void refreshBitmap(int w, int h) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			Log.w(TAG, "onDraw(): drawable = null");
		} else {
			Log.i(TAG, "onDraw(): width = " + w + "; height = " + h);
			// Before layout the size is 0, so no bitmap is built; onSizeChanged builds it once
			// real dimensions arrive.
			if (w == 0 || h == 0) {
				Log.w(TAG, "onDraw(): width or heaight == 0");
			} else {
				// The drawable must be a BitmapDrawable or this cast fails. The bitmap is copied
				// into a mutable ARGB_8888 bitmap before cropping.
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);

				// The square side is the smaller dimension, e.g. 120 wide by 80 high gives 80.
				int size = h <= w ? h : w;
				roundedBitmap_ = UiHelper.getCroppedBitmap(bitmap, size,
						borderWidth_, borderColor_);

				// The fade runs on every successful rebuild, including rebuilds caused by border
				// changes.
				if (animDuration_ > 0) {
					animate(this, animDuration_);
				}
			}
		}
	}

	private static void animate(ImageView imageView, int durationMillis) {
		// Fades alpha from fully transparent to opaque, starting slowly and speeding up.
		AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
		fadeImage.setDuration(durationMillis);
		fadeImage.setInterpolator(new AccelerateInterpolator());
		imageView.startAnimation(fadeImage);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Uses the current size, so before layout this builds nothing and onSizeChanged does it
		// later.
		refreshBitmap(getWidth(), getHeight());
	}
}
