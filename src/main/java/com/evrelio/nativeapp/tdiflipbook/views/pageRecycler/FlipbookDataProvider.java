/*
 * Callback contract that page views use to get the book, the number of pages per screen, the zoom
 * limit and whether gestures are allowed.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * Book data and zoom settings that the page views (PageCell, BetterZoomLayout) read from their
 * context.
 */
public interface FlipbookDataProvider {

    BookInfo getBookInfo();

    /**
     * 2 for side-by-side pages, 1 for a single page.
     */
    int numberOfPagesToDisplay(Object pager);

    /**
     * The highest zoom level a page may reach.
     */
    float maxScale();

    /**
     * Called per view, so each view can allow or block gestures on its own.
     */
    boolean gesturesEnabled(View view);
}
