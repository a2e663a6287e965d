/*
 * Image view that does the same as MeasureableFrameLayout: after every measure pass it copies the
 * measured width and height into two public fields that other code can read.
 */
package com.evrelio.nativeapp.tdiflipbook.views.measureableViews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that keeps the size of its last measure pass in viewWidth and viewHeight, so callers
 * can read it while they change the layout params.
 */
public class MeasureableImageView extends AppCompatImageView {

    /**
     * Zero until the first measure pass, then overwritten on every pass; these are measured sizes,
     * which can differ from the final laid-out bounds.
     */
    public int viewWidth;
    public int viewHeight;

    public MeasureableImageView(Context context) {
        super(context);
    }

    public MeasureableImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureableImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super pass sets the measured dimensions first, so the two reads below get this
        // pass's values and not the last one's.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }
}
