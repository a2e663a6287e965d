package com.evrelio.pearson.views;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class DisableableSlidingPaneLayout extends SlidingPaneLayout {
	private boolean isEnabled = true;
	private float edgeSlop;

	public DisableableSlidingPaneLayout(Context context) {
		this(context, null);
	}

	public DisableableSlidingPaneLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DisableableSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final ViewConfiguration viewConfig = ViewConfiguration.get(context);
		edgeSlop = viewConfig.getScaledEdgeSlop();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Close the pane before disabling, because once disabled its touches are ignored and it
		// could not be dragged shut.
		if (!enabled && isOpen()) {
			closePane();
		}
		isEnabled = enabled;
	}

	public boolean enabled() {
		return isEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled)
			return false;

		/*
		 * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onMotionEvent will be called and we do the actual
		 * scrolling there.
		 */

		final int action = MotionEventCompat.getActionMasked(ev);

		// Always take care of the touch gesture being complete.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			// Up and cancel always reach the superclass so it can reset its drag state.
			return super.onInterceptTouchEvent(ev);
		}

		// Handle MotionEvent.ACTION_DOWN.
		if (action == MotionEvent.ACTION_DOWN) {
			// The down position is kept for the edge-slop and horizontal-distance checks on later
			// moves.
			initialMotionX = ev.getX();
			initialMotionY = ev.getY();
		}

		// if view is moveable
		// and motion is to the right
		// and child view can scroll to the left
		if (action == MotionEvent.ACTION_MOVE) {
			final float x = ev.getX();
			final float y = ev.getY();

			// The gesture must start beyond the edge slop, the pane must be closed, and a child
			// must be able to scroll by the horizontal distance moved. Then a cancel copy is
			// passed up so the superclass drops its drag and the child keeps the gesture.
			if (initialMotionX > edgeSlop && !isOpen() && canScroll(this, false, Math.round(x - initialMotionX), Math.round(x), Math.round(y))) {
				// Intercept event and let child handle it
				MotionEvent newEvent = MotionEvent.obtain(ev);
				newEvent.setAction(MotionEvent.ACTION_CANCEL);
				return super.onInterceptTouchEvent(newEvent);
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	private float initialMotionX;
	private float initialMotionY;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled the layout consumes no touches, so they go back to the parent.
		return isEnabled ? super.onTouchEvent(ev) : false;
	}

}
