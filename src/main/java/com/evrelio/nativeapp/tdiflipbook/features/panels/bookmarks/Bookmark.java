/*
 * A serializable bookmark of one page in one flipbook, saved inside a list; pageNumber is the
 * 1-based form of pageIndex.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks;

import java.io.Serializable;

public class Bookmark implements Serializable {

    public int pageIndex;
    public int pageNumber;
    public String imageUrl;
    public String flipbookUrl;

    public Bookmark(String flipbookUrl, int pageIndex) {
        this.pageIndex = pageIndex;
        this.pageNumber = pageIndex + 1;
        this.flipbookUrl = flipbookUrl;
    }
}
