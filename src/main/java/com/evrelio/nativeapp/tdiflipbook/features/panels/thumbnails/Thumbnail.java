/*
 * Immutable record of one thumbnail's page number, page index and two image paths. It is
 * Serializable so that a list of them can travel in a fragment's arguments Bundle.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails;

import java.io.Serializable;

/**
 * One page in the thumbnails panel: its 1-based number, its 0-based index and its thumbnail image
 * paths.
 */
public class Thumbnail implements Serializable {

    private final int pageNumber;
    private final int pageIndex;
    private final String remoteImagePath;
    private final String localImagePath;

    /**
     * Every field is set once here and only read afterwards, through the getters.
     */
    public Thumbnail(int pageNumber, int pageIndex, String remoteImagePath, String localImagePath) {
        this.pageNumber = pageNumber;
        this.pageIndex = pageIndex;
        this.remoteImagePath = remoteImagePath;
        this.localImagePath = localImagePath;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getRemoteImagePath() {
        return remoteImagePath;
    }

    public String getLocalImagePath() {
        return localImagePath;
    }
}
