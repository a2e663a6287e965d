package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom;

/**
 * A layout that pinch-zooms and pans the pages it holds (BetterZoomLayout); the
 * FlipbookDataProvider enables gestures for views of this kind.
 */
public interface ZoomLayout {
}
