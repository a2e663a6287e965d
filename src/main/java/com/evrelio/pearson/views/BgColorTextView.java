/*
 * A text view that fills a rectangle of one color behind each laid-out line of text, so the
 * background hugs the text rather than the whole view. The color comes from the constructor or
 * from setBgColor. The rectangles are painted before the normal text drawing, so the text sits on
 * top of them.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.util.AttributeSet;

public class BgColorTextView extends AppCompatTextView {

	/**
	 * The constructors that take no color leave this at 0.
	 */
	private int bgColor = 0;

	public BgColorTextView(final int bgColor, final Context context) {
		super(context);
		this.bgColor = bgColor;
	}

	public BgColorTextView(final int bgColor, final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.bgColor = bgColor;
	}

	public BgColorTextView(final int bgColor, final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.bgColor = bgColor;
	}

	public BgColorTextView(final Context context) {
		super(context);
	}

	public BgColorTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public BgColorTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * invalidate() schedules a redraw so the new color shows without waiting for another layout
	 * change.
	 */
	public void setBgColor(final int c) {
		bgColor = c;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		Layout layout = getLayout();
		// Before the first layout pass there are no lines, so only the normal drawing happens.
		if (layout != null) {
			int lineCount = layout.getLineCount();
			Rect r = new Rect();
			Paint p = new Paint();
			p.setColor(bgColor);
			for (int i = 0; i < lineCount; i += 1) {
				r.top = layout.getLineTop(i);
				r.left = (int) layout.getLineLeft(i);
				r.right = (int) layout.getLineRight(i);
				// bottom needs to account for possible line-spacing
				float lineSpacing = (i + 1 == lineCount) ? 0 : layout.getSpacingAdd();
				// On every line except the last, the added line spacing is excluded. With
				// getSpacingAdd() of 4 and a line bottom of 40, the rectangle ends at 36.
				r.bottom = (int) (layout.getLineBottom(i) - lineSpacing);
				// Layout coordinates are relative to the text area, so they are shifted by the
				// total left and top padding to match the view's canvas.
				r.offset(getTotalPaddingLeft(), getTotalPaddingTop());
				canvas.drawRect(r, p);
			}
		}
		// Called last, so the text and the rest of the view are drawn over the line backgrounds.
		super.draw(canvas);
	}
}
