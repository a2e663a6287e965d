/*
 * Host callbacks for a BookInfo download: network and context queries, progress, completion, and
 * failures from disk space or network.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;

public interface BookInfoDownloadDelegate {
    boolean networkAvailable();
    Context getContext();
    void bookInfoDownloadFailedDiskSpace(BookInfo bookInfo);

    void bookInfoUpdatingProgress(float bookInfoDownloadProgress, BookInfo bookInfo);

    void bookInfoDownloadFailedNetwork(BookInfo bookInfo);

    void bookInfoDownloadCompleted(BookInfo bookInfo);
}
