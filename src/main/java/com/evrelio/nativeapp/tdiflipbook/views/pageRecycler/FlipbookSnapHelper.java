/*
 * Decides where a page flipbook RecyclerView settles after a swipe, on top of LinearSnapHelper.
 * When the RecyclerView it is attached to implements SnapHelperDelegate, it reads the swipe
 * direction and the number of pages on screen from it. In two-page mode an even position is
 * shifted by one to an odd neighbour, and getStartView does the same for the snap view, so spreads
 * stay paired. Snap distances align the chosen view's decorated start with the padded start edge.
 * Positions are read through a cast, so the layout manager must be a FlipbookLayoutManager.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

class FlipbookSnapHelper extends LinearSnapHelper {

    private static final String TAG = "FlipbookSnapHelper";

    private OrientationHelper mVerticalHelper;
    private OrientationHelper mHorizontalHelper;
    /**
     * Set only in attachToRecyclerView, when the RecyclerView implements the interface; while it
     * is null, horizontal snapping targets position 0.
     */
    private SnapHelperDelegate delegate;

    /**
     * Implemented by the RecyclerView this helper is attached to; it supplies the current swipe
     * direction and whether one or two pages are on screen.
     */
    interface SnapHelperDelegate {
        FlipbookPageRecycler.FlipbookPageRecyclerSwipeDirection getSwipeDirection();
        int numberOfPagesDisplayed();
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        // Attaching to a RecyclerView that does not implement the delegate leaves any earlier
        // delegate in place.
        if (recyclerView instanceof SnapHelperDelegate) {
            this.delegate = (SnapHelperDelegate) recyclerView;
        }
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {

        // Each axis gets the offset of the target's decorated start from the padded start edge, or
        // 0 when the layout cannot scroll that way; for example, a view starting at 120 with 20
        // padding gives a scroll of 100.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {

        // Linear layout managers on either axis go through getStartView, which needs a
        // FlipbookLayoutManager; any other manager falls back to LinearSnapHelper's choice of the
        // view closest to the centre.
        if (layoutManager instanceof  LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                return getStartView(layoutManager);
            } else {
                return getStartView(layoutManager);
            }
        }
        return super.findSnapView(layoutManager);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {

        int targetPosition;
        // This is an unchecked cast, so any other layout manager throws ClassCastException here.
        FlipbookLayoutManager lm = (FlipbookLayoutManager) layoutManager;

        if (lm.canScrollHorizontally()) {
            if (delegate != null) {

                int firstVisible = lm.findFirstVisibleItemPosition();
                int lastVisible = lm.findLastVisibleItemPosition();

                int cFirstVisible = lm.findFirstCompletelyVisibleItemPosition();

                Log.i(TAG, "Last: " + lastVisible + ", First: " + firstVisible + ", Current: " + cFirstVisible);

                if (delegate.numberOfPagesDisplayed() == 1) {
                    // In this case we don't need any layout sorting, just scroll to the exact returned position (1 page at time)
                    if (delegate.getSwipeDirection() == FlipbookPageRecycler.FlipbookPageRecyclerSwipeDirection.RIGHT)
                        targetPosition = lastVisible;
                    else
                        targetPosition = firstVisible;
                } else {
                    // In two-page mode the target is made odd: for a non-RIGHT swipe an even first
                    // visible position steps back, so 4 becomes 3, while 5 stays 5.
                    if (delegate.getSwipeDirection() != FlipbookPageRecycler.FlipbookPageRecyclerSwipeDirection.RIGHT) {
                        Log.i(TAG, "Direction RIGHT");

                        if (firstVisible % 2 == 0) {
                            targetPosition = firstVisible - 1;
                        } else {
                            targetPosition = firstVisible;
                        }
                    } else {
                        Log.i(TAG, "Direction LEFT");

                        // Since we display 2 by 2, we will always display that,
                        // so we adapt the snap values accordingly.
                        if (lastVisible % 2 == 0) {
                            // For a RIGHT swipe an even last visible position steps forward, so 4
                            // becomes 5, while 7 stays 7.
                            targetPosition = lastVisible + 1;
                        } else {
                            targetPosition = lastVisible;
                        }
                    }
                }
            } else {
                // Without a delegate the direction and page count are unknown, so snapping goes
                // back to the first item.
                targetPosition = 0;
            }

        } else {
            // For vertical scrolling, a positive velocity targets the last visible item and any
            // other velocity targets the first.
            int currentView;
            if (velocityY > 0) {
                currentView = lm.findLastVisibleItemPosition();
            } else {
                currentView = lm.findFirstVisibleItemPosition();
            }
            targetPosition = currentView;
        }

        // Clamps values that fell below 0, such as a first visible 0 stepped back to -1, or -1
        // returned when nothing is visible.
        targetPosition = Math.max(targetPosition, 0);
        Log.i(TAG, "Snapping to position: " + targetPosition);

        return targetPosition;
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    private View getStartView(RecyclerView.LayoutManager layoutManager) {

        int position;
        FlipbookLayoutManager lm = (FlipbookLayoutManager) layoutManager;
        int cFirstVisible = lm.findFirstCompletelyVisibleItemPosition();
        int firstVisible = lm.findFirstVisibleItemPosition();
        int lastVisible = lm.findLastVisibleItemPosition();

        if (lm.canScrollHorizontally()) {
            // For example, first visible and first complete both at 2 give 3, while first visible
            // 1 with 2 complete keeps 1.
            if (cFirstVisible % 2 == 0 && firstVisible == cFirstVisible) {
                // The leftest visible element is even, we consider that as the this element is "on the right" of the page that is actually shown.
                // So if the part of the left page is visible, we will return the right page.
                position = cFirstVisible + 1;
            } else {
                // Otherwise keep the first visible position.
                position = firstVisible;
            }
        } else {
            // For vertical scrolling this takes the middle visible item, so positions 3 to 6 give
            // 4 by integer division.
            position = (lastVisible + firstVisible) / 2;
        }

        // Out-of-range positions are pulled back: a negative one re-reads the first visible
        // position, and one past the end becomes the last adapter index.
        if (position < 0) {
            position = lm.findFirstVisibleItemPosition();

        } else if (position > lm.getItemCount()-1) {
            position = lm.getItemCount()-1;
        }

        return lm.findViewByPosition(position);
    }

    /**
     * Lists every adapter position from first to last visible, inclusive, so 3 and 5 give {3, 4,
     * 5}. When both are equal, including both -1 on an empty layout, a single-element array is
     * returned.
     */
    int[] visiblePositions(RecyclerView.LayoutManager layoutManager) {
        FlipbookLayoutManager lm = (FlipbookLayoutManager) layoutManager;
        int firstVisible = lm.findFirstVisibleItemPosition();
        int lastVisible = lm.findLastVisibleItemPosition();

        if (firstVisible != lastVisible) {
            int[] outArray = new int[lastVisible-firstVisible+1];
            int index = 0;
            for (int i = firstVisible; i <= lastVisible; i++) {
                outArray[index] = i;
                index += 1;
            }
            return outArray;
        } else {
            return new int[] {firstVisible};
        }
    }

    /**
     * Created once for the first layout manager passed and reused on later calls; the horizontal
     * helper below works the same way.
     */
    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }
}
