/*
 * Contract between FlipbookPageRecycler and its host, the Context it is created with. The host
 * supplies orientation, reading direction, page counts, pages per screen and BookInfo, and
 * receives page display, movement, idle, size, zoom and panel-closing events. Object parameters
 * receive the recycler itself.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.support.annotation.Nullable;
import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

public interface FlipbookRecyclerDelegate {

    enum FlipbookReadDirection {
        READ_LEFT_RIGHT,
        READ_RIGHT_LEFT
    }

    void flipbookPagerWillFinishDisplayingPageWithIndex(int pageIndex, View pageView, Object delegate);

    void flipbookPagerDidDisplayPageWithIndex(int pageIndex, Object delegate);

    FlipbookRecyclerDelegate.FlipbookReadDirection readDirectionForFlipbookRecycler(Object delegate);

    /**
     * Total item count, used to clamp scroll positions and to find the last page.
     */
    int numberOfPagesForFlipbookPager(Object delegate);

    boolean flipbookPagerSupportsGestures(Object delegate);

    void pagerSizeChanged(@Nullable String reason);

    void pagerMoving();

    void pagerIsIdle();

    void pagerDidZoomWithLevel(Object delegate, float newZoom);

    void closeOpenPanels();

    int numberOfPagesToDisplay(Object delegate);

    boolean rightToLeft();

    boolean verticalScrolling();

    @Nullable
    BookInfo getBookinfo();
}
