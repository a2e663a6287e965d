/*
 * Vertical or horizontal page layout for a RecyclerView, with a switch that stops scrolling
 * without touching the orientation.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Linear layout manager of the page pager. Scrolling can be switched off, which the pager does
 * while a page is zoomed so that panning does not turn the page.
 */
public class FlipbookLayoutManager extends LinearLayoutManager {

    /**
     * Whether the pages are laid out as two-page spreads.
     */
    private final boolean twoPage;
    /**
     * True by default, so a new manager scrolls like a plain LinearLayoutManager until
     * setScrollingEnabled(false) is called.
     */
    private boolean scrollingEnabled = true;

    public FlipbookLayoutManager(Context context, boolean twoPage, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.twoPage = twoPage;
    }

    /**
     * RecyclerView asks canScrollHorizontally and canScrollVertically while it handles touches, so
     * the change affects later drags without a relayout.
     */
    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Both checks must pass: the super check keeps scrolling limited to the configured
        // orientation, and the flag can only turn scrolling off, never on for the other axis.
        return scrollingEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && super.canScrollVertically();
    }
}
