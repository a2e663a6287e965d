/*
 * Renders a fixed piece of text as a Drawable: the constructor sizes the paint from a scaled-pixel
 * default and measures the text once to fix the intrinsic size, and draw() centers the text's ink
 * inside whatever bounds the drawable is given.
 */
package com.evrelio.pearson.helpers;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * TextDrawable:
 * 
 * Provides a drawable with some text.
 */
public class TextDrawable extends Drawable {
	private static final int DEFAULT_TEXTSIZE = 15;
	private static final int DEFAULT_COLOR = -1;

	private Paint mPaint;
	private CharSequence mText;
	private int mIntrinsicWidth;
	private int mIntrinsicHeight;
	private float mShift = 0;

	public TextDrawable(Resources res, CharSequence text) {
		mText = text;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(DEFAULT_COLOR);
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXTSIZE, res.getDisplayMetrics()));
		// Adding 0.5 before the int cast rounds the non-negative measured width to the nearest
		// pixel.
		mIntrinsicWidth = (int) (mPaint.measureText(mText, 0, mText.length()) + 0.5);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// The height spans the font's full top-to-bottom extent, not just the glyphs of this text.
		mIntrinsicHeight = (int) (fm.bottom - fm.top);
		mShift = fm.ascent;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Rect textBounds = new Rect();
		mPaint.getTextBounds(mText.toString(), 0, mText.length(), textBounds);
		// Subtracting the ink bounds' center from the drawable's center centers the glyphs, not
		// the text's origin. With bounds 0..100 and ink from -11 to 0 around the baseline, the
		// baseline lands at 50 - (-5.5) = 55.5, so the glyphs span 44.5 to 55.5.
		canvas.drawText(mText.toString(), bounds.exactCenterX() - textBounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mIntrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mIntrinsicHeight;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		mPaint.setColorFilter(filter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

}
