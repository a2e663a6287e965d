/*
 * Records the size of the most recent measure pass in two public fields, so other code can read it
 * after a layout pass without calling the measuring methods itself.
 */
package com.evrelio.nativeapp.tdiflipbook.views.measureableViews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout that keeps the size of its last measure pass in viewWidth and viewHeight, so
 * callers can read it while they change the layout params.
 */
public class MeasureableFrameLayout extends FrameLayout {

    /**
     * Zero until the first measure pass, then overwritten on every pass; both fields are public
     * and can be written by any caller.
     */
    public int viewWidth;
    public int viewHeight;

    public MeasureableFrameLayout(Context context) {
        super(context);
    }

    public MeasureableFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureableFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first: super sets the measured dimensions, so reading them earlier would return
        // the previous pass's size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }
}
