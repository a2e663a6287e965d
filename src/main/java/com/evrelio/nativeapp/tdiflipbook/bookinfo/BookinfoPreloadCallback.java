/*
 * Reports a preload outcome, with content and location details on success.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

public interface BookinfoPreloadCallback {
    public void success(String contentId, String url, String dest, int bookId);
    public void fail();
}
