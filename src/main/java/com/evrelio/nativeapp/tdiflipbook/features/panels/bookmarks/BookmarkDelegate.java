/*
 * Supplies the current flipbook, page and thumbnail path, and receives selected bookmark pages.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks;

public interface BookmarkDelegate {

    String filesUrlOfCurrentFlipbook();

    int indexOfCurrentPage();

    String imagePathForPageThumbnailAtIndex(int index);

    void bookmarkPanelSelectedPageAtIndex(int j);
}
