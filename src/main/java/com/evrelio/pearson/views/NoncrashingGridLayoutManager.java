/*
 * A RecyclerView GridLayoutManager that turns off predictive item animations and catches any
 * exception thrown during vertical scrolling, logging it and reporting that nothing was scrolled.
 * All other behaviour is inherited unchanged.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

/**
 * Grid layout manager that swallows exceptions thrown while scrolling vertically.
 */
public class NoncrashingGridLayoutManager extends GridLayoutManager {
    private static final String TAG = NoncrashingGridLayoutManager.class.getSimpleName();

    public NoncrashingGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NoncrashingGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NoncrashingGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Returning false makes RecyclerView skip the pre-layout pass that predictive animations rely
     * on.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            return super.scrollVerticallyBy(dx, recycler, state);
        } catch (Exception e) {
            Log.e(TAG, "Ignoring exception in layout manager: " + e);
        }
        return 0;
    }
}
